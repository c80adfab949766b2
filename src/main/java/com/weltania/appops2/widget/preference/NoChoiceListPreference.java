/*
 * A dialog preference that holds a list of entries with no selected value. The array stays null
 * until setEntries is called.
 */
package com.weltania.appops2.widget.preference;

import android.content.Context;

import androidx.preference.DialogPreference;

public class NoChoiceListPreference extends DialogPreference {

    public CharSequence[] entries;

    public NoChoiceListPreference(Context context) {
        super(context);
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }
}
