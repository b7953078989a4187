/*
 * Plays other users' quizzes and one's own from the Play tab against the test server, then checks
 * what the server stores. users creates Bob and Anna, and each test creates a quiz and opens it
 * through the harness. It answers through play or tapOn, then follows the result dialog's OK
 * through results to the results screen, whose rows are read by rows. answers turns the server's
 * stored answers for Anna into a short string to compare, and settle precedes the server reads
 * that follow a play.
 */
package is.obderen.toknow.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import is.obderen.toknow.R;

public class PlayUserQuizTest extends UserQuizHarness {
	int bob, anna;

	private ActivityAboutUserQuiz open(String title) {
		return openQuiz(openLists().get(), title);
	}

	private void users() {
		bob = user("Bob", "bob@example.com", "bobpass1");
		anna = user("Anna", "anna@example.com", "secret1");
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** OK on the result dialog, then the results screen with its rows laid out. */
	private ActivityUserQuizResult results(ActivityPlayerUsers player, Dialog dialog) {
		click(dialog.findViewById(R.id.ok_button));
		ActivityUserQuizResult result = follow(player);
		ListView list = (ListView) result.findViewById(R.id.user_quiz_result_lv);
		// Waits for the adapter, then measures and lays the list out at a fixed size so its row
		// views exist for rows to read.
		waitFor(() -> list.getAdapter() != null);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return result;
	}

	/** Each row of the results: question, the player's answer and the right one. */
	private static List<String> rows(ActivityUserQuizResult result) {
		ListView list = (ListView) result.findViewById(R.id.user_quiz_result_lv);
		List<String> out = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(text(list.getChildAt(i).findViewById(R.id.question)) + "|" + text(list.getChildAt(i).findViewById(R.id.playerAnswer))
					+ "|" + text(list.getChildAt(i).findViewById(R.id.rightAnswer)));
		return out;
	}

	/**
	 * Joins each stored row as nr:answer separated by spaces. Two questions, both answered right,
	 * give "1:0 2:0".
	 */
	private String answers(int qid) throws Exception {
		JSONArray rows = new JSONArray(call("getUserQuizResult", "qid", "" + qid, "uid", "" + anna));
		String out = "";
		for (int i = 0; i < rows.length(); i++)
			out += rows.getJSONObject(i).getInt("nr") + ":" + rows.getJSONObject(i).getInt("answer") + " ";
		return out.trim();
	}

	// A plain quiz played to the end; answers and score reach the server, then the results.
	@Test
	public void playingAQuizSendsAnswersAndScoreAndShowsTheResults() throws Exception {
		users();
		int qid = quiz(bob, "Capitals", "", 0, "Capital of France?", "Paris", "Capital of Spain?", "Madrid");
		ActivityPlayerUsers player = start(open("Capitals"));
		// The exact class, not a subclass: a first play of someone else's untimed quiz uses the
		// plain player.
		assertEquals(ActivityPlayerUsers.class, player.getClass());
		assertEquals("Question 1/2", text(player.findViewById(R.id.player_top_user_tv_progress)));
		// Right then wrong gives 1 of 2.
		Dialog dialog = play(player, true, false);
		assertEquals("Score: 1/2", text(dialog.findViewById(R.id.company_score)));
		settle();
		assertEquals("[{\"uid\":" + anna + ",\"name\":\"Anna\",\"score\":1}]", call("getUserScoreboard", "qid", "" + qid, "startRow", "0"));
		// A right answer is stored as 0, the tag of the right button. The wrong one is whichever
		// wrong button choice found first, so any of 1 to 3 is allowed.
		assertTrue(answers(qid).matches("1:0 2:[123]"));

		ActivityUserQuizResult result = results(player, dialog);
		assertEquals("Capitals", result.getTitle().toString());
		assertEquals("Score: 1", text(result.findViewById(R.id.score)));
		List<String> rows = rows(result);
		assertEquals("Capital of France?|Paris|Paris", rows.get(0));
		// The shown wrong answer is only checked to be "Wrong " and one more character.
		assertTrue(rows.get(1).matches("Capital of Spain\\?\\|Wrong .\\|Madrid"));
		click(result.findViewById(R.id.user_quiz_result_btn_ok));
		ActivityAboutUserQuiz about = aboutLoaded(follow(result));
		assertEquals("Capitals", text(about.findViewById(R.id.about_user_quiz_tv_title)));
		assertEquals("1", text(about.findViewById(R.id.about_user_quiz_tv_score)));
		assertEquals(about.getString(R.string.aboutUserQuiz_playAgain), text(about.findViewById(R.id.about_user_quiz_btn_start)));

		// Playing it again goes through the own-quiz player: the first score stays, the page comes back.
		ActivityPlayerUsers again = start(about);
		// Having played once, start now opens ActivityPlayerUsersMine, the class also used for
		// one's own quiz.
		assertEquals(ActivityPlayerUsersMine.class, again.getClass());
		ActivityUserQuizResult second = results(again, play(again, true, true));
		assertEquals("Score: 2", text(second.findViewById(R.id.score)));
		click(second.findViewById(R.id.user_quiz_result_btn_ok));
		assertEquals("Capitals", text(aboutLoaded(follow(second)).findViewById(R.id.about_user_quiz_tv_title)));
		// The server keeps the first score of 1, though this play scored 2.
		assertTrue(call("getUserScoreboard", "qid", "" + qid, "startRow", "0").contains("\"score\":1}"));
	}

	// Progress resumes where the earlier answers stopped, and the results come from the server.
	@Test
	public void progressResumesAndResultsComeFromTheServer() throws Exception {
		users();
		int qid = quiz(bob, "Capitals", "", 0, "Capital of France?", "Paris", "Capital of Spain?", "Madrid");
		// Question 1 is already answered on the server, so the player opens at question 2 of 2.
		call("sendUserQuestionResult", "qid", "" + qid, "uid", "" + anna, "nr", "1", "answer", "0");
		ActivityPlayerUsers player = start(open("Capitals"));
		assertEquals("Question 2/2", text(player.findViewById(R.id.player_top_user_tv_progress)));
		assertEquals("Capital of Spain?", question(player));
		ActivityUserQuizResult result = results(player, play(player, true));
		// This session answered only one question, so a score of 2 shows the result screen counts
		// the answer sent before the player opened.
		waitFor(() -> text(result.findViewById(R.id.score)).equals("Score: 2"));
		assertEquals("1:0 2:0", answers(qid));
		assertEquals(List.of("Capital of France?|Paris|Paris", "Capital of Spain?|Madrid|Madrid"), rows(result));
		ActivityUserQuizResult again = recreate(result);
		assertEquals("Score: 2", text(again.findViewById(R.id.score)));
	}

	// A timed question left unanswered counts as wrong, reaches the server as -1 and shows without an answer.
	@Test
	public void aTimedOutQuestionCountsAsUnanswered() throws Exception {
		users();
		// With 1 as the fourth argument the quiz is timed and gets ActivityPlayerUsersTime.
		int qid = quiz(bob, "Quick", "", 1, "Capital of Italy?", "Rome");
		ActivityPlayerUsers player = start(open("Quick"));
		assertEquals(ActivityPlayerUsersTime.class, player.getClass());
		// Advances the main looper 13.1 seconds with no answer given; the disabled first button
		// shows the question has timed out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(13100));
		assertTrue(!player.findViewById(R.id.player_question_btn_c1).isEnabled());
		tapOn(player, R.id.player_question_user_layout);
		Dialog dialog = resultDialog();
		assertEquals("Score: 0/1", text(dialog.findViewById(R.id.company_score)));
		settle();
		// The unanswered question is stored as -1, and its row shows an empty player answer.
		assertEquals("1:-1", answers(qid));
		ActivityUserQuizResult result = results(player, dialog);
		assertEquals(List.of("Capital of Italy?||Rome"), rows(result));
	}

	// A player recreated from a parcel shows the question it was on.
	@Test
	public void aRecreatedPlayerShowsTheQuestionItWasOn() {
		users();
		int qid = quiz(bob, "Capitals", "", 0, "Capital of France?", "Paris", "Capital of Spain?", "Madrid");
		call("sendUserQuestionResult", "qid", "" + qid, "uid", "" + anna, "nr", "1", "answer", "0");
		// Recreated right after the first question came, the player must rebuild the same question
		// from its saved state.
		ActivityPlayerUsers player = recreate(start(open("Capitals")));
		assertEquals("Question 2/2", text(player.findViewById(R.id.player_top_user_tv_progress)));
		assertEquals("Capital of Spain?", question(player));
	}

	// A timed quiz left before its first question came closes without timing anything out.
	@Test
	public void aTimedQuizLeftBeforeItsFirstQuestionCloses() {
		users();
		quiz(bob, "Quick", "", 1, "Capital of Italy?", "Rome");
		ActivityAboutUserQuiz about = open("Quick");
		// With the server unreachable the first question never comes, so the player is finished
		// before any question was shown.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		click(about.findViewById(R.id.about_user_quiz_btn_start));
		ActivityPlayerUsers player = follow(about);
		assertEquals(ActivityPlayerUsersTime.class, player.getClass());
		player.finish();
		retire();
	}

	// One's own quiz is tested without anything reaching the server.
	@Test
	public void testingOnesOwnQuizSendsNothing() {
		users();
		int qid = quiz(anna, "Mine", "", 0, "Capital of Norway?", "Oslo");
		ActivityAboutUserQuiz about = open("Mine");
		// On one's own quiz the start button reads as testing it.
		assertEquals(about.getString(R.string.aboutUserQuiz_testQuiz), text(about.findViewById(R.id.about_user_quiz_btn_start)));
		ActivityPlayerUsers player = start(about);
		assertEquals(ActivityPlayerUsersMine.class, player.getClass());
		ActivityUserQuizResult result = results(player, play(player, true));
		assertEquals("Score: 1", text(result.findViewById(R.id.score)));
		settle();
		// Nothing was recorded: the status stays at question 0 with score 0, and the scoreboard is
		// empty.
		assertEquals("{\"nr\":0,\"score\":0}", call("getUserQuizStatus", "qid", "" + qid, "uid", "" + anna));
		assertEquals("[]", call("getUserScoreboard", "qid", "" + qid, "startRow", "0"));
	}
}
