/*
 * Shows a static about-us screen by inflating its layout, setting the title bar text and making
 * the title bar's back action finish this activity. No data is loaded; everything comes from
 * layout and string resources.
 */
package com.jalrovan.rvetb.activity.sidebar;

import android.os.Bundle;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.activity.base.BaseActivity;
import com.jalrovan.rvetb.view.ViewTitleBar;

/**
 * =====================================================================
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {
    private ViewTitleBar mViewTitleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        mViewTitleBar = (ViewTitleBar)findViewById(R.id.aboutus_title);
        mViewTitleBar.setTitle(R.string.aboutus_title);
        mViewTitleBar.setBackFinish(this);
    }
}
