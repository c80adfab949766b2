/*
 * Applies a permission template to apps that have just been installed. runCommon registers a
 * listener with the base runner. Each change event carries a user and package, and applyTemplate
 * checks the package's install time through the system package service before handing the package
 * to TemplateManager.
 */
package com.weltania.appops2.app_process;

import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;

import androidx.annotation.Keep;

import com.weltania.appops2.AppProcessRunner;
import com.weltania.appops2.OnAppsChangedListener;
import com.weltania.appops2.TemplateManager;

@Keep
public class Maxwell extends AppProcessRunner {

    public final IPackageManager packageManager;

    public Maxwell(String[] args) {
        super(args);

        // Gets the package service binder straight from ServiceManager, without a Context.
        packageManager = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }

    @Override
    public void runCommon() {
        setOnAppsChangedListener(new OnAppsChangedListener() {
            @Override
            public void onAppsChanged(UserHandle user, String packageName) {
                applyTemplate(user, packageName);
            }
        });
    }

    private void applyTemplate(UserHandle user, String packageName) {
        // This one package is always skipped and never gets a template.
        if ("com.weltania.permissiondog".equals(packageName)) return;

        PackageInfo packageInfo;
        try {
            // Flags 0 asks only for basic package info for that user id. If the binder call fails,
            // the event is dropped without any message.
            packageInfo = packageManager.getPackageInfo(packageName, 0, user.getIdentifier());
        } catch (RemoteException e) {
            return;
        }

        // Only apps installed within the last minute get the template
        if (System.currentTimeMillis() - packageInfo.firstInstallTime >= 60 * 1000L) return;

        // Reached only when now minus firstInstallTime is under 60000 ms. For example, an app
        // installed 30000 ms ago passes, while an update to an app installed earlier keeps its old
        // firstInstallTime and stops at the check above.
        TemplateManager.applyTemplateOnInstall(packageName, user.getIdentifier());
    }

}
