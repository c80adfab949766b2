package com.weltania.appops2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentEditor {

    public final FragmentManager manager;
    public FragmentTransaction transaction;

    public FragmentEditor(FragmentManager manager) {
        this.manager = manager;
    }

    public Fragment findById(int id) {
        return manager.findFragmentById(id);
    }

    public FragmentEditor begin() {
        FragmentEditor editor = new FragmentEditor(manager);
        editor.transaction = manager.beginTransaction();
        return editor;
    }

    public FragmentEditor add(int containerId, Fragment fragment) {
        transaction.add(containerId, fragment);
        return this;
    }

    public void commit() {
        transaction.commit();
    }

}
