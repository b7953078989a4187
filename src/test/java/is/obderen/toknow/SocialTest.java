/*
 * Drives the Social tab of the main screen, whose list shows the user's notifications from
 * getUserNotificationsWith2Know. The tests check the tab icon for unseen notes, the marking of
 * notes as seen, loading page by page, and a refresh picked while a page loads. They also check
 * what each notification type opens on a tap, and a tab that loads again after the activity is
 * recreated following a failed first page.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.login.LoginActivity;
import is.obderen.toknow.play.ActivityAboutUserQuiz;
import is.obderen.toknow.play.company.ActivityAboutCompanyQuiz;

public class SocialTest extends ListHarness {
	private String notes(int uid) {
		// Reads the first page of the user's notifications straight from the server, here to check
		// their seen flags.
		return call("getUserNotificationsWith2Know", "uid", "" + uid, "facebook", "", "startRow", "0");
	}

	private static String title(ListView list, int position) {
		// Adapter items are maps, and a row's title is read from its title key.
		return (String) ((java.util.Map<?, ?>) list.getAdapter().getItem(position)).get("title");
	}

	private ListView socialTab(MainActivity main) {
		ActionBar bar = main.getActionBar();
		bar.selectTab(bar.getTabAt(MainActivity.POS_SOCIAL));
		// Settles before the lookup so the selected tab's page and list exist.
		settle();
		return pageList(main, MainActivity.POS_SOCIAL);
	}

	@Test
	public void notificationsLoadByPageAreMarkedSeenAndRefresh() {
		int anna = user("Anna", "anna@example.com", "secret1"), bob = user("Bob", "bob@example.com", "secret2");
		// Eleven quiz invites and one friend request, with the service's welcome message, make the
		// 13 rows counted below: a first page of 10, then 3 more once row 9 is selected.
		for (int i = 1; i <= 11; i++)
			call("addUserQuizInvites", "uid", "" + bob, "qid", "" + quiz(bob, "Quiz " + i, "", 0), "invites", "[" + anna + "]", "facebookInvites", "[]",
					"title", "Quiz " + i, "name", "Bob");
		call("friends", "uid", "" + anna, "uid2", "" + bob, "add", "add");
		MainActivity main = login("anna@example.com", "secret1");
		ActionBar bar = main.getActionBar();
		// Before the tab is opened, unseen notifications give it the new-notifications icon.
		waitFor(() -> shadowOf(bar.getTabAt(MainActivity.POS_SOCIAL).getIcon()).getCreatedFromResId() == R.drawable.social_group_new);

		ListView list = socialTab(main);
		// Opening the tab puts back the plain icon, and the server then holds no note with seen 0.
		assertEquals(R.drawable.social_group, shadowOf(bar.getTabAt(MainActivity.POS_SOCIAL).getIcon()).getCreatedFromResId());
		waitFor(() -> !notes(anna).contains("\"seen\":0"));
		waitFor(() -> list.getAdapter().getCount() == 10 && list.getChildCount() > 0);
		// The friend request, sent last, is the first row.
		assertTrue(texts(list.getChildAt(0)).contains("Bob sent you a friend request"));
		list.setSelection(9);
		waitFor(() -> list.getAdapter().getCount() == 13);
		list.setSelection(12);
		waitFor(() -> texts(list).contains("Welcome to the quiz"));

		// A refresh picked while the first page loads runs at the end of that page, from row 0.
		settle();
		MenuItem refresh = shadowOf(main).getOptionsMenu().findItem(R.id.action_refresh);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
		// The double refresh ends with only the first page, 10 rows, in the list.
		waitFor(() -> list.getAdapter().getCount() == 10);
		int carl = user("Carl", "carl@example.com", "secret3");
		call("friends", "uid", "" + anna, "uid2", "" + carl, "add", "add");
		list.setSelection(9);
		// A friend request made after the refresh must come up at row 0, and its row opens that
		// user's page.
		waitFor(() -> list.getAdapter().getCount() > 0 && title(list, 0).contains("Carl"));
		assertEquals(carl, userPage(main, list, 0, "Carl").getIntent().getIntExtra("uid", 0));
	}

	@Test
	public void eachNotificationTypeOpensItsTarget() {
		int anna = user("Anna", "anna@example.com", "secret1"), bob = user("Bob", "bob@example.com", "secret2");
		// uid 2 is the account that logs in below; these calls give it a request, a prize, an
		// invite and an acceptance, which with the welcome message make the 5 rows.
		befriend(2, anna);
		int qid = quiz(anna, "Capitals", "", 0);
		call("addUserQuizInvites", "uid", "" + anna, "qid", "" + qid, "invites", "[2]", "facebookInvites", "[]", "title", "Capitals", "name", "Anna");
		call("givePrize", "uid", "1", "uid2", "2", "qid", "103");
		call("friends", "uid", "2", "uid2", "" + bob, "add", "add");
		ListView list = socialTab(login("second@example.com", "second1"));
		waitFor(() -> list.getAdapter().getCount() == 5);
		MainActivity main = (MainActivity) list.getContext();

		clickRow(list, 0); // 2: Bob asks
		assertEquals(bob, shadowOf(main).getNextStartedActivity().getIntExtra("uid", 0));
		clickRow(list, 1); // 6: Vala gave a prize
		Intent prize = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityAboutCompanyQuiz.class.getName(), prize.getComponent().getClassName());
		assertEquals(103, prize.getIntExtra("qid", 0));
		clickRow(list, 2); // 3: invite to Capitals
		Intent invite = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityAboutUserQuiz.class.getName(), invite.getComponent().getClassName());
		assertEquals(qid, invite.getIntExtra("qid", 0));
		assertEquals("Capitals", invite.getStringExtra("title"));
		clickRow(list, 3); // 1: Anna accepted
		assertEquals(anna, shadowOf(main).getNextStartedActivity().getIntExtra("uid", 0));
		clickRow(list, 4); // 7: the service's message, in a dialog
		// The message type starts no activity and shows its text in a dialog instead.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		Dialog message = ShadowDialog.getLatestDialog();
		assertTrue(texts(message.getWindow().getDecorView()).containsAll(java.util.List.of("Welcome to the quiz", "Play, make quizzes and win prizes.")));
	}

	@Test
	public void aTabRecreatedAfterItsFirstPageFailedLoadsFormattedRowsAndStillRefreshes() {
		int anna = user("Anna", "anna@example.com", "secret1"), bob = user("Bob", "bob@example.com", "secret2");
		call("friends", "uid", "" + anna, "uid2", "" + bob, "add", "add");
		LoginActivity login = startApp();
		((TextView) login.findViewById(R.id.login_et_email)).setText("anna@example.com");
		((TextView) login.findViewById(R.id.login_et_password)).setText("secret1");
		click(login.findViewById(R.id.login_btn_normallogin));
		waitFor(login::isFinishing);
		// The login runs on the real address; only the main screen starts against an unreachable
		// one, so the Social tab's first page fails before the address is restored and the
		// activity recreated.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		MainActivity main = follow(login);
		socialTab(main);
		System.setProperty("is.obderen.toknow.server", server.url());
		main = recreate(main);
		ListView list = pageList(main, MainActivity.POS_SOCIAL);
		waitFor(() -> list.getChildCount() > 0);
		assertTrue(texts(list.getChildAt(0)).contains("Bob sent you a friend request"));

		int carl = user("Carl", "carl@example.com", "secret3");
		call("friends", "uid", "" + anna, "uid2", "" + carl, "add", "add");
		((AppData) main.getApplication()).setRefreshSocial(true);
		comeBack(main);
		ListView again = pageList(main, MainActivity.POS_SOCIAL);
		waitFor(() -> again.getAdapter().getCount() > 0 && title(again, 0).contains("Carl"));
	}
}
