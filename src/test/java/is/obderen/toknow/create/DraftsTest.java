/*
 * Checks drafts kept by the editor: one is saved, reopened with its fields filled in, renamed, and
 * deleted from the Create tab's list. Leaving the editor can also discard the draft or cancel the
 * leave, and an untouched editor closes without asking.
 */
package is.obderen.toknow.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;

/** The Create tab lists the drafts; the editor keeps them, asks when left, and opens them again. */
public class DraftsTest extends CreateHarness {

	/**
	 * Set by each test before any helper runs; the helpers read the drafts list through it.
	 */
	private MainActivity main;

	private ListView drafts() {
		return drafts(main);
	}

	private String title(int row) {
		// Each adapter item is a map, and the draft's title is stored under the key "title".
		return (String) ((Map<?, ?>) drafts().getItemAtPosition(row)).get("title");
	}

	/** Back in the editor, then the choice in the save-or-discard dialog; the Create tab shows again. */
	private void leave(CreateActivity create, int choice) {
		// Runs inside cover(main), so main is paused while the editor finishes and is resumed
		// afterwards. A choice of 0 means no dialog is expected and none is clicked.
		cover(main, () -> {
			create.onBackPressed();
			if (choice != 0)
				click(ShadowDialog.getLatestDialog().findViewById(choice));
			assertTrue(create.isFinishing());
			retire();
		});
	}

	@Test
	public void aDraftIsSavedListedOpenedAgainAndDeleted() {
		user("Anna", "anna@example.com", "secret1");
		main = login("anna@example.com", "secret1");
		CreateActivity create = openEditor(main);
		assertEquals(0, drafts().getCount());
		text(create, R.id.create_info_et_title, "Birds");
		question(create, "Which bird cannot fly?", "Penguin");
		leave(create, R.id.dialog_save_draft_ll_save);
		assertEquals(1, drafts().getCount());
		assertEquals("Birds", title(0));

		drafts().performItemClick(null, 0, 0);
		// The reopened editor is recreated before its fields are read, so the checks also cover
		// the fields surviving recreation.
		CreateActivity again = recreate(follow(main));
		assertEquals("Birds", text(again, R.id.create_info_et_title));
		assertEquals("Which bird cannot fly?", text(again, R.id.create_questions_et_question));
		assertEquals("Penguin", text(again, R.id.create_questions_et_c1));
		text(again, R.id.create_info_et_title, "Seabirds");
		leave(again, R.id.dialog_save_draft_ll_save);
		// Saving a draft opened from the list replaces it, so the count stays 1 and the title
		// changes.
		assertEquals(1, drafts().getCount());
		assertEquals("Seabirds", title(0));

		// Measuring and laying out the list makes it build row views, which getChildAt(0) needs to
		// reach the delete button.
		drafts().measure(0, 0);
		drafts().layout(0, 0, 480, 800);
		click(drafts().getChildAt(0).findViewById(R.id.fragment_create_btn_delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ll_yes));
		assertEquals(0, drafts().getCount());
	}

	@Test
	public void leavingTheEditorDiscardsOrCancelsAndAnEmptyDraftGoesUnasked() {
		user("Anna", "anna@example.com", "secret1");
		main = login("anna@example.com", "secret1");
		// With no quiz languages the language list is empty and saving keeps the quiz's own.
		prefs().edit().remove("is.obderen.toknow.quiz_languages").commit();
		CreateActivity create = openEditor(main);
		text(create, R.id.create_info_et_title, "Fish");
		create.onBackPressed();
		Dialog ask = ShadowDialog.getLatestDialog();
		// Cancel closes only the dialog; the editor stays open for the discard that follows.
		click(ask.findViewById(R.id.dialog_save_draft_ll_cancel));
		assertFalse(ask.isShowing());
		assertFalse(create.isFinishing());
		leave(create, R.id.dialog_save_draft_ll_discard);
		assertEquals(0, drafts().getCount());

		CreateActivity empty = openEditor(main);
		// An editor left untouched closes with no save dialog, so the latest dialog is not
		// showing.
		leave(empty, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, drafts().getCount());
	}
}
