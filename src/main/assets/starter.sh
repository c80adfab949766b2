#!/system/bin/sh
# Starts the daemon on the device: adb push starter.sh /data/local/tmp && adb shell sh /data/local/tmp/starter.sh
PACKAGE=com.weltania.appops2

apk=$(pm path "$PACKAGE" | head -n 1 | cut -d: -f2)
if [ -z "$apk" ]; then
    echo "Cannot find $PACKAGE, is it installed?"
    exit 1
fi

export CLASSPATH="$apk"
exec app_process /system/bin com.weltania.maxwell.Starter "$@"
