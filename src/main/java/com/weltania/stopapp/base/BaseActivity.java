/*
 * Base activity that sets the layout the subclass names and then calls initView, so a subclass
 * gives only a layout id and sets up its views.
 */
package com.weltania.stopapp.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initView, so views looked up there already exist.
        setContentView(getLayoutId());
        initView(savedInstanceState);
    }

    public abstract int getLayoutId();

    public abstract void initView(Bundle savedInstanceState);

    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

}
