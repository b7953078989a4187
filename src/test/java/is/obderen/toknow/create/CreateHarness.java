package is.obderen.toknow.create;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import is.obderen.toknow.AppHarness;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;
import is.obderen.toknow.ValueHandler;

/** The quiz editor reached as the user does: the Create tab's button, then its three pages. */
abstract class CreateHarness extends AppHarness {

	protected CreateActivity openEditor(MainActivity main) {
		main.getActionBar().setSelectedNavigationItem(MainActivity.POS_CREATE);
		settle();
		click(main.findViewById(R.id.btn_create));
		return follow(main);
	}

	/** The Create tab's list of drafts. */
	protected static ListView drafts(MainActivity main) {
		return ((ListFragment) main.getSupportFragmentManager()
				.findFragmentByTag(ValueHandler.makeFragmentName(R.id.pager, MainActivity.POS_CREATE))).getListView();
	}

	protected static void text(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	protected static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Writes the question on screen and its four answers, the right one first. */
	protected static void question(Activity a, String q, String... c) {
		text(a, R.id.create_questions_et_question, q);
		int[] ids = { R.id.create_questions_et_c1, R.id.create_questions_et_c2, R.id.create_questions_et_c3, R.id.create_questions_et_c4 };
		for (int i = 0; i < c.length; i++)
			text(a, ids[i], c[i]);
	}

	/** The publish button, then yes to the question. */
	protected void publish(CreateActivity create) {
		shadowOf(create).clickMenuItem(R.id.action_accept);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ll_yes));
	}

	/** Another screen covered this one and went away again. */
	protected void cover(Activity a, Runnable meanwhile) {
		Instrumentation device = ShadowInstrumentation.getInstrumentation();
		device.callActivityOnPause(a);
		meanwhile.run();
		device.callActivityOnResume(a);
		settle();
	}
}
