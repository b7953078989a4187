package is.obderen.toknow;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import is.obderen.toknow.create.Question;
import is.obderen.toknow.search.SearchActivity;

/** AppHarness plus lists, tabs, menu picks and quizzes made on the server, for the screens that list things. */
public abstract class ListHarness extends AppHarness {
	/** Scrolls the row into view and clicks it as a touch would. */
	protected View clickRow(ListView list, int position) {
		list.setSelection(position);
		waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
		return row;
	}

	/** Picks a menu item the screen shows, as the action bar does. */
	protected void pick(Activity activity, int id) {
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
		assertTrue("menu item not shown", item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		settle();
	}

	/** uid publishes a quiz in English, with a password or ""; qa holds question and right answer pairs. Returns the qid. */
	protected int quiz(int uid, String title, String password, int hasTime, String... qa) {
		String qid = call("addUserQuiz", "uid", "" + uid, "title", title, "keywords", "", "hasTime", "" + hasTime,
				"languageCode", "eng", "makepublic", "1", "password", password);
		for (int i = 0; i < qa.length; i += 2) {
			Question q = new Question();
			q.setNr(i / 2 + 1);
			q.setQuestion(qa[i]);
			q.setC(new String[] { qa[i + 1], "Wrong A", "Wrong B", "Wrong C" });
			call("addUserQuestion", "qid", qid, "question", q.getJSON().toString());
		}
		return Integer.parseInt(qid);
	}

	/** Logs in and opens a list screen with a button of the Play tab, keeping that screen's lifecycle. */
	protected <T extends Activity> ActivityController<T> openFromPlay(String email, String password, int button, Class<T> type) {
		MainActivity main = login(email, password);
		click(main.findViewById(button));
		ActivityController<T> c = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup();
		settle();
		return c;
	}

	/** The list of the pager's page, found by the tag the pager gives it. */
	protected static ListView pageList(FragmentActivity screen, int page) {
		return ((ListFragment) screen.getSupportFragmentManager().findFragmentByTag(ValueHandler.makeFragmentName(R.id.pager, page))).getListView();
	}

	/** The list of a tab, selected as the user does, once its reply showed. */
	protected ListView tab(FragmentActivity screen, int pos) {
		screen.getActionBar().setSelectedNavigationItem(pos);
		settle();
		ListView list = pageList(screen, pos);
		waitFor(() -> list.getCount() > 0 || empty(list).length() > 0);
		return list;
	}

	/** The message shown beside an empty list; "" while it has rows. */
	protected static String empty(ListView list) {
		return list.getCount() > 0 ? "" : ((TextView) ((View) list.getParent()).findViewById(android.R.id.empty)).getText().toString();
	}

	/** The titles the list's rows show. */
	protected static List<String> titles(ListView list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		return out;
	}

	/** Anna searches for the text: the main screen's search view sends it to the searchable screen. */
	protected SearchActivity search(String text) {
		login("anna@example.com", "secret1");
		return launch(new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(SearchManager.QUERY, text));
	}

	/** Clicks a user's row and waits for the page it opens to show the name. */
	protected UserActivity userPage(Activity from, ListView list, int position, String name) {
		clickRow(list, position);
		UserActivity page = follow(from);
		waitFor(() -> texts(page.findViewById(R.id.user_tv_name)).contains(name));
		return page;
	}

	/** Clicks a locked quiz's row: a wrong password is refused and starts nothing; the right one is let in. Returns what it started. */
	protected Intent unlock(Activity screen, ListView list, int position, String right) {
		clickRow(list, position);
		Dialog ask = ShadowDialog.getLatestDialog();
		TextView password = (TextView) ask.findViewById(R.id.userQuizPassword_et_password);
		password.setText("wrong");
		click(ask.findViewById(R.id.userQuizPassword_ll_enter));
		waitFor(() -> screen.getString(R.string.userQuiz_incorrectPassword).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ask.isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		password.setText(right);
		click(ask.findViewById(R.id.userQuizPassword_ll_enter));
		waitFor(() -> !ask.isShowing());
		return shadowOf(screen).getNextStartedActivity();
	}
}
