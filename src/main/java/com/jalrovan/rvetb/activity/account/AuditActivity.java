/*
 * Shows the audit screen: inflates its layout, sets up the title bar so its back control finishes
 * this activity, and sets the title text.
 */
package com.jalrovan.rvetb.activity.account;

import android.app.Activity;
import android.os.Bundle;

import com.jalrovan.rvetb.R;
import com.jalrovan.rvetb.view.ViewTitleBar;

public class AuditActivity extends Activity{
	
	private ViewTitleBar mViewTitleBar;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audit);
		mViewTitleBar = (ViewTitleBar) findViewById(R.id.audit_title);
		mViewTitleBar.setBackFinish(this);
		mViewTitleBar.setTitle("审核");
	}
	
	
}
