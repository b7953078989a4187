/*
 * Drives SettingsActivity as opened from the main screen's menu: each test logs a user in, opens a
 * settings dialog, types into its fields, presses a button and reads the toast that answers, then
 * checks the result on the server through `call` and in the shared preferences. The tests cover
 * name, e-mail and password changes and their refusals, the three ways a picture arrives and its
 * removal, notification boxes kept in step with the server, and the app language, whose change
 * restarts through the login screen.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import is.obderen.toknow.login.LoginActivity;

public class SettingsTest extends AppHarness {

	/**
	 * Clicks the settings item on the activity's shadow menu and returns what follow yields for
	 * the activity that click started.
	 */
	private SettingsActivity openSettings(Activity main) {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return follow(main);
	}

	/** Opens a settings dialog by its row and types into its fields (id, text, ...). */
	private Dialog dialog(SettingsActivity settings, int row, Object... fields) {
		click(settings.findViewById(row));
		Dialog d = ShadowDialog.getLatestDialog();
		// Fields come as id and text pairs, so their count must be even, each id an Integer and
		// each text a String; with no fields the dialog is only opened.
		for (int i = 0; i < fields.length; i += 2)
			((TextView) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		return d;
	}

	/** Presses the dialog's button and waits for the toast that answers it; returns the toast. */
	private String press(Dialog d, int button) {
		// Reset first, or a toast left by an earlier press would end the wait at once and be
		// returned as this button's answer.
		ShadowToast.reset();
		click(d.findViewById(button));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private JSONObject info(int uid) throws Exception {
		// With uid2 equal to uid, element 0 of the reply is read as the user's own record, here
		// for its name and img.
		return new JSONArray(call("getInfoAboutUserAllGames", "uid", "" + uid, "startRow", "0", "uid2", "" + uid)).getJSONObject(0);
	}

	@Test
	public void nameEmailAndPasswordChange() throws Exception {
		int uid = user("Anna", "anna@example.com", "secret1");
		SettingsActivity settings = openSettings(login("anna@example.com", "secret1"));
		assertEquals("Anna", ((TextView) settings.findViewById(R.id.settings_tv_name)).getText().toString());

		Dialog d = dialog(settings, R.id.settings_btn_name, R.id.changename_et_name, "Anna Jons");
		assertEquals(settings.getString(R.string.settings_nameSuccessfullyChanged), press(d, R.id.changename_ll_save));
		assertEquals("Anna Jons", ((TextView) settings.findViewById(R.id.settings_tv_name)).getText().toString());

		d = dialog(settings, R.id.settings_btn_email, R.id.changeemail_et_email, "anna@jons.is");
		assertEquals(settings.getString(R.string.settings_emailSuccessfullyChanged), press(d, R.id.changeemail_ll_save));
		assertEquals("anna@jons.is", ((TextView) settings.findViewById(R.id.settings_tv_email)).getText().toString());
		// A successful change closes the dialog; a refused one leaves it open, as the checks test
		// shows.
		assertFalse(d.isShowing());

		d = dialog(settings, R.id.settings_btn_changepassword, R.id.changepassword_et_currentpassword, "secret1",
				R.id.changepassword_et_newpassword, "better2", R.id.changepassword_et_newpasswordagain, "better2");
		assertEquals(settings.getString(R.string.settings_passwordSuccessfullyChanged), press(d, R.id.changepassword_ll_change));
		assertFalse(d.isShowing());

		assertEquals("Anna Jons", info(uid).getString("name"));
		// The new e-mail and password must both work for a server login, and the reply must carry
		// the same uid.
		assertTrue(call("login", "email", "anna@jons.is", "password", "better2", "deviceID", "").contains("\"uid\":" + uid));
		assertEquals("Anna Jons", prefs().getString("is.obderen.toknow.name", null));
	}

	@Test
	public void photoIsTakenChosenAndRemoved() throws Exception {
		int uid = user("Anna", "anna@example.com", "secret1");
		Robolectric.setupContentProvider(Gallery.class, "media");
		SettingsActivity settings = openSettings(login("anna@example.com", "secret1"));
		assertEquals(View.GONE, settings.findViewById(R.id.settings_btn_getmyfacebookfriends).getVisibility());

		// take: the camera leaves its picture where the app asked
		Dialog d = dialog(settings, R.id.settings_btn_changeprofilepicture);
		assertEquals(View.GONE, d.findViewById(R.id.changeprofilepicture_ll_importfromfacebook).getVisibility());
		click(d.findViewById(R.id.changeprofilepicture_ll_takephoto));
		Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test writes the photo at the path the app put in EXTRA_OUTPUT and answers with no
		// data, so the app must read the file it asked for.
		Gallery.leave(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 40);
		ShadowToast.reset();
		shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(settings.getString(R.string.settings_imageSuccessfullyChanged), ShadowToast.getTextOfLatestToast());
		String taken = info(uid).getString("img");
		// Over 100 characters only checks that a real picture body, not an empty text, reached the
		// server; the same text must be cached in the preferences.
		assertTrue(taken.length() > 100);
		assertEquals(taken, prefs().getString("is.obderen.toknow.image", ""));

		// choose: the gallery answers a content address whose _data is the file
		Gallery.picture = settings.getCacheDir() + "/gallery.jpg";
		Gallery.leave(Gallery.picture, 60);
		d = dialog(settings, R.id.settings_btn_changeprofilepicture);
		click(d.findViewById(R.id.changeprofilepicture_ll_choosefromlibrary));
		Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
		ShadowToast.reset();
		shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String chosen = info(uid).getString("img");
		assertTrue(chosen.length() > 100 && !chosen.equals(taken));
		assertEquals(chosen, prefs().getString("is.obderen.toknow.image", ""));

		// a document from the picker has no file address: its bytes are read
		String document = settings.getCacheDir() + "/document.jpg";
		Gallery.leave(document, 80);
		Gallery.picture = null;
		Uri picked = Uri.parse("content://media/document/image%3A8");
		// The registered stream is the file written above, so the stored picture comes from these
		// bytes and differs from the gallery one.
		shadowOf(settings.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(document));
		d = dialog(settings, R.id.settings_btn_changeprofilepicture);
		click(d.findViewById(R.id.changeprofilepicture_ll_choosefromlibrary));
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		ShadowToast.reset();
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String fromDocument = info(uid).getString("img");
		assertTrue(fromDocument.length() > 100 && !fromDocument.equals(chosen));

		d = dialog(settings, R.id.settings_btn_changeprofilepicture);
		// Removal also answers with the image-changed toast and leaves an empty img on the server.
		assertEquals(settings.getString(R.string.settings_imageSuccessfullyChanged), press(d, R.id.changeprofilepicture_ll_removecurrentphoto));
		assertEquals("", info(uid).getString("img"));

		// a picture is sent once: a later name change keeps the one set since elsewhere
		call("changeUserInfo", "uid", "" + uid, "photo", taken);
		press(dialog(settings, R.id.settings_btn_name, R.id.changename_et_name, "Anna Jons"), R.id.changename_ll_save);
		assertEquals(taken, info(uid).getString("img"));
	}

	@Test
	public void notificationSettingsFollowTheServer() throws Exception {
		int uid = user("Anna", "anna@example.com", "secret1");
		Activity main = login("anna@example.com", "secret1");
		SettingsActivity settings = openSettings(main);
		CheckBox invites = (CheckBox) settings.findViewById(R.id.cb_invites);
		CheckBox company = (CheckBox) settings.findViewById(R.id.cb_company);
		CheckBox requests = (CheckBox) settings.findViewById(R.id.cb_friendRequests);
		// The boxes are filled from the server after the screen opens, so the test waits for all
		// three to be checked.
		waitFor(() -> invites.isChecked() && company.isChecked() && requests.isChecked());

		click(invites);
		// The test takes the box becoming enabled again as the end of its request, before the next
		// click and the server read.
		waitFor(invites::isEnabled);
		click(requests);
		waitFor(requests::isEnabled);
		JSONObject state = new JSONObject(call("notificationSettings", "uid", "" + uid));
		// The server keeps each setting as 1 for on and 0 for off; only the two clicked boxes
		// turned off.
		assertEquals(0, state.getInt("notifyInvites"));
		assertEquals(1, state.getInt("notifyCompany"));
		assertEquals(0, state.getInt("notifyFriendRequest"));

		// These changes are made on the server alone; the reopened screen must show company off
		// and friend requests on, read fresh rather than carried over from the earlier screen.
		call("notificationSettings", "uid", "" + uid, "changeCompanyNotifications", "2", "changeFriendRequestNotifications", "1");
		SettingsActivity again = openSettings(main);
		// The friend request box is the one turned on, so its check marks the end of loading.
		waitFor(((CheckBox) again.findViewById(R.id.cb_friendRequests))::isChecked);
		assertFalse(((CheckBox) again.findViewById(R.id.cb_invites)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_company)).isChecked());
	}

	@Test
	public void appLanguageChangesFromSettings() {
		user("Anna", "anna@example.com", "secret1");
		SettingsActivity settings = openSettings(login("anna@example.com", "secret1"));
		click(settings.findViewById(R.id.settings_btn_app_language));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(((RadioButton) d.findViewById(R.id.dialog_language_rb_english)).isChecked());
		((android.widget.RadioGroup) d.findViewById(R.id.dialog_language_rg)).clearCheck();
		click(d.findViewById(R.id.dialog_language_btn_choose));
		assertTrue("with nothing picked the dialog waits", d.isShowing() && !settings.isFinishing());
		((RadioButton) d.findViewById(R.id.dialog_language_rb_icelandic)).setChecked(true);
		click(d.findViewById(R.id.dialog_language_btn_choose));
		// Choosing a language finishes settings and stores its code under the language_code
		// preference.
		assertTrue(settings.isFinishing());
		assertEquals("is", prefs().getString("is.obderen.toknow.language_code", null));

		LoginActivity login = follow(settings);
		assertEquals("is", login.getResources().getConfiguration().locale.getLanguage());
		// Both the login screen started next and the main screen after it carry the Icelandic
		// locale; the action bar title in that language shows the resources switched too.
		MainActivity main = follow(login);
		assertEquals("is", main.getResources().getConfiguration().locale.getLanguage());
		assertEquals("Spila", main.getActionBar().getTitle());
	}

	@Test
	public void nameEmailAndPasswordChecks() throws Exception {
		int uid = user("Anna", "anna@example.com", "secret1");
		// A photo is set first so the later removal has something to change.
		call("changeUserInfo", "uid", "" + uid, "photo", "an old picture of Anna");
		SettingsActivity settings = openSettings(login("anna@example.com", "secret1"));

		Dialog d = dialog(settings, R.id.settings_btn_name, R.id.changename_et_name, "");
		assertEquals(settings.getString(R.string.register_error_name_length), press(d, R.id.changename_ll_save));
		d = dialog(settings, R.id.settings_btn_email, R.id.changeemail_et_email, "anna@");
		assertEquals(settings.getString(R.string.register_error_emailnotvalid), press(d, R.id.changeemail_ll_save));
		((TextView) d.findViewById(R.id.changeemail_et_email)).setText("winner@example.com");
		// The address typed here is already held by another account, so the server refuses it and
		// the shown e-mail stays as before.
		assertEquals(settings.getString(R.string.settings_emailInUse), press(d, R.id.changeemail_ll_save));
		assertEquals("anna@example.com", ((TextView) settings.findViewById(R.id.settings_tv_email)).getText().toString());
		click(d.findViewById(R.id.changeemail_ll_cancel));

		d = dialog(settings, R.id.settings_btn_changepassword, R.id.changepassword_et_currentpassword, "secret1",
				R.id.changepassword_et_newpassword, "better2");
		// With the repeat field left empty, the press asks for all fields.
		assertEquals(settings.getString(R.string.signUp_errorFillAll), press(d, R.id.changepassword_ll_change));
		TextView again = (TextView) d.findViewById(R.id.changepassword_et_newpasswordagain);
		again.setText("better3");
		assertEquals(settings.getString(R.string.signUp_passwordMismatch), press(d, R.id.changepassword_ll_change));
		// A mismatch clears the repeat field, so it is typed again in each later step.
		assertEquals("", again.getText().toString());
		((TextView) d.findViewById(R.id.changepassword_et_newpassword)).setText("short");
		again.setText("short");
		assertEquals(settings.getString(R.string.signUp_passwordLength), press(d, R.id.changepassword_ll_change));
		((TextView) d.findViewById(R.id.changepassword_et_currentpassword)).setText("wrong1");
		((TextView) d.findViewById(R.id.changepassword_et_newpassword)).setText("better2");
		again.setText("better2");
		// A wrong current password is refused and the dialog stays open for another try.
		assertEquals(settings.getString(R.string.settings_oldPasswordWrong), press(d, R.id.changepassword_ll_change));
		assertTrue(d.isShowing());
		click(d.findViewById(R.id.changepassword_ll_cancel));

		// the refused e-mail and password are not sent again with a later change
		d = dialog(settings, R.id.settings_btn_changeprofilepicture);
		assertEquals(settings.getString(R.string.settings_imageSuccessfullyChanged), press(d, R.id.changeprofilepicture_ll_removecurrentphoto));
		JSONObject info = info(uid);
		assertEquals("Anna", info.getString("name"));
		assertEquals("", info.getString("img"));
		// The old password still logs in, showing that neither the refused e-mail nor the refused
		// password reached the server.
		assertTrue(call("login", "email", "anna@example.com", "password", "secret1", "deviceID", "").contains("\"uid\":" + uid));
	}
}
