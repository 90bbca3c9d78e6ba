/*
 * Shows a wizard page with two ways to add an account. Scanning opens the scan intent that
 * AuthenticatorActivity builds and then closes this page. Manual entry opens DeviceKeyActivity and
 * leaves this page on the back stack.
 */
package com.qihoo.android.apps.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.authenticator.wizard.WizardPageActivity;
import com.qihoo.android.apps.token.R;

import java.io.Serializable;

public class AddOtherAccountActivity extends WizardPageActivity<Serializable> {
	private TextView tv_topBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setPageContentView(R.layout.add_other_account);
		tv_topBar=(TextView)findViewById(R.id.tv_toplabel);
		tv_topBar.setText(R.string.add_account_menu_item);
		findViewById(R.id.scan_barcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scanBarcode();
			}
		});

		findViewById(R.id.manually_add_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				manuallyEnterAccountDetails();
			}
		});
		// mRightButton belongs to WizardPageActivity; it is hidden because this page moves on only
		// through the two options.
		mRightButton.setVisibility(View.INVISIBLE);
	}
	
	private void manuallyEnterAccountDetails() {
		// The explicit class set below picks the target activity, whatever the action is.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setClass(AddOtherAccountActivity.this, DeviceKeyActivity.class);
		startActivity(intent);
	}

	private void scanBarcode() {
		startActivity(AuthenticatorActivity.getLaunchIntentActionScanBarcode(this));
		// Finishing removes this page from the back stack, so leaving the scanner does not return
		// here.
		finish();
	}
}
