/*
 * Checks e-mail login: a right password stores the uid and opens the main screen with four tabs,
 * while a wrong one shows the error and clears the password field.
 */
package is.obderen.toknow.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import is.obderen.toknow.AppHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;

public class LoginTest extends AppHarness {
	@Test
	public void emailLoginReachesTheMainScreen() {
		int uid = user("Anna", "anna@example.com", "secret1");
		MainActivity main = login("anna@example.com", "secret1");
		assertEquals(uid, prefs().getInt("is.obderen.toknow.uid", 0));
		assertTrue(main.getActionBar().getTabCount() == 4);
	}

	@Test
	public void aWrongPasswordShowsTheError() {
		user("Anna", "anna@example.com", "secret1");
		LoginActivity login = startApp();
		((TextView) login.findViewById(R.id.login_et_email)).setText("anna@example.com");
		((TextView) login.findViewById(R.id.login_et_password)).setText("wrong");
		click(login.findViewById(R.id.login_btn_normallogin));
		TextView error = (TextView) login.findViewById(R.id.tv_error);
		// The error arrives after the server replies, so the test waits for text to appear.
		waitFor(() -> error.getText().length() > 0);
		assertEquals(login.getString(R.string.login_errorWrong), error.getText().toString());
		assertEquals("", ((TextView) login.findViewById(R.id.login_et_password)).getText().toString());
	}
}
