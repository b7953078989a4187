/*
 * Checks the Profile tab of the main screen against data seeded through `call`: each test creates
 * users, a friendship, a score and an own quiz, logs in, selects the tab and reads what it shows.
 * The first test also checks the server's quiz list, the profile picture and the quiz page that a
 * row tap starts. The second checks that score, friend count and quiz list survive recreating the
 * activity.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;

import is.obderen.toknow.play.ActivityAboutUserQuiz;

public class ProfileTest extends ListHarness {
	/**
	 * Base64 picture text sent as the user's photo, so the profile picture view has a drawable to
	 * show.
	 */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAIAAABvFaqvAAAAH0lEQVR42mOwjpxBFcQwatCoQaMGjRo0atCoQQNvEACA46MfAN9HCgAAAABJRU5ErkJggg==";

	/** The Profile tab of the main screen. */
	static View profileTab(MainActivity main) {
		ActionBar bar = main.getActionBar();
		bar.selectTab(bar.getTabAt(MainActivity.POS_PROFILE));
		// The fragment is found by the tag ValueHandler.makeFragmentName builds from the pager id
		// and page 3, so this lookup depends on the Profile page sitting at that index.
		return main.getSupportFragmentManager().findFragmentByTag(ValueHandler.makeFragmentName(R.id.pager, 3)).getView();
	}

	@Test
	public void profileShowsNameScoreFriendsAndOwnQuizzes() throws Exception {
		int anna = user("Anna", "anna@example.com", "secret1"), bob = user("Bob", "bob@example.com", "secret2");
		call("changeUserInfo", "uid", "" + anna, "photo", PNG);
		befriend(anna, bob);
		// The score of 3 is earned on the other user's quiz, yet it is what the profile shows as
		// this user's score.
		call("sendUserQuizScore", "qid", "" + quiz(bob, "Rivers", "", 0), "uid", "" + anna, "score", "3");
		int qid = quiz(anna, "Capitals", "", 0);
		JSONArray mine = new JSONArray(call("getMyQuizList", "uid", "" + anna));
		assertEquals(3, mine.getJSONObject(0).getInt("score"));
		assertEquals(1, mine.getJSONObject(0).getInt("nrOfFriends"));

		MainActivity main = login("anna@example.com", "secret1");
		View profile = profileTab(main);
		ListView quizzes = (ListView) profile.findViewById(R.id.profile_lv_myquizzes);
		// Rows load asynchronously; a count of one shows that only the user's own quiz is listed,
		// not the one they played.
		waitFor(() -> quizzes.getAdapter() != null && quizzes.getAdapter().getCount() == 1);
		assertTrue(texts(profile).containsAll(java.util.List.of("Anna", "Score: 3", "1 friends", "Capitals")));
		assertNotNull(((ImageView) profile.findViewById(R.id.profile_iv_myprofilepicture)).getDrawable());

		clickRow(quizzes, 0);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityAboutUserQuiz.class.getName(), page.getComponent().getClassName());
		assertEquals(qid, page.getIntExtra("qid", 0));
		assertEquals("Anna", page.getStringExtra("author"));
	}

	@Test
	public void aRecreatedTabKeepsItsScoreAndFriendCount() {
		int anna = user("Anna", "anna@example.com", "secret1"), bob = user("Bob", "bob@example.com", "secret2");
		befriend(anna, bob);
		call("sendUserQuizScore", "qid", "" + quiz(bob, "Rivers", "", 0), "uid", "" + anna, "score", "3");
		quiz(anna, "Capitals", "", 0);
		MainActivity main = login("anna@example.com", "secret1");
		ListView quizzes = (ListView) profileTab(main).findViewById(R.id.profile_lv_myquizzes);
		waitFor(() -> quizzes.getAdapter() != null && quizzes.getAdapter().getCount() == 1);

		main = recreate(main);
		View profile = main.getSupportFragmentManager().findFragmentByTag(ValueHandler.makeFragmentName(R.id.pager, 3)).getView();
		assertTrue(texts(profile).containsAll(java.util.List.of("Score: 3", "1 friends", "Capitals")));
	}
}
