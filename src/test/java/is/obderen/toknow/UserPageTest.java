package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import is.obderen.toknow.search.SearchActivity;

public class UserPageTest extends ListHarness {
	/** Anna searches for the name, as the main screen's search does. */
	private SearchActivity search(String name) {
		login("anna@example.com", "secret1");
		return launch(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(SearchManager.QUERY, name));
	}

	/** Opens the first user found. */
	private UserActivity open(SearchActivity search) {
		ListView users = ((ListFragment) search.getSupportFragmentManager().findFragmentByTag(ValueHandler.makeFragmentName(R.id.pager, 0))).getListView();
		waitFor(() -> users.getChildCount() > 0);
		clickRow(users, 0);
		UserActivity page = follow(search);
		waitFor(() -> texts(page.findViewById(R.id.user_tv_name)).size() > 0);
		return page;
	}

	private String status(int viewed, int viewer) throws Exception {
		return new JSONArray(call("getInfoAboutUserAllGames", "uid", "" + viewed, "startRow", "0", "uid2", "" + viewer)).getJSONObject(1).getString("friends");
	}

	/** Picks the friend item and says yes. */
	private void confirm(UserActivity page, int item) {
		pick(page, item);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ll_yes));
		settle();
	}

	@Test
	public void pageShowsInfoAndQuizzesAndALockedOneAsksItsPassword() {
		user("Anna", "anna@example.com", "secret1");
		int bob = user("Bob", "bob@example.com", "secret2"), carl = user("Carl", "carl@example.com", "secret3");
		call("friends", "uid", "" + bob, "uid2", "" + carl, "add", "add");
		call("friends", "uid", "" + carl, "uid2", "" + bob, "accept", "accept");
		call("sendUserQuizScore", "qid", quiz(carl, "Birds", ""), "uid", "" + bob, "score", "4");
		String open = quiz(bob, "Open", ""), locked = quiz(bob, "Locked", "key");

		UserActivity page = open(search("Bob"));
		ListView quizzes = (ListView) page.findViewById(R.id.user_lv_myquizzes);
		waitFor(() -> quizzes.getChildCount() == 2);
		assertTrue(texts(page.getWindow().getDecorView()).containsAll(List.of("BOB", "Bob", "Score: 4", "1 friends", "Locked", "Open")));

		clickRow(quizzes, 0);
		Dialog prompt = ShadowDialog.getLatestDialog();
		TextView password = (TextView) prompt.findViewById(R.id.userQuizPassword_et_password);
		password.setText("nope");
		click(prompt.findViewById(R.id.userQuizPassword_ll_enter));
		waitFor(() -> page.getString(R.string.userQuiz_incorrectPassword).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(page).getNextStartedActivity());
		password.setText("key");
		click(prompt.findViewById(R.id.userQuizPassword_ll_enter));
		waitFor(() -> !prompt.isShowing());
		Intent quiz = shadowOf(page).getNextStartedActivity();
		assertEquals(Integer.parseInt(locked), quiz.getIntExtra("qid", 0));
		assertEquals("Bob", quiz.getStringExtra("author"));

		clickRow(quizzes, 1);
		assertEquals(Integer.parseInt(open), shadowOf(page).getNextStartedActivity().getIntExtra("qid", 0));
	}

	@Test
	public void friendRequestIsSentCancelledAcceptedAndRemoved() throws Exception {
		int anna = user("Anna", "anna@example.com", "secret1"), bob = user("Bob", "bob@example.com", "secret2");
		SearchActivity search = search("Bob");
		UserActivity page = open(search);
		confirm(page, R.id.action_add_friend);
		assertEquals("waiting", status(bob, anna));
		Menu menu = shadowOf(page).getOptionsMenu();
		assertFalse(menu.findItem(R.id.action_add_friend).isVisible());
		confirm(page, R.id.action_waiting_friend);
		assertEquals("false", status(bob, anna));
		assertFalse(call("getUserNotificationsWith2Know", "uid", "" + bob, "facebook", "", "startRow", "0").contains("\"type\":2"));

		call("friends", "uid", "" + anna, "uid2", "" + bob, "add", "add");
		page = open(search);
		confirm(page, R.id.action_accept_friend);
		assertEquals("true", status(bob, anna));
		assertTrue(call("getAllFriends", "uid", "" + anna, "startRow", "0").contains("\"name\":\"Bob\""));
		confirm(page, R.id.action_remove_friend);
		assertEquals("false", status(bob, anna));
		assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.action_add_friend).isVisible());
	}
}
