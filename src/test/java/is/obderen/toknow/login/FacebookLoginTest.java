/*
 * Checks Facebook sign-in: a new user is registered, stored in preferences, sent to language
 * choice, and announced to a Facebook friend. A known user goes straight to the main screen, again
 * after logging out. A sign-in that fails first on the Facebook side and then on the server leaves
 * the login screen usable with no uid saved.
 */
package is.obderen.toknow.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import is.obderen.toknow.AppHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;

public class FacebookLoginTest extends AppHarness {
	@Test
	public void aNewFacebookUserIsRegisteredAndChoosesLanguages() throws Exception {
		// The friend is registered first, so the new user's uid must come out larger.
		int friend = facebookUser("fb200", "Friend Fb", "[\"eng\"]");
		System.setProperty("facebook.user.id", "fb100");
		System.setProperty("facebook.user.name", "New Fb");
		System.setProperty("facebook.friends", "fb200:Friend Fb");
		ChooseQuizLanguagesActivity choose = signIn(startApp(), R.id.btn_fblogin);
		assertEquals(1, prefs().getInt("is.obderen.toknow.facebook", 0));
		assertEquals("New Fb", prefs().getString("is.obderen.toknow.name", null));
		int uid = prefs().getInt("is.obderen.toknow.uid", 0);
		assertTrue(uid > friend);
		assertTrue(choose.findViewById(R.id.choose_quiz_language_lv).isShown());
		// The friend's first notification carries type 4 and names the new user as uid1.
		JSONObject note = new JSONArray(call("getUserNotificationsWith2Know", "uid", "" + friend, "facebook", "1", "startRow", "0")).getJSONObject(0);
		assertEquals(4, note.getInt("type"));
		assertEquals(uid, note.getInt("uid1"));
	}

	@Test
	public void aKnownFacebookUserGoesStraightToTheMainScreenAgainAfterLoggingOut() throws Exception {
		int uid = facebookUser("fb300", "Known Fb", "[\"isl\"]");
		System.setProperty("facebook.user.id", "fb300");
		System.setProperty("facebook.user.name", "Known Fb");
		MainActivity main = signIn(startApp(), R.id.btn_fblogin);
		assertEquals(uid, prefs().getInt("is.obderen.toknow.uid", 0));
		assertTrue(main.findViewById(R.id.play_btn_saga).isShown());

		// Logging out closes the active Facebook session, and signing in again from the login
		// screen goes straight back to the main screen.
		shadowOf(main).clickMenuItem(R.id.action_logout);
		assertTrue(Session.getActiveSession().isClosed());
		assertTrue(signIn(follow(main), R.id.btn_fblogin) instanceof MainActivity);
		assertEquals(uid, prefs().getInt("is.obderen.toknow.uid", 0));
		// Row 1 is Icelandic, as LanguagesTest shows, which is the language this user was created
		// with, and it is still chosen.
		assertEquals(1, new JSONArray(call("getAllUserQuizLanguages", "uid", "" + uid)).getJSONObject(1).getInt("chosen"));
	}

	@Test
	public void aSignInThatFailsHalfwayLeavesTheLoginScreenUsable() {
		System.setProperty("facebook.user.id", "fb100");
		System.setProperty("facebook.user.name", "New Fb");
		LoginActivity login = startApp();
		// The session opens, then Facebook stops answering before the user is read.
		login.findViewById(R.id.btn_fblogin).performClick();
		// Runs main-looper tasks one at a time, at most 50, until the progress dialog appears, so
		// the failure below strikes mid-sign-in.
		for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// With the user id cleared, reading the user fails; settle drains the rest, and the dialog
		// must be gone and the screen still open.
		System.clearProperty("facebook.user.id");
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());

		// Facebook answers, but the server does not.
		System.setProperty("facebook.user.id", "fb100");
		// Port 1 on localhost gives no answer, so the server step fails with the unknown-error
		// toast and no uid is stored.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		ShadowToast.reset();
		click(login.findViewById(R.id.btn_fblogin));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.login_errorUnknown), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertEquals(0, prefs().getInt("is.obderen.toknow.uid", 0));
	}
}
