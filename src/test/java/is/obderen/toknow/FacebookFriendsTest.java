/*
 * Tests the settings and Facebook-friends screens of a user who signed in with the Facebook
 * button. The Facebook identity and friend list are set as system properties before sign-in. Each
 * test registers the users on the server through the harness, signs in through startApp, opens
 * settings from the main menu, and then checks both the screens and what the server replies to
 * direct calls. The requests the app sends run on other threads, so every check on their outcome
 * waits through waitFor.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A Facebook user's settings: the picture imported from Facebook, and Facebook friends who use the app. */
public class FacebookFriendsTest extends ListHarness {
	/**
	 * Language list given to facebookUser, the same list that user() sets for e-mail users.
	 */
	private static final String ENGLISH = "[\"eng\"]";

	/** Signs in with the Facebook stand-in as 100 (Olof) with the given Facebook friends; opens settings. */
	private SettingsActivity facebookSettings(String facebookFriends) {
		// These must be set before signIn presses the Facebook button, which takes the id, the
		// name and a comma-separated list of id:name friend pairs, such as "201:Bjorn,202:Gudrun".
		System.setProperty("facebook.user.id", "100");
		System.setProperty("facebook.user.name", "Olof");
		System.setProperty("facebook.friends", facebookFriends);
		// signIn waits for the login screen to finish and then launches the screen it started,
		// which is the main screen here.
		MainActivity main = signIn(startApp(), R.id.btn_fblogin);
		// The menu click only records the started intent; follow launches it, so the settings
		// screen gets a full lifecycle.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return follow(main);
	}

	/**
	 * Presses the settings button that lists Facebook friends and returns that screen once its
	 * list adapter is set.
	 */
	private FacebookFriendsActivy openFriends(String facebookFriends) {
		SettingsActivity settings = facebookSettings(facebookFriends);
		click(settings.findViewById(R.id.settings_btn_getmyfacebookfriends));
		FacebookFriendsActivy friends = follow(settings);
		// The adapter field stays null until the friend replies have been handled, so rows and the
		// empty message are read only after this.
		waitFor(() -> friends.adapter != null);
		return friends;
	}

	/** Whether from has asked to be to's friend, as the server has it. */
	private boolean asked(int from, int to) {
		// The server is asked about `to` as seen from `from`; element 1 of the reply holds the
		// friendship state, "waiting" while a request from `from` is pending.
		try {
			return new JSONArray(call("getInfoAboutUserAllGames", "uid", "" + to, "startRow", "0", "uid2", "" + from))
					.getJSONObject(1).getString("friends").equals("waiting");
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A Facebook user's picture is imported into the server record and the preferences, then
	 * removed again.
	 */
	@Test
	public void pictureIsImportedFromFacebookThenRemoved() throws Exception {
		int me = facebookUser("100", "Olof", ENGLISH);
		SettingsActivity settings = facebookSettings("");
		// Facebook users have no e-mail or password of their own, so those two buttons are hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.settings_btn_email).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_btn_changepassword).getVisibility());

		click(settings.findViewById(R.id.settings_btn_changeprofilepicture));
		Dialog d = ShadowDialog.getLatestDialog();
		// Clearing the toast first means the wait below ends on this action's toast, not an
		// earlier one.
		ShadowToast.reset();
		click(d.findViewById(R.id.changeprofilepicture_ll_importfromfacebook));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(settings.getString(R.string.settings_imageSuccessfullyChanged), ShadowToast.getTextOfLatestToast());
		// Element 0 of the reply is the user's own record; an img longer than 100 characters shows
		// that picture data was stored, and the same string must sit in preferences.
		String img = new JSONArray(call("getInfoAboutUserAllGames", "uid", "" + me, "startRow", "0", "uid2", "" + me)).getJSONObject(0).getString("img");
		assertTrue(img.length() > 100);
		assertEquals(img, prefs().getString("is.obderen.toknow.image", ""));

		// a later change in the same visit is not taken for another import
		click(settings.findViewById(R.id.settings_btn_changeprofilepicture));
		d = ShadowDialog.getLatestDialog();
		ShadowToast.reset();
		click(d.findViewById(R.id.changeprofilepicture_ll_removecurrentphoto));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Removing the photo leaves an empty img on the server.
		assertEquals("", new JSONArray(call("getInfoAboutUserAllGames", "uid", "" + me, "startRow", "0", "uid2", "" + me)).getJSONObject(0).getString("img"));
	}

	/**
	 * Three Facebook friends use the app, and one (203) is already a friend, so only two rows are
	 * offered.
	 */
	@Test
	public void oneFacebookFriendIsAdded() throws Exception {
		int me = facebookUser("100", "Olof", ENGLISH);
		int bjorn = facebookUser("201", "Bjorn", ENGLISH);
		int gudrun = facebookUser("202", "Gudrun", ENGLISH);
		int helga = facebookUser("203", "Helga", ENGLISH);
		befriend(me, helga);

		FacebookFriendsActivy friends = openFriends("201:Bjorn,202:Gudrun,203:Helga");
		ListView list = (ListView) friends.findViewById(R.id.facebook_friends_lv_friends);
		// Makes the ListView build its row views, so getChildAt can reach the row buttons.
		shadowOf(list).populateItems();
		assertEquals(2, list.getCount());
		assertTrue(texts(list).contains("Bjorn") && texts(list).contains("Gudrun") && !texts(list).contains("Helga"));

		// The second row's add button; the waits below expect it to belong to id 202.
		click(list.getChildAt(1).findViewById(R.id.btn_facebook_friend_add));
		waitFor(() -> asked(me, gudrun));
		// Only the clicked row sent a request; the first friend was not asked.
		assertFalse(asked(me, bjorn));
		// The asked user's first notification is a friend request, type 2, carrying the sender's
		// name.
		JSONObject note = new JSONArray(call("getUserNotificationsWith2Know", "uid", "" + gudrun, "facebook", "202", "startRow", "0")).getJSONObject(0);
		assertEquals(2, note.getInt("type"));
		assertEquals("Olof", note.getString("name"));

		// Bjorn's row opens his page by Facebook id; a request sent from there reaches him.
		UserActivity page = userPage(friends, list, 0, "Bjorn");
		// pick asserts the menu item is visible before selecting it; the confirm dialog then sends
		// the request.
		pick(page, R.id.action_add_friend);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ll_yes));
		waitFor(() -> asked(me, bjorn));
	}

