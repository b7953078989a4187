// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.WebDialog): shows nothing; show() completes on
// the main looper, a requests dialog with every friend the run gives (system property facebook.friends =
// "id:name,...") as a "to[i]" recipient, a feed dialog with a post id; neither with an error.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(true);
		}
	}

	public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(false);
		}
	}

	private static class Builder<CONCRETE extends Builder<?>> {
		private final boolean requests;
		private OnCompleteListener listener;

		Builder(boolean requests) {
			this.requests = requests;
		}

		@SuppressWarnings("unchecked")
		public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (CONCRETE) this;
		}

		public WebDialog build() {
			return new WebDialog(requests, listener);
		}
	}

	private final boolean requests;
	private final OnCompleteListener listener;

	private WebDialog(boolean requests, OnCompleteListener listener) {
		this.requests = requests;
		this.listener = listener;
	}

	public void show() {
		final Bundle values = new Bundle();
		if (requests) {
			values.putString("request", "1");
			int i = 0;
			for (String friend : System.getProperty("facebook.friends", "").split(","))
				if (friend.contains(":"))
					values.putString("to[" + i++ + "]", friend.substring(0, friend.indexOf(':')));
		} else
			values.putString("post_id", System.getProperty("facebook.user.id", "") + "_1");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onComplete(values, null);
			}
		});
	}
}
