/*
 * Tests the DBSend outbox against the server. Row counts are read straight from Send.db, and the
 * server's replies show which rows arrived. Pointing the server property at an unreachable address
 * keeps rows queued until a later insert or an explicit send() delivers them.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The outbox (DBSend) joined to the server: each insert broadcasts is.obderen.toknow.MyBroadcast,
 * the application receives it and sends the queue; a row stays queued until the server takes it.
 */
public class OutboxTest extends AppHarness {

	/**
	 * Queued quiz scores waiting to be sent.
	 */
	private long queuedScores() {
		return queued("CompanyQuizResults");
	}

	/**
	 * Opens Send.db read-only for each count and closes it, so the repeated polls hold no
	 * connection open.
	 */
	private long queued(String table) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Send.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	/**
	 * The server's summary for the quiz, whose "plays" count shows whether a score arrived; it is
	 * queried as uid 1.
	 */
	private String plays(String qid) {
		return call("getAboutCompanyQuiz", "qid", qid, "uid", "1");
	}

	@Test
	public void aQueuedScoreReachesTheServerThroughTheBroadcast() {
		int uid = user("Anna", "anna@example.com", "secret1");
		Application app = RuntimeEnvironment.getApplication();
		new DBSend(app).insertCompanyResults(101, uid, 3);
		// The play count reaches 1 once the server takes the score, and only then is the row
		// deleted.
		waitFor(() -> plays("101").contains("\"plays\":1"));
		waitFor(() -> queuedScores() == 0);
		assertTrue(call("getCompanyQuizzes", "uid", "" + uid, "startRow", "0", "type", "1").contains("\"qid\":101"));
	}

	@Test
	public void aScoreTheServerDidNotTakeStaysQueuedAndGoesWithTheNext() {
		int uid = user("Anna", "anna@example.com", "secret1");
		Application app = RuntimeEnvironment.getApplication();
		// With no answer from the server, the score stays queued and the play count stays 0.
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		new DBSend(app).insertCompanyResults(101, uid, 3);
		settle();
		assertEquals(1, queuedScores());
		assertTrue(plays("101").contains("\"plays\":0"));

		System.setProperty("is.obderen.toknow.server", server.url());
		// The next insert sends the whole queue, so the earlier score arrives along with the new
		// one.
		new DBSend(app).insertCompanyResults(102, uid, 1);
		waitFor(() -> queuedScores() == 0);
		assertTrue(plays("101").contains("\"plays\":1"));
		assertTrue(plays("102").contains("\"plays\":1"));
	}

	@Test
	public void quizzesQueuedOfflineAllGoOutTogetherOnceTheServerAnswers() throws Exception {
		int uid = user("Anna", "anna@example.com", "secret1");
		Application app = RuntimeEnvironment.getApplication();
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		org.json.JSONArray one = new org.json.JSONArray().put(new org.json.JSONObject().put("question", "2+2?"));
		new DBSend(app).insertQuiz(uid, "Sums", "math", 0, "eng", 1, one, "[]", "[]", "");
		new DBSend(app).insertQuiz(uid, "Empty", "none", 0, "eng", 1, new org.json.JSONArray(), "[]", "[]", "");
		settle();
		assertEquals(2, queued("SendQuizzes"));

		System.setProperty("is.obderen.toknow.server", server.url());
		new DBSend(app).send();
		waitFor(() -> queued("SendQuizzes") == 0);
		String quizzes = call("getUserQuizzesByLanguage", "uid", "" + uid, "startRow", "0", "type", "0");
		assertTrue(quizzes.contains("\"Sums\"") && quizzes.contains("\"Empty\""));
	}
}
