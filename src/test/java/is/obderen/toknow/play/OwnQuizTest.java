/*
 * Exercises the author's own quiz page against the test server. openOwnQuiz creates Anna, Bob and
 * Carl and makes both men Anna's friends. It creates her passworded quiz Rivers with Bob already
 * invited, then logs her in and opens the quiz from her profile list. One test changes the
 * password through its dialog, invites the remaining friend and deletes the quiz, checking each
 * step with a direct server call. The other adds and deletes comments on the quiz's comment
 * screen.
 */
package is.obderen.toknow.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import is.obderen.toknow.ActivityUserQuizComments;
import is.obderen.toknow.ListHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;
import is.obderen.toknow.create.AddInvitesActivity;

/** The page of one's own quiz, reached from the Profile tab: comments, delete, password, invites. */
public class OwnQuizTest extends ListHarness {

	private int anna, bob, carl, qid;

	/** Anna's quiz, her friends Bob (already invited) and Carl; she logs in and opens the quiz page. */
	private ActivityAboutUserQuiz openOwnQuiz() {
		anna = user("Anna", "anna@example.com", "secret1");
		bob = user("Bob", "bob@example.com", "secret2");
		carl = user("Carl", "carl@example.com", "secret3");
		befriend(anna, bob);
		befriend(anna, carl);
		qid = quiz(anna, "Rivers", "pw1", 0);
		// Bob is invited here, so the add-invites screen later lists only Carl.
		call("addUserQuizInvites", "uid", "" + anna, "qid", "" + qid, "invites", "[" + bob + "]", "facebookInvites", "[]",
				"title", "Rivers", "name", "Anna");
		MainActivity main = login("anna@example.com", "secret1");
		// The quiz list sits on the Profile tab, which must be selected before its ListView fills.
		main.getActionBar().setSelectedNavigationItem(MainActivity.POS_PROFILE);
		ListView quizzes = (ListView) main.findViewById(R.id.profile_lv_myquizzes);
		waitFor(() -> quizzes.getCount() == 1);
		clickRow(quizzes, 0);
		ActivityAboutUserQuiz about = follow(main);
		// Returns only once the delete button shows, so callers find the author's controls in
		// place.
		waitFor(() -> about.findViewById(R.id.about_user_quiz_btn_delete).isShown());
		return about;
	}

	@Test
	public void theAuthorChangesThePasswordInvitesMoreFriendsAndDeletesTheQuiz() {
		ActivityAboutUserQuiz about = openOwnQuiz();

		click(about.findViewById(R.id.about_user_quiz_btn_get_password));
		// The password dialog is taken as the second-to-last dialog shown, not the latest.
		Dialog dialog = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		EditText password = (EditText) dialog.findViewById(R.id.password);
		// The field fills from the server with the password set in openOwnQuiz.
		waitFor(() -> password.getText().toString().equals("pw1"));
		password.setText("pw2");
		click(dialog.findViewById(R.id.ok_button));
		waitFor(() -> ShadowToast.showedToast(about.getString(R.string.aboutUserQuiz_passwordChanged)));
		assertEquals("pw2", call("getUserQuizPassword", "qid", "" + qid));

		click(about.findViewById(R.id.about_user_quiz_btn_add_invites));
		AddInvitesActivity first = follow(about);
		ListView loaded = (ListView) first.findViewById(R.id.add_invites_list);
		waitFor(() -> loaded.getCount() == 1);
		// Recreated only after the row arrived, so a count of 1 right away shows the rows were
		// kept.
		AddInvitesActivity invites = recreate(first);
		ListView friends = (ListView) invites.findViewById(R.id.add_invites_list);
		assertEquals("the saved rows are not fetched again", 1, friends.getCount());
		assertEquals("Carl", ((Map<?, ?>) friends.getItemAtPosition(0)).get("name"));
		clickRow(friends, 0);
		shadowOf(invites).clickMenuItem(R.id.action_accept);
		assertTrue(invites.isFinishing());
		// The invite is confirmed on the server side: Carl's notifications come to mention the
		// quiz title.
		waitFor(() -> call("getUserNotificationsWith2Know", "uid", "" + carl, "facebook", "0", "startRow", "0").contains("Rivers"));

		click(about.findViewById(R.id.about_user_quiz_btn_delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ll_yes));
		waitFor(about::isFinishing);
		assertFalse(call("getMyQuizList", "uid", "" + anna).contains("Rivers"));
	}

	@Test
	public void commentsAreListedAddedAndOnlyOnesOwnDeleted() {
		ActivityAboutUserQuiz about = openOwnQuiz();
		click(about.findViewById(R.id.about_user_quiz_btn_chat));
		ActivityUserQuizComments comments = follow(about);
		ListView list = (ListView) comments.findViewById(R.id.user_quiz_quiz_comments_lv_comments);
		View empty = comments.findViewById(R.id.user_quiz_comments_tv_empty);
		waitFor(empty::isShown);

		// Bob's comment is added on the server while the list is open. It shows only after Anna's
		// send, when the list reloads with both.
		call("addUserQuizComment", "uid", "" + bob, "qid", "" + qid, "comment", "Too hard");
		click(comments.findViewById(R.id.user_quiz_comments_btn_add));
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.comment_et_comment)).setText("Thanks!");
		click(add.findViewById(R.id.comment_ll_send));
		waitFor(() -> list.getCount() == 2);
		assertFalse(empty.isShown());
		// Anna's newer comment comes first and Bob's second.
		assertEquals("Thanks!", ((Map<?, ?>) list.getItemAtPosition(0)).get("comment"));
		assertEquals("Bob", ((Map<?, ?>) list.getItemAtPosition(1)).get("name"));

		// Bob's comment is not hers to delete: no question is asked.
		clickRow(list, 1);
		// The latest dialog is still the add-comment one, dismissed after sending. A click on
		// Bob's row that opened no confirmation therefore leaves no dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		clickRow(list, 0);
		// Her own row asks for confirmation, and yes removes the comment from the list and from
		// the server.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ll_yes));
		waitFor(() -> list.getCount() == 1);
		assertEquals("Too hard", ((Map<?, ?>) list.getItemAtPosition(0)).get("comment"));
		String left = call("getUserQuizComments", "qid", "" + qid, "startRow", "0");
		assertTrue(left.contains("Too hard"));
		assertFalse(left.contains("Thanks!"));
	}
}
