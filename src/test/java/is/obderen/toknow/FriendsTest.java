package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class FriendsTest extends ListHarness {
	@Test
	public void friendsListOpensAFriendsPage() throws Exception {
		int anna = user("Anna", "anna@example.com", "secret1"), bob = user("Bob", "bob@example.com", "secret2");
		int carl = user("Carl", "carl@example.com", "secret3");
		befriend(anna, bob);
		befriend(anna, carl);
		assertEquals(2, new org.json.JSONArray(call("getAllFriends", "uid", "" + anna, "startRow", "0")).length());

		MainActivity main = login("anna@example.com", "secret1");
		View profile = ProfileTest.profileTab(main);
		waitFor(() -> texts(profile).contains("2 friends"));
		click(profile.findViewById(R.id.profile_tv_friends));
		FriendsActivity friends = follow(main);
		ListView list = (ListView) friends.findViewById(R.id.friends_lv_friends);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(java.util.List.of("Bob", "Carl"), texts(list));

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
}
