/*
 * Checks registration: a valid form creates an account, stores its uid and leads through language
 * choice to the main screen. Each invalid form shows its own error without contacting the server,
 * and an e-mail the server already holds shows the in-use error after its reply.
 */
package is.obderen.toknow.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

import is.obderen.toknow.AppHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;

public class RegisterTest extends AppHarness {
	private RegisterActivity openRegister() {
		LoginActivity login = startApp();
		click(login.findViewById(R.id.login_btn_register));
		// Opening registration finishes the login screen, and the register screen is the activity
		// it started.
		assertTrue(login.isFinishing());
		return follow(login);
	}

	/** Fills the form, taps create and returns the error shown ("" when none). */
	private String create(RegisterActivity reg, String name, String email, String password, String repeat) {
		((TextView) reg.findViewById(R.id.register_et_name)).setText(name);
		((TextView) reg.findViewById(R.id.register_et_email)).setText(email);
		((TextView) reg.findViewById(R.id.register_et_password)).setText(password);
		((TextView) reg.findViewById(R.id.register_et_repeatpassword)).setText(repeat);
		click(reg.findViewById(R.id.btn_create));
		// The error is read straight after the click, so for form errors it is already set.
		return ((TextView) reg.findViewById(R.id.tv_error)).getText().toString();
	}

	@Test
	public void registerThenChooseLanguagesThenMainScreen() throws Exception {
		RegisterActivity reg = openRegister();
		assertEquals("", create(reg, "Bjorn", "bjorn@example.com", "secret1", "secret1"));
		waitFor(reg::isFinishing);
		int uid = prefs().getInt("is.obderen.toknow.uid", 0);
		// The server's login reply holds the same uid that was stored in preferences.
		assertTrue(call("login", "email", "bjorn@example.com", "password", "secret1").contains("\"uid\":" + uid));

		ChooseQuizLanguagesActivity choose = follow(reg);
		ListView list = (ListView) choose.findViewById(R.id.choose_quiz_language_lv);
		waitFor(() -> list.getAdapter() != null);
		// Continue stays disabled until a language row is picked.
		assertFalse(choose.findViewById(R.id.choose_quiz_language_btn_choose).isEnabled());
		list.performItemClick(null, 0, 0);
		assertEquals("English", ((TextView) choose.findViewById(R.id.choose_quiz_language_tv_info)).getText().toString());
		click(choose.findViewById(R.id.choose_quiz_language_btn_choose));
		waitFor(choose::isFinishing);

		MainActivity main = follow(choose);
		assertEquals(4, main.getActionBar().getTabCount());
		assertTrue(main.findViewById(R.id.play_btn_user).isShown());
		JSONArray langs = new JSONArray(call("getAllUserQuizLanguages", "uid", "" + uid));
		// Only row 0, English, is chosen on the server.
		assertEquals(1, langs.getJSONObject(0).getInt("chosen"));
		assertEquals(0, langs.getJSONObject(1).getInt("chosen"));
	}

	@Test
	public void invalidFormsAndATakenEmailShowTheirErrors() {
		RegisterActivity reg = openRegister();
		// The forms fail one rule each: an e-mail with no dot after the @, an empty name, the
		// five-character password "five5", a 34-character name, and passwords that do not match.
		assertEquals(reg.getString(R.string.signUp_errorNotEmail), create(reg, "Bjorn", "bjorn@example", "secret1", "secret1"));
		assertEquals(reg.getString(R.string.signUp_errorFillAll), create(reg, "", "bjorn@example.com", "secret1", "secret1"));
		assertEquals(reg.getString(R.string.signUp_passwordLength), create(reg, "Bjorn", "bjorn@example.com", "five5", "five5"));
		assertEquals(reg.getString(R.string.signUp_nameLength), create(reg, "B234567890123456789012345678901234", "bjorn@example.com", "secret1", "secret1"));
		assertEquals(reg.getString(R.string.signUp_passwordMismatch), create(reg, "Bjorn", "bjorn@example.com", "secret1", "secret2"));
		// A mismatch clears both password fields, and no account was created.
		assertEquals("", ((TextView) reg.findViewById(R.id.register_et_password)).getText().toString());
		assertEquals("", ((TextView) reg.findViewById(R.id.register_et_repeatpassword)).getText().toString());
		assertEquals("false", call("login", "email", "bjorn@example.com", "password", "secret1"));

		((TextView) reg.findViewById(R.id.tv_error)).setText("");
		create(reg, "Other Vala", "winner@example.com", "secret1", "secret1");
		TextView error = (TextView) reg.findViewById(R.id.tv_error);
		waitFor(() -> error.getText().length() > 0);
		assertEquals(reg.getString(R.string.signUp_emailInUse), error.getText().toString());
		assertFalse(reg.isFinishing());
		// A rejected registration stores no e-mail in preferences.
		assertNull(prefs().getString("is.obderen.toknow.email", null));
	}
}
