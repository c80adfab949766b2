/*
 * Shows a shell-execution fragment under a toolbar titled from title_shell_exec, reusing a
 * restored fragment or adding a new one. The fragment controls closing: finish asks
 * interceptFinish first and goes ahead only when it returns false, and onDestroy calls release on
 * the fragment after the base teardown.
 */
package com.weltania.appops2.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.weltania.appops2.R;
import com.weltania.appops2.ShellExecFragment;
import com.weltania.stopapp.base.BaseActivity;

public class ShellExecActivity extends BaseActivity {

    public ShellExecFragment contentFragment;

    @Override
    public void initView(Bundle savedInstanceState) {
        // Lookup before creation keeps a restored fragment rather than adding a duplicate over it.
        if ((contentFragment = (ShellExecFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container)) == null) {
            contentFragment = new ShellExecFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, contentFragment);
            transaction.commit();
        }

        // The toolbar is set up on every creation, unlike the fragment, because views are rebuilt
        // each time the layout is inflated.
        Toolbar toolbar = findViewById(R.id.toolBar);
        setupToolbar(toolbar);
        setTitle(getString(R.string.title_shell_exec));
    }

    @Override
    public void finish() {
        // The fragment may keep the activity open
        if (contentFragment.interceptFinish()) return;

        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whichever fragment instance initView found or created.
        contentFragment.release();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_shell_exec;
    }

}
