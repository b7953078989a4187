/*
 * Drives the page of another user's quiz against the test server. openCapitals seeds Bob's
 * two-question quiz, with two scores and one rating by Cara. It then logs Anna in and opens the
 * page, filling the id fields that rate needs. The tests read the page's counters and scoreboard,
 * rate through rate, report the quiz and open user pages from the author name and the scoreboard
 * rows.
 */
package is.obderen.toknow.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import is.obderen.toknow.R;
import is.obderen.toknow.UserActivity;

public class AboutUserQuizTest extends UserQuizHarness {
	int bob, cara, anna, qid;

	private ActivityAboutUserQuiz openCapitals() {
		bob = user("Bob", "bob@example.com", "bobpass1");
		cara = user("Cara", "cara@example.com", "carapass1");
		anna = user("Anna", "anna@example.com", "secret1");
		qid = quiz(bob, "Capitals", "", 0, "Capital of France?", "Paris", "Capital of Spain?", "Madrid");
		// Two plays: Cara scores 1 and the user with id 1 scores 2. The page shows 2 plays, and
		// the scoreboard lists the id-1 user, shown as Vala Winner, above Cara.
		call("sendUserQuizScore", "qid", "" + qid, "uid", "" + cara, "score", "1");
		call("sendUserQuizScore", "qid", "" + qid, "uid", "1", "score", "2");
		// Cara's rating of 1 is what the page counts as a down, so the page expects 0 ups and 1
		// down.
		call("addRating", "uid", "" + cara, "qid", "" + qid, "rating", "1");
		return openQuiz(openLists().get(), "Capitals");
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private Intent opened(ActivityAboutUserQuiz about) {
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Clicks a rating button once it is enabled and waits for the server's answer on screen. */
	private String rate(ActivityAboutUserQuiz about, int buttonId) {
		// The wait before the click covers a button not yet enabled while the page loads. The wait
		// after it is what lets the checkRating read see the rating this click sent.
		waitFor(() -> about.findViewById(buttonId).isEnabled());
		click(about.findViewById(buttonId));
		waitFor(() -> about.findViewById(buttonId).isEnabled());
		return call("checkRating", "uid", "" + anna, "qid", "" + qid);
	}

	// Details, scoreboard, rating up, report and opening the author.
	@Test
	public void pageShowsDetailsScoreboardAndRatesReportsAndOpensTheAuthor() {
		ActivityAboutUserQuiz about = openCapitals();
		assertEquals("Capitals", text(about.findViewById(R.id.about_user_quiz_tv_title)));
		assertEquals("Bob", text(about.findViewById(R.id.about_user_quiz_tv_author)));
		assertEquals("2", text(about.findViewById(R.id.about_user_quiz_tv_plays)));
		assertEquals("0", text(about.findViewById(R.id.about_user_quiz_tv_ups)));
		assertEquals("1", text(about.findViewById(R.id.about_user_quiz_tv_downs)));
		assertEquals(about.getString(R.string.aboutUserQuiz_start), text(about.findViewById(R.id.about_user_quiz_btn_start)));
		ListView board = (ListView) about.findViewById(R.id.about_user_quiz_listview);
		waitFor(() -> board.getCount() == 2);
		// A ListView builds its row views only in layout, so it is measured and laid out at a
		// fixed size before texts reads them.
		board.measure(0, 0);
		board.layout(0, 0, 480, 800);
		assertEquals(List.of("Vala Winner", "2", "Cara", "1"), texts(board));

		assertEquals("2", rate(about, R.id.about_user_quiz_btn_up));
		assertEquals(R.drawable.btn_ups_selected, shadowOf(about.findViewById(R.id.about_user_quiz_btn_up).getBackground()).getCreatedFromResId());

		shadowOf(about).clickMenuItem(R.id.action_report);
		Dialog report = ShadowDialog.getLatestDialog();
		click(report.findViewById(R.id.radioButton2));
		click(report.findViewById(R.id.dialog_report_btn_report));
		waitFor(() -> about.getString(R.string.aboutUserQuiz_reportToast).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!report.isShowing());

		click(about.findViewById(R.id.about_user_quiz_tv_author));
		assertEquals(bob, opened(about).getIntExtra("uid", 0));
		// Row 1 is Cara's, below the id-1 user's higher score.
		clickRow(board, 1);
		assertEquals(cara, opened(about).getIntExtra("uid", 0));

		ActivityAboutUserQuiz again = recreate(about);
		// No waitFor here: the count must be 2 right after recreation.
		assertEquals("the saved scoreboard is not fetched again", 2, ((ListView) again.findViewById(R.id.about_user_quiz_listview)).getCount());
	}

	// Up and down toggle: the same button again takes the rating back, the other one switches it.
	@Test
	public void ratingTogglesBetweenUpDownAndNone() {
		ActivityAboutUserQuiz about = openCapitals();
		// Starting from no rating by Anna, down stores 1 and down again takes it back to 0. Up
		// then stores 2, and down switches straight to 1.
		assertEquals("1", rate(about, R.id.about_user_quiz_btn_down));
		assertEquals("0", rate(about, R.id.about_user_quiz_btn_down));
		assertEquals("2", rate(about, R.id.about_user_quiz_btn_up));
		assertEquals("1", rate(about, R.id.about_user_quiz_btn_down));
		assertEquals("0", rate(about, R.id.about_user_quiz_btn_down));
		// Points the app at port 1 on localhost, so the next rating request cannot reach a server.
		// The harness server's url is set back right after, so later calls work.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		assertEquals("a rating the server did not answer is not kept", "0", rate(about, R.id.about_user_quiz_btn_up));
		System.setProperty("is.obderen.toknow.server", server.url());
		assertEquals(R.drawable.btn_ups_normal, shadowOf(about.findViewById(R.id.about_user_quiz_btn_up).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_downs_normal, shadowOf(about.findViewById(R.id.about_user_quiz_btn_down).getBackground()).getCreatedFromResId());
	}
}
