// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.LoginButton): a Button that, when clicked,
// opens the active session for read with its activity (see Session) and then runs the app's own click listener.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
	private List<String> readPermissions;
	private OnClickListener listenerCallback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session == null || session.isClosed()) {
					session = new Session(getContext());
					Session.setActiveSession(session);
				}
				if (!session.isOpened() && getContext() instanceof Activity)
					session.openForRead(new Session.OpenRequest((Activity) getContext()));
				if (listenerCallback != null)
					listenerCallback.onClick(v);
			}
		});
	}

	/** As in the SDK, the app's listener runs after the button's own sign-in. */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		listenerCallback = listener;
	}

	/** Any permission is granted here, so the list is only kept. */
	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}
}
