/*
 * Keeps an outbox of data waiting to be sent: quizzes the user wrote, with their questions and
 * invites, plus per-user quiz scores, per-question answers and company scores, all in local SQLite
 * tables. The insert methods store rows and broadcast an update intent. send() later walks each
 * table, hands each row's fields to an asynchronous GetData request, and deletes or marks a row
 * only when the reply in onProgressUpdate confirms it. A quiz goes out in three stages: the quiz
 * row gets a server id (serverQid, 0 until then), then each question is posted and flagged sent,
 * then invites go and the quiz and its questions are deleted. Most methods take their own writable
 * handle, and several callbacks close handles, so callbacks fetch a new one rather than reuse an
 * outer one.
 */
package is.obderen.toknow;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class DBSend extends SQLiteOpenHelper{

	
	/**
	 * Matching keys are written as literals in the request builders below, so changing a constant
	 * here does not change what this class sends.
	 */
	public static final String PARAM_UID = "uid";
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_KEYWORDS = "keywords";
	public static final String PARAM_HASTIME = "hasTime";
	public static final String PARAM_LANGUAGECODE = "languageCode";
	public static final String PARAM_MAKEPUBLIC = "makepublic";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_FACEBOOK_INVITES = "facebookInvites";
	public static final String PARAM_INVITES = "invites";
	public static final String PARAM_QUESTIONS = "questions";
	
	
	/**
	 * Static because it is passed to super() in the constructor, where instance fields cannot yet
	 * be read.
	 */
	static String dbName = "Send.db";
	/**
	 * Inside the anonymous GetData subclasses, this is the GetData object, so callbacks use this
	 * field to reach the helper's getWritableDatabase().
	 */
	DBSend dbSend = this;
	
	//quizzes table
	String quizzesTable = "SendQuizzes";
	/**
	 * qid is the local row id; serverQid holds the id the server returned, and 0 means the quiz
	 * has not been accepted yet, which is the value sendQuizzes selects on.
	 */
	String quizzesTable_qid = "qid";
	String quizzesTable_serverQid = "serverQid";
	String quizzesTable_uid = "uid";
	String quizzesTable_title = "title";
	String quizzesTable_keywords = "keywords";
	String quizzesTable_hasTime = "hasTime";
	String quizzesTable_languageCode = "languageCode";
	String quizzesTable_pub = "pub";
	String quizzesTable_password = "password";
	/**
	 * The stored column is named facebook, not facebookInvites, so raw SQL against this table must
	 * use that name.
	 */
	String quizzesTable_facebookInvites = "facebook";
	String quizzesTable_invites = "invites";
	
/*
 * id (question id) - primary
 * qid - foreign
 */
	String questionsTable = "SendQuestions";
	/**
	 * sent is 0 until the server answers true for that question, then 1; sendQuestions skips rows
	 * with 1 and checks for rows with 0 to decide when invites may go.
	 */
	String questionsTable_id = "id";
	String questionsTable_qid = "qid";
	String questionsTable_sent = "sent";
	String questionsTable_question = "question";
	
	//user table
	String userQuizResultsTable = "UserQuizResults";
	/**
	 * Keyed by the (qid, uid) pair, so a second score for the same pair is rejected by insert,
	 * which returns -1 rather than throwing.
	 */
	String userQuizResultsTable_qid = "qid";
	String userQuizResultsTable_uid = "uid";
	String userQuizResultsTable_score = "score";
	
	String userQuestionResultsTable = "UserQuestionResults";
	String userQuestionResultsTable_uid = "uid";
	String userQuestionResultsTable_qid = "qid";
	/**
	 * nr is part of the key, so each user can hold one stored answer per question number per quiz.
	 */
	String userQuestionResultsTable_nr = "nr";
	String userQuestionResultsTable_answer = "answer";
	
	//company table
	String companyQuizResultsTable = "CompanyQuizResults";
	String companyQuizResultsTable_qid = "qid";
	String companyQuizResultsTable_uid = "uid";
	String companyQuizResultsTable_score = "score";
	
	/**
	 * Used for toasts, broadcasts, shared preferences and as the argument each GetData is built
	 * with.
	 */
	Context context;
	
	/**
	 * Version 3 is passed to the helper; opening a file created under a lower version runs
	 * onUpgrade instead of onCreate.
	 */
	public DBSend(Context c) {
		super(c, dbName, null, 3);
		context = c;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
 		String sql;
			// All five tables are built in order; a failing statement skips the remaining CREATEs,
			// and the exception is only printed, so onCreate still returns normally.
			sql = "CREATE TABLE " + quizzesTable + "(" + 
			quizzesTable_qid + " INTEGER PRIMARY KEY, " + 
			quizzesTable_uid + " INT NOT NULL, " + 
			quizzesTable_serverQid + " INT NOT NULL, " + 
			quizzesTable_title + " VARCHAR(200), " +
			quizzesTable_keywords + " VARCHAR(64), " +
			quizzesTable_hasTime + " INT, " + 
			quizzesTable_languageCode + " VARCHAR(10) DEFAULT 'isl', " + 
			quizzesTable_pub + " INT, " +
			quizzesTable_password + " VARCHAR(32), " +
			quizzesTable_facebookInvites + " TEXT, " +
			quizzesTable_invites + " TEXT" +
			")";
	      db.execSQL(sql);
	      
	      // The question column is declared MEDIUM TEXT; SQLite gives any declared type containing
	      // TEXT text affinity, so it holds the question's JSON string.
	      sql = "CREATE TABLE " + questionsTable + "(" + 
	   			questionsTable_id + " INTEGER PRIMARY KEY, " + 
	   			questionsTable_qid + " INT NOT NULL, " + 
	   			questionsTable_sent + " INT NOT NULL, " + 
	   			questionsTable_question + " MEDIUM TEXT, " +
	   			"FOREIGN KEY(" + questionsTable_qid + ") REFERENCES " + quizzesTable + "(" + quizzesTable_qid + ")" +
	   			")";
	      db.execSQL(sql);
	      
	      // The composite primary key makes qid and uid together unique for each stored score.
	      sql = "CREATE TABLE " + userQuizResultsTable + "("+
	   			userQuizResultsTable_qid + " INTEGER, " +
	      		userQuizResultsTable_uid + " INTEGER, " +
	   			userQuizResultsTable_score + " INT NOT NULL, " + 
	   			"PRIMARY KEY (" + userQuizResultsTable_qid + "," + userQuizResultsTable_uid + ")" +
	   			")";
	      db.execSQL(sql);
	      
	      sql = "CREATE TABLE " + userQuestionResultsTable + "(" +
	    		  userQuestionResultsTable_qid + " INTEGER , " +
	    		  userQuestionResultsTable_uid + " INTEGER , " +
	    		  userQuestionResultsTable_nr + " INT , " +
	    		  userQuestionResultsTable_answer + " INT , " +
	    		  "PRIMARY KEY (" + userQuestionResultsTable_qid + "," + 
	    		  userQuestionResultsTable_uid + "," + 
	    		  userQuestionResultsTable_nr + "))";
	      db.execSQL(sql);
	      
	      sql = "CREATE TABLE " + companyQuizResultsTable + "("+
	   			companyQuizResultsTable_qid + " INTEGER, " +
	      		companyQuizResultsTable_uid + " INTEGER, " +
	   			companyQuizResultsTable_score + " INT NOT NULL, " + 
	   			"PRIMARY KEY (" + companyQuizResultsTable_qid + "," + companyQuizResultsTable_uid + ")" + 
	   			")";
	      db.execSQL(sql);
	      
		} catch (SQLException e) {
		      e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		System.out.println("Kari onUpgrade old: " + oldVersion + " new: " + newVersion);
		
		
			// Runs on any version step and adds languageCode with the same default as onCreate, so
			// rows that existed before the column read that default.
			String sql = "ALTER TABLE " + quizzesTable + 
					" ADD COLUMN " + quizzesTable_languageCode + " VARCHAR(10) DEFAULT 'isl'";
			db.execSQL(sql);
	}	
	
	/**
	 * Stores one quiz row with serverQid 0 and one question row per element of questions, each
	 * holding that element's JSON text and sent 0. With no connection only a toast appears; the
	 * rows are still written so a later send() picks them up.
	 */
	public void insertQuiz(int uid, String title, String keywords, int hasTime, String languageCode, int pub, JSONArray questions, String invites, String facebookFriends, String password) {
		Log.d("DBDrafts", "createQuiz");
		SQLiteDatabase db = getWritableDatabase();
		
		if (!ValueHandler.isConnected(context)) {
			Toast.makeText(context, context.getString(R.string.dbSend_noInternetSendQuiz), Toast.LENGTH_LONG).show();
		}
		
		ContentValues values = new ContentValues();

		//insert quiz
		values.put(quizzesTable_uid, uid);
		values.put(quizzesTable_serverQid, 0);
		values.put(quizzesTable_title, title);
		values.put(quizzesTable_keywords, keywords);
		values.put(quizzesTable_hasTime, hasTime);
		values.put(quizzesTable_languageCode, languageCode);
		values.put(quizzesTable_pub, pub);
		values.put(quizzesTable_password, password);
		values.put(quizzesTable_invites, invites);
		values.put(quizzesTable_facebookInvites, facebookFriends);	
		
		
		// qid is declared INTEGER PRIMARY KEY, so it aliases the rowid and the id returned here is
		// the new quiz's qid, which links each question row below.
		long id = db.insert(quizzesTable, null, values);
		
		//insert questions for quiz
		for (int i=0; i < questions.length(); i++) {
			// A fresh ContentValues per question keeps the quiz's columns out of the question
			// insert.
			values = new ContentValues();
			values.put(questionsTable_qid, id);
			try {
				// If element i is not a JSON object, only qid is set, and because sent is NOT NULL
				// that row's insert is rejected.
				values.put(questionsTable_question, questions.getJSONObject(i).toString());
				values.put(questionsTable_sent, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			db.insert(questionsTable, null, values);
		}
		
		//send broadcast to update quizzes
		Intent intent = new Intent();
		// Listeners for this action learn that the outbox changed; the same action is sent by
		// every insert method.
		intent.setAction("is.obderen.toknow.MyBroadcast");
		context.sendBroadcast(intent);	
		
		db.close();
		
	}
	
	/**
	 * Stores one score under (qid, uid) and warns when offline; the row stays until
	 * sendUserResults gets a true reply for it.
	 */
	public void insertUserResults(int qid, int uid, int score) {
		SQLiteDatabase db = getWritableDatabase();
		
		if (!ValueHandler.isConnected(context)) {
			Toast.makeText(context, context.getString(R.string.dbSend_noInternetSendResults), Toast.LENGTH_LONG).show();
		}
		
		ContentValues values = new ContentValues();

		values.put(userQuizResultsTable_uid, uid);
		values.put(userQuizResultsTable_qid, qid);
		values.put(userQuizResultsTable_score, score);
		
		
		db.insert(userQuizResultsTable, null, values);
		
		//send broadcast to update quizzes
		Intent intent = new Intent();
		intent.setAction("is.obderen.toknow.MyBroadcast");
		context.sendBroadcast(intent);	
		
		db.close();
	}

	/**
	 * Stores one answer under (qid, uid, nr); unlike the other inserts it shows no offline
	 * warning.
	 */
	public void insertUserQuestionResults(int qid, int uid, int nr, int answer) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();

		values.put(userQuestionResultsTable_uid, uid);
		values.put(userQuestionResultsTable_qid, qid);
		values.put(userQuestionResultsTable_nr, nr);
		values.put(userQuestionResultsTable_answer, answer);
			
		db.insert(userQuestionResultsTable, null, values);
		
		//send broadcast to update quizzes
		Intent intent = new Intent();
		intent.setAction("is.obderen.toknow.MyBroadcast");
		context.sendBroadcast(intent);	
		
		db.close();
	}

	/**
	 * Same pattern as insertUserResults but for the company results table.
	 */
	public void insertCompanyResults(int qid, int uid, int score) {
		Log.d("DBSend", "insertCompanyResults");
		SQLiteDatabase db = getWritableDatabase();
		
		if (!ValueHandler.isConnected(context)) {
			Toast.makeText(context, context.getString(R.string.dbSend_noInternetSendResults), Toast.LENGTH_LONG).show();
		}
		
		ContentValues values = new ContentValues();

		values.put(companyQuizResultsTable_uid, uid);
		values.put(companyQuizResultsTable_qid, qid);
		values.put(companyQuizResultsTable_score, score);
			
		db.insert(companyQuizResultsTable, null, values);
		
		//send broadcast to update quizzes
		Intent intent = new Intent();
		intent.setAction("is.obderen.toknow.MyBroadcast");
		context.sendBroadcast(intent);	
		
		db.close();
	}
	
	/**
	 * Each step starts asynchronous requests and returns, so replies from all four steps can
	 * arrive later in any order; the order here only decides which requests start first.
	 */
	public void send() {
		Log.d("DBDrafts", "getQuestion start");

		sendQuizzes();
		sendUserResults();
		sendUserQuestionResults();
		sendCompanyResults();
				
	}
	
	
	/**
	 * Two passes: quizzes with serverQid 0 are posted to get a server id, then quizzes that
	 * already have one resume posting their questions.
	 */
	private void sendQuizzes() {
		SQLiteDatabase db = getWritableDatabase();
        

        String[] cols = { quizzesTable_qid, quizzesTable_uid, quizzesTable_title, quizzesTable_keywords, quizzesTable_hasTime, quizzesTable_languageCode,
        		quizzesTable_pub, quizzesTable_password, quizzesTable_facebookInvites, quizzesTable_invites, quizzesTable_serverQid };
        
        // send first quizzes
        Cursor cursor = db.query(quizzesTable, cols, quizzesTable_serverQid + "=0", null, null, null, null, null);
       
        if (cursor.moveToFirst()) {
           do {
              // Captured for the callback, which needs the local id to store the returned server
              // id on the right row.
              int qid = cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_qid));
              
              ArrayList< NameValuePair> data = new ArrayList< NameValuePair>(12);
              data.add(new BasicNameValuePair("addUserQuiz", "true"));
              data.add(new BasicNameValuePair("uid", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_uid)))));
              data.add(new BasicNameValuePair("title", cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_title))));
              data.add(new BasicNameValuePair("keywords", cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_keywords))));
              data.add(new BasicNameValuePair("hasTime", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_hasTime)))));
              data.add(new BasicNameValuePair("languageCode", cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_languageCode))));
              data.add(new BasicNameValuePair("makepublic", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_pub)))));
              data.add(new BasicNameValuePair("password", cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_password))));
              
              // The reply arrives as string[0] in onProgressUpdate; the cursor row has already
              // been copied into data, so moving the cursor on does not affect this request.
              new GetData(context) {
            	  
          		@Override
          		protected void onProgressUpdate(String... string) {
          					System.out.println("baba: " + string[0]);
          					// Only a numeric reply is an id. Any other reply ("[]", an error text)
          					// leaves the quiz at serverQid 0, so it is posted again on the next send().
          					if (string[0].matches("[0-9]+")) {
          					
	                 			// The handle sendQuizzes opened may have been closed by an earlier
	                 			// callback, so a fresh one is taken here.
	                 			SQLiteDatabase db = dbSend.getWritableDatabase();
	                 			ContentValues values = new ContentValues();
	                      		values.put(quizzesTable_serverQid, string[0]);
	                      		String[] args = { Integer.toString(qid) };
	                      		db.update(quizzesTable, values,  "qid = ?", args);
	                      		db.close();
          					
          						// The reply already matched digits only, so the parse succeeds;
          						// for example a reply of 57 stores serverQid 57, and the questions
          						// are then posted with qid 57.
          						Number n = null;
          						try {
          							n = NumberFormat.getInstance().parse(string[0]);
          						} catch (ParseException e) {
          							e.printStackTrace();
          						}
          					
          						// Starts posting questions at once rather than waiting for the
          						// next send().
          						sendQuestions(qid, n.intValue());

          					}
          		}
                
                
            }.execute(data);
              
           } while (cursor.moveToNext());
        }
        
        // if quiz exists but has not finished sending questions, finish questions
        String[] quizzes_cols = { quizzesTable_qid, quizzesTable_serverQid };
        // The second pass covers quizzes whose server id was stored by an earlier call but whose
        // questions or invites did not finish.
        Cursor quizzesCursor = db.query(quizzesTable, quizzes_cols, quizzesTable_serverQid + "!=0", null, null, null, null, null);

        if (quizzesCursor.moveToFirst()){
        	do {
        		  int serverQid = quizzesCursor.getInt(quizzesCursor.getColumnIndexOrThrow(quizzesTable_serverQid));
        		  int qid = quizzesCursor.getInt(quizzesCursor.getColumnIndexOrThrow(quizzesTable_qid));
        		  // sendQuestions skips questions already marked sent, so calling it again for a
        		  // quiz only posts what is still outstanding.
        		  sendQuestions(qid, serverQid);
        	}while (quizzesCursor.moveToNext());
        }
        
        // Both cursors are closed only after both passes, since the first is iterated before the
        // second query runs.
        cursor.close();
        quizzesCursor.close();

    }
	
	/**
	 * Pages through this quiz's questions one row per query and posts each unsent one with the
	 * server id. Replies are not awaited, so every unsent question is in flight at once; whichever
	 * reply finds no unsent rows left sends the invites.
	 */
	private void sendQuestions(int qid, int serverQid){

		SQLiteDatabase db = getWritableDatabase();
		
		
		String[] questions_cols = { questionsTable_qid, questionsTable_question, questionsTable_sent, questionsTable_id };
        
        String questionsSelection = questionsTable_qid + "=?";
    	String[] questionsSelectionArgs = { Integer.toString(qid) };

		  // Records whether any request was started in this call, which decides who sends the
		  // invites when the pages run out.
		  boolean posted = false;
		  for (int i=0;;i++) {
	        	
	        	// SQLite reads "offset,count" here, so i = 2 gives "2,1", which returns only the
	        	// third question row for this quiz.
	        	String limit = i + ",1";
	            Cursor questionsCursor = db.query(questionsTable, questions_cols, questionsSelection, questionsSelectionArgs, null, null, null, limit);
	            
	            // The query selects both sent and unsent rows, so offsets count every question. An
	            // empty page means the offset is past the last row. When nothing was left to post
	            // (no questions, or all sent before), no reply will send the invites, so they go now.
	            boolean finished = !questionsCursor.moveToFirst();
	            
	            if (finished) {
	            	questionsCursor.close();
	            	if (!posted) sendInvites(qid, serverQid);
	            	return;
	            }
	            
	            // Final so the callback can mark exactly this row as sent.
	            final int id = questionsCursor.getInt(questionsCursor.getColumnIndexOrThrow(questionsTable_id));
	            boolean sent = questionsCursor.getInt(questionsCursor.getColumnIndexOrThrow(questionsTable_sent)) != 0; 
	            
	            if (!sent) {
		             posted = true;
		             ArrayList< NameValuePair> data = new ArrayList< NameValuePair>(12);
		             data.add(new BasicNameValuePair("addUserQuestion", "true"));	            
		             data.add(new BasicNameValuePair("question", questionsCursor.getString(questionsCursor.getColumnIndexOrThrow(questionsTable_question))));
		             data.add(new BasicNameValuePair("qid", Integer.toString(serverQid)));
				        
	
				     new GetData(context) {
				
				      		@Override
				      		protected void onProgressUpdate(String... string) {
				
					        	System.out.println("STRENGUR " + string[0]);
					            // Only a reply of true after trimming counts; any other reply
					            // leaves sent at 0 so the question is posted again on a later
					            // send().
					            if(string[0].trim().equals("true")) {
					            	SQLiteDatabase thisQuestionDB = dbSend.getWritableDatabase(); // should be same as db
					            	
					      		    ContentValues values = new ContentValues();
					      		    values.put(questionsTable_sent, 1);
				
					            	String[] args = { Integer.toString(id) };
					          		thisQuestionDB.update(questionsTable, values,  "id = ?", args);
					          		
						        	
						        	// if finished, find what is not sent
					                Cursor unsent = thisQuestionDB.query(questionsTable, new String[] {questionsTable_qid, questionsTable_sent}, questionsTable_qid + "=? AND " + questionsTable_sent + "=?", new String[] { Integer.toString(qid) , "0"}, null, null, null, null);
					                boolean allSent = !unsent.moveToFirst();
					                unsent.close();
					                if (allSent) {
					                	System.out.println("STRENGUR FINISHED");
					                	// This handle is closed before sendInvites, which takes
					                	// its own handle through getWritableDatabase.
					                	thisQuestionDB.close();
					      				sendInvites(qid, serverQid);
					      				db.close();
					      		    }
					            }
				
				                
				            }
	                 
				              
				       }.execute(data);
	            } //if statement ends
	            // Closes the page's cursor whether or not a request was started for that row.
	            questionsCursor.close();
	        }
	}
	
	/**
	 * Reads the quiz row, then posts its invite lists together with the server id, title and the
	 * sender name from preferences. A true reply shows a success toast and deletes the quiz and
	 * its questions. When both invite columns hold "[]", the quiz is also deleted right away
	 * without waiting for the reply.
	 */
	private void sendInvites(int qid, int serverQid) {

		SQLiteDatabase db = getWritableDatabase();
        String[] cols = { quizzesTable_qid, quizzesTable_facebookInvites, quizzesTable_invites, quizzesTable_serverQid, quizzesTable_uid, quizzesTable_title };
        String selection = quizzesTable_qid + " = ?";
        		
        String[] selectionArgs = { Integer.toString(qid) };
        
        Cursor cursor = db.query(quizzesTable, cols, selection, selectionArgs, null, null, null, null);
        if (cursor.moveToFirst()){
	        ArrayList< NameValuePair> data = new ArrayList< NameValuePair>(12);
	        data.add(new BasicNameValuePair("addUserQuizInvites", "true"));
	        data.add(new BasicNameValuePair("uid", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(quizzesTable_uid)))));
	        
	        data.add(new BasicNameValuePair("invites", cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_invites))));
	        data.add(new BasicNameValuePair("facebookInvites", cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_facebookInvites))));
	        data.add(new BasicNameValuePair("qid", Integer.toString(serverQid)));
	              
	        String title = cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_title));
	        
	        data.add(new BasicNameValuePair("title", title));
	        SharedPreferences prefs = context.getSharedPreferences(
		    	      "is.obderen.toknow", Context.MODE_PRIVATE);
	        // Falls back to an empty name when the preference was never stored.
	        data.add(new BasicNameValuePair("name", prefs.getString("is.obderen.toknow.name","")));
	        
	              
	        new GetData(context) {
	      		@Override
	      		protected void onProgressUpdate(String... string) {

		                 System.out.println(string[0]);
		                    	// Deletion waits for a true reply, so a failed invite request
		                    	// keeps the quiz and its questions for the next send().
		                    	if (string[0].trim().equals("true")) {
			                      		  //delete quiz and its questions
			                      		Toast.makeText(context, context.getString(R.string.dbSend_successfullySent) + " " + title, Toast.LENGTH_LONG).show();
			                      		deleteQuiz(qid);
		                    	}
		                    	

	      		}
	               
	               
	          }.execute(data);
	              
        // Plain string comparison: a null column does not equal "[]", so such a quiz waits for the
        // invite reply instead.
        if ("[]".equals(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_facebookInvites)))
        		&& "[]".equals(cursor.getString(cursor.getColumnIndexOrThrow(quizzesTable_invites)))) {
        	Toast.makeText(context, context.getString(R.string.dbSend_successfullySent) + " " + title, Toast.LENGTH_LONG).show();
     		deleteQuiz(qid);
        }
        }
        // Closing here does not affect the request, whose values were copied into data above.
        cursor.close();
        
    }

	/**
	 * Posts every stored quiz score, with no filter, and deletes each row only after its own true
	 * reply, so failed rows are posted again on the next send().
	 */
	private void sendUserResults() {
		SQLiteDatabase db = getWritableDatabase();
      

        String[] cols = { userQuizResultsTable_qid, userQuizResultsTable_uid, userQuizResultsTable_score};

        Cursor cursor = db.query(userQuizResultsTable, cols, null, null, null, null, null, null);
       
        if (cursor.moveToFirst()) {
           do {
        	  // Captured as final because the callback needs the row's key after the cursor has
        	  // moved on or closed.
        	  final int uid = cursor.getInt(cursor.getColumnIndexOrThrow(userQuizResultsTable_uid));
              final int qid = cursor.getInt(cursor.getColumnIndexOrThrow(userQuizResultsTable_qid));
              
              ArrayList< NameValuePair> data = new ArrayList< NameValuePair>(4);
              data.add(new BasicNameValuePair("sendUserQuizScore", "true"));
              data.add(new BasicNameValuePair("qid", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(userQuizResultsTable_qid)))));
              data.add(new BasicNameValuePair("uid", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(userQuizResultsTable_uid)))));
              data.add(new BasicNameValuePair("score", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(userQuizResultsTable_score)))));

              
              new GetData(context) {
          		@Override
          		protected void onProgressUpdate(String... string) {
          			if(string[0].trim().equals("true")) {
          				deleteUserResults(qid, uid);
          			}
          		}
              }.execute(data);
              
           } while (cursor.moveToNext());
        }
        
        cursor.close();
	}

	/**
	 * Posts each stored answer separately; a true reply deletes just that (qid, uid, nr) row.
	 */
	private void sendUserQuestionResults() {
		SQLiteDatabase db = getWritableDatabase();
      
        String[] cols = { userQuestionResultsTable_qid, userQuestionResultsTable_uid, userQuestionResultsTable_nr, 
        		userQuestionResultsTable_answer};

        Cursor cursor = db.query(userQuestionResultsTable, cols, null, null, null, null, null, null);
       
        if (cursor.moveToFirst()) {
           do {
        	  final int uid = cursor.getInt(cursor.getColumnIndexOrThrow(userQuestionResultsTable_uid));
              final int qid = cursor.getInt(cursor.getColumnIndexOrThrow(userQuestionResultsTable_qid));
              // nr is captured because it is part of the key the delete must match.
              final int nr = cursor.getInt(cursor.getColumnIndexOrThrow(userQuestionResultsTable_nr));

              
              ArrayList< NameValuePair> data = new ArrayList< NameValuePair>(5);
              data.add(new BasicNameValuePair("sendUserQuestionResult", "true"));
              data.add(new BasicNameValuePair("qid", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(userQuestionResultsTable_qid)))));
              data.add(new BasicNameValuePair("uid", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(userQuestionResultsTable_uid)))));
              data.add(new BasicNameValuePair("nr", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(userQuestionResultsTable_nr)))));
              data.add(new BasicNameValuePair("answer", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(userQuestionResultsTable_answer)))));
              
              new GetData(context) {
          		  @Override
          		  protected void onProgressUpdate(String... string) {
          			if(string[0].trim().equals("true")) {
          				deleteUserQuestionResults(qid, uid, nr);
          			}
          		}
              }.execute(data);
              
           } while (cursor.moveToNext());
        }
        
        cursor.close();
	}
	
	/**
	 * Same flow as sendUserResults but for the company results table.
	 */
	private void sendCompanyResults() {
		SQLiteDatabase db = getWritableDatabase();
      
        String[] cols = { companyQuizResultsTable_qid, companyQuizResultsTable_uid, companyQuizResultsTable_score};

        Cursor cursor = db.query(companyQuizResultsTable, cols, null, null, null, null, null, null);
       
        if (cursor.moveToFirst()) {
           do {
        	  final int uid = cursor.getInt(cursor.getColumnIndexOrThrow(companyQuizResultsTable_uid));
              final int qid = cursor.getInt(cursor.getColumnIndexOrThrow(companyQuizResultsTable_qid));
              
              ArrayList< NameValuePair> data = new ArrayList< NameValuePair>(4);
              data.add(new BasicNameValuePair("sendCompanyQuizScore", "true"));
              data.add(new BasicNameValuePair("qid", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(companyQuizResultsTable_qid)))));
              data.add(new BasicNameValuePair("uid", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(companyQuizResultsTable_uid)))));
              data.add(new BasicNameValuePair("score", Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(companyQuizResultsTable_score)))));

              
              new GetData(context) {
          		@Override
          		protected void onProgressUpdate(String... string) {
          			// A reply other than true keeps the row, so it is sent again on the next
          			// send().
          			if(string[0].trim().equals("true")) {
          				deleteCompanyResults(qid, uid);
          			}
          		}
              }.execute(data);
              
           } while (cursor.moveToNext());
        }
        
        cursor.close();
	}
	
	/**
	 * Removes the one row matching the (qid, uid) key, inside a transaction.
	 */
	private void deleteUserResults(int qid, int uid) {
		Log.d("DBDrafts", "deleteQuiz");
    	SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            

            String[] args = { Integer.toString(qid), Integer.toString(uid) };
    		
    		db.delete(userQuizResultsTable, 
    				userQuizResultsTable_qid + " = ? AND " + userQuizResultsTable_uid + " = ?", args);
            
    		  
            // Marking the transaction successful before endTransaction commits the delete; without
            // this call endTransaction rolls it back.
            db.setTransactionSuccessful();
            db.endTransaction();
        
        db.close();
	}
	
	/**
	 * Removes the one answer row matching all three key columns, inside a transaction.
	 */
	private void deleteUserQuestionResults(int qid, int uid, int nr) {
    	SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            

            String[] args = { Integer.toString(qid), Integer.toString(uid), Integer.toString(nr) };
    		
    		db.delete(userQuestionResultsTable, 
    				userQuestionResultsTable_qid + " = ? AND " + 
    				userQuestionResultsTable_uid + " = ? AND " +
    				userQuestionResultsTable_nr + " = ?", args);
            
    		  
            db.setTransactionSuccessful();
            db.endTransaction();
        
        db.close();
	}

	/**
	 * Removes the company score matching the (qid, uid) key, inside a transaction.
	 */
	private void deleteCompanyResults(int qid, int uid) {
		Log.d("DBDrafts", "deleteQuiz");
    	SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            

            String[] args = { Integer.toString(qid), Integer.toString(uid) };
    		
    		db.delete(companyQuizResultsTable, 
    				companyQuizResultsTable_qid + " = ? AND " + companyQuizResultsTable_uid + " = ?", args);
            
    		  
            db.setTransactionSuccessful();
            db.endTransaction();
        
        db.close();
	}
	
	
	/**
	 * Deletes the quiz row and all question rows with the same local qid in one transaction, so
	 * either both deletes are committed or neither is.
	 */
	public void deleteQuiz(int qid) {
		Log.d("DBDrafts", "deleteQuiz");
    	SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            

            String[] args = { Integer.toString(qid)};
    		
    		//delete quiz
    		db.delete(quizzesTable, 
    				quizzesTable_qid + " = ?", args);
            
    		//delete questions
    		db.delete(questionsTable, 
    				questionsTable_qid + " = ?", args);

            // Marking success before endTransaction is what makes both deletes permanent; skipping
            // it rolls both back.
            db.setTransactionSuccessful();
            db.endTransaction();
        
        
        db.close();
	
	}
	
}
