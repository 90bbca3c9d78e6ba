/*
 * Shows the signed-in staff member's own portrait and its pendant, and lets the user upload a new
 * portrait, regenerate a default one, or pick a different pendant. createApp binds the views,
 * reads the cached staff record, asks the server for the worn pendant, and wires
 * UploadPortraitUtil, restoring any pending upload file URI after recreation. Photo picks come
 * back through onActivityResult, which hands them to the utility; its listener then pushes the new
 * URLs to the server and, on success, to the in-memory cache and the database. One loading dialog
 * field is shared by these asynchronous paths, and the callback that ends each one dismisses it.
 * On back, any changed portrait or name is returned to the caller as the result.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.bean.EntrancePendantBean;
import cn.rongcloud.common.bean.EntrancePendantsItemBean;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.pendants.MyPortraitPendantsActivity;
import cn.rongcloud.rce.kit.ui.me.camera.FileUtil;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.widget.LoadingDialog;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.RadiusPendantView;

import com.google.gson.Gson;
import com.brivario.teamslib.util.UploadPortraitUtil;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.io.File;

public class SetMyBaseProfileActivity extends BaseActivity {

	protected LinearLayout detailInfoLayout;
	/**
	 * Read once in createApp and possibly null, so most paths check it before use; the 10013
	 * branch reads the cache again into a local of the same name.
	 */
	protected StaffInfo staffInfo;
	/**
	 * Created in initUploadPortrait; its pending file URI is saved in onSaveInstanceState so a
	 * capture in progress survives activity recreation.
	 */
	private UploadPortraitUtil uploadPortrait;
	//修改后的名称，传递到前一个页面实时修改
	private String name;
	//修改后的头像URL，传递到前一个页面实时修改
	private String portraitUrl;
	//头像挂件URL
	private String portraitPendantUrl;
	// 是否显示挂件按钮
	private boolean isShowChangePendantBtn;
	/**
	 * Shared by the upload and regenerate flows; the request-2 result replaces it with a new
	 * dialog, and each success or failure callback dismisses whichever instance is current.
	 */
	private LoadingDialog updatePortraitLoading;
	private RadiusPendantView rpvPortrait;
	//个人头像
	private ImageView personalPortrait;
	//个人头像挂件
	private ImageView personalPendantPortrait;
	/**
	 * Bundle key used by onSaveInstanceState and createApp for the pending upload URI.
	 */
	public static final String UPLOAD_URI = "UPLOAD_URI";
	public static final String TAG = "SetMyBaseProfileActivity";
	public static final int REQUEST_CODE_PERMISSION_CAMERA_STORAGE = 101;

	@Override
	protected void createApp(Bundle savedInstanceState) {
		setContentView(R.layout.rce_activity_set_base_personal_profile);
		rpvPortrait = findViewById(R.id.rpv_portrait);
		personalPortrait = findViewById(R.id.img_personal_portrait);
		personalPendantPortrait = findViewById(R.id.img_personal_portrait_pendant);
		// A null record is only logged; the screen still opens, and later steps check for null
		// themselves.
		staffInfo = CacheTask.getInstance().getMyStaffInfo();
		if (staffInfo == null) {
			SLog.d("Teams-Log", TAG, "我的资料页面拿到的个人信息staffInfo为空", true);
		}
		// Order matters: rpvPortrait must be bound before getMyPendant touches it, and
		// initUploadPortrait must create uploadPortrait before the saved URI is restored into it.
		getMyPendant();
		initDetailInfo();
		initUploadPortrait();
		if (savedInstanceState != null) {
			String uploadUri = savedInstanceState.getString(UPLOAD_URI);
			if (!TextUtils.isEmpty(uploadUri)) {
				uploadPortrait.setUploadFileUri(Uri.parse(uploadUri));
			}
		}
	}
	// 获取当前登录人的佩戴挂件数据
	private void getMyPendant() {
		// INVISIBLE keeps the pendant's layout space while the request is in flight; the callback
		// switches it to VISIBLE or GONE.
		rpvPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
		String userId = CacheTask.getInstance().getUserId();
		UserTask.getInstance().requestWearPendantsData(userId, new SimpleResultCallback<EntrancePendantBean>() {
			@Override
			public void onSuccessOnUiThread(EntrancePendantBean staffExtraInfo) {
				if (staffExtraInfo != null) {
					EntrancePendantsItemBean accessory = staffExtraInfo.getAccessory();
					// Decides whether the edit dialog offers the change-pendant option; it stays
					// false until this response arrives, and a failed request leaves it unchanged.
					isShowChangePendantBtn = staffExtraInfo.isEntryFlag();
					if (accessory != null && !TextUtils.isEmpty(accessory.getImgUrl())) {
						rpvPortrait.setUserPortraitPendantVisible(View.VISIBLE);
						rpvPortrait.setUserPortraitPendantUrl(accessory.getImgUrl());
						// The URL is written to both the pendant table and the staff record so
						// other screens read the same value; the branches below write empty
						// strings to clear both.
						UserTask.getInstance().updateStaffPendantUrl(userId, "t_staff_pendant", accessory.getImgUrl(), "");
						UserTask.getInstance().updateStaffInfoPendantUrl(userId, accessory.getImgUrl());
					} else {
						rpvPortrait.setUserPortraitPendantVisible(View.GONE);
						UserTask.getInstance().updateStaffPendantUrl(userId, "t_staff_pendant", "", "");
						UserTask.getInstance().updateStaffInfoPendantUrl(userId, "");
					}
				} else {
					// A null response is treated like having no pendant: the option is hidden and
					// both stored URLs are cleared.
					isShowChangePendantBtn = false;
					rpvPortrait.setUserPortraitPendantVisible(View.GONE);
					UserTask.getInstance().updateStaffPendantUrl(userId, "t_staff_pendant", "", "");
					UserTask.getInstance().updateStaffInfoPendantUrl(userId, "");
				}
			}
			@Override
			public void onFailOnUiThread(RceErrorCode rceErrorCode) {
				super.onFailOnUiThread(rceErrorCode);
			}
		});
	}

	protected void initDetailInfo() {
		// 获取详细信息布局并创建加载框
		detailInfoLayout = (LinearLayout) findViewById(R.id.ll_detail_info);
		updatePortraitLoading = LoadingDialog.create(SetMyBaseProfileActivity.this);
	}
	
	/**
	 * 拨打电话
	 * @param phone 电话
	 */
	private void dial(String phone) {
		try {
		   Intent intent = new Intent(Intent.ACTION_DIAL);
		   Uri data = Uri.parse("tel:" + phone);
		   intent.setData(data);
		   startActivity(intent);
		} catch (Exception e) {
		   Toast.makeText( this, R.string.rce_unavailable_function, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * 根据数据设置视图
	 */
	protected void displayViewByStaffInfo(final StaffInfo staffInfo, View itemView) {
		// Returning early leaves both the portrait and the email row untouched; itemView must
		// contain the liv_email view or the next step throws.
		if (null == staffInfo) {
			return;
		}
		// 显示头像
		updatePortraitImage(staffInfo);
		setViewOnClick(itemView);
	}

	/**
	 * 给邮箱设置点击事件
	 * 
	 * @param view 当前视图
	 */
	private void setViewOnClick(View view) {
		// 设置邮箱点击事件
		view.findViewById(R.id.liv_email).setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View view) {
				// Uses the activity's field rather than the method parameter, and a click does
				// nothing when there is no email.
				if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getEmail())) {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:" + staffInfo.getEmail()));
					// When no installed app accepts the mailto intent, a toast is shown instead of
					// starting it.
					if (Utils.checkIntent(SetMyBaseProfileActivity.this, intent)) {
						startActivity(intent);
					} else {
						Toast.makeText(SetMyBaseProfileActivity.this, getResources()
								.getString(R.string.rce_not_found_email), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (uploadPortrait != null) {
			Uri uploadUri = uploadPortrait.getUploadFileUri();
			// Only a non-empty URI is saved, so createApp finds no key and skips restoring.
			if (uploadUri != null && !TextUtils.isEmpty(uploadUri.toString())) {
				outState.putString(UPLOAD_URI, uploadUri.toString());
			}
		}
		super.onSaveInstanceState(outState);
	}

	private void initUploadPortrait() {
		// 初始化上传头像的方法
		uploadPortrait = new UploadPortraitUtil(this);
		if (staffInfo != null) {
			// Without staff info the photo utility gets no target id, and the upload success path
			// will show a toast instead of saving.
			uploadPortrait.getPhotoUtils().setTargetId(staffInfo.getUserId());
		}
		//头像编辑
		findViewById(R.id.tv_portrait_edit).setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View view) {
				editPersonalPhoto();
			}
		});
		uploadPortrait.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
			@Override
			public void onUploadSuccess(final String thumbUrl, final String largeUrl) {
				if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getUserId())) {
					// The file is already uploaded; this call records both URLs on the server, and
					// local state changes only after it reports true.
					UserTask.getInstance().updateStaffPortrait(staffInfo.getUserId(), thumbUrl, largeUrl, new BooleanResultCallback() {
						@Override
						public void onTrueOnUiThread() {
							// Prefers the thumbnail: thumb "" and large "L" gives portraitUrl =
							// "L", which is also what refreshUserInfo writes to the cache and
							// database before the next two lines set the separate thumbnail and
							// large fields.
							if (!TextUtils.isEmpty(thumbUrl)) {
								portraitUrl = thumbUrl;
							} else {
								portraitUrl = largeUrl;
							}
							GlideKitImageEngine.getInstance()
									.loadCirclePortraitImage(personalPortrait.getContext(), portraitUrl, personalPortrait);
							refreshUserInfo(portraitUrl);
							staffInfo.setPortraitUrl(thumbUrl);
							staffInfo.setPortraitBigUrl(largeUrl);
							if (updatePortraitLoading != null) {
								updatePortraitLoading.dismiss();
							}
						}

						@Override
						public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
							if (updatePortraitLoading != null) {
								updatePortraitLoading.dismiss();
							}
						}
					});
				} else {
					ToastUtil.showToast(R.string.rce_staff_info_empty_noy_update_photo);
				}
			}

			@Override
			public void onUploadFailed(RceErrorCode rceErrorCode) {
				if (updatePortraitLoading != null) {
					updatePortraitLoading.dismiss();
				}
				// Codes are compared by numeric value, so only the network error gets its own
				// message and every other failure shows the generic one.
				if (rceErrorCode.getValue() == RceErrorCode.NETWORK_ERROR.getValue()) {
					Toast.makeText(SetMyBaseProfileActivity.this, getString(R.string.rce_network_error), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SetMyBaseProfileActivity.this, getString(R.string.rce_upload_avatar_failure), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * 编辑个人头像
	 */
	private void editPersonalPhoto() {
		// With no staff record the edit dialog is never shown, so neither regenerate nor pendant
		// change can start.
		if(staffInfo == null){
			return;
		}
		uploadPortrait.showPersonalPhotoEditDialog(SetMyBaseProfileActivity.this,isShowChangePendantBtn,staffInfo, new UploadPortraitUtil.OnRegainPortraitListener() {
			@Override
			public void onRegainPortrait(boolean isRegain) {
				PromptDialog promptDialog = DialogUtils.confirm(SetMyBaseProfileActivity.this, "",getString(R.string.rce_personal_protrait_regain_content),
						getString(R.string.rce_group_notice_sure), getString(R.string.rce_group_notice_cancel), new PromptDialog.OnPromptButtonClickedListener() {
							@Override
							public void onPositiveButtonClicked() {
								confirmRegainPortrait();
							}
							@Override
							public void onNegativeButtonClicked() {
							}
						});
				// Skipped while the activity is finishing so the dialog is not attached to a dying
				// window; the text size is set after show.
				if (!isFinishing()) {
					promptDialog.show();
					promptDialog.setTxtViewMessageSize(18);
				}
			}
			@Override
			public void onUpdatePortraitPendant() {
				Intent intent = new Intent(SetMyBaseProfileActivity.this, MyPortraitPendantsActivity.class);
				intent.putExtra("from", TAG);
				// 10013：修改头像挂件
				startActivityForResult(intent, 10013);
			}
		});
	}
	/**
	 * 重新获取APP预设的图片用于头像展示
	 */
	private void confirmRegainPortrait() {
		if (staffInfo == null) {
			return;
		}
		String name = staffInfo.getName();
		String userId = staffInfo.getUserId();
		// Stays -1 when extra is empty, is not valid JSON, or parses to null, and that value is
		// passed to the generator.
		int sex = -1;
		String extra = staffInfo.getExtra();
		if (!TextUtils.isEmpty(extra)) {
			try {
				Gson gson = new Gson();
				StaffExtraInfo extraInfo = gson.fromJson(extra, StaffExtraInfo.class);
				if (extraInfo != null) {
					sex = extraInfo.sex;
				}
			} catch (Exception e) {
				SLog.e("Teams-Log", TAG, e.getMessage());
			}
		}
		// Shown before the asynchronous generation starts; it is dismissed below if no usable file
		// comes back, or by restoreStaffPortrait otherwise.
		updatePortraitLoading.setDetailLabel(getString(R.string.rce_regain_avatar_loading)).show();
		DefaultPortraitGenerate.generateDefaultAvatarAsync(name, userId, sex, new DefaultPortraitGenerate.PortraitResultCallback() {
			@Override
			public void onPortraitUriOnUiThread(String uriStr) {
				if (!TextUtils.isEmpty(uriStr)) {
					// The generated URI must resolve to an existing local file; otherwise nothing
					// changes and only the dialog is dismissed.
					String imgPath = FileUtil.getRealFilePathFromUri(getApplicationContext(), Uri.parse(uriStr));
					File imgFile = new File(imgPath);
					if (imgFile.exists()) {
						portraitUrl = uriStr;
						glideImageUri(Uri.parse(portraitUrl));
						refreshUserInfo(portraitUrl);
						// Runs after the local cache is updated and sends empty thumbnail and
						// large URLs to the server.
						restoreStaffPortrait();
						return;
					}
				}
				if (updatePortraitLoading != null) {
					updatePortraitLoading.dismiss();
				}
			}
		});
	}

	private void restoreStaffPortrait() {
		// Reads staffInfo without a null check; its only caller returns early when staffInfo is
		// null.
		UserTask.getInstance().updateStaffPortrait(staffInfo.getUserId(), "", "", new BooleanResultCallback() {
			@Override
			public void onTrueOnUiThread() {
				if (updatePortraitLoading != null) {
					updatePortraitLoading.dismiss();
				}
			}

			@Override
			public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
				if (updatePortraitLoading != null) {
					updatePortraitLoading.dismiss();
				}
			}
		});
	}

	private void refreshUserInfo(String portraitUrl) {
		// An empty URL keeps the existing portrait, but the record is still pushed to the IM cache
		// and saved to the database.
		if (!TextUtils.isEmpty(portraitUrl)) {
			staffInfo.setPortraitUrl(portraitUrl);
		}
		IMTask.IMKitApi.refreshStaffInfoCache(staffInfo);
		UserTask.getInstance().saveStaffInfoToDb(staffInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// For code 2 with OK, a fresh loading dialog is shown first, and the upload listener
			// dismisses it when the result settles.
			case 2:
				if (resultCode == RESULT_OK) {
					updatePortraitLoading = LoadingDialog.create(SetMyBaseProfileActivity.this).setDetailLabel(getString(R.string.rce_upload_avatar_loading)).show();
				}
				// Codes 2, 3 and 4 are all forwarded to the photo utility, which continues the
				// pick, crop and upload steps.
				if (uploadPortrait != null) {
					uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
				}
				break;
			case 3:
			case 4:
				if (uploadPortrait != null) {
					uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
				}
				break;
			case 10013:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
						if(staffInfo != null) {
							// Reads the URL stored in the local pendant table rather than anything
							// carried in data; an empty value hides the pendant with INVISIBLE.
							String portraitPendantUrl = UserTask.getInstance().getStaffPendantUrl(staffInfo.getUserId());
							if (!TextUtils.isEmpty(portraitPendantUrl)) {
								rpvPortrait.setUserPortraitPendantVisible(View.VISIBLE);
								rpvPortrait.setUserPortraitPendantUrl(portraitPendantUrl);
							} else {
								rpvPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
							}
						}
					}
				}
				break;
			case 10012:
				// Only displays the returned URL; portraitUrl is not updated, so this change is
				// not sent back to the caller.
				if (resultCode == RESULT_OK && data != null) {
					String modifyPortraitUrl = data.getStringExtra(CommonConstant.ContactConst.PORTRAIT);
					if (!TextUtils.isEmpty(modifyPortraitUrl)) {
						glideImageUrl(modifyPortraitUrl);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// will not receive it.
		setBackResult();
		super.onBackPressed();
	}

	@Override
	public void onCreateActionBar(ActionBar actionBar) {
		super.onCreateActionBar(actionBar);
		View actionBarView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
		IconBackgroundView ibtn_back = (IconBackgroundView) actionBarView.findViewById(R.id.ibtn_back);
		TextView tv_title = actionBarView.findViewById(R.id.tv_title);
		tv_title.setText(R.string.rce_setting_personal_info);
		ibtn_back.setOnClickListener(new NoDoubleClickListener() {
			@Override
			public void onNoDoubleClick(View view) {
				setBackResult();
				finishAfterTransition();
			}
		});
	}

	/**
	 * 将修改的名称或者头像设置会回传数据
	 */
	private void setBackResult() {
		// When both are empty setResult is never called, so the caller gets the default
		// RESULT_CANCELED with no data.
		if (TextUtils.isEmpty(portraitUrl) && TextUtils.isEmpty(name)) {
			return;
		}
		Intent intent = new Intent();
		if (!TextUtils.isEmpty(portraitUrl)) {
			intent.putExtra(CommonConstant.ContactConst.PORTRAIT, portraitUrl);
		}
		if (!TextUtils.isEmpty(name)) {
			intent.putExtra(CommonConstant.ContactConst.NAME, name);
		}
		setResult(RESULT_OK, intent);
	}

	/**
	 * 更新用户头像
	 *
	 * @param staffInfo 员工信息
	 */
	private void updatePortraitImage(StaffInfo staffInfo) {
		// Assigning the field here means setBackResult returns this URL even when the user made no
		// change.
		portraitUrl = staffInfo.getPortraitUrl();
		if (TextUtils.isEmpty(portraitUrl)) {
			// 生成默认头像
			portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
		}
		glideImageUrl(portraitUrl);
	}

	//展示网络url的头像
	private void glideImageUrl(String portraitUrl) {
		if(rpvPortrait != null) {
			rpvPortrait.setUserPortraitUrl(portraitUrl);
		}
	}

	//展示本地Uri的头像
	private void glideImageUri(Uri portraitUri) {
		if(rpvPortrait != null) {
			rpvPortrait.setUserPortraitUri(portraitUri);
		}
	}

}
