package is.obderen.toknow.search;

import static org.robolectric.Shadows.shadowOf;

import android.widget.SearchView;

import org.junit.Test;

import is.obderen.toknow.ListHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;

public class SearchTest extends ListHarness {
	@Test
	public void explore() {
		user("Anna", "anna@example.com", "secret1");
		MainActivity main = login("anna@example.com", "secret1");
		SearchView sv = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
		sv.setIconified(false);
		sv.setQuery("Bob", true);
		settle();
		System.out.println("DBG " + shadowOf(main).getNextStartedActivity());
	}
}
