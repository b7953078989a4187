package is.obderen.toknow.play;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.ListHarness;
import is.obderen.toknow.R;

/** User quizzes arranged on the server and reached through the Play tab, as the app does. */
abstract class UserQuizHarness extends ListHarness {

	/** Anna logs in and opens the user quizzes from the Play tab. */
	protected ActivityController<ActivitySelectUsers> openLists() {
		return openFromPlay("anna@example.com", "secret1", R.id.play_btn_user, ActivitySelectUsers.class);
	}

	/** Opens the quiz page of the row titled so on the All tab. */
	protected ActivityAboutUserQuiz openQuiz(ActivitySelectUsers select, String title) {
		ListView list = tab(select, 2);
		clickRow(list, titles(list).indexOf(title));
		return aboutLoaded(follow(select));
	}

	protected ActivityAboutUserQuiz aboutLoaded(ActivityAboutUserQuiz about) {
		waitFor(() -> about.findViewById(R.id.about_user_quiz_btn_start).isEnabled());
		return about;
	}

	/** Presses start on the quiz page and waits for the first question. */
	protected <T extends ActivityPlayerUsers> T start(ActivityAboutUserQuiz about) {
		click(about.findViewById(R.id.about_user_quiz_btn_start));
		T player = follow(about);
		waitFor(() -> player.findViewById(R.id.player_question_btn_c1) != null);
		return player;
	}

	/** The answer button that is right (or one that is wrong). */
	protected static View choice(Activity player, boolean right) {
		for (int id : Question.c_ids) {
			View b = player.findViewById(id);
			if (((Integer) b.getTag() == 0) == right)
				return b;
		}
		throw new AssertionError("no such choice");
	}

	protected static String question(Activity player) {
		return ((TextView) player.findViewById(R.id.player_question_tv_question)).getText().toString();
	}

	/** Taps on after an answer and waits for the next question or the result dialog. */
	protected void tapOn(Activity player, int layoutId) {
		String before = question(player);
		click(player.findViewById(layoutId));
		waitFor(() -> resultDialog() != null || player.findViewById(R.id.player_question_tv_question) != null && !question(player).equals(before));
	}

	/** The player's result dialog, when it shows. */
	protected static Dialog resultDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.company_score) != null ? d : null;
	}

	/** Answers every question of a user quiz in turn and returns the result dialog. */
	protected Dialog play(Activity player, boolean... right) {
		for (boolean r : right) {
			click(choice(player, r));
			tapOn(player, R.id.player_question_user_layout);
		}
		return resultDialog();
	}
}
