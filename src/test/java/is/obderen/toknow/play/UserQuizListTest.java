/*
 * Checks the five tabs of the user-quiz lists with three quizzes by Bob and Cara, Anna being Bob's
 * friend. It also opens a passworded quiz from the All tab. The first test keeps the list screen's
 * controller to stop and restart it around a play, so the history tab is read again on return.
 */
package is.obderen.toknow.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import is.obderen.toknow.R;

public class UserQuizListTest extends UserQuizHarness {

	// Each tab lists its quizzes; after a play the lists refresh when the screen shows again.
	@Test
	public void tabsListQuizzesAndRefreshAfterAPlay() {
		int bob = user("Bob", "bob@example.com", "bobpass1");
		int cara = user("Cara", "cara@example.com", "carapass1");
		int anna = user("Anna", "anna@example.com", "secret1");
		befriend(anna, bob);
		int alpha = quiz(bob, "Alpha", "", 0, "First letter?", "A");
		int beta = quiz(cara, "Beta", "", 0, "Second letter?", "B");
		quiz(cara, "Gamma", "", 0, "Third letter?", "G");
		// Alpha gets an up rating (2) and Beta a down (1). Alpha has one play and Beta two.
		call("addRating", "uid", "" + cara, "qid", "" + alpha, "rating", "2");
		call("addRating", "uid", "" + bob, "qid", "" + beta, "rating", "1");
		call("sendUserQuizScore", "qid", "" + alpha, "uid", "" + cara, "score", "1");
		call("sendUserQuizScore", "qid", "" + beta, "uid", "" + bob, "score", "1");
		call("sendUserQuizScore", "qid", "" + beta, "uid", "1", "score", "0");

		ActivityController<ActivitySelectUsers> c = openLists();
		ActivitySelectUsers select = c.get();
		// With that data, tab 0 puts the up-rated Alpha first and the down-rated Beta last. Tab 1
		// runs from most plays to none, tab 2 lists the quizzes in reverse order of creation, and
		// tab 3 has only the friend Bob's Alpha.
		assertEquals(List.of("Alpha", "Gamma", "Beta"), titles(tab(select, 0)));
		assertEquals(List.of("Beta", "Alpha", "Gamma"), titles(tab(select, 1)));
		assertEquals(List.of("Gamma", "Beta", "Alpha"), titles(tab(select, 2)));
		assertEquals(List.of("Alpha"), titles(tab(select, 3)));
		ListView history = tab(select, 4);
		assertEquals(0, history.getCount());
		assertEquals(select.getString(R.string.userQuiz_emptyList), empty(history));

		ActivityAboutUserQuiz about = openQuiz(select, "Gamma");
		// Stopping the list screen while the quiz is played mirrors it going to the background, so
		// the later restart and resume are what reload the history.
		c.pause().stop();
		ActivityPlayerUsers player = start(about);
		click(play(player, true).findViewById(R.id.ok_button));
		settle();
		c.restart().start().resume();
		waitFor(() -> titles(history).equals(List.of("Gamma")));
		assertTrue(call("getUserQuizzesByLanguage", "uid", "" + anna, "startRow", "0", "type", "4").contains("\"title\":\"Gamma\""));
	}

	// A locked quiz opens only with its password.
	@Test
	public void aLockedQuizOpensOnlyWithItsPassword() {
		int bob = user("Bob", "bob@example.com", "bobpass1");
		int qid = quiz(bob, "Secret", "pw1", 0, "Hidden?", "Yes");
		user("Anna", "anna@example.com", "secret1");
		ActivitySelectUsers select = openLists().get();
		// unlock enters the password for row 0 and returns the intent that was started, which
		// carries the quiz id.
		Intent next = unlock(select, tab(select, 2), 0, "pw1");
		assertEquals(ActivityAboutUserQuiz.class.getName(), next.getComponent().getClassName());
		assertEquals(qid, next.getIntExtra("qid", 0));
		assertEquals("Secret", ((TextView) aboutLoaded(launch(next)).findViewById(R.id.about_user_quiz_tv_title)).getText().toString());
	}
}
