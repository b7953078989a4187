package is.obderen.toknow;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.login.LoginActivity;

/**
 * The start: Robolectric does the host's part. It starts the quiz server stand-in, points the app
 * at it, launches the launcher activity and prints what the first screen shows.
 * Run with: mvn -q test -Dtest=Start
 */
public class Start extends AppHarness {
	@Test
	public void start() {
		System.out.println("Quiz server stand-in: " + server.url());
		LoginActivity login = launch(LoginActivity.class);
		System.out.println("Screen " + login.getClass().getName() + ": " + texts(login.getWindow().getDecorView()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + texts(dialog.getWindow().getDecorView()));
	}
}
