/*
 * Checks the first start: a language dialog sets and stores the locale, then the licence dialog
 * shows at every launch until it is accepted. Declining it closes the app; once accepted, a new
 * launch shows no dialog.
 */
package is.obderen.toknow.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.AppHarness;
import is.obderen.toknow.R;

public class FirstStartTest extends AppHarness {
	@Test
	public void languageIsPickedThenTheLicenceShowsUntilAgreed() {
		// Choosing Icelandic stores "is" and finishes the screen, and the reopened one takes that
		// locale.
		LoginActivity first = launch(LoginActivity.class);
		Dialog language = ShadowDialog.getLatestDialog();
		((RadioButton) language.findViewById(R.id.dialog_language_rb_icelandic)).setChecked(true);
		click(language.findViewById(R.id.dialog_language_btn_choose));
		assertTrue(first.isFinishing());
		assertEquals("is", prefs().getString("is.obderen.toknow.language_code", null));

		LoginActivity reopened = follow(first);
		assertEquals("is", reopened.getResources().getConfiguration().locale.getLanguage());
		assertTrue(texts(reopened.findViewById(android.R.id.content)).contains("Innskrá með netfangi"));
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		// Declining the licence finishes the screen, and the next launch asks again.
		click(eula.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertTrue(reopened.isFinishing());

		LoginActivity again = launch(LoginActivity.class);
		eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		click(eula.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(again.isFinishing());

		// Dialogs are reset so a null latest dialog proves this launch showed none.
		ShadowDialog.reset();
		launch(LoginActivity.class);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
