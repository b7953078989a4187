package is.obderen.toknow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

/** AppHarness plus list rows, menu picks and quizzes made on the server, for the social screens' tests. */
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

	/** A public English quiz made by uid, with a password or "". Returns its qid. */
	protected String quiz(int uid, String title, String password) {
		return call("addUserQuiz", "uid", "" + uid, "title", title, "keywords", "", "hasTime", "0", "languageCode", "eng",
				"makepublic", "1", "password", password);
	}
}
