package is.obderen.toknow.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;

public class BuiltInQuizTest extends UserQuizHarness {

	/** Logs in a user who plays in Icelandic too (the built-in quizzes show for them) and opens sports. */
	private ActivityPlayerToKnow openSports() {
		int uid = user("Anna", "anna@example.com", "secret1");
		call("setLanguagesToUser", "uid", "" + uid, "languageCodes", "[\"eng\",\"isl\"]");
		MainActivity main = login("anna@example.com", "secret1");
		click(main.findViewById(R.id.play_btn_saga));
		ActivitySelectToKnow select = follow(main);
		click(select.findViewById(R.id.play_to_know_btn_sports));
		return follow(select);
	}

	private String score(ActivityPlayerToKnow player) {
		return ((TextView) player.findViewById(R.id.player_top_toknow_tv_score)).getText().toString();
	}

	/** Answers and taps on; returns the result dialog once the lives ran out. */
	private Dialog answer(ActivityPlayerToKnow player, boolean right) {
		click(choice(player, right));
		click(player.findViewById(R.id.player_question_toknow_layout));
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.dialog_result_tv_score) != null ? d : null;
	}

	private static String text(Dialog result) {
		return ((TextView) result.findViewById(R.id.dialog_result_tv_score)).getText().toString();
	}

	// A right answer scores, five wrong ones end the game, the best score is kept.
	@Test
	public void answersScoreLivesRunOutAndTheBestScoreIsKept() {
		ActivityPlayerToKnow player = openSports();
		assertEquals(1, player.id);
		assertEquals("Score: 0", score(player));
		answer(player, true);
		assertEquals("Score: 1", score(player));
		for (int i = 0; i < 4; i++)
			assertEquals(null, answer(player, false));
		assertEquals(1, player.lives);
		assertTrue(player.findViewById(R.id.player_question_btn_c1).isEnabled());
		Dialog result = answer(player, false);
		assertEquals("Score: 1\nPrevious best: 0", text(result));
		assertEquals(1, prefs().getInt("is.obderen.toknow.best_sports", -1));
		click(result.findViewById(R.id.dialog_result_ll_ok));
		assertTrue(player.isFinishing());
	}

	// A lower score keeps the record and shows it.
	@Test
	public void aLowerScoreKeepsTheRecord() {
		prefs().edit().putInt("is.obderen.toknow.best_sports", 3).commit();
		ActivityPlayerToKnow player = openSports();
		Dialog result = null;
		for (int i = 0; i < 5; i++)
			result = answer(player, false);
		assertEquals("Score: 0\nYour record: 3", text(result));
		assertEquals(3, prefs().getInt("is.obderen.toknow.best_sports", -1));
	}
}
