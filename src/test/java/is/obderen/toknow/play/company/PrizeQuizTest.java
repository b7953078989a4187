/*
 * Drives the prize-quiz screens opened from the Play tab, using prize quizzes and users the test
 * server already holds. The user with id 1 is named Vala Winner and is logged in as the winner
 * account; id 2 is the second account. Tests keep the list screen's ActivityController and stop it
 * while a quiz page is on top. They restart it after handing that page a result, so the refresh
 * flags in AppData decide whether the lists load again. answer waits for the named question,
 * clicks the right or a wrong button by its tag and taps on.
 */
package is.obderen.toknow.play.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.AppData;
import is.obderen.toknow.ListHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;
import is.obderen.toknow.play.ActivityPlayerCompany;

public class PrizeQuizTest extends ListHarness {

	/** Logs in and opens the prize quizzes from the Play tab, keeping the screen's lifecycle. */
	private ActivityController<ActivitySelectCompany> openPrizeQuizzes(String email, String password) {
		return openFromPlay(email, password, R.id.play_btn_prizes, ActivitySelectCompany.class);
	}

	/** Clicks the list row and starts what it started. */
	private <T extends Activity> T open(ActivitySelectCompany select, ListView list, int position) {
		clickRow(list, position);
		return follow(select);
	}

	// The open, pending and my-prizes tabs.
	@Test
	public void tabsListOpenPendingAndWonQuizzes() {
		ActivitySelectCompany select = openPrizeQuizzes("winner@example.com", "winner1").get();
		assertEquals(select.getString(R.string.prizeQuiz_quizzes), select.getActionBar().getTitle());
		assertEquals(List.of("Book Quiz", "Coffee Quiz"), titles(tab(select, ActivitySelectCompany.POS_QUIZZES)));
		assertEquals(select.getString(R.string.prizeQuiz_emptyListPending), empty(tab(select, ActivitySelectCompany.POS_PENDING)));
		assertEquals(List.of("Winter Quiz"), titles(tab(select, ActivitySelectCompany.POS_PRIZES)));
		// Asked of the server directly, the same list for user 1 with type 2 includes quiz 103,
		// the one this user won.
		assertTrue(call("getCompanyQuizzes", "uid", "1", "startRow", "0", "type", "2").contains("\"qid\":103"));
	}

	/** Answers the question on screen, right or wrong, and taps on to the next one. */
	private void answer(ActivityPlayerCompany player, String question, boolean right) {
		// Waits for the named question, since each next one arrives only after the tap on the
		// previous one.
		waitFor(() -> player.findViewById(R.id.player_question_tv_question) != null
				&& ((TextView) player.findViewById(R.id.player_question_tv_question)).getText().toString().equals(question));
		for (int id : is.obderen.toknow.play.Question.c_ids) {
			View button = player.findViewById(id);
			// Tag 0 marks the right answer, as in the user-quiz harness.
			if (((Integer) button.getTag() == 0) == right) {
				click(button);
				break;
			}
		}
		click(player.findViewById(R.id.player_question_user_layout));
	}

