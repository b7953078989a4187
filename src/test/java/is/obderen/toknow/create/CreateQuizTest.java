/*
 * Drives the quiz editor through its real screens under Robolectric, then reads back from the
 * server what was stored. The first test builds a three-question quiz with a camera photo, a
 * gallery picture and a recording, invites one friend and publishes it. The second checks that a
 * title is required, that questions keep their order after a delete, that a switched-off password
 * is not sent, and where the quiz shows up afterwards. The third publishes twice as a Facebook
 * user, once inviting and once sharing. Server results are polled with waitFor rather than read at
 * once.
 */
package is.obderen.toknow.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import is.obderen.toknow.Gallery;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;

public class CreateQuizTest extends CreateHarness {

	@Test
	public void aQuizIsMadeWithPhotosAudioAndInvitesAndReachesTheServer() throws Exception {
		// Both users exist and are friends before login, so the editor's friend list later holds
		// exactly one row.
		int anna = user("Anna", "anna@example.com", "secret1");
		int bob = user("Bob", "bob@example.com", "secret2");
		befriend(anna, bob);
		Robolectric.setupContentProvider(Gallery.class, "media");
		MainActivity main = login("anna@example.com", "secret1");
		CreateActivity create = openEditor(main);

		text(create, R.id.create_info_et_title, "Capitals");
		text(create, R.id.create_info_et_keywords, "geography");
		// Ticking make-public opens a dialog; closing it with OK lets the next getLatestDialog
		// call find the photo dialog instead.
		click(create.findViewById(R.id.create_info_cb_makepublic));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));

		// Question 1, with a photo from the camera.
		question(create, "Capital of France?", "Paris", "Rome", "Oslo", "Bern");
		click(create.findViewById(R.id.create_questions_iv_photo));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.photo_ll_takephoto));
		// The camera intent names its output file in EXTRA_OUTPUT, and the test puts a file there
		// itself before handing back the result.
		Intent camera = shadowOf(create).getNextStartedActivityForResult().intent;
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Gallery.leave(shot.getPath(), 40);
		// The result arrives while the editor is paused, as it would when the camera covers it;
		// cover then resumes and settles.
		cover(create, () -> shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null));

		// Question 2, with a picture from the gallery.
		click(create.findViewById(R.id.create_questions_btn_add));
		question(create, "Capital of Italy?", "Rome", "Paris", "Oslo", "Bern");
		click(create.findViewById(R.id.create_questions_iv_photo));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.photo_ll_choosefromlibrary));
		Intent gallery = shadowOf(create).getNextStartedActivityForResult().intent;
		// The picture file is put in place before the picked URI is returned, so the editor finds
		// a file behind it.
		Gallery.picture = new File(Environment.getExternalStorageDirectory(), "gallery.jpg").getPath();
		Gallery.leave(Gallery.picture, 40);
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		cover(create, () -> shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, picked));

		// Question 3, with recorded audio.
		click(create.findViewById(R.id.create_questions_btn_add));
		question(create, "Capital of Norway?", "Oslo", "Rome", "Paris", "Bern");
		// A recording the device left no file for adds nothing.
		File audio = new File(Environment.getDataDirectory(), "data/is.obderen.toknow/files/audio/audioSave.3gp");
		audio.delete();
		click(create.findViewById(R.id.create_questions_iv_audio));
		Dialog failed = ShadowDialog.getLatestDialog();
		// The first click starts recording and the second stops it; with no file the dialog closes
		// and no play button appears.
		click(failed.findViewById(R.id.audio_ll_recordAudio));
		click(failed.findViewById(R.id.audio_ll_recordAudio));
		assertFalse(failed.isShowing());
		assertFalse(create.findViewById(R.id.create_questions_play_audio).isShown());
		click(create.findViewById(R.id.create_questions_iv_audio));
		Dialog recorder = ShadowDialog.getLatestDialog();
		click(recorder.findViewById(R.id.audio_ll_recordAudio));
		// Holds 300 bytes of (byte) i, so values climb to 127, wrap to -128 at i = 128, and climb
		// again. They are written between start and stop, and the Base64 check at the end compares
		// against them.
		byte[] sound = new byte[300];
		for (int i = 0; i < sound.length; i++)
			sound[i] = (byte) i;
		Files.write(audio.toPath(), sound);
		// The device's player knows the clip the editor writes back for playing: 3 s long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(audio.getParentFile(), "audioPlay.3gp").getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		click(recorder.findViewById(R.id.audio_ll_recordAudio));
		assertTrue(create.findViewById(R.id.create_questions_play_audio).isShown());

		// Question 4 is added and deleted again; moving back shows question 1 as written.
		click(create.findViewById(R.id.create_questions_btn_add));
		// A question with text only, no answers, made just to be deleted.
		question(create, "Wrong");
		click(create.findViewById(R.id.create_questions_btn_delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ll_yes));
		// After the delete the editor is on page 3 of 3, and two previous clicks go from 3 back to
		// 1.
		assertEquals("3/3", texts(create.findViewById(R.id.create_questions_tv_info)).get(0));
		click(create.findViewById(R.id.create_questions_btn_previous));
		click(create.findViewById(R.id.create_questions_btn_previous));
		assertEquals("Capital of France?", text(create, R.id.create_questions_et_question));

		// Bob is invited, then the quiz is published.
		ListView friends = (ListView) create.findViewById(android.R.id.list);
		// The friend list fills later than the page opens, so the test waits for the one friend
		// before clicking his row.
		waitFor(() -> friends.getCount() == 1);
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		// publish confirms; the info dialog then shows the publish text, and its OK finishes the
		// editor.
		publish(create);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(create.getString(R.string.createQuiz_dialogPublishInfo), ((TextView) info.findViewById(R.id.info)).getText().toString());
		click(info.findViewById(R.id.ok_button));
		assertTrue(create.isFinishing());
		retire();

		// The list is polled until the title appears; the quiz row is then read at index 1 of the
		// reply, as the second test also does.
		waitFor(() -> call("getMyQuizList", "uid", "" + anna).contains("Capitals"));
		JSONObject row = new JSONArray(call("getMyQuizList", "uid", "" + anna)).getJSONObject(1);
		String qid = "" + row.getInt("qid");
		// The friend's notifications mentioning the title prove that the invite was sent.
		waitFor(() -> call("getUserNotificationsWith2Know", "uid", "" + bob, "facebook", "0", "startRow", "0").contains("Capitals"));
		JSONObject q1 = new JSONArray(call("getUserQuestions", "qid", qid, "nr", "1", "canUseTime", "0")).getJSONObject(0);
		JSONObject q2 = new JSONArray(call("getUserQuestions", "qid", qid, "nr", "2", "canUseTime", "0")).getJSONObject(0);
		// For question 3, element 0 carries the question with its audio and element 1 carries
		// numOfQuestions. A count of 3 shows the deleted fourth question was not sent.
		JSONArray q3 = new JSONArray(call("getUserQuestions", "qid", qid, "nr", "3", "canUseTime", "0"));
		assertEquals("Capital of France?", q1.getString("question"));
		assertEquals("Paris", q1.getString("c1"));
		// The length checks only show that an encoded image arrived, not what it shows.
		assertTrue(q1.getString("img").length() > 50);
		assertEquals("Capital of Italy?", q2.getString("question"));
		assertTrue(q2.getString("img").length() > 50);
		// Flag 0 is Base64.DEFAULT; the stored audio must equal the 300 bytes written before the
		// recording was stopped.
		assertEquals(android.util.Base64.encodeToString(sound, 0), q3.getJSONObject(0).getString("audio"));
		assertEquals(3, q3.getJSONObject(1).getInt("numOfQuestions"));
	}

	@Test
	public void publishingNeedsATitleAndSendsTheFilledQuestionsInTheirOrder() throws Exception {
		// Two friends, so the list is awaited at two laid-out children, which performItemClick
		// needs later.
		int anna = user("Anna", "anna@example.com", "secret1");
		int bob = user("Bob", "bob@example.com", "secret2"), carl = user("Carl", "carl@example.com", "secret3");
		befriend(anna, bob);
		befriend(anna, carl);
		MainActivity main = login("anna@example.com", "secret1");
		CreateActivity create = openEditor(main);
		ListView friends = (ListView) create.findViewById(android.R.id.list);
		waitFor(() -> friends.getChildCount() == 2);
		question(create, "A?", "a");
		click(create.findViewById(R.id.create_questions_btn_add));
		question(create, "B?", "b");
		click(create.findViewById(R.id.create_questions_btn_add));
		question(create, "C?", "c");
		// B is deleted from the middle, and an empty question is added after A.
		click(create.findViewById(R.id.create_questions_btn_previous));
		click(create.findViewById(R.id.create_questions_btn_delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ll_yes));
		assertEquals("C?", text(create, R.id.create_questions_et_question));
		// Back to A, then add inserts an empty question after A, giving page 2 of 3.
		click(create.findViewById(R.id.create_questions_btn_previous));
		click(create.findViewById(R.id.create_questions_btn_add));
		assertEquals("2/3", texts(create.findViewById(R.id.create_questions_tv_info)).get(0));

		// With no title, accept only toasts the error; the button stays enabled and the editor
		// stays open.
		shadowOf(create).clickMenuItem(R.id.action_accept);
		assertEquals(create.getString(R.string.createQuiz_errorMustFillTitle), ShadowToast.getTextOfLatestToast());
		assertTrue(create.findViewById(R.id.action_accept).isEnabled());
		assertFalse(create.isFinishing());

		// Friends picked after a publish that did not go through are invited.
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		friends.performItemClick(friends.getChildAt(1), 1, 0);
		// A password typed and then switched off again is not sent.
		text(create, R.id.create_info_et_title, "Letters");
		// The password box is ticked, a password typed, then the box unticked again; the server
		// later reports "null" for the password.
		click(create.findViewById(R.id.create_info_cb_password));
		text(create, R.id.create_info_et_password, "pw");
		click(create.findViewById(R.id.create_info_cb_password));
		// Publishing inside cover pauses main while the editor finishes and resumes it afterwards,
		// which is when the Create and Profile tabs are read.
		cover(main, () -> {
			publish(create);
			click(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
			retire();
		});
		waitFor(() -> call("getMyQuizList", "uid", "" + anna).contains("Letters"));
		String qid = "" + new JSONArray(call("getMyQuizList", "uid", "" + anna)).getJSONObject(1).getInt("qid");
		// Question 2 being C, with numOfQuestions 2, shows the empty question was dropped and A, C
		// kept their order.
		waitFor(() -> call("getUserQuestions", "qid", qid, "nr", "2", "canUseTime", "0").contains("C?"));
		JSONArray first = new JSONArray(call("getUserQuestions", "qid", qid, "nr", "1", "canUseTime", "0"));
		assertEquals("A?", first.getJSONObject(0).getString("question"));
		assertEquals(2, first.getJSONObject(1).getInt("numOfQuestions"));
		assertEquals("null", call("getUserQuizPassword", "qid", qid));
		// Each of the two friends is polled for a notification naming the quiz.
		for (int friend : new int[] { bob, carl })
			waitFor(() -> call("getUserNotificationsWith2Know", "uid", "" + friend, "facebook", "0", "startRow", "0").contains("Letters"));

		// The published quiz left the drafts, and the Profile tab lists it.
		assertEquals(0, drafts(main).getCount());
		ListView mine = (ListView) main.findViewById(R.id.profile_lv_myquizzes);
		waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
		assertEquals(View.GONE, main.findViewById(R.id.profile_tv_empty).getVisibility());
	}

	@Test
	public void aFacebookUserInvitesFacebookFriendsOrSharesTheQuiz() throws Exception {
		// The friend is registered straight through the server with facebook set to 1 and fb200 in
		// the email field, the id that facebook.friends lists.
		int bob = new JSONArray(call("register", "name", "Bob", "password", "", "email", "fb200", "facebook", "1")).getJSONObject(1).getInt("uid");
		int anna = facebookUser("fb100", "Anna", "[\"eng\"]");
		// The Facebook identity and friend list used at sign-in come from these properties.
		System.setProperty("facebook.user.id", "fb100");
		System.setProperty("facebook.user.name", "Anna");
		System.setProperty("facebook.friends", "fb200:Bob");
		prefs().edit().putString("is.obderen.toknow.language_code", "en").commit();
		MainActivity main = signIn(startApp(), R.id.btn_fblogin);

		// Both passes publish one quiz. The first picks invite in the Facebook dialog and the
		// second picks share. Each waits for its quiz on the server before the next begins.
		for (String title : new String[] { "Invited", "Shared" }) {
			shadowOf(main).clickMenuItem(R.id.action_create_new);
			CreateActivity create = follow(main);
			text(create, R.id.create_info_et_title, title);
			question(create, "Q?", "a");
			publish(create);
			Dialog facebook = ShadowDialog.getLatestDialog();
			click(facebook.findViewById(title.equals("Invited") ? R.id.dialog_invite_facebook : R.id.dialog_share_facebook));
			assertFalse("the Facebook choice closes once made", facebook.isShowing());
			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing());
			click(info.findViewById(R.id.ok_button));
			assertTrue(create.isFinishing());
			retire();
			waitFor(() -> call("getMyQuizList", "uid", "" + anna).contains(title));
		}
		// Only the invited quiz reaches the friend's notifications; the shared one does not.
		waitFor(() -> call("getUserNotificationsWith2Know", "uid", "" + bob, "facebook", "1", "startRow", "0").contains("Invited"));
		assertFalse(call("getUserNotificationsWith2Know", "uid", "" + bob, "facebook", "1", "startRow", "0").contains("Shared"));
	}
}
