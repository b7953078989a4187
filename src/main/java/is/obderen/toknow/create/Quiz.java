package is.obderen.toknow.create;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import is.obderen.toknow.DBSend;
import is.obderen.toknow.R;
import is.obderen.toknow.StaticContext;

import org.json.JSONArray;

/**
 * Draft quiz whose questions live in the drafts database under qid, numbered from 1; only counters
 * and ids are kept in memory.
 */
public class Quiz implements Parcelable{
	
	
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_KEYWORDS = "keywords";
	public static final String PARAM_UID = "uid";
	public static final String PARAM_MAKEPUBLIC = "makepublic";
	public static final String PARAM_QUESTIONS = "questions";
	public static final String PARAM_INVITES = "invites";
	public static final int TAKEN_PHOTO = 1;
	public static final int UPLOADED_PHOTO = 2;

	private String birthTime, title, keywords, password;
	private int uid, hasTime, makePublic, hasPassword;
	private String languageCode;
	
	private int qid;
	
	private int[] invites;
	
	private int currQuestion, numOfQuestions;
	
	private DBDrafts db;


	
	/**
	 * With createInDB the quiz row and question 1 are created at once, so qid and numOfQuestions =
	 * 1 match the database; otherwise qid stays 0.
	 */
	public Quiz( Context context, boolean createInDB) {
		birthTime = "";
		title = "";
		keywords = "";
		password = "";
		uid = 0;
		hasTime = 0;
		makePublic = 0;
		hasPassword = 0;
		SharedPreferences prefs = context.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		languageCode = prefs.getString("is.obderen.toknow.preferred_creator_language", "eng");
		currQuestion = 1;
		numOfQuestions = 1;
		db = new DBDrafts(context);
		if(createInDB){
			qid = db.createQuiz(this);
			db.addQuestion(qid, 1);
		}
	}
	
	/**
	 * Defaults are set before loadInfo so that the values loaded for qid replace them rather than
	 * being overwritten.
	 */
	public Quiz(Context context, int qid){
		Log.d("dev", "Quiz smiður");
		this.currQuestion = 1;
		this.numOfQuestions = 1;
		this.qid = qid;
		birthTime = "";
		title = "";
		keywords = "";
		password = "";
		uid = 0;
		hasTime = 0;
		makePublic = 0;
		hasPassword = 0;
		SharedPreferences prefs = context.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		languageCode = prefs.getString("is.obderen.toknow.preferred_creator_language", "eng");
		db = new DBDrafts(context);
		db.loadInfo(this);
	}
	
	
	/**
	 * Stores the quiz's information in the drafts database.
	 */
	public void updateInfo(){
		db.updateInfo(this);
	}
	
	/**
	 * Function that stores a question at the current question number
	 * @param question - the question to store
	 */
	public void updateQuestion(Question question){
		db.updateQuestion(question, qid, currQuestion);
	}
	
	/**
	 * Function that deletes a question from database
	 * @param qnr - the question's number
	 */
	public void deleteQuestion(int qnr){
		db.deleteQuestion(qid, qnr);
	}
	
	/**
	 * Function that adds a question in the position after the current one
	 */
	public void addQuestion(){
		db.addQuestion(qid, currQuestion+1);
	}

