package is.obderen.toknow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import is.obderen.toknow.login.LoginActivity;
import quizserver.QuizServer;

/**
 * Runs the app as Android would, with Robolectric as the host: a fresh quiz server stand-in for
 * each test, activities started from the intents the app itself sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected QuizServer server;
	private final List<ActivityController<?>> running = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() {
		server = QuizServer.start(0);
		System.setProperty("is.obderen.toknow.server", server.url());
		System.clearProperty("facebook.user.id");
		System.clearProperty("facebook.user.name");
		System.clearProperty("facebook.friends");
		Session.setActiveSession(null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
	}

	/** Calls the server directly, to arrange what other users have done. */
	protected String call(String action, String... pairs) {
		try {
			StringBuilder body = new StringBuilder(action + "=true");
			for (int i = 0; i < pairs.length; i += 2)
				body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			HttpsURLConnection c = (HttpsURLConnection) new URL(server.url()).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Idles the main looper until the condition holds; server replies come from other threads. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Clicks the view and runs what the click posted. */
	protected void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the replies in flight arrive. */
	protected void settle() {
		long end = System.currentTimeMillis() + 400;
		while (System.currentTimeMillis() < end)
			waitFor(() -> true);
	}

	/** Takes finished activities through onPause, onStop and onDestroy, as Android does once they are gone. */
	protected void retire() {
		for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(running))
			if (controller.get().isFinishing()) {
				running.remove(controller);
				controller.pause().stop().destroy();
			}
	}

	/** Starts an activity as Android does: a finished onCreate goes no further. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) {
		try {
			retire();
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
			if (!controller.get().isFinishing()) {
				controller.start().postCreate(null).resume().visible();
				running.add(controller);
			} else
				controller.destroy();
			settle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Takes the activity down as Android does when it lets the process go, its saved state
	 * written to a Parcel, and starts it again from that state.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> recreate(ActivityController<T> controller) {
		T activity = controller.get();
		Bundle saved = new Bundle();
		controller.pause().stop().saveInstanceState(saved).destroy();
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle state = parcel.readBundle(activity.getClassLoader());
		parcel.recycle();
		ActivityController<T> again = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent()).create(state).start()
				.restoreInstanceState(state).postCreate(state).resume().visible();
		settle();
		return again;
	}

	/** The same for an activity the app started. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreate(T activity) {
		for (ActivityController<?> controller : running)
			if (controller.get() == activity) {
				running.remove(controller);
				ActivityController<T> again = recreate((ActivityController<T>) controller);
				running.add(again);
				return again.get();
			}
		throw new IllegalStateException("not running");
	}

	/** The user leaves the running activity for another app and comes back to it. */
	protected void comeBack(Activity activity) {
		for (ActivityController<?> controller : running)
			if (controller.get() == activity)
				controller.pause().stop().restart().start().resume().postResume();
		settle();
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** The activity that the given one started last, started in turn. */
	protected <T extends Activity> T follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", next);
		return launch(next);
	}

	/** The launcher activity, past the first-start language dialog and the licence agreement. */
	protected LoginActivity startApp() {
		LoginActivity login = launch(LoginActivity.class);
		Dialog language = ShadowDialog.getLatestDialog();
		if (language != null && language.isShowing() && language.findViewById(R.id.dialog_language_btn_choose) != null) {
			language.findViewById(R.id.dialog_language_btn_choose).performClick();
			login = follow(login);
		}
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		if (eula != null && eula.isShowing())
			click(eula.getButton(AlertDialog.BUTTON_POSITIVE));
		settle();
		return login;
	}

	/** Registers a user on the server with English as quiz language. Returns the uid. */
	protected int user(String name, String email, String password) {
		return register(name, email, password, "0", "[\"eng\"]");
	}

	/** Registers a Facebook user on the server, the Facebook id standing as e-mail, with the given quiz languages. Returns the uid. */
	protected int facebookUser(String id, String name, String languages) {
		return register(name, id, "", "1", languages);
	}

	private int register(String name, String email, String password, String facebook, String languages) {
		try {
			String reply = call("register", "name", name, "password", password, "email", email, "facebook", facebook);
			int uid = new org.json.JSONArray(reply).getJSONObject(1).getInt("uid");
			call("setLanguagesToUser", "uid", "" + uid, "languageCodes", languages);
			return uid;
		} catch (org.json.JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** a asks to be b's friend and b accepts, as the server has it. */
	protected void befriend(int a, int b) {
		call("friends", "uid", "" + b, "uid2", "" + a, "add", "add");
		call("friends", "uid", "" + a, "uid2", "" + b, "accept", "accept");
	}

	/** Logs in through the login screen and returns the screen it leads to. */
	protected <T extends Activity> T login(String email, String password) {
		LoginActivity login = startApp();
		((TextView) login.findViewById(R.id.login_et_email)).setText(email);
		((TextView) login.findViewById(R.id.login_et_password)).setText(password);
		return signIn(login, R.id.login_btn_normallogin);
	}

	/** Presses a sign-in button of the login screen and returns the screen it leads to. */
	protected <T extends Activity> T signIn(LoginActivity login, int button) {
		click(login.findViewById(button));
		waitFor(login::isFinishing);
		return follow(login);
	}

	/** Every text shown under a view, in order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
