/*
 * Adds one method, method_apply_template, to the base binder provider's call dispatch, and returns
 * null for it. Any other method name falls through to the superclass. The user id and package name
 * come from the extras bundle and go to TemplateManager.applyTemplate.
 */
package com.weltania.appops2.provider;

import android.os.Bundle;

import com.weltania.appops2.TemplateManager;
import com.weltania.maxwell.provider.MaxwellBinderProvider;

public class MaxwellProvider extends MaxwellBinderProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("method_apply_template".equals(method)) {
            applyTemplate(extras);
            return null;
        }

        return super.call(method, arg, extras);
    }

    public final void applyTemplate(Bundle extras) {
        // A missing user id reads as 0, and extras itself must not be null. A missing package name
        // ends the call without applying anything.
        int userId = extras.getInt("android.intent.extra.USER_ID");
        String packageName = extras
                .getString("android.intent.extra.PACKAGE_NAME");
        if (packageName == null) return;

        TemplateManager.applyTemplate(userId, packageName);
    }

}
