/*
 * Stores quiz drafts in a local SQLite database with two tables. One table holds a row per quiz
 * with its settings and owning user. The other holds a row per question, addressed by the quiz id
 * qid and the position number nr. createQuiz inserts a quiz row and returns the generated qid,
 * which the other calls use to reach that quiz and its questions. Question positions are
 * renumbered in place: addQuestion shifts later rows up and inserts an empty row, updateQuestion
 * fills that row, and deleteQuestion removes a row and shifts later rows down. Every write method
 * closes the database before returning, while the read methods close only their cursors.
 */
package is.obderen.toknow.create;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBDrafts extends SQLiteOpenHelper {
	/**
	 * Database file name passed to the helper together with version 4, so onUpgrade runs once on a
	 * device that stored an older version.
	 */
	static String dbName = "ToKnow.db";
	
	String questionsTable 	   		   = "DraftQuestions";
	String questionsTable_id	   	   = "id";
	String questionsTable_qid    	   = "qid";
	String questionsTable_nr     	   = "nr";
	String questionsTable_question	   = "question";
	String questionsTable_img          = "img";
	String questionsTable_audio        = "audio";
	
	
	/**
	 * Column names for the four answer choices. updateQuestion and the read methods index this
	 * array 0 to 3 in step with Question.getC(), so its length and the choice array's length must
	 * match.
	 */
	String[] questionsTable_c   = {"c1", "c2", "c3", "c4",};
	
	String quizzesTable		= "DraftQuizzes";
	String quizzesTable_qid		= "qid";
	String quizzesTable_uid		= "uid";
	String quizzesTable_title	= "title";
	String quizzesTable_keywords	= "keywords";
	String quizzesTable_hasTime	= "hasTime";
	String quizzesTable_pub		= "pub";
	String quizzesTable_hasPassword	= "hasPassword";
	String quizzesTable_password	= "password";
	String quizzesTable_birthTime	= "birthTime";
	String quizzesTable_languageCode = "languageCode";
	
	/**
	 * Kept to reach SharedPreferences, where the user id read by createQuiz and getListItems is
	 * stored.
	 */
	Context context;
	
	public DBDrafts(Context context) {
		super(context, dbName, null, 4);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE " + questionsTable + "(" +
					questionsTable_id		+ " INTEGER PRIMARY KEY, " +
					questionsTable_qid 		+ " INT NOT NULL, " +
					questionsTable_nr 		+ " INT NOT NULL, " +
					questionsTable_question 	+ " VARCHAR(256), " +
					questionsTable_c[0] 	+ " VARCHAR(50), " +
					questionsTable_c[1]	+ " VARCHAR(50), " +
					questionsTable_c[2] 	+ " VARCHAR(50), " +
					questionsTable_c[3]	+ " VARCHAR(50), " +
					questionsTable_img	+ " MEDIUM TEXT, " +
					questionsTable_audio      + " MEDIUM TEXT, FOREIGN KEY(" +
					questionsTable_qid	+ ") REFERENCES " + quizzesTable + "(" + quizzesTable_qid + "))";
			// img and audio are declared MEDIUM TEXT, which SQLite maps to text affinity because
			// the type name contains TEXT.
			db.execSQL(sql);
			
			// The 'isl' default applies only to inserts that leave languageCode out; createQuiz
			// and updateInfo always put the quiz's code, and a null put stores NULL rather than
			// the default.
			sql = "CREATE TABLE " + quizzesTable + "(" +
					quizzesTable_qid + " INTEGER PRIMARY KEY, " +
					quizzesTable_uid + " INT NOT NULL, " + 
					quizzesTable_title + " VARCHAR(32), " +
					quizzesTable_keywords + " VARCHAR(64), " +
					quizzesTable_hasTime + " INT, " + 
					quizzesTable_pub + " INT, " +
					quizzesTable_hasPassword + " INT, " +
					quizzesTable_password + " VARCHAR(32), " + 
					quizzesTable_languageCode + " VARCHAR(10) DEFAULT 'isl', " +
					quizzesTable_birthTime + " TIMESTAMP)";
			db.execSQL(sql);
			Log.d("status:", "CREATED DATABASE");
		} catch (SQLException e){
			e.printStackTrace();
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("onUpgrade - oldVersion:" + oldVersion + " newVersion:" + newVersion);
		// Whatever oldVersion is, the only migration step is adding the audio column to the
		// questions table.
		String sql = "ALTER TABLE " + questionsTable + " ADD COLUMN " +
				questionsTable_audio	+ " MEDIUM TEXT";
		db.execSQL(sql);
	}
	
	
	/**
	 * Insert quiz info into db and return the qid.
	 * @param quiz
	 * @return corresponding qid for other saves.
	 */
	public int createQuiz(Quiz quiz){
		Log.d("DBDrafts", "createQuiz");
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		SharedPreferences prefs = context.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		// The owner is the stored uid, or 0 when none is saved. getListItems filters on the same
		// stored value, so a draft appears only while that uid is unchanged.
		values.put(quizzesTable_uid, prefs.getInt("is.obderen.toknow.uid", 0));
		values.put(quizzesTable_title, quiz.getTitle());
		values.put(quizzesTable_keywords, quiz.getKeywords());
		values.put(quizzesTable_hasTime, quiz.getHasTime());
		values.put(quizzesTable_languageCode, quiz.getLanguageCode());
		values.put(quizzesTable_pub, quiz.getMakePublic());
		values.put(quizzesTable_hasPassword, quiz.getHasPassword());
		values.put(quizzesTable_password, quiz.getPassword());
		// birthTime is stored as Timestamp text with the year first, then month, day and time.
		// Sorting it as text in getListItems therefore follows time order.
		values.put(quizzesTable_birthTime, new Timestamp(new Date().getTime()).toString());
		// insert returns the new rowid, which becomes qid because qid is the INTEGER PRIMARY KEY,
		// or -1 when the insert fails. The value is narrowed to int for callers.
		long qid = db.insert(quizzesTable, null, values);
		db.close();
		return (int) qid;
	}
	
	/**
	 * Overwrites the settings of the quiz row whose qid matches quiz.getQid(), leaving uid as it
	 * is. Nothing is created if no row has that qid.
	 */
	public void updateInfo(Quiz quiz){
		Log.d("DBDrafts", "saveInfo");
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(quizzesTable_title, quiz.getTitle());
		values.put(quizzesTable_keywords, quiz.getKeywords());
		values.put(quizzesTable_hasTime, quiz.getHasTime());
		values.put(quizzesTable_languageCode, quiz.getLanguageCode());
		values.put(quizzesTable_pub, quiz.getMakePublic());
		values.put(quizzesTable_hasPassword, quiz.getHasPassword());
		values.put(quizzesTable_password, quiz.getPassword());
		// Resetting birthTime to now on every save moves an edited draft to the top of the list
		// from getListItems.
		values.put(quizzesTable_birthTime, new Timestamp(new Date().getTime()).toString());
		String whereArgs[] = {Integer.toString(quiz.getQid())};
		db.update(quizzesTable, values, quizzesTable_qid + " = ?", whereArgs);
		db.close();
	}
	
	/**
	 * Fills the given quiz in place from its row. If no row matches, the quiz fields stay as they
	 * were, but the question count is still set, to 0 when there are no question rows.
	 */
	public void loadInfo(Quiz quiz){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] cols = {quizzesTable_birthTime, quizzesTable_keywords, quizzesTable_hasTime, quizzesTable_languageCode, quizzesTable_pub, quizzesTable_hasPassword, quizzesTable_password, quizzesTable_title, quizzesTable_uid};
		String[] selectionArgs = {Integer.toString(quiz.getQid())};
		Cursor cursor = db.query(quizzesTable, cols, quizzesTable_qid + "=?", selectionArgs, null, null, null);
		if(cursor.moveToFirst()){
    			quiz.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_title)));
    			quiz.setHasTime(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_hasTime)));
    			quiz.setLanguageCode(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_languageCode)));
    			quiz.setMakePublic(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_pub)));
    			quiz.setHasPassword(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_hasPassword)));
    			quiz.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_password)));
    			quiz.setKeywords(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_keywords)));
    			quiz.setBirthTime(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_birthTime)));
    			quiz.setUid(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_uid)));
    		
		}
		cursor.close();
		quiz.setNumOfQuestions(getNumOfQuestions(quiz.getQid()));
	}
	
	/**
	 * Counts a quiz's question rows by fetching only their ids and taking the cursor's row count.
	 */
	public int getNumOfQuestions(int qid){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] cols = {questionsTable_id};
		String[] selectionArgs = {Integer.toString(qid)};
		Cursor cursor = db.query(questionsTable, cols, questionsTable_qid + "=?", selectionArgs, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Overwrites the row at (qid, nr) with the question text, four choices, image and audio. It
	 * changes nothing unless addQuestion has already made that row, and question.getC() must hold
	 * at least four entries.
	 */
	public void updateQuestion(Question question, int qid, int nr){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(questionsTable_qid, qid);
		values.put(questionsTable_nr, nr);
		values.put(questionsTable_question, question.getQuestion());
		for(int i = 0; i < 4; i++)
			values.put(questionsTable_c[i], question.getC()[i]);
		values.put(questionsTable_img, question.getImg());
		values.put(questionsTable_audio, question.getAudio());
		String whereArgs[] = {Integer.toString(qid), Integer.toString(nr)};
		db.update(questionsTable, values, questionsTable_qid + " = ? AND " + questionsTable_nr + " = ?", whereArgs);
		db.close();
	}
	
	public void deleteQuestion(int qid, int nr){
		SQLiteDatabase db = this.getWritableDatabase();
		// The delete and the renumbering share one transaction, so they are committed together.
		db.beginTransaction();
		String whereArgs[] = {Integer.toString(qid), Integer.toString(nr)};
		// For example, with rows nr 0 to 3 and nr = 1, row 1 is removed, and the shift below turns
		// rows 2 and 3 into 1 and 2.
		db.delete(questionsTable, questionsTable_qid + " = ? AND " + questionsTable_nr + " = ?", whereArgs);
		
		//Shift left, update unique identifiers
		String sql ="UPDATE " + questionsTable +
					" SET " + questionsTable_nr + " = " + questionsTable_nr + " - 1 " +
					" WHERE " + questionsTable_nr + " >" + Integer.toString(nr) +
					" AND " +  questionsTable_qid + "=" + qid;
		db.execSQL(sql);
		
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Opens a slot at position nr and fills it with an empty row holding only qid and nr, which
	 * updateQuestion fills later. For example, rows 0, 1, 2 with nr = 1 become 0, 2, 3, and the
	 * new row takes 1. An nr equal to the current count moves nothing and appends.
	 */
	public void addQuestion(int qid, int nr){
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		//shift right
		String sql = "UPDATE " + questionsTable +
					" SET " + questionsTable_nr + " = " + questionsTable_nr + " + 1 " +
					" WHERE " + questionsTable_nr + " >=" + Integer.toString(nr) +
					" AND " +  questionsTable_qid + "=" + Long.toString(qid);
		db.execSQL(sql);
		ContentValues values = new ContentValues();
		values.put(questionsTable_qid, qid);
		values.put(questionsTable_nr, nr);
		// The shift has to run before this insert, or the new row would also be moved up by one.
		db.insert(questionsTable, null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Returns a new, empty Question when no row has this qid and nr, so the result is never null.
	 * Only the first matching row is read.
	 */
	public Question getQuestion(int qid, int nr){
		SQLiteDatabase db = this.getReadableDatabase();
		String[] cols = {questionsTable_question, questionsTable_img,questionsTable_audio, questionsTable_nr, questionsTable_c[0], questionsTable_c[1], questionsTable_c[2], questionsTable_c[3]};
		String[] selectionArgs = {Integer.toString(qid), Integer.toString(nr)};
		Cursor cursor = db.query(questionsTable, cols, questionsTable_qid + "=? AND " + questionsTable_nr + "=?", selectionArgs, null, null, null);
		Question question = new Question();
		if(cursor.moveToFirst()){
    			question.setQuestion(cursor.getString(cursor.getColumnIndexOrThrow(questionsTable_question)));
    			question.setImg(cursor.getString(cursor.getColumnIndexOrThrow(questionsTable_img)));
    			question.setAudio(cursor.getString(cursor.getColumnIndexOrThrow(questionsTable_audio)));
    			question.setNr(cursor.getInt(cursor.getColumnIndexOrThrow(questionsTable_nr)));
    			String[] c = new String[4];
    			for(int i = 0; i < 4; i++){
    				c[i] = cursor.getString(cursor.getColumnIndexOrThrow(questionsTable_c[i]));
    			}
    			question.setC(c);
		}
		cursor.close();
    		
		return question;
	}
	
	/**
	 * Builds one Question per row of the quiz. No ORDER BY is given, so the list order follows
	 * SQLite's scan, and each item's nr carries its position.
	 */
	public List<Question> getQuestions(int qid){
		List<Question> questionList = new ArrayList<Question>();
		SQLiteDatabase db = this.getReadableDatabase();
		String[] cols = {questionsTable_question, questionsTable_img,questionsTable_audio, questionsTable_nr, questionsTable_c[0], questionsTable_c[1], questionsTable_c[2], questionsTable_c[3]};
		String[] selectionArgs = {Integer.toString(qid)};
		Cursor cursor = db.query(questionsTable, cols, questionsTable_qid + "=?", selectionArgs, null, null, null);
		if(cursor.moveToFirst()){
			do{
				Question question = new Question();
				question.setQuestion(cursor.getString(cursor.getColumnIndexOrThrow(questionsTable_question)));
				question.setImg(cursor.getString(cursor.getColumnIndexOrThrow(questionsTable_img)));
				question.setAudio(cursor.getString(cursor.getColumnIndexOrThrow(questionsTable_audio)));
				question.setNr(cursor.getInt(cursor.getColumnIndexOrThrow(questionsTable_nr)));
				String[] c = new String[4];
    				for(int i = 0; i < 4; i++){
    					c[i] = cursor.getString(cursor.getColumnIndexOrThrow(questionsTable_c[i]));
    				}
    				question.setC(c);
				questionList.add(question);
    			} while(cursor.moveToNext());
		}
		cursor.close();
    		
		return questionList;
	}
	
	/**
	 * Returns the stored user's drafts as an array, newest birthTime first. The array is empty
	 * when the user has no drafts.
	 */
	public Quiz[] getListItems(){
		
		SharedPreferences prefs = context.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		int uid = prefs.getInt("is.obderen.toknow.uid", 0);
		List<Quiz> quizList = new ArrayList<Quiz>();
		SQLiteDatabase db = this.getReadableDatabase();
		String[] cols = {quizzesTable_qid, quizzesTable_birthTime, quizzesTable_keywords, quizzesTable_hasTime, quizzesTable_languageCode, quizzesTable_pub, quizzesTable_hasPassword, quizzesTable_password, quizzesTable_title, quizzesTable_uid};
		String[] selectionArgs = {Integer.toString(uid)};
		Cursor cursor = db.query(quizzesTable, cols, quizzesTable_uid + "=?", selectionArgs, null, null, quizzesTable_birthTime + " DESC", null);
		if(cursor.moveToFirst()){
			do{
				Quiz quiz = new Quiz(context, false);
        			quiz.setQid(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_qid)));
        			quiz.setBirthTime(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_birthTime)));
				quiz.setKeywords(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_keywords)));
				quiz.setHasTime(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_hasTime)));
				quiz.setLanguageCode(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_languageCode)));
				quiz.setMakePublic(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_pub)));
				quiz.setHasPassword(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_hasPassword)));
				quiz.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_password)));
				quiz.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_title)));
				quiz.setUid(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_uid)));
				quizList.add(quiz);
        		} while(cursor.moveToNext());
		}
		cursor.close();
    		// Copies the collected quizzes into an array sized exactly to the list.
    		Quiz[] quizzes = new Quiz[quizList.size()];
		for(int i = 0; i < quizList.size(); i++)
			quizzes[i] = quizList.get(i);
		return quizzes; 
	}
	
	/**
	 * Removes the quiz's question rows and then the quiz row in one transaction, so both deletions
	 * are committed together.
	 */
	public void deleteQuiz(int qid){
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		String[] whereArgs = {Long.toString(qid)};
		db.delete(questionsTable, questionsTable_qid + " = ?", whereArgs);
		db.delete(quizzesTable, quizzesTable_qid + " = ?", whereArgs);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
}
