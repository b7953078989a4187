/*
 * Plays a quiz fetched from a server one question at a time, prefetching the next question while
 * the current one is shown. A set of flags tracks whether a fetch is in flight, whether the user
 * sits on the wait screen, and whether the next tap must retry after a lost connection.
 * moveToNextQuestion reads these flags to decide whether to retry, end, wait or advance; the fetch
 * callback drives it forward when the user is waiting. Finished questions are copied into
 * resultArray, and all of this state is saved and restored with the instance state.
 */
package is.obderen.toknow.play;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.GetData;
import is.obderen.toknow.R;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class ActivityPlayerInternet extends ActivityPlayer{

	// Current questions and next questions
	Question currQuestion, nextQuestion;
	
	// Current question number
	int nr = 0;

	/**
	 * Set when a fetch returns a one-element response or the count is passed; nextQuestion is then
	 * null.
	 */
	boolean endReached = false;
	/**
	 * True while a fetch is in flight; starting true keeps onResume from loading before the first
	 * question arrives.
	 */
	boolean loadingNextQuestion = true;
	/**
	 * True while the wait layout is shown; starting true makes the first response advance straight
	 * to question 1.
	 */
	boolean waitingForNextQuestion = true; 
	/**
	 * When set, the next tap restarts the fetch before advancing.
	 */
	boolean waitingForConnection = false;

	// Results
	Question[] resultArray;
	/**
	 * Reported by the server with each question; 0 until the first response.
	 */
	int numOfQuestions = 0;
	protected int score = 0;

	protected int getQuestionViewId(){		return R.id.player_question_user_layout;	}
	protected int getQuestionLayoutId() {	return R.layout.activity_player_question_user;	}

	private static final String STATE_NR = "nr";
	private static final String STATE_RESULT_ARRAY = "resultArray";
	private static final String STATE_CURR_QUESTION = "currQuestion";
	private static final String STATE_NEXT_QUESTION = "nextQuestion";
	private static final String STATE_SCORE = "score";
	private static final String STATE_NUM_OF_QUESTIONS = "numOfQuestions";
	private static final String STATE_END_REACHED = "endReached";
	private static final String STATE_LOADING_NEXT_QUESTION = "loadingNextQuestion";
	private static final String STATE_WAITING_FOR_NEXT_QUESTION = "waitingForNextQuestion";
	private static final String STATE_WAITING_FOR_CONNECTION = "waitingForConnection";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The array holds at most 1000 questions, indexed by question number minus one.
		if(resultArray == null)
			resultArray = new Question[1000];
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelableArray(STATE_RESULT_ARRAY, resultArray);
		savedInstanceState.putInt(STATE_NR, nr);
		// Booleans are stored as ints through ValueHandler and converted back on restore.
		savedInstanceState.putInt(STATE_END_REACHED, ValueHandler.boolToInt(endReached));
		savedInstanceState.putParcelable(STATE_CURR_QUESTION, currQuestion);
		savedInstanceState.putParcelable(STATE_NEXT_QUESTION, nextQuestion);
		savedInstanceState.putInt(STATE_LOADING_NEXT_QUESTION, ValueHandler.boolToInt(loadingNextQuestion));
		savedInstanceState.putInt(STATE_WAITING_FOR_NEXT_QUESTION, ValueHandler.boolToInt(waitingForNextQuestion));
		savedInstanceState.putInt(STATE_WAITING_FOR_CONNECTION, ValueHandler.boolToInt(waitingForConnection));
		savedInstanceState.putInt(STATE_SCORE, score);
		savedInstanceState.putInt(STATE_NUM_OF_QUESTIONS, numOfQuestions);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null)
		{
			// Restore state members from saved instance
			// A bundle read back from a parcel holds a plain Parcelable[], so the entries are copied.
			Parcelable[] savedResultArray = savedInstanceState.getParcelableArray(STATE_RESULT_ARRAY);
			resultArray = Arrays.copyOf(savedResultArray, savedResultArray.length, Question[].class);
			nr = savedInstanceState.getInt(STATE_NR);
			endReached = ValueHandler.intToBool(savedInstanceState.getInt(STATE_END_REACHED));
			currQuestion =(Question) savedInstanceState.getParcelable(STATE_CURR_QUESTION);
			nextQuestion = (Question) savedInstanceState.getParcelable(STATE_NEXT_QUESTION);
			loadingNextQuestion = ValueHandler.intToBool(savedInstanceState.getInt(STATE_LOADING_NEXT_QUESTION)); 
			waitingForNextQuestion = ValueHandler.intToBool(savedInstanceState.getInt(STATE_WAITING_FOR_NEXT_QUESTION));
			waitingForConnection = ValueHandler.intToBool(savedInstanceState.getInt(STATE_WAITING_FOR_CONNECTION));
			score = savedInstanceState.getInt(STATE_SCORE);
			numOfQuestions = savedInstanceState.getInt(STATE_NUM_OF_QUESTIONS);
		}
		// The question is restored first, because ActivityPlayer loads it on restoring.
		super.onRestoreInstanceState(savedInstanceState);
	}
	protected void updateStats(Question q){
		// Only a RIGHT status adds a point.
		if(q.getStatus() == Question.RIGHT)
			score++;	
	}
	protected boolean readyToLoad(){
		return !loadingNextQuestion;
	}
	protected Question getCurrentQuestion(){		
		return currQuestion;
	}
	
	protected void setUserAnswer(Button btn){
		btn.setBackgroundResource(R.drawable.btn_answered);
	}
	protected void setRightAnswer(Button btn){
	}
	
	protected boolean goToNext(){
		return !endReached;
	}
	protected void moveToNextQuestion(){
		// Retry after a lost connection: restart the fetch, clear the flag, then rerun the checks
		// so the user ends up on the end or wait path.
		if(waitingForConnection){
			getQuestions();
			loadingNextQuestion = true;
			waitingForConnection = false;
			moveToNextQuestion();
		}
		else if(numOfQuestions == nr){
			if(!ValueHandler.isConnected(this)){
				Toast.makeText(this, "No internet connection. Get connected and tap again to continue.", Toast.LENGTH_LONG).show();
				waitingForConnection = true;
			}
			else
				end();
		}else if(loadingNextQuestion){
			if(!ValueHandler.isConnected(this)){
				Toast.makeText(this, "No internet connection. Get connected and tap again to continue.", Toast.LENGTH_LONG).show();
				waitingForConnection = true;
			}
			else{
				waitingForNextQuestion = true;
				setContentView(R.layout.wait);
				
				initialized = false;
			}
		}else{
			// Files the current question, advances the 1-based number, and starts prefetching the
			// one after. Example: on the first response nr goes 0 to 1, the null currQuestion is
			// skipped, and question 2 is requested.
			addQuestionToResults(currQuestion);
			nr++;
			currQuestion = nextQuestion;
			getQuestions();

			loadCurrentQuestion();
		}
	}

	/**
	 * Inflates the top bar into its container; it runs once per build of the question layout.
	 */
	protected void setTop(){
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.player_question_top);
		LayoutInflater mInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout child = (RelativeLayout) mInflater.inflate(R.layout.activity_player_top_user, parent, false);			
				
		parent.addView(child);
	}
	
	protected void updateTop(){
		// When the current layout lacks these views, the lookup throws NullPointerException and
		// the update is skipped.
		try{
			((TextView) findViewById(R.id.player_question_top).findViewById(R.id.player_top_user_tv_progress))
				.setText(getString(R.string.player_question) + " " + nr + "/" + numOfQuestions);
		}catch(NullPointerException npe){
			return;
		}
	}

	protected abstract String getQuestionsRequestParameter();
	
	@Override
	protected void getQuestions() {
		// checks if last question 
		if(nr > numOfQuestions)
		{
			if(waitingForNextQuestion){
				moveToNextQuestion();
				waitingForNextQuestion = false;
				endReached = true;
				nextQuestion = null;
			}
		}
		else {
			// The request asks for question nr+1, the one after the current question, using the
			// quiz id as qid.
			loadingNextQuestion = true;
			ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>(4);
	        pairs.add(new BasicNameValuePair(getQuestionsRequestParameter(), "true"));
	        pairs.add(new BasicNameValuePair("qid", Integer.toString(id)));
	        pairs.add(new BasicNameValuePair("canUseTime", Integer.toString(id)));
	        pairs.add(new BasicNameValuePair("nr", Integer.toString(nr+1)));
			
			new GetData(this){
				@Override
				protected void onProgressUpdate(String... values) {
					try {
						JSONArray json;
						try {
							json = new JSONArray(values[0]);
							// A one-element response means there is no further question;
							// loadingNextQuestion stays set.
							if(json.length() == 1){
								endReached = true;
								nextQuestion = null;
								return;
							}
							//We have a next question, parse
							numOfQuestions = json.getJSONObject(1).getInt("numOfQuestions");
							nextQuestion = new Question(json.getJSONObject(0));

						} catch (JSONException e) {
							e.printStackTrace();
							// A response that cannot be parsed closes the screen.
							finish();
							return;
						}
						// Cleared before advancing so moveToNextQuestion takes the advance branch
						// instead of the wait branch.
						loadingNextQuestion = false;
						// Continue if the user is waiting for the next question
						if(waitingForNextQuestion){
							moveToNextQuestion();
							waitingForNextQuestion = false;
						}
					} catch(NullPointerException e){}
				}
			}.execute(pairs);
		}
	}
	
	protected void addQuestionToResults(Question q){
		if(q != null){
			// Keeps only the question, choices, status, answer, number and image flag; the other
			// two constructor fields are left empty.
			Question question = new Question(q.getQuestion(), q.getC(), "","");
			question.setStatus(q.getStatus());
			question.setPlayerAnswer(q.getPlayerAnswer());
			question.setNr(q.getNr());
			
			question.imagable = q.hasImage();
			// nr is the 1-based number of the question being filed, so question 3 goes to index 2.
			resultArray[nr-1] = question;
		}
	}
}
