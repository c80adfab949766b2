/*
 * Hosts one template fragment in the activity_app_template layout and ties the fragment's cleanup
 * to the activity's teardown. initView keeps a fragment already in the container, so after the
 * activity is recreated the restored instance is reused, and it adds a fresh one only when none is
 * there.
 */
package com.weltania.appops2.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.weltania.appops2.AppTemplateFragment;
import com.weltania.appops2.R;
import com.weltania.stopapp.base.BaseActivity;

public class AppTemplateActivity extends BaseActivity {

    public AppTemplateFragment contentFragment;

    @Override
    public void initView(Bundle savedInstanceState) {
        // Looking the fragment up first stops a second copy being stacked over the one the
        // fragment manager restores after recreation. contentFragment is set on both paths.
        if ((contentFragment = (AppTemplateFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container)) == null) {
            contentFragment = new AppTemplateFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, contentFragment);
            transaction.commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the base teardown. contentFragment is dereferenced without a null check, so
        // initView must have run first.
        contentFragment.onHostDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed so the screen cannot be left this way
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_app_template;
    }

}
