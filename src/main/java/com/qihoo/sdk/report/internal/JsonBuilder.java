/*
 * Static factories for the report SDK's JSON records: logs, crash stacks, the header envelope,
 * events and sessions. Most catch every Throwable and log it, so a failure midway returns the
 * object with only the fields put before it; buildEventJson instead lets JSONException from its
 * plain puts reach the caller. Optional values go through JsonUtils.putSafely.
 */
package com.qihoo.sdk.report.internal;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.AbTestTag;
import com.qihoo.sdk.report.QHStatAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBuilder {
	public static JSONObject buildLogJson(String logdata, String level,
			String pageid, long timestamp, String versionName,
			boolean isWholeLog) {
		JSONObject log = new JSONObject();
		try {
			if (isWholeLog) {
				// The checksum is only added for whole logs and covers the log text encoded with
				// the platform default charset.
				CRC32 crc32 = new CRC32();
				crc32.update(logdata.getBytes());
				log.put("crc", crc32.getValue());
			}
			log.put("isWholeLog", isWholeLog);
			log.put("native", logdata);
			log.put("time", timestamp);
			log.put("level", level);
			log.put("activity", pageid);
			JsonUtils.putSafely(log, "vn", (Object) versionName);
		} catch (JSONException e) {
			SdkUtils.logError("JSON", "JSON", e);
		} catch (Throwable e) {
			SdkUtils.logError("JSON", "", e);
		}
		return log;
	}

	public static JSONObject buildStackJson(String stacktrace, String logcat,
			String level, String pageid, long timestamp, String versionName) {
		JSONObject stack = new JSONObject();
		try {
			// Both texts are URL-encoded as UTF-8; logcat is left out when null or empty.
			if (!TextUtils.isEmpty(logcat))
				stack.put("logcat", URLEncoder.encode(logcat, "utf-8"));
			// A null stacktrace fails here and is logged, leaving time, level, activity and vn
			// unset.
			stack.put("stacktrace", URLEncoder.encode(stacktrace, "utf-8"));
			stack.put("time", timestamp);
			stack.put("level", level);
			stack.put("activity", pageid);
			JsonUtils.putSafely(stack, "vn", (Object) versionName);
		} catch (JSONException e) {
			SdkUtils.logError("JSON", "JSON", e);
		} catch (UnsupportedEncodingException e) {
			SdkUtils.logError("JSON", "Unsupported", e);
		} catch (Throwable e) {
			SdkUtils.logError("JSON", "", e);
		}
		return stack;
	}

	public static JSONObject buildHeaderJson(Context context, long fs) {
		JSONObject header = HeaderBuilder.build(context,
				SdkUtils.getHeaderKey(context));
		JSONObject json = new JSONObject();
		try {
			// fs is added to the header object itself, not to the outer wrapper.
			JsonUtils.putSafely(header, "fs", fs);
			json.put("header", header);
			json.put("type", 2);
		} catch (Throwable e) {
			SdkUtils.logError("JSON", "", e);
		}
		return json;
	}

	public static JSONObject buildEventJson(Context ctx, String e_key,
			String e_label, Map<String, Object> map, int acc, String abt,
			AbTestTag ab, long timestamp) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("time", timestamp);
		json.put("key", e_key);
		json.put("label", e_label);
		json.put("acc", acc);
		// A null or empty map adds no 'seg' key; values are copied as given.
		if (map != null && map.size() > 0) {
			JSONObject seg = new JSONObject();
			for (String k : map.keySet()) {
				seg.put(k, map.get(k));
			}
			json.put("seg", seg);
		}
		JsonUtils.putSafely(json, "ne", SdkUtils.getNetworkType(ctx));
		JsonUtils.putSafely(json, "session", (Object) SessionManager.getSessionId(ctx));
		// '$r' is a random integer from 0 to 99, drawn per event.
		JsonUtils.putSafely(json, "$r", new Random().nextInt(100));
		// process name, pid and tid of the caller
		String pti = SdkUtils.getProcessName(android.os.Process.myPid()) + "_"
				+ android.os.Process.myPid() + "_"
				+ android.os.Process.myTid();
		// E.g. pid 1234 on thread 1240 gives 'name_1234_1240'.
		JsonUtils.putSafely(json, "pti", (Object) pti);

		if (!TextUtils.isEmpty(abt)) {
			JsonUtils.putSafely(json, "abt", (Object) abt);
			JsonUtils.putSafely(json, "ab", ab);
		}
		// A/B test ids are looked up by event key after the rest, so they can be added even when
		// abt is empty.
		attachAbTest(ctx, json, e_key);
		return json;
	}

	/**
	 * Adds testId and planId only when the hook is set and its data for this key parses with both
	 * non-empty; isTest goes in as 1 only when true and is otherwise absent. Malformed data is
	 * caught and logged.
	 */
	private static void attachAbTest(Context ctx, JSONObject json,
			String e_key) {
		try {
			if (QHStatAgent.qhABTestAPI == null) {
				SdkUtils.log("JSON",
						"qhABTestAPI is null return ", null);
				return;
			}
			String abTestData = QHStatAgent.qhABTestAPI
					.getTestData(ctx, e_key);
			if (!TextUtils.isEmpty(abTestData)) {
				JSONObject abtObject = new JSONObject(abTestData);
				String testId = abtObject.optString("testId");
				String planId = abtObject.optString("planId");
				boolean isTest = abtObject.optBoolean("isTest", false);
				if (!TextUtils.isEmpty(testId) && !TextUtils.isEmpty(planId)) {
					JsonUtils.putSafely(json, "testId", (Object) testId);
					JsonUtils.putSafely(json, "planId", (Object) planId);
					if (isTest) {
						JsonUtils.putSafely(json, "isTest", 1);
					}
				}
			}
		} catch (Throwable e) {
			SdkUtils.logError("JSON", "", e);
		}
	}

	public static JSONObject buildSessionJson(String session_id, long start,
			long end, long duration, String loc, String abt, AbTestTag ab) {
		JSONObject session = new JSONObject();
		try {
			session.put("start_millis", start);
			session.put("end_millis", end);
			session.put("duration", duration);
			session.put("activities", session_id);
			session.put("label", loc);
			// When abt is non-empty ab must be non-null; a null ab throws after abt is already
			// stored, so the record keeps abt without ab.
			if (!TextUtils.isEmpty(abt)) {
				JsonUtils.putSafely(session, "abt", (Object) abt);
				JsonUtils.putSafely(session, "ab", (Object) ab.name());
			}
		} catch (Throwable e) {
			SdkUtils.logError("JSON", "", e);
		}

		return session;
	}
}
