/*
 * Writes logcat output for the current process into timestamped files under a per-package folder
 * and keeps a separate audio dump folder pruned. init must run first: it picks external storage
 * when mounted or the private files directory, creates the log folder, records this process id and
 * clears old dump files. getInstance returns null until then. start launches a LogDumper thread
 * plus a once-a-minute guard task that swaps in a new dumper when the newest log file passes 100
 * MiB. stop and the guard task both lock the instance, so a swap cannot interleave with stop.
 */
package com.selbemex.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LogcatUtil {
	private static final String TAG = "LogcatUtil";
	private static LogcatUtil INSTANCE;
	private static String PATH_LOGCAT;
	private static String DUMPAudioPath;
	private static File folder;
	private LogDumper mLogDumper = null;
	private static int mPId;
	private volatile boolean run = false;
	private Timer timer = new Timer();
	private LogGuardTask logGuardTask;

	/*
	 * 初始化目录
	 */
	public static void init(Context context) {

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (INSTANCE == null) {
			INSTANCE = new LogcatUtil();
		}
		if (sdCardExist) {
			PATH_LOGCAT = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ context.getPackageName() + "ConferenceLogs";
			DUMPAudioPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ context.getPackageName() + "DUMPAudio";
		} else {
			PATH_LOGCAT = context.getFilesDir().getAbsolutePath()
					+ File.separator + context.getPackageName() + "ConferenceLogs";
			DUMPAudioPath = context.getFilesDir().getAbsolutePath()
					+ File.separator + context.getPackageName() + "DUMPAudio";
		}
		folder = new File(PATH_LOGCAT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The id of this process, later passed to each dumper as text for line filtering.
		mPId = android.os.Process.myPid();
		initDUMPAudioFolder();
	}

	/**
	 * Deletes files whose last change is more than 1000 * 60 * 60 * 24 = 86,400,000 ms (one day)
	 * old; a missing folder is created instead.
	 */
	private static void initDUMPAudioFolder() {
		File folder = new File(DUMPAudioPath);
		if (folder.exists()) {
			File[] files = folder.listFiles();
			if (files != null) {
				long curTime = System.currentTimeMillis();
				for (int i = 0; i < files.length; i++) {
					long time = curTime - files[i].lastModified();
					if (time > (1000 * 60 * 60 * 24)) {
						files[i].delete();
					}
				}
			}
		} else {
			folder.mkdirs();
		}
	}

	public static LogcatUtil getInstance() {
		return INSTANCE;
	}

	public void start() {
		// Each start call prunes the dump folder again, not only init.
		initDUMPAudioFolder();
		if (!run) {
			run = true;
			logGuardTask=new LogGuardTask();
			// The first size check runs one minute after start, then every minute.
			timer.schedule(logGuardTask, 60 * 1000, 60 * 1000);
		}

		// A dumper whose log process has ended is replaced, since a finished Thread cannot start.
		if (mLogDumper == null || mLogDumper.getState() == Thread.State.TERMINATED)
			mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT);
		try {
			mLogDumper.start();
		} catch (Exception e) {
			Log.i(TAG, "Logcat thread start exception.");
		}
	}

	public synchronized void stop() {
		run = false;
		if (logGuardTask != null) {
			logGuardTask.cancel();
		}
		if (mLogDumper != null) {
			mLogDumper.stopLogs();
			mLogDumper = null;
		}
	}
	private class LogDumper extends Thread {
		private Process logcatProc;
		private BufferedReader mReader = null;
		private volatile boolean mRunning = true;
		String cmds = null;
		private String mPID;
		private FileOutputStream out = null;

		public LogDumper(String pid, String dir) {
			super("ConferenceLog");
			initLogs();
			this.mPID = pid;
			try {
				// No append flag, so a file that already has this name is overwritten; names have
				// second resolution.
				out = new FileOutputStream(new File(dir, MyDate.getFileName()
						+ ".log"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			cmds = "logcat  | grep \"(" + mPID + ")\"";
		}

		public void stopLogs() {
			mRunning = false;
		}

		@Override
		public void run() {
			try {
				logcatProc = Runtime.getRuntime().exec(cmds);
				mReader = new BufferedReader(new InputStreamReader(logcatProc
						.getInputStream()), 1024);
				String line = null;
				while (mRunning && mRunning) {
					line = mReader.readLine();
					if (line == null) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					// Only lines containing this process id's text are written, each prefixed with
					// the current time and a dash.
					if (out != null && line.contains(mPID)) {
						out.write((MyDate.getTime() + "-" + line + "\n")
								.getBytes());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (logcatProc != null) {
					logcatProc.destroy();
					logcatProc = null;
				}
				if (mReader != null) {
					try {
						mReader.close();
						mReader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					out = null;
				}

			}

		}

	}

	/**
	 * Deletes the smallest-named, and so oldest, file until fewer than five remain before the new
	 * file is opened. For example, five files give one deletion and the new file makes five again.
	 */
	private void initLogs() {
		File[] fileArray = folder.listFiles();
		if (fileArray != null) {
			for (int index=fileArray.length; index>=5;index--) {
				File[] files = folder.listFiles();
				File tempFile = files[0];
				for (File file : files) {
					if(tempFile.getName().compareTo(file.getName()) > 0){
						tempFile=file;
					}
				}
				tempFile.delete();
			}
		}
	}

	/**
	 * Picks the greatest name as the newest file and reports it big above 104,857,600 bytes; an
	 * empty folder gives false.
	 */
	private static boolean hasBigLogFile() {
		File[] files = folder.listFiles();
		if (files != null && files.length > 0) {
			File tempFile = files[0];
			for (File file : files) {
				if(tempFile.getName().compareTo(file.getName()) < 0){
					tempFile = file;
				}
			}
			if(tempFile.length()> 100 * 1024 * 1024){
				return true;
			}else{
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Synchronized because SimpleDateFormat is not thread-safe. File names here include seconds.
	 */
	public static class MyDate {
		static SimpleDateFormat formatFile = new SimpleDateFormat(
				"yyyy-MM-dd_HH-mm-ss");
		static SimpleDateFormat formatTime = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		public static synchronized String getFileName() {
			return formatFile.format(new Date(System.currentTimeMillis()));
		}

		public static synchronized String getTime() {
			return formatTime.format(new Date(System.currentTimeMillis()));
		}
	}

	private class LogGuardTask extends TimerTask {
		@Override
		public void run() {
			try {
				// Holding the same lock as stop keeps a concurrent stop from running between
				// stopping the old dumper and starting the new one.
				synchronized (LogcatUtil.this) {
					if (run && hasBigLogFile()) {
						if (mLogDumper != null) {
							mLogDumper.stopLogs();
							mLogDumper=null;
						}
						mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT);
						mLogDumper.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
