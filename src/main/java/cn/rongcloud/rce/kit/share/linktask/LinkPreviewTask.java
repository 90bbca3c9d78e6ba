/*
 * Fetches a page over HTTP and turns its body into a Link preview, which it reports through a
 * Callback. start() parses the URL and keeps it for the parser, then hands the request to the
 * shared HttpClient with this object as the OkHttp callback. onResponse or onFailure then reports
 * the outcome.
 */
package cn.rongcloud.rce.kit.share.linktask;

import android.content.Context;

import cn.rongcloud.rce.kit.share.model.Link;
import cn.rongcloud.rce.kit.share.utils.ParseUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LinkPreviewTask implements okhttp3.Callback {

	private String mUrl;
	private URL mUrlClass;
	private Callback mCallback;

	public LinkPreviewTask(Context context, String mUrl, Callback callback) {
		this.mUrl = mUrl;
		this.mCallback = callback;
	}

	public void start() {
		try {
			// Parsing first rejects a bad string before any request goes out, and it keeps the URL
			// object that onResponse later gives to ParseUtils.
			mUrlClass = new URL(mUrl);
			HttpClient.getInstance().get(mUrl, this);
		} catch (MalformedURLException e) {
			mCallback.onMalformedUrl();
		}
	}

	@Override
	public void onFailure(Call call, IOException e) {
		mCallback.onFailed();
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		if (response.isSuccessful()) {
			ResponseBody body = response.body();
			if (body != null) {
				try {
					Link linkData = ParseUtils.getLinkData(mUrlClass, body.string());
					mCallback.onSuccess(linkData);
				} catch (IOException e) {
					mCallback.onFailed();
				}
			}
		} else {
			response.close();
			mCallback.onFailed();
		}
	}

}