	/**
	 * The add-all menu item, after a confirmation, requests every listed friend.
	 */
	@Test
	public void allFacebookFriendsAreAdded() throws Exception {
		int me = facebookUser("100", "Olof", ENGLISH);
		int bjorn = facebookUser("201", "Bjorn", ENGLISH);
		int gudrun = facebookUser("202", "Gudrun", ENGLISH);
		FacebookFriendsActivy friends = openFriends("201:Bjorn,202:Gudrun");
		assertTrue(shadowOf(friends).getOptionsMenu().findItem(R.id.action_add_all).isVisible());

		shadowOf(friends).clickMenuItem(R.id.action_add_all);
		Dialog confirm = ShadowDialog.getLatestDialog();
		click(confirm.findViewById(R.id.dialog_confirm_ll_yes));
		// Confirming closes the list screen at once, while the requests arrive afterwards, hence
		// the wait.
		assertTrue(friends.isFinishing());
		waitFor(() -> asked(me, bjorn) && asked(me, gudrun));
	}

	/**
	 * When every Facebook friend is already a friend, the empty message shows in place of the
	 * list.
	 */
	@Test
	public void facebookFriendsAllAlreadyFriendsShowTheEmptyMessage() throws Exception {
		befriend(facebookUser("100", "Olof", ENGLISH), facebookUser("203", "Helga", ENGLISH));
		FacebookFriendsActivy friends = openFriends("203:Helga");
		assertEquals(View.VISIBLE, friends.findViewById(R.id.facebook_friends_tv_empty).getVisibility());
		assertEquals(View.GONE, friends.findViewById(R.id.facebook_friends_lv_friends).getVisibility());
	}

	/**
	 * Two failures: an unreachable server still lists the Facebook friends, and with no Facebook
	 * user id the empty message shows.
	 */
	@Test
	public void theListShowsWhenTheServerOrFacebookDoesNotAnswer() throws Exception {
		facebookUser("100", "Olof", ENGLISH);
		facebookUser("201", "Bjorn", ENGLISH);
		SettingsActivity settings = facebookSettings("201:Bjorn");
		// Set after sign-in and settings, so only the friends screen's requests meet the
		// unreachable address.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		click(settings.findViewById(R.id.settings_btn_getmyfacebookfriends));
		FacebookFriendsActivy offline = follow(settings);
		waitFor(() -> offline.adapter != null);
		ListView list = (ListView) offline.findViewById(R.id.facebook_friends_lv_friends);
		shadowOf(list).populateItems();
		assertTrue(texts(list).contains("Bjorn"));

		System.setProperty("is.obderen.toknow.server", server.url());
		// With the Facebook id cleared, the screen gets no Facebook friends, which leads to the
		// empty message.
		System.clearProperty("facebook.user.id");
		click(settings.findViewById(R.id.settings_btn_getmyfacebookfriends));
		FacebookFriendsActivy failed = follow(settings);
		waitFor(() -> failed.adapter != null);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.facebook_friends_tv_empty).getVisibility());
	}
}