	// A prize quiz's page, played; the score reaches the server and the quiz moves to pending.
	@Test
	public void playingAPrizeQuizSendsTheScoreAndMovesItToPending() {
		int uid = user("Anna", "anna@example.com", "secret1");
		ActivityController<ActivitySelectCompany> c = openPrizeQuizzes("anna@example.com", "secret1");
		ActivitySelectCompany select = c.get();
		// Row 1 of the open tab is Coffee Quiz.
		ActivityAboutCompanyQuiz about = open(select, tab(select, ActivitySelectCompany.POS_QUIZZES), 1);
		// Stopped as it would be under the quiz page, so the later restart runs its return path.
		c.pause().stop();
		waitFor(() -> ((TextView) about.findViewById(R.id.about_company_quiz_tv_title)).length() > 0);
		assertTrue(texts(about.getWindow().getDecorView()).containsAll(List.of("Coffee Quiz", "Bean Company", "Roasts coffee beans.",
				"0", about.getString(R.string.aboutPrizeQuiz_drawNotDrawn))));

		click(about.findViewById(R.id.about_company_quiz_btnStart));
		// Peeked, not taken, so this same intent can carry the player's result back below; follow
		// then opens the player.
		Intent play = shadowOf(about).peekNextStartedActivity();
		ActivityPlayerCompany player = follow(about);
		answer(player, "Which country grows the most coffee?", true);
		answer(player, "What is espresso with steamed milk called?", false);
		answer(player, "Coffee beans are the seeds of a...", true);
		Dialog done = ShadowDialog.getLatestDialog();
		// Two right answers of three.
		assertEquals(player.getString(R.string.myProfile_score) + " 2/3", ((TextView) done.findViewById(R.id.company_score)).getText().toString());
		click(done.findViewById(R.id.ok_button));
		assertTrue(player.isFinishing());
		// The play count of quiz 101, the one played here, reaches 1 on the server.
		waitFor(() -> call("getAboutCompanyQuiz", "qid", "101", "uid", "" + uid).contains("\"plays\":1"));
		assertTrue(call("getInfoAboutUserAllGames", "uid", "" + uid, "uid2", "" + uid, "startRow", "0").contains("\"score\":2"));

		// Handing the player's result to the quiz page finishes it and sets the list refresh flag,
		// which the resume then clears.
		shadowOf(about).receiveResult(play, Activity.RESULT_OK, shadowOf(player).getResultIntent());
		assertTrue(about.isFinishing());
		assertTrue(((AppData) select.getApplication()).refreshQuizList());
		c.restart().start().resume().postResume();
		ListView open = tab(select, ActivitySelectCompany.POS_QUIZZES);
		waitFor(() -> open.getCount() == 1);
		assertFalse(((AppData) select.getApplication()).refreshQuizList());
		// The played quiz has left the open tab for the pending tab.
		assertEquals(List.of("Book Quiz"), titles(open));
		ListView pending = tab(select, ActivitySelectCompany.POS_PENDING);
		waitFor(() -> pending.getCount() == 1);
		assertEquals(List.of("Coffee Quiz"), titles(pending));

		// A pending quiz's page cannot be played again.
		ActivityAboutCompanyQuiz again = open(select, pending, 0);
		// Its start button stays disabled.
		assertFalse(again.findViewById(R.id.about_company_quiz_btnStart).isEnabled());
	}

