/*
 * Checks the forgotten-password dialog: a known e-mail gets a toast naming it and its old password
 * stops working, while an unknown one gets the general error toast.
 */
package is.obderen.toknow.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import is.obderen.toknow.AppHarness;
import is.obderen.toknow.R;

public class ForgottenPasswordTest extends AppHarness {
	/** Taps "forgotten password", writes the e-mail, sends, and returns the toast shown. */
	private String askForNewPassword(LoginActivity login, String email) {
		// The link is found by its shown text, searched through the whole content view.
		click(withText(login.findViewById(android.R.id.content), login.getString(R.string.login_forgottenPassword)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.forgottenPassword_et_email)).setText(email);
		// The toast is cleared so waitFor only succeeds on the toast from this request.
		ShadowToast.reset();
		click(dialog.findViewById(R.id.forgottenPassword_ll_getNewPassword));
		assertFalse(dialog.isShowing());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Searches depth first and returns the first TextView whose text equals the given one, or null
	 * if none does.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void aNewPasswordIsSentToAKnownEmail() {
		user("Anna", "anna@example.com", "secret1");
		LoginActivity login = startApp();
		assertEquals(login.getString(R.string.login_dialogForgottenPasswordToast) + " anna@example.com", askForNewPassword(login, "anna@example.com"));
		// After the reset, login with the old password returns "false".
		assertEquals("false", call("login", "email", "anna@example.com", "password", "secret1"));
	}

	@Test
	public void anUnknownEmailShowsTheError() {
		LoginActivity login = startApp();
		assertEquals(login.getString(R.string.login_errorUnknown), askForNewPassword(login, "nobody@example.com"));
	}
}
