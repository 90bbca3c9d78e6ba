/*
 * Checks a remote XML version descriptor against the installed app's versionCode and, when the
 * server is newer, offers to download the new APK to external storage and hand it to the system
 * installer. checkUpdate shows a progress dialog and starts CheckUpdateThread. That thread and
 * downloadApkThread do the network and file work and report back only by posting codes to
 * mHandler, which shows dialogs, toasts and progress. Shared state flows in order: the check fills
 * mHashMap (version, url, name), the download thread sets mSavePath and progress, and installApk
 * resolves the same file from both.
 */
package com.qihoo.authenticator.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.qihoo.android.apps.token.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

public class UpdateManager {
		/**
		 * Message codes for mHandler.what; each is posted from a worker thread and handled in
		 * mHandler's switch.
		 */
		private static final int DOWNLOAD = 1;
		private static final int DOWNLOAD_FINISH = 2;
		private static final int NO_NEED_TO_UPDATE = 0;
		private static final int NEED_TO_UPDATE = 4;
		private static final int TIMEOUT = 3;
		private static final int IO = 5;
		private static final String DOWNLOAD_ADDRESS = "http://updates.example/token/version.xml";
		/**
		 * Percent complete, written by the download thread just before each DOWNLOAD message and
		 * read by mHandler when that message is handled.
		 */
		private int progress;
		/**
		 * Set by the download dialog's cancel button and polled by the download loop after each
		 * chunk; downloadApk resets it before each new download.
		 */
		private boolean cancelUpdate = false;
		private ProgressBar mProgress;
		private ProgressDialog mProgressDialog;
		private Dialog mDownloadDialog;
		
		/**
		 * Parsed descriptor; stays null until a parse succeeds, and a failed parse leaves any
		 * earlier map in place.
		 */
		HashMap<String,String> mHashMap;
		private String mSavePath;
		private Context mContext;

		public UpdateManager(Context context) {
			this.mContext = context;
		}
		
		public void checkUpdate() {
			showCheckDialog();
			new CheckUpdateThread().start();
		}

