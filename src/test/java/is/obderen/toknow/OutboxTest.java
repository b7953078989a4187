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

	private long queuedScores() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("Send.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, "CompanyQuizResults");
		} finally {
			db.close();
		}
	}

	private String plays(String qid) {
		return call("getAboutCompanyQuiz", "qid", qid, "uid", "1");
	}

	@Test
	public void aQueuedScoreReachesTheServerThroughTheBroadcast() {
		int uid = user("Anna", "anna@example.com", "secret1");
		Application app = RuntimeEnvironment.getApplication();
		new DBSend(app).insertCompanyResults(101, uid, 3);
		waitFor(() -> plays("101").contains("\"plays\":1"));
		waitFor(() -> queuedScores() == 0);
		assertTrue(call("getCompanyQuizzes", "uid", "" + uid, "startRow", "0", "type", "1").contains("\"qid\":101"));
	}

	@Test
	public void aScoreTheServerDidNotTakeStaysQueuedAndGoesWithTheNext() {
		int uid = user("Anna", "anna@example.com", "secret1");
		Application app = RuntimeEnvironment.getApplication();
		System.setProperty("is.obderen.toknow.server", "https://localhost:1/getData.php");
		new DBSend(app).insertCompanyResults(101, uid, 3);
		settle();
		assertEquals(1, queuedScores());
		assertTrue(plays("101").contains("\"plays\":0"));

		System.setProperty("is.obderen.toknow.server", server.url());
		new DBSend(app).insertCompanyResults(102, uid, 1);
		waitFor(() -> queuedScores() == 0);
		assertTrue(plays("101").contains("\"plays\":1"));
		assertTrue(plays("102").contains("\"plays\":1"));
	}
}
