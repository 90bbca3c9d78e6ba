/*
 * Presents a menu whose four text rows open the how-it-works screen, start an update check, launch
 * barcode scanning to add an account, or open DeviceKeyActivity. onCreate inflates the layout and
 * lets init look up the views and make them clickable. Only then does it attach the listeners and
 * fill the top label and version text, because those calls need the fields that init assigns.
 */
package com.qihoo.android.apps.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.apps.authenticator.howitworks.TimeConfirm;
import com.qihoo.android.apps.token.R;
import com.qihoo.authenticator.update.UpdateManager;

public class MenuActivity extends Activity {
	private TextView tvMenuDes;
	private TextView tvMenuUpdate;
	private TextView tvMenuAdd;
	private TextView tvMenuInfo;

	private TextView tvTopDes;
	private Button btnMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.menu);
		// init must come before the setOnClickListener calls below; the fields are null until it
		// runs, and attaching listeners first would throw a NullPointerException.
		init();
		
		tvMenuDes.setOnClickListener(desLiscenClickListener);
		tvMenuUpdate.setOnClickListener(updateLiscenClickListener);
		tvMenuInfo.setOnClickListener(infoLiscenClickListener);
		tvMenuAdd.setOnClickListener(addLiscenClickListener);

		tvTopDes.setText(getString(R.string.topbar_tv_menu));
		try {
			// Formats the current_version string with this package's own versionName; if the
			// lookup throws NameNotFoundException, the trace is printed and the row keeps the text
			// from the layout.
			tvMenuUpdate.setText(getString(R.string.current_version,getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		super.onCreate(savedInstanceState);
	}

	private void init() {
		//初始化控件
		tvMenuDes = (TextView) findViewById(R.id.tv_menu_des);
		tvMenuUpdate = (TextView) findViewById(R.id.tv_menu_update);
		tvMenuAdd = (TextView) findViewById(R.id.tv_menu_add);
		tvMenuInfo = (TextView) findViewById(R.id.tv_menu_myinfo);
		tvTopDes = (TextView) findViewById(R.id.tv_toplabel);
		
		btnMenu = (Button) findViewById(R.id.btn_top_menu);
		// INVISIBLE hides the top menu button but keeps its space in the layout, unlike GONE.
		btnMenu.setVisibility(View.INVISIBLE);
		
		//设置相应控件可点击
		tvMenuDes.setFocusable(true);
		tvMenuDes.setClickable(true);
		
		tvMenuUpdate.setFocusable(true);
		tvMenuUpdate.setClickable(true);
		
		tvMenuAdd.setFocusable(true);
		tvMenuAdd.setClickable(true);
		
		tvMenuInfo.setFocusable(true);
		tvMenuInfo.setClickable(true);
		
	}

	/*
	 * 各菜单项的点击监听
	 */
	private View.OnClickListener desLiscenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			displayHowItWorksInstructions();
		}
	};
	private View.OnClickListener updateLiscenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			checkupdate();
		}
	};
	private View.OnClickListener addLiscenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Starts AuthenticatorActivity through its scan-barcode launch intent, so adding an
			// account begins with scanning a code.
			startActivity(AuthenticatorActivity.getLaunchIntentActionScanBarcode(MenuActivity.this));
		}
	};
	private View.OnClickListener infoLiscenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showMyinfo();
		}
	};

	/**
	 * 展示介绍信息
	 */
	private void displayHowItWorksInstructions() {
		Intent intent = new Intent(this, TimeConfirm.class);
		startActivity(intent);
	}

	/**
	 * 检查更新
	 */
	private void checkupdate() {
		// A new UpdateManager, bound to this activity as its context, is created on every click.
		new UpdateManager(this).checkUpdate();
	}

	/**
	 * 显示用户信息
	 */
	public void showMyinfo() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// setClass gives the ACTION_VIEW intent an explicit target, so it opens DeviceKeyActivity
		// only, without resolving the intent against other apps.
		intent.setClass(this, DeviceKeyActivity.class);
		startActivity(intent);
	}

}
