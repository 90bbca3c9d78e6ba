/*
 * Shows a per-device identifier derived from the Android ID and lets the user copy it to the
 * clipboard or mail it through a chooser of mail clients. init builds the identifier on each
 * creation, stores it in the static mAid and writes it into the key view. The copy listener reads
 * the text back from that view, while the mail listener uses mAid directly after a confirmation
 * dialog.
 */
package com.qihoo.android.apps.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.android.apps.token.R;

/**
 * 用户信息显示
 */

public class DeviceKeyActivity extends Activity {

	private TextView tvDeviceKey;
	private TextView tvDes;
	private TextView tvCopy;
	private TextView tvTopbarDes;

	private Button btnMail;
	private final String[] NETOPS = { "support@mail.example" };

	private final String[] SUBJECT = { "动态口令绑定 ID" };
	/**
	 * Static, so one value is shared by every instance; init overwrites it on each onCreate before
	 * either listener can fire.
	 */
	private static String mAid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devicekey);
		init();
	}

	/**
	 * 初始化界面控件，填入信息
	 */
	private void init() {

		tvDeviceKey = (TextView) findViewById(R.id.tv_device_key);
		tvTopbarDes = (TextView) findViewById(R.id.tv_toplabel);
		tvCopy = (TextView) findViewById(R.id.tv_device_copy);
		tvDes = (TextView) findViewById(R.id.tv_device_des);
		btnMail = (Button) findViewById(R.id.btn_device_mail);

		mAid = Settings.Secure.getString(
				this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null, and without this branch string concatenation would hash
		// "null360otp"; instead the fixed suffix "360otp" is hashed alone.
		if (mAid != null) {
			mAid = Utilities.md5(mAid + "360otp");
		} else {
			mAid = Utilities.md5("360otp");
		}
		
		tvDeviceKey.setText(mAid);

		tvTopbarDes.setVisibility(View.VISIBLE);
		tvTopbarDes.setText(getString(R.string.menu_tv_myinfo));

		tvCopy.setClickable(true);
		tvCopy.setFocusable(true);
		tvCopy.setOnClickListener(copyListener);
		
		btnMail.setOnClickListener(mailListener);
	}

	/**
	 * 拷贝针对按键的监听
	 */
	private View.OnClickListener copyListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Copies whatever the key view shows, which init set to mAid; copy trims surrounding
			// whitespace before writing to the clipboard.
			copy(tvDeviceKey.getText().toString(), DeviceKeyActivity.this); 
			Toast.makeText(DeviceKeyActivity.this, "\ufffd\ufffd\ufffd\u01b5\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
		}
	};

	
    /** 
     * 复制内容到剪贴板 [将内容参数传入即可] 
     */  
    private void copy(String copyStr, Context context) {  
        // 得到剪贴板管理器  
        ClipboardManager cmb = (ClipboardManager) context  
                .getSystemService(Context.CLIPBOARD_SERVICE);  
        cmb.setText(copyStr.trim());  
    }  
	
	/**
	 * 发送邮件的监听事件
	 */
	private View.OnClickListener mailListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When mAid is null the dialog is never built, so a click on the mail button does
			// nothing.
			if (mAid != null) {
				new AlertDialog.Builder(DeviceKeyActivity.this)
				.setTitle(getString(R.string.device_dialog_send_subject))
				.setMessage(getString(R.string.device_dialog_send_message))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// sendMailByIntent passes the receiver array as it is and joins the
						// subject elements with single spaces, so the one-element SUBJECT becomes
						// the subject unchanged and mAid becomes the body.
						sendMailByIntent(NETOPS,SUBJECT,mAid);
					}})
				.setNegativeButton(R.string.cancel, null).show();
			}

		}
	};
	/**
	 * 通过邮件客户端发送内容
	 */
	public void sendMailByIntent(String[] receiver, String[] subj,
			String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		String aemailtype = "plain/text"; 
		intent.setType(aemailtype); 
		intent.putExtra(Intent.EXTRA_EMAIL, receiver); 
		intent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.join(" ", subj));
		intent.putExtra(Intent.EXTRA_TEXT, content); 
		// Wrapping the intent in createChooser makes the system show an app picker titled
		// "SendMail" instead of going straight to a default handler.
		Intent makechoiceIntent=Intent.createChooser(intent, "SendMail"); 
		startActivity(makechoiceIntent); 
	}

}
