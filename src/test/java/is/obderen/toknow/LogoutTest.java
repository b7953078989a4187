/*
 * Tests that a saved sign-in survives relaunching the login screen, that logging out works from
 * the menu and from settings, and how back presses move through the main screen's tabs before
 * leaving.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import is.obderen.toknow.login.LoginActivity;

public class LogoutTest extends AppHarness {
	/**
	 * A logged-out state means the screen finishes, the stored e-mail and uid are cleared, the
	 * logout flag is 1, and a login screen starts that stays open with its login button shown.
	 */
	private void assertLoggedOut(Activity from) {
		assertTrue(from.isFinishing());
		assertNull(prefs().getString("is.obderen.toknow.email", null));
		assertEquals(0, prefs().getInt("is.obderen.toknow.uid", 0));
		assertEquals(1, prefs().getInt("is.obderen.toknow.loggout", 0));
		LoginActivity login = follow(from);
		assertFalse(login.isFinishing());
		assertTrue(login.findViewById(R.id.login_btn_normallogin).isShown());
	}

	@Test
	public void staySignedInUntilLoggingOutFromTheMenu() {
		user("Anna", "anna@example.com", "secret1");
		MainActivity main = login("anna@example.com", "secret1");
		// With a saved sign-in, the login screen finishes in onCreate and forwards to the main
		// screen; launch then destroys it without starting it.
		LoginActivity reopened = launch(LoginActivity.class);
		assertTrue(reopened.isFinishing());
		assertTrue(follow(reopened) instanceof MainActivity);
		shadowOf(main).clickMenuItem(R.id.action_logout);
		settle();
		assertLoggedOut(main);
	}

	@Test
	public void logOutFromSettings() {
		user("Anna", "anna@example.com", "secret1");
		MainActivity main = login("anna@example.com", "secret1");
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// peek leaves the intent queued for follow while keeping it, so the settings result can be
		// handed back to the main screen through receiveResult.
		Intent toSettings = shadowOf(main).peekNextStartedActivityForResult().intent;
		SettingsActivity settings = follow(main);
		click(settings.findViewById(R.id.settings_btn_logout));
		assertTrue(settings.isFinishing());
		shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		settle();
		assertLoggedOut(main);
	}

	@Test
	public void backGoesToThePlayTabAndFromThereLeavesTheApp() {
		user("Anna", "anna@example.com", "secret1");
		MainActivity main = login("anna@example.com", "secret1");
		// From another tab, the first back press returns to the Play tab. The second finishes the
		// app and starts GoodByeActivity, which finishes itself.
		main.getActionBar().setSelectedNavigationItem(MainActivity.POS_CREATE);
		settle();
		main.onBackPressed();
		settle();
		assertEquals(MainActivity.POS_PLAY, main.getActionBar().getSelectedNavigationIndex());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		Activity goodBye = follow(main);
		assertTrue(goodBye instanceof GoodByeActivity);
		assertTrue(goodBye.isFinishing());
	}
}
