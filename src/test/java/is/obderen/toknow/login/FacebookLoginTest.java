package is.obderen.toknow.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import is.obderen.toknow.AppHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;

public class FacebookLoginTest extends AppHarness {
	/**
	 * Not a first start: a first start leaves the finished first login screen started but never stopped
	 * here, so its callback would stay on the static Facebook session and sign in a second time.
	 */
	private LoginActivity startAgain() {
		prefs().edit().putString("is.obderen.toknow.language_code", "en").commit();
		return startApp();
	}

	private int facebookUser(String id, String name, String languages) throws Exception {
		int uid = new JSONArray(call("register", "name", name, "password", "", "email", id, "facebook", "1")).getJSONObject(1).getInt("uid");
		call("setLanguagesToUser", "uid", "" + uid, "languageCodes", languages);
		return uid;
	}

	@Test
	public void aNewFacebookUserIsRegisteredAndChoosesLanguages() throws Exception {
		int friend = facebookUser("fb200", "Friend Fb", "[\"eng\"]");
		System.setProperty("facebook.user.id", "fb100");
		System.setProperty("facebook.user.name", "New Fb");
		System.setProperty("facebook.friends", "fb200:Friend Fb");
		LoginActivity login = startAgain();
		click(login.findViewById(R.id.btn_fblogin));
		waitFor(login::isFinishing);

		ChooseQuizLanguagesActivity choose = follow(login);
		assertEquals(1, prefs().getInt("is.obderen.toknow.facebook", 0));
		assertEquals("New Fb", prefs().getString("is.obderen.toknow.name", null));
		int uid = prefs().getInt("is.obderen.toknow.uid", 0);
		assertTrue(uid > friend);
		assertTrue(choose.findViewById(R.id.choose_quiz_language_lv).isShown());
		JSONObject note = new JSONArray(call("getUserNotificationsWith2Know", "uid", "" + friend, "facebook", "1", "startRow", "0")).getJSONObject(0);
		assertEquals(4, note.getInt("type"));
		assertEquals(uid, note.getInt("uid1"));
	}

	@Test
	public void aKnownFacebookUserGoesStraightToTheMainScreenAgainAfterLoggingOut() throws Exception {
		int uid = facebookUser("fb300", "Known Fb", "[\"isl\"]");
		System.setProperty("facebook.user.id", "fb300");
		System.setProperty("facebook.user.name", "Known Fb");
		LoginActivity login = startAgain();
		click(login.findViewById(R.id.btn_fblogin));
		waitFor(login::isFinishing);
		MainActivity main = follow(login);
		assertEquals(uid, prefs().getInt("is.obderen.toknow.uid", 0));
		assertTrue(main.findViewById(R.id.play_btn_saga).isShown());

		shadowOf(main).clickMenuItem(R.id.action_logout);
		assertTrue(Session.getActiveSession().isClosed());
		login = follow(main);
		click(login.findViewById(R.id.btn_fblogin));
		waitFor(login::isFinishing);
		assertTrue(follow(login) instanceof MainActivity);
		assertEquals(uid, prefs().getInt("is.obderen.toknow.uid", 0));
		assertEquals(1, new JSONArray(call("getAllUserQuizLanguages", "uid", "" + uid)).getJSONObject(1).getInt("chosen"));
	}
}