	// My prizes: the code, given to a friend, who is told.
	@Test
	public void aWonCodeIsShownAndGivenToAFriend() {
		int anna = user("Anna", "anna@example.com", "secret1");
		befriend(1, anna);
		ActivityController<ActivitySelectCompany> c = recreate(openPrizeQuizzes("winner@example.com", "winner1"));
		ActivitySelectCompany select = c.get();
		ActivityAboutCompanyQuiz about = open(select, tab(select, ActivitySelectCompany.POS_PRIZES), 0);
		c.pause().stop();
		waitFor(() -> ((TextView) about.findViewById(R.id.about_company_quiz_tv_title)).length() > 0);
		assertEquals("31. Jan 2025", ((TextView) about.findViewById(R.id.about_company_quiz_tv_drawn)).getText().toString());

		click(about.findViewById(R.id.about_company_quiz_btnStart));
		// For a won quiz the start button opens a dialog showing the code.
		Dialog codes = ShadowDialog.getLatestDialog();
		assertEquals("SNOW-0001", ((TextView) codes.findViewById(R.id.code)).getText().toString());
		click(codes.findViewById(R.id.giveCode));
		// Choosing to give the code closes that dialog and starts the friends screen.
		assertFalse(codes.isShowing());
		Intent give = shadowOf(about).peekNextStartedActivity();
		ActivitySendWinning first = follow(about);
		ListView loaded = (ListView) first.findViewById(R.id.friends_lv_friends);
		waitFor(() -> loaded.getCount() == 1);
		// Recreated after its row arrived, so a count of 1 right away shows the rows were kept.
		ActivitySendWinning send = recreate(first);
		ListView friends = (ListView) send.findViewById(R.id.friends_lv_friends);
		assertEquals("the saved rows are not fetched again", 1, friends.getCount());
		clickRow(friends, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirmation names the friend between its two strings.
		assertEquals(send.getString(R.string.sendWinning_dialogSendPrize1) + " Anna " + send.getString(R.string.sendWinning_dialogSendPrize2),
				((TextView) confirm.findViewById(R.id.sendPrize_header)).getText().toString());
		click(confirm.findViewById(R.id.ll_givePrize));
		waitFor(send::isFinishing);
		// After giving, the code is Anna's and user 1 has none. Anna gets a notification naming
		// the giver and the quiz.
		assertEquals("[{\"code\":\"SNOW-0001\"}]", call("getCode", "qid", "103", "uid", "" + anna));
		assertEquals("[]", call("getCode", "qid", "103", "uid", "1"));
		assertTrue(call("getUserNotificationsWith2Know", "uid", "" + anna, "facebook", "0", "startRow", "0")
				.contains("\"type\":6,\"name\":\"Vala Winner\",\"title\":\"Winter Quiz\""));

		shadowOf(about).receiveResult(give, Activity.RESULT_OK, shadowOf(send).getResultIntent());
		assertTrue(about.isFinishing());
		// This result sets the social refresh flag, and on resume the My prizes tab reloads empty.
		assertTrue(((AppData) select.getApplication()).refreshSocial());
		c.restart().start().resume().postResume();
		ListView prizes = tab(select, ActivitySelectCompany.POS_PRIZES);
		waitFor(() -> prizes.getCount() == 0 && empty(prizes).length() > 0);
		assertEquals(select.getString(R.string.prizeQuiz_emptyListMyPrizes), empty(prizes));
	}

	// Screens recreated before their first replies came ask again.
	@Test
	public void screensRecreatedBeforeTheirRepliesAskAgain() {
		MainActivity main = login("winner@example.com", "winner1");
		// Port 1 on localhost makes the list screen's first requests go unanswered. settle lets
		// them end before the real url is restored.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		click(main.findViewById(R.id.play_btn_prizes));
		ActivityController<ActivitySelectCompany> offline = Robolectric.buildActivity(ActivitySelectCompany.class, shadowOf(main).getNextStartedActivity()).setup();
		settle();
		System.setProperty("is.obderen.toknow.server", server.url());
		// Recreated with the server back, the screen must ask again and now fills its tabs.
		ActivitySelectCompany select = recreate(offline).get();
		assertEquals(select.getString(R.string.prizeQuiz_emptyListPending), empty(tab(select, ActivitySelectCompany.POS_PENDING)));
		ListView quizzes = tab(select, ActivitySelectCompany.POS_QUIZZES);
		assertEquals(List.of("Book Quiz", "Coffee Quiz"), titles(quizzes));

		// The quiz page is opened while the server is unreachable and recreated once it is back.
		// The wait then needs a title that only a new request can bring.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		ActivityAboutCompanyQuiz about = open(select, quizzes, 0);
		System.setProperty("is.obderen.toknow.server", server.url());
		ActivityAboutCompanyQuiz again = recreate(about);
		waitFor(() -> ((TextView) again.findViewById(R.id.about_company_quiz_tv_title)).length() > 0);
	}

	// The draw: the best scorer of an ended quiz holds its code; a lower scorer has none and is told so.
	@Test
	public void theDrawGivesTheCodeToTheBestScorerOnly() {
		ActivitySelectCompany select = openPrizeQuizzes("second@example.com", "second1").get();
		// User 2 has no prize: the server returns no code for it but one for user 1.
		assertEquals(select.getString(R.string.prizeQuiz_emptyListMyPrizes), empty(tab(select, ActivitySelectCompany.POS_PRIZES)));
		assertEquals("[]", call("getCode", "qid", "103", "uid", "2"));
		assertEquals("[{\"code\":\"SNOW-0001\"}]", call("getCode", "qid", "103", "uid", "1"));
	}
}
