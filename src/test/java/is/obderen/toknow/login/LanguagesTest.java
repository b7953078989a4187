/*
 * Checks quiz-language choice after sign-in and from settings. The chooser's summary lists the
 * chosen languages, continue is enabled only while one is chosen, and the choice reaches both the
 * server and the Play tab. A failed save keeps the chooser open with its choice.
 */
package is.obderen.toknow.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import is.obderen.toknow.AppHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;
import is.obderen.toknow.SettingsActivity;

public class LanguagesTest extends AppHarness {
	/** Waits for the language list, toggles the given rows and returns the chosen languages shown. */
	private String toggle(ChooseQuizLanguagesActivity choose, int... rows) {
		ListView list = (ListView) choose.findViewById(R.id.choose_quiz_language_lv);
		waitFor(() -> list.getAdapter() != null);
		for (int row : rows)
			list.performItemClick(null, row, row);
		// The summary lists the chosen languages in row order, not click order, joined by ", ".
		return ((TextView) choose.findViewById(R.id.choose_quiz_language_tv_info)).getText().toString();
	}

	private boolean chosen(int uid, int row) throws Exception {
		// Rows follow the chooser's order: row 0 is English, row 1 Icelandic, row 2 Danish, as the
		// summaries below show.
		return new JSONArray(call("getAllUserQuizLanguages", "uid", "" + uid)).getJSONObject(row).getInt("chosen") == 1;
	}

	@Test
	public void languagesChosenAfterSignInAndInSettingsShapeThePlayTab() throws Exception {
		// Registered only on the server, so login lands on the language chooser rather than the
		// main screen.
		int uid = new JSONArray(call("register", "name", "Gunna", "password", "secret1", "email", "gunna@example.com", "facebook", "0"))
				.getJSONObject(1).getInt("uid");
		ChooseQuizLanguagesActivity choose = login("gunna@example.com", "secret1");
		assertEquals("Icelandic", toggle(choose, 1));
		click(choose.findViewById(R.id.choose_quiz_language_btn_choose));
		waitFor(choose::isFinishing);
		MainActivity main = follow(choose);
		assertTrue(main.findViewById(R.id.play_btn_saga).isShown());
		assertTrue(chosen(uid, 1));

		// Settings opens for a result. Main is paused by hand while it is covered, then gets the
		// settings result and is resumed.
		Instrumentation host = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent toSettings = shadowOf(main).peekNextStartedActivityForResult().intent;
		host.callActivityOnPause(main);
		SettingsActivity settings = follow(main);
		click(settings.findViewById(R.id.settings_btn_quiz_languages));
		choose = follow(settings);
		// Row 1 is unticked and row 0 ticked, leaving English alone.
		assertEquals("English", toggle(choose, 1, 0));
		click(choose.findViewById(R.id.choose_quiz_language_btn_choose));
		waitFor(choose::isFinishing);
		// A chooser opened from settings starts nothing when done, unlike after sign-in, where the
		// main screen followed.
		assertNull(shadowOf(choose).getNextStartedActivity());
		settings.onBackPressed();
		shadowOf(main).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		host.callActivityOnResume(main);
		settle();
		// With English alone the Play tab drops the saga button and shows the user button.
		assertNull(main.findViewById(R.id.play_btn_saga));
		assertTrue(main.findViewById(R.id.play_btn_user).isShown());
		assertTrue(chosen(uid, 0));
		assertFalse(chosen(uid, 1));
	}

	@Test
	public void continueIsOnlyEnabledWhileALanguageIsChosen() throws Exception {
		int uid = user("Gunna", "gunna@example.com", "secret1");
		MainActivity main = login("gunna@example.com", "secret1");
		shadowOf(main).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = follow(main);
		click(settings.findViewById(R.id.settings_btn_quiz_languages));
		ChooseQuizLanguagesActivity choose = follow(settings);
		// Toggling nothing shows that this user starts with English chosen.
		assertEquals("English", toggle(choose));
		assertTrue(choose.findViewById(R.id.choose_quiz_language_btn_choose).isEnabled());
		assertEquals("", toggle(choose, 0));
		assertFalse(choose.findViewById(R.id.choose_quiz_language_btn_choose).isEnabled());
		// Rows 2 then 0 read "English, Danish", confirming row order.
		assertEquals("English, Danish", toggle(choose, 2, 0));
		assertTrue(choose.findViewById(R.id.choose_quiz_language_btn_choose).isEnabled());

		// A save the server did not take leaves every language to pick for the next try.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		click(choose.findViewById(R.id.choose_quiz_language_btn_choose));
		settle();
		assertFalse(choose.isFinishing());
		System.setProperty("is.obderen.toknow.server", server.url());
		// The failed save kept English and Danish ticked, so adding row 1 lists all three.
		assertEquals("English, Icelandic, Danish", toggle(choose, 1));
		click(choose.findViewById(R.id.choose_quiz_language_btn_choose));
		waitFor(choose::isFinishing);
		assertTrue(chosen(uid, 1));
	}
}
