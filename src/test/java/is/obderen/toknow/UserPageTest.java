/*
 * Drives UserActivity, another user's page opened from search results or by a Facebook id. The
 * tests check that it shows the user's info and quizzes, asks the password of a locked quiz, and
 * offers friend actions in its menu. The effect of each friend action is read back from
 * getInfoAboutUserAllGames.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.search.SearchActivity;

public class UserPageTest extends ListHarness {
	/** Opens Bob, the first user found. */
	private UserActivity open(SearchActivity search) {
		// Takes the first results list of the search screen and opens its top row once rows are
		// drawn.
		ListView users = pageList(search, 0);
		waitFor(() -> users.getChildCount() > 0);
		return userPage(search, users, 0, "Bob");
	}

	private String status(int viewed, int viewer) throws Exception {
		// Element 1 of the reply holds the friendship as seen between viewer and viewed: true,
		// false or waiting in the cases below.
		return new JSONArray(call("getInfoAboutUserAllGames", "uid", "" + viewed, "startRow", "0", "uid2", "" + viewer)).getJSONObject(1).getString("friends");
	}

	/** Picks the friend item and says yes. */
	private void confirm(UserActivity page, int item) {
		pick(page, item);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ll_yes));
		// Settles so the confirmed request has finished before the test reads the server.
		settle();
	}

	@Test
	public void pageShowsInfoAndQuizzesAndALockedOneAsksItsPassword() {
		user("Anna", "anna@example.com", "secret1");
		int bob = user("Bob", "bob@example.com", "secret2"), carl = user("Carl", "carl@example.com", "secret3");
		befriend(carl, bob);
		// The score of 4 earned on another user's quiz and the one friend are what the page shows
		// as Score: 4 and 1 friends.
		call("sendUserQuizScore", "qid", "" + quiz(carl, "Birds", "", 0), "uid", "" + bob, "score", "4");
		int open = quiz(bob, "Open", "", 0), locked = quiz(bob, "Locked", "key", 0);

		UserActivity page = open(search("Bob"));
		ListView quizzes = (ListView) page.findViewById(R.id.user_lv_myquizzes);
		waitFor(() -> quizzes.getChildCount() == 2);
		assertTrue(texts(page.getWindow().getDecorView()).containsAll(List.of("BOB", "Bob", "Score: 4", "1 friends", "Locked", "Open")));

		// The locked quiz, made last, is row 0; unlock gives its key and returns the quiz page
		// intent that follows.
		Intent quiz = unlock(page, quizzes, 0, "key");
		assertEquals(locked, quiz.getIntExtra("qid", 0));
		assertEquals("Bob", quiz.getStringExtra("author"));

		clickRow(quizzes, 1);
		// The open quiz starts without a password.
		assertEquals(open, shadowOf(page).getNextStartedActivity().getIntExtra("qid", 0));
	}

	@Test
	public void friendRequestIsSentCancelledAcceptedAndRemoved() throws Exception {
		int anna = user("Anna", "anna@example.com", "secret1"), bob = user("Bob", "bob@example.com", "secret2");
		SearchActivity search = search("Bob");
		UserActivity page = open(search);
		confirm(page, R.id.action_add_friend);
		assertEquals("waiting", status(bob, anna));
		Menu menu = shadowOf(page).getOptionsMenu();
		// While the request waits, the add item is hidden; cancelling it sets the status back and
		// takes the request out of the other user's notifications.
		assertFalse(menu.findItem(R.id.action_add_friend).isVisible());
		confirm(page, R.id.action_waiting_friend);
		assertEquals("false", status(bob, anna));
		assertFalse(call("getUserNotificationsWith2Know", "uid", "" + bob, "facebook", "", "startRow", "0").contains("\"type\":2"));

		// The other user now sends the request, and the page reopened from the same search offers
		// to accept it.
		call("friends", "uid", "" + anna, "uid2", "" + bob, "add", "add");
		page = open(search);
		confirm(page, R.id.action_accept_friend);
		assertEquals("true", status(bob, anna));
		assertTrue(call("getAllFriends", "uid", "" + anna, "startRow", "0").contains("\"name\":\"Bob\""));
		confirm(page, R.id.action_remove_friend);
		assertEquals("false", status(bob, anna));
		// After removal the add item shows again.
		assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.action_add_friend).isVisible());
	}

	@Test
	public void aPageOpenedByFacebookIdAndRecreatedBeforeItsReplyAsksAgain() {
		facebookUser("201", "Bjorn", "[\"eng\"]");
		user("Anna", "anna@example.com", "secret1");
		login("anna@example.com", "secret1");
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		// The page starts while the server address is unreachable and is recreated after it is
		// restored, so the name can only come from asking again.
		UserActivity page = launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("facebookID", "201"));
		System.setProperty("is.obderen.toknow.server", server.url());
		UserActivity again = recreate(page);
		waitFor(() -> texts(again.findViewById(R.id.user_tv_name)).contains("Bjorn"));
	}
}