		/**
		 * Blocking form of the check: true only when the server version is strictly greater, e.g.
		 * 12 against 11; Integer.valueOf throws if the version entry is missing or not numeric.
		 */
		private boolean isUpdate() {
			int versionCode = getVersionCode(mContext);
			InputStream inStream = getInputStream(DOWNLOAD_ADDRESS);
			ParseXmlService service = new ParseXmlService();
			try {
				mHashMap = service.parseXml(inStream);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != mHashMap) {
				int serviceCode = Integer.valueOf(mHashMap.get("version"));
				if (serviceCode > versionCode) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns 0 when the package is not installed, so any positive server version then counts
		 * as newer.
		 */
		private int getVersionCode(Context context) {
			int versionCode = 0;
			try {
				versionCode = context.getPackageManager().getPackageInfo("com.qihoo.android.apps.token", 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionCode;
		}
		/**
		 * Indeterminate and not cancelable; it stays up until CheckUpdateThread dismisses it or
		 * mHandler does on TIMEOUT or IO.
		 */
		private void showCheckDialog() {
			mProgressDialog = ProgressDialog.show(mContext,
					mContext.getString(R.string.check_update_check_title),
					mContext.getString(R.string.check_update_check_body),
					true,
					false);
		}
		
		private void showNoticeDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.check_update_title);
			builder.setMessage(R.string.check_update_not_latest);
			builder.setPositiveButton(R.string.check_update_updatebtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showDownloadDialog();
				}
			});
			builder.setNegativeButton(R.string.check_update_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			Dialog noticeDialog = builder.create();
			noticeDialog.show();
		}
		private void showDownloadDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.check_updating);
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			View view = inflater.inflate(R.layout.softupdate_progress, null);
			// mProgress is captured before downloadApk starts the thread, because DOWNLOAD
			// messages from that thread call setProgress on it.
			mProgress = (ProgressBar) view.findViewById(R.id.update_progress);
			builder.setView(view);
			builder.setNegativeButton(R.string.check_update_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelUpdate = true;
				}
			});
			mDownloadDialog = builder.create();
			mDownloadDialog.show();
			downloadApk();
		}
		private void downloadApk() {
			cancelUpdate = false;
			new downloadApkThread().start();
		}
		
		private class downloadApkThread extends Thread {
			@Override
			public void run() {
				try {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						String sdpath = Environment.getExternalStorageDirectory() + "/";
						mSavePath = sdpath + "download";
						URL url = new URL(mHashMap.get("url"));
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						conn.connect();
						int length = conn.getContentLength();
						InputStream is = conn.getInputStream();
						FileOutputStream fos = null;
						try {

						File file = new File(mSavePath);
						if (!file.exists()) {
							file.mkdir();
						}
						File apkFile = resolveApkFile();
						fos = new FileOutputStream(
								apkFile);
						int count = 0;
						byte buf[] = new byte[1024];
						// copy until the stream ends or the user cancels
						do {
							int numread = is.read(buf);
							count += numread;
							// Progress is the cumulative count over Content-Length, e.g. 1024 of
							// 2048 bytes gives 50; the final read of -1 lowers count by one before
							// this runs.
							progress = (int) (((float) count / length) * 100);
							mHandler.sendEmptyMessage(DOWNLOAD);
							// End of stream is the only path that posts DOWNLOAD_FINISH; a cancel
							// leaves through the while test, so a cancelled download is not passed
							// to installApk.
							if (numread <= 0) {
								mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
								break;
							}
							fos.write(buf, 0, numread);
						} while (!cancelUpdate);
						} finally {
							if (fos != null) {
								fos.close();
							}
							is.close();
						}
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mDownloadDialog.dismiss();
			}
		};
		/**
		 * Canonicalizes both the folder and folder-plus-name so '..' segments or links in the
		 * descriptor's name are resolved before the prefix test; e.g. '../x.apk' lands beside the
		 * folder and is rejected. The appended separator keeps a sibling such as 'download2' from
		 * passing.
		 */
		private File resolveApkFile() throws IOException {
			File dir = new File(mSavePath).getCanonicalFile();
			File apkFile = new File(dir, mHashMap.get("name")).getCanonicalFile();
			if (!apkFile.getPath().startsWith(dir.getPath() + File.separator)) {
				throw new IOException("APK name outside download folder");
			}
			return apkFile;
		}

		/**
		 * True only when the archive parses, declares this app's package name and carries a
		 * signature array equal element by element to the installed app's; anything else gives
		 * false.
		 */
		private boolean matchesInstalledPackage(File apkFile) {
			String packageName = "com.qihoo.android.apps.token";
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !packageName.equals(archive.packageName)) {
				return false;
			}
			try {
				PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				return archive.signatures != null
						&& Arrays.equals(archive.signatures, installed.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Runs on mHandler's thread after DOWNLOAD_FINISH and resolves the path again from
		 * mSavePath and mHashMap; a file that fails the package check is deleted rather than
		 * offered to the installer.
		 */
		private void installApk() {
			File apkfile;
			try {
				apkfile = resolveApkFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			if (!apkfile.exists()) {
				return;
			}
			if (!matchesInstalledPackage(apkfile)) {
				apkfile.delete();
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
		/**
		 * Returns the response stream or null; a bad URL dismisses the check dialog directly, a
		 * connect timeout of 5000 ms posts TIMEOUT, and any other IOException waits 3 seconds
		 * before posting IO.
		 */
		private InputStream getInputStream(String urlpath)
		{
			InputStream inStream;
			try {
				URL url = new URL(urlpath);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.setRequestProperty("accept", "*/*");
				conn.setConnectTimeout(5000);
				conn.connect();
				inStream = conn.getInputStream();
				if (null != inStream)
					return inStream;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mProgressDialog.dismiss();
			} catch (SocketTimeoutException e) {
				mHandler.sendEmptyMessage(TIMEOUT);
				e.printStackTrace();
			} catch (IOException e) {
				try {
					Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					} 
					mHandler.sendEmptyMessage(IO);
			    	    e.printStackTrace();
				 }
			return null;
			}
		private class CheckUpdateThread extends Thread {
			@Override
			public void run() {
				int versionCode = getVersionCode(mContext);
				InputStream inStream = getInputStream(DOWNLOAD_ADDRESS);
				ParseXmlService service = new ParseXmlService();
				try {
					mHashMap = service.parseXml(inStream);	
				} catch (Exception e) {
					e.printStackTrace();
					// A stream that arrived but did not parse posts IO, which dismisses the dialog.
					if (null != inStream) {
						mHandler.sendEmptyMessage(IO);
					}
				}
				// If mHashMap is still null, no result message is posted.
				if (null != mHashMap) {
					int serviceCode = Integer.valueOf(mHashMap.get("version"));
					// The check dialog is dismissed before the result is posted, so the notice
					// dialog or toast follows its closing.
					mProgressDialog.dismiss();
					if (serviceCode > versionCode){
						mHandler.sendEmptyMessage(NEED_TO_UPDATE);
					}
					else
						mHandler.sendEmptyMessage(NO_NEED_TO_UPDATE);
				}
			}	
		};
		
		/**
		 * The no-argument Handler binds to the Looper of the thread that constructs UpdateManager,
		 * so construction must happen on a thread with a Looper, normally the UI thread, where
		 * every case below runs.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case NEED_TO_UPDATE:
					showNoticeDialog();
					break;
				case NO_NEED_TO_UPDATE:
					Toast.makeText(mContext,R.string.check_update_latest,Toast.LENGTH_LONG).show();
					break;
				case DOWNLOAD:
					mProgress.setProgress(progress);
					break;
				case DOWNLOAD_FINISH:
					installApk();
					break;
				case TIMEOUT:
					mProgressDialog.dismiss();
					Toast.makeText(mContext, "time out", Toast.LENGTH_LONG).show();
					break;
				case IO:
					mProgressDialog.dismiss();
					Toast.makeText(mContext, "no network",Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
					
			};
		};
}
