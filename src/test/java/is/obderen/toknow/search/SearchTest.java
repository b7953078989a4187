/*
 * Drives SearchActivity through the ListHarness helpers. It seeds users and quizzes, searches, and
 * waits for both result pages to fill: users are page 0 and quizzes page 1. It then checks the row
 * order, which activity a row opens and with which extras, and that the results survive
 * recreation. A second test checks that a search finding no user moves to the quiz page.
 */
package is.obderen.toknow.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;

import is.obderen.toknow.ListHarness;
import is.obderen.toknow.R;
import is.obderen.toknow.UserActivity;
import is.obderen.toknow.play.ActivityAboutUserQuiz;

public class SearchTest extends ListHarness {
	@Test
	public void usersAndQuizzesAreFoundAndOpen() {
		user("Anna", "anna@example.com", "secret1");
		int bobby = user("Bobby", "bobby@example.com", "secret2");
		user("Bob Builder", "builder@example.com", "secret3");
		int carl = user("Carl", "carl@example.com", "secret4");
		int qid = quiz(carl, "Bobsleigh", "", 0);
		quiz(carl, "Skiing", "", 0);

		SearchActivity search = search("bob");
		ListView users = pageList(search, 0), quizzes = pageList(search, 1);
		// Of the four users only "Bob Builder" and "Bobby" contain "bob" regardless of case, and
		// of the two quizzes only "Bobsleigh" does, so the counts are 2 and 1.
		waitFor(() -> users.getChildCount() == 2 && quizzes.getChildCount() == 1);
		assertEquals(List.of("Bob Builder", "Bobby"), texts(users));
		UserActivity page = userPage(search, users, 1, "Bobby");
		assertEquals(bobby, page.getIntent().getIntExtra("uid", 0));

		search.getActionBar().selectTab(search.getActionBar().getTabAt(1));
		clickRow(quizzes, 0);
		Intent quiz = shadowOf(search).getNextStartedActivity();
		assertEquals(ActivityAboutUserQuiz.class.getName(), quiz.getComponent().getClassName());
		assertEquals(qid, quiz.getIntExtra("qid", 0));
		assertEquals("Carl", quiz.getStringExtra("author"));

		// The counts are read without waitFor, so the recreated activity must show both lists at
		// once.
		SearchActivity again = recreate(search);
		assertEquals(2, pageList(again, 0).getCount());
		assertEquals(1, pageList(again, 1).getCount());
	}

	@Test
	public void withNoUserFoundTheQuizPageShows() {
		user("Anna", "anna@example.com", "secret1");
		SearchActivity search = search("nobody");
		String nothing = search.getString(R.string.search_emptyList);
		waitFor(() -> search.mViewPager.getCurrentItem() == 1);
		waitFor(() -> texts(pageList(search, 1).getRootView()).contains(nothing));
		assertEquals(1, search.getActionBar().getSelectedNavigationIndex());
	}
}
