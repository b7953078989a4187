// Stand-in for the Facebook Android SDK 3.x (com.facebook.SessionState): the states the stand-in Session uses.
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
