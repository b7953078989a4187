// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session): opening a session signs in at once as
// the Facebook user the run gives (system property facebook.user.id); with none, the sign-in fails.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** The caching strategy (a TokenCachingStrategy in the SDK) is not used here. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		String saved = bundle == null ? null : bundle.getString(SAVE_KEY);
		if (saved == null)
			return null;
		Session session = new Session(context);
		session.state = SessionState.valueOf(saved);
		if (callback != null)
			session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null)
			bundle.putString(SAVE_KEY, session.state.name());
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// Without the login UI this stub always gives null, while the SDK opens and returns a
		// session when a cached token exists.
		if (!allowLoginUI)
			return null;
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	/** Signs in as the run's Facebook user; the state change reaches the callbacks on the main looper. */
	public void openForRead(OpenRequest openRequest) {
		if (openRequest != null && openRequest.callback != null)
			addCallback(openRequest.callback);
		// A session already opening, open or closed is left as it is here, while the SDK throws
		// UnsupportedOperationException on opening such a session.
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
			return;
		state = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (state != SessionState.OPENING)
					return;
				if (System.getProperty("facebook.user.id") != null)
					setState(SessionState.OPENED, null);
				else
					setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt aborted."));
			}
		});
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** No sign-in screen is started here, so no result is ever ours. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		if (!isClosed())
			setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, newState, exception);
	}
}
