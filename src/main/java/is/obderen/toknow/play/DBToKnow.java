package is.obderen.toknow.play;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The built-in question bank. createDataBase builds the database DB_NAME once from the asset
 * QUESTIONS (a JSON array of {"category", "question", "c": [right, wrong, wrong, wrong]}), where
 * category is one of the R.string.tag_* ids.
 */
public class DBToKnow {

	public static final String DB_NAME = "ToKnowQuestions.db";
	static final String QUESTIONS = "toknow_questions.json";

	/**
	 * R.string.tag_random: questions of every category.
	 */
	static final int ALL = 8;

	private Context context;
	private SQLiteDatabase db;

	public DBToKnow(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing when the database is already there.
	 */
	public void createDataBase() throws IOException {
		File file = context.getDatabasePath(DB_NAME);
		if (file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		InputStream in = context.getAssets().open(QUESTIONS);
		String text = IOUtils.toString(in, "UTF-8");
		in.close();

		SQLiteDatabase newDb = SQLiteDatabase.openOrCreateDatabase(file, null);
		newDb.beginTransaction();
		try {
			newDb.execSQL("CREATE TABLE Questions(id INTEGER PRIMARY KEY, category INT NOT NULL, question TEXT, c1 TEXT, c2 TEXT, c3 TEXT, c4 TEXT)");
			JSONArray rows = new JSONArray(text);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				JSONArray c = row.getJSONArray("c");
				newDb.execSQL("INSERT INTO Questions(category, question, c1, c2, c3, c4) VALUES(?, ?, ?, ?, ?, ?)",
						new Object[] { row.getInt("category"), row.getString("question"), c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
			}
			newDb.setTransactionSuccessful();
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			newDb.endTransaction();
			newDb.close();
		}
	}

	public void openDataBase() throws SQLException {
		db = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * count questions of category in random order, c[0] the right answer. When the category holds
	 * fewer, they repeat; when it holds none the array is empty. The player opens a new DBToKnow for
	 * every batch, so the database is closed here.
	 */
	public Question[] getQuestions(int category, int count) {
		String[] cols = { "question", "c1", "c2", "c3", "c4" };
		Cursor cursor;
		if (category == ALL) {
			cursor = db.query("Questions", cols, null, null, null, null, "RANDOM()");
		} else {
			cursor = db.query("Questions", cols, "category = ?", new String[] { Integer.toString(category) }, null, null, "RANDOM()");
		}
		int rows = cursor.getCount();
		Question[] questions = new Question[rows == 0 ? 0 : count];
		for (int i = 0; i < questions.length; i++) {
			cursor.moveToPosition(i % rows);
			String[] c = { cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4) };
			questions[i] = new Question(cursor.getString(0), c, "", "");
		}
		cursor.close();
		db.close();
		return questions;
	}
}
