/*
 * A list preference that also holds an array of descriptions, one per entry. The class only stores
 * the array and never checks its length against the entries.
 */
package com.weltania.appops2.widget.preference;

import android.content.Context;

import androidx.preference.ListPreference;

public class ListDescriptionPreference extends ListPreference {

    public CharSequence[] entryDescriptions;

    public ListDescriptionPreference(Context context) {
        super(context);
    }

    public CharSequence[] getEntryDescriptions() {
        return entryDescriptions;
    }

    public void setEntryDescriptions(CharSequence[] entryDescriptions) {
        this.entryDescriptions = entryDescriptions;
    }
}
