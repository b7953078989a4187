/*
 * Checks two main-menu items: help starts an ACTION_VIEW intent for the web page, and terms only
 * shows a "Coming soon" toast.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends ListHarness {
	@Test
	public void helpOpensTheWebPageAndTermsAreComingSoon() {
		user("Anna", "anna@example.com", "secret1");
		MainActivity main = login("anna@example.com", "secret1");
		pick(main, R.id.action_help);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.quizapp.example", web.getDataString());
		pick(main, R.id.action_terms);
		assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
		// The help intent was already taken off the queue, so null means the terms item started
		// nothing.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}
}
