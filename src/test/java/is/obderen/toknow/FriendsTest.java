/*
 * Tests the friends list, opened from the profile tab or launched directly with a uid extra. The
 * tests cover its rows and the page each row opens, the empty messages, the paging that a
 * recreated screen keeps, and the loading view when the server cannot be reached.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FriendsTest extends ListHarness {
	@Test
	public void friendsListOpensAFriendsPage() throws Exception {
		int anna = user("Anna", "anna@example.com", "secret1"), bob = user("Bob", "bob@example.com", "secret2");
		int carl = user("Carl", "carl@example.com", "secret3");
		befriend(anna, bob);
		befriend(anna, carl);
		// Confirms the server holds both friendships before the screens are checked.
		assertEquals(2, new org.json.JSONArray(call("getAllFriends", "uid", "" + anna, "startRow", "0")).length());

		MainActivity main = login("anna@example.com", "secret1");
		View profile = ProfileTest.profileTab(main);
		// The friend count on the profile comes from a server reply, so the test waits for the
		// text.
		waitFor(() -> texts(profile).contains("2 friends"));
		click(profile.findViewById(R.id.profile_tv_friends));
		FriendsActivity friends = follow(main);
		ListView list = (ListView) friends.findViewById(R.id.friends_lv_friends);
		// Rows appear only after the reply; waiting for two child views makes texts() see both
		// names.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(java.util.List.of("Bob", "Carl"), texts(list));

		// The friend's page gets the clicked friend's uid as its "uid" extra.
		assertEquals(carl, userPage(friends, list, 1, "Carl").getIntent().getIntExtra("uid", 0));
	}

	@Test
	public void withoutFriendsOrQuizzesTheEmptyMessagesShow() {
		user("Anna", "anna@example.com", "secret1");
		MainActivity main = login("anna@example.com", "secret1");
		View profile = ProfileTest.profileTab(main);
		View empty = profile.findViewById(R.id.profile_tv_empty);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertTrue(texts(profile).contains("0 friends"));

		click(profile.findViewById(R.id.profile_tv_friends));
		FriendsActivity friends = follow(main);
		waitFor(() -> texts(friends.findViewById(R.id.friends_tv_empty)).contains(friends.getString(R.string.friends_emptyList)));
		assertEquals(View.GONE, friends.findViewById(R.id.friends_lv_friends).getVisibility());
	}

	@Test
	public void aRecreatedListKeepsItsRowsAndPagesOnThroughTheSameFriends() {
		int anna = user("Anna", "anna@example.com", "secret1");
		for (int i = 0; i < 11; i++)
			befriend(anna, user("Friend" + i, "friend" + i + "@example.com", "secret" + i));
		FriendsActivity friends = launch(new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class).putExtra("uid", anna));
		ListView first = (ListView) friends.findViewById(R.id.friends_lv_friends);
		waitFor(() -> first.getCount() == 10);
		friends = recreate(friends);
		ListView list = (ListView) friends.findViewById(R.id.friends_lv_friends);
		assertEquals(10, list.getCount());
		list.setSelection(9);
		waitFor(() -> list.getCount() == 11);
		settle();
		assertEquals(11, list.getCount());
	}

	@Test
	public void whenTheServerCannotBeReachedTheLoadingEnds() {
		// An unreachable server address; the loading view, found by its tag inside layout_load,
		// must still become GONE.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		FriendsActivity friends = launch(new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class).putExtra("uid", 1));
		View loading = friends.findViewById(R.id.layout_load).findViewWithTag(friends.getString(R.string.tag_load));
		waitFor(() -> loading.getVisibility() == View.GONE);
	}
}