	public void send(Context context, int[] invites, String facebookFriends){
		
		// Fall back to the stored user id
		if(uid<=0){
			SharedPreferences prefs = context.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
			uid = prefs.getInt("is.obderen.toknow.uid", 0);
		}
		
		JSONArray jsonQuestions = new JSONArray();
		// Empty questions are skipped and the rest renumbered without gaps: with questions 1, 2, 3
		// and 2 empty, 1 and 3 are sent as 1 and 2. currQuestion ends at numOfQuestions + 1.
		currQuestion = 1;
		int realNr = 1;
		while(currQuestion<=numOfQuestions){
			Question q = getCurrQuestionObj();
			if(!q.isEmpty()){
				q.setNr(realNr);
				jsonQuestions.put( q.getJSON() );
				realNr++;
			}
			currQuestion+=1;
		}
		JSONArray json = new JSONArray();
		// invites must not be null; ids of 0 are left out of the JSON array.
		for(int id : invites){
			if(id!=0) json.put( id );
		}
		String invitesString = json.toString();
		DBSend dbSend = new DBSend(context);
		// A password left over from editing is not sent when the quiz is not password protected.
		if(hasPassword==0) password = "";
		dbSend.insertQuiz(uid, title, keywords, hasTime, languageCode, makePublic, jsonQuestions, invitesString, facebookFriends, password);
		// A published quiz is no longer a draft.
		discard();
	}
	
	
	public void discard(){
		this.db.deleteQuiz(qid);
	}
	
	
	/**
	 * Returns true if no question has content and both title and keywords are empty.
	 */
	public boolean isEmpty(){
		// Returns false as soon as any question has content; true only when every question is
		// empty and title and keywords are both "".
		boolean empty = false;
		for(int i=1; i<=numOfQuestions; i++){
			System.out.println("dev: "+i);
			if(!db.getQuestion(qid, i).isEmpty()) return empty;
		}
		
		if(title.equals("")&&keywords.equals(""))empty=true;
		else System.out.println("titill eða keywords ekki tóm");
			
		return empty;
	}
	
	
	/**
	 * Return null if all fields are set correctly. Otherwise it will return an error message. 
	 */
	public String getIsLegalError(){
		Context context = StaticContext.getContext();
		if( title==null || title.equals("") ) {
			return context.getString(R.string.createQuiz_errorMustFillTitle);
		}
		return null;
		
	}
	
	// Getters and Setters
	
	public Question getCurrQuestionObj(){
		return db.getQuestion(qid, currQuestion);
	}

	public String getBirthTime() {
		return birthTime;
	}

	public void setBirthTime(String birthTime) {
		this.birthTime = birthTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getMakePublic() {
		return makePublic;
	}

	public void setMakePublic(int makePublic) {
		this.makePublic = makePublic;
	}

	public int getQid() {
		return qid;
	}
	
	public int getHasPassword() {
		return hasPassword;
	}

	public void setHasPassword(int hasPassword) {
		this.hasPassword = hasPassword;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setQid(int qid) {
		this.qid = qid;
	}
	
	public int getCurrQuestion(){
		return currQuestion;
	}

	public void setCurrQuestion(int currQuestion){
		this.currQuestion = currQuestion;
	}

	public int getNumOfQuestions() {
		return numOfQuestions;
	}

	public void setNumOfQuestions(int numOfQuestions) {
		this.numOfQuestions = numOfQuestions;
	}

	public int getHasTime() {
		return hasTime;
	}

	public void setHasTime(int hasTime) {
		this.hasTime = hasTime;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	
	// Recreates the database helper, e.g. after the quiz was restored from a Parcel, and reads the
	// text fields, which are not parceled, back from the draft
	public void restore(Context context){
		db = new DBDrafts(context);
		db.loadInfo(this);
	}
	
	// Parcelable functions
	
	public static final Parcelable.Creator<Quiz> CREATOR = new Creator<Quiz>() {
        @Override
        public Quiz createFromParcel(Parcel source) {
            return new Quiz(source);
        }

        @Override
        public Quiz[] newArray(int size) {
            return new Quiz[size];
        }
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only these four values are parceled, and the reads below must keep the same order. Text
		// fields and db are not carried, so restore must run before any other method on a
		// restored quiz.
		dest.writeInt(currQuestion);
		dest.writeInt(numOfQuestions);
		dest.writeInt(qid);
		dest.writeIntArray(invites);
		
	}
	protected Quiz(Parcel in) {
		currQuestion = in.readInt();
		numOfQuestions = in.readInt();
		qid = in.readInt();
		try {
			in.readIntArray(invites);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
