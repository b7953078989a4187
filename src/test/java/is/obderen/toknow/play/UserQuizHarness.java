package is.obderen.toknow.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.AppHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;

/** User quizzes arranged on the server and reached through the Play tab, as the app does. */
abstract class UserQuizHarness extends AppHarness {

	/** uid publishes a quiz in English; qa holds question and right answer pairs. Returns the qid. */
	protected int quiz(int uid, String title, String password, int hasTime, String... qa) {
		String qid = call("addUserQuiz", "uid", "" + uid, "title", title, "keywords", "", "hasTime", "" + hasTime,
				"languageCode", "eng", "makepublic", "1", "password", password);
		for (int i = 0; i < qa.length; i += 2) {
			is.obderen.toknow.create.Question q = new is.obderen.toknow.create.Question();
			q.setNr(i / 2 + 1);
			q.setQuestion(qa[i]);
			q.setC(new String[] { qa[i + 1], "Wrong A", "Wrong B", "Wrong C" });
			call("addUserQuestion", "qid", qid, "question", q.getJSON().toString());
		}
		return Integer.parseInt(qid);
	}

	/** Logs in and opens the user quizzes from the Play tab, keeping that screen's lifecycle. */
	protected ActivityController<ActivitySelectUsers> openLists(String email, String password) {
		MainActivity main = login(email, password);
		click(main.findViewById(R.id.play_btn_user));
		Intent next = shadowOf(main).getNextStartedActivity();
		ActivityController<ActivitySelectUsers> c = Robolectric.buildActivity(ActivitySelectUsers.class, next).setup();
		settle();
		return c;
	}

	/** The list of a tab, selected as the user does, once its reply showed. */
	protected ListView tab(ActivitySelectUsers select, int pos) {
		select.getActionBar().setSelectedNavigationItem(pos);
		settle();
		ListFragment f = (ListFragment) select.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
		waitFor(() -> f.getListView().getCount() > 0 || ((TextView) f.getView().findViewById(android.R.id.empty)).length() > 0);
		return f.getListView();
	}

	protected static List<String> titles(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			out.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("title"));
		return out;
	}

	/** Clicks the row as the user does. */
	protected void clickRow(ListView list, int position) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		settle();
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
