package is.obderen.toknow.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import is.obderen.toknow.ListHarness;
import is.obderen.toknow.R;
import is.obderen.toknow.UserActivity;
import is.obderen.toknow.ValueHandler;
import is.obderen.toknow.play.ActivityAboutUserQuiz;

public class SearchTest extends ListHarness {
	/** What the system sends the searchable activity when the main screen's search view submits the text. */
	private SearchActivity search(String text) {
		login("anna@example.com", "secret1");
		return launch(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(SearchManager.QUERY, text));
	}

	private static ListView page(SearchActivity search, int i) {
		return ((ListFragment) search.getSupportFragmentManager().findFragmentByTag(ValueHandler.makeFragmentName(R.id.pager, i))).getListView();
	}

	@Test
	public void usersAndQuizzesAreFoundAndOpen() {
		user("Anna", "anna@example.com", "secret1");
		int bobby = user("Bobby", "bobby@example.com", "secret2");
		user("Bob Builder", "builder@example.com", "secret3");
		int carl = user("Carl", "carl@example.com", "secret4");
		String qid = quiz(carl, "Bobsleigh", "");
		quiz(carl, "Skiing", "");

		SearchActivity search = search("bob");
		ListView users = page(search, 0), quizzes = page(search, 1);
		waitFor(() -> users.getChildCount() == 2 && quizzes.getChildCount() == 1);
		assertEquals(List.of("Bob Builder", "Bobby"), texts(users));
		clickRow(users, 1);
		UserActivity page = follow(search);
		assertEquals(bobby, page.getIntent().getIntExtra("uid", 0));

		search.getActionBar().selectTab(search.getActionBar().getTabAt(1));
		clickRow(quizzes, 0);
		Intent quiz = shadowOf(search).getNextStartedActivity();
		assertEquals(ActivityAboutUserQuiz.class.getName(), quiz.getComponent().getClassName());
		assertEquals(Integer.parseInt(qid), quiz.getIntExtra("qid", 0));
		assertEquals("Carl", quiz.getStringExtra("author"));
	}

	@Test
	public void withNoUserFoundTheQuizPageShows() {
		user("Anna", "anna@example.com", "secret1");
		SearchActivity search = search("nobody");
		String nothing = search.getString(R.string.search_emptyList);
		waitFor(() -> search.mViewPager.getCurrentItem() == 1);
		waitFor(() -> texts(page(search, 1).getRootView()).contains(nothing));
		assertEquals(1, search.getActionBar().getSelectedNavigationIndex());
	}
}
