/*
 * Shows the per-question results of a user-made quiz, with a total score. The questions come from
 * one of two sources. If the intent has "nr", the questions arrive as parcelables. Otherwise
 * questions holds a single null entry, and buildList fetches the player's answers from the server,
 * rebuilds the array and then calls itself again to fill the list. Tapping a row whose question
 * has an image loads that image into a dialog. The continue button then either closes the screen
 * or opens ActivityAboutUserQuiz.
 */
package is.obderen.toknow.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.GetData;
import is.obderen.toknow.R;
import is.obderen.toknow.StringToImage;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple results screen for a user-made quiz
 */
public class ActivityUserQuizResult extends Activity {

	private int score;
	private int qid;
	/**
	 * A single null first entry is the signal for buildList to load the results from the server
	 * instead of showing them.
	 */
	private Question[] questions;
	private Context context = this;
	/**
	 * Set to 1 when the intent has "taken"; end() reads it to decide where to go next.
	 */
	int taken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_quiz_result);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("score")) { // made a quiz, not taken
				// If the key is absent, score keeps its default of 0.
				score = extras.getInt("score");
			}

			if (extras.containsKey("qid")) {
				qid = extras.getInt("qid");
			}

			if (extras.containsKey("nr")) { // made quiz, not taken
				final int nr = extras.getInt("nr");
				questions = new Question[nr];

				for (int i = 0; i < nr; i++) {
					// The extras are keyed by position, e.g. nr = 3 reads question0, question1 and
					// question2.
					questions[i] = extras.getParcelable("question" + i);
				}

				final TextView tv = (TextView) findViewById(R.id.score);
				tv.setText(getString(R.string.userQuizResult_score) + " " + score);
			}
			else {
				// The null entry makes buildList take its server-fetch branch.
				questions = new Question[1];
				questions[0] = null;
			}

			if (extras.containsKey("taken")) { // taken quiz, not made
				taken = 1;
			}

			// The title comes from the nested "extras" bundle first, then a plain "title", then
			// the default header string.
			if (extras.containsKey("extras")) {
				setTitle(extras.getBundle("extras").getString("title"));
			}
			else if (extras.containsKey("title")) {
				setTitle(extras.getString("title"));
			}
			else {
				setTitle(getString(R.string.userQuizResult_header));
			}
		}

		buildList();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		score = savedInstanceState.getInt("score");
		qid = savedInstanceState.getInt("qid");
		// A bundle read back from a parcel holds a plain Parcelable[], so the entries are copied.
		Parcelable[] savedQuestions = savedInstanceState.getParcelableArray("questions");
		questions = Arrays.copyOf(savedQuestions, savedQuestions.length, Question[].class);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("score", score);
		outState.putInt("qid", qid);
		// The array may hold only the null marker, which is saved as it is.
		outState.putParcelableArray("questions", questions);

		super.onSaveInstanceState(outState);
	}

	// create the listview of the questions and their status.
	private void buildList() {
		final List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

		if (questions[0] != null) { // made quiz, not taken
			for (int i = 0; i < questions.length; i++) {
				Question q = questions[i];
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("question", q.getQuestion());
				// A negative answer shows as blank. Otherwise the answer indexes c in its stored
				// order, so playerAnswer 2 shows c[2].
				hm.put("playerAnswer", q.getPlayerAnswer() < 0 ? "" : q.getC()[q.getPlayerAnswer()]);
				hm.put("rightAnswer", q.getC()[0]);
				// Status travels as text because getView reads it back from the bound TextView.
				hm.put("status", q.getStatus() + "");
				// The index is 1-based (row 0 gets "1") and is later sent as "nr" when the row's
				// image is requested.
				hm.put("index", i + 1 + "");
				hm.put("imagable", ValueHandler.boolToInt(q.imagable)+"");
				aList.add(hm);
			}

			String[] from = { "question", "playerAnswer", "rightAnswer", "status", "index", "imagable" };
			int[] to = { R.id.question, R.id.playerAnswer, R.id.rightAnswer, R.id.status, R.id.index, R.id.imagable };

			// SimpleAdapter binds each key in from to the view at the same position in to.
			SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.activity_user_quiz_result_row, from, to) {
				
				// change background depending on answer
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					final View view = super.getView(position, convertView, parent);
					final TextView tvStatus = (TextView) view.findViewById(R.id.status);
					// The status is parsed back from the row's own TextView, so "1" matches
					// Question.RIGHT.
					int status = Integer.parseInt(tvStatus.getText().toString());

					// Every status other than RIGHT, including UNANSWERED and TIME_OVER, gets the
					// wrong-answer background.
					if (status == Question.RIGHT) {
						view.findViewById(R.id.inner_layout).setBackgroundResource(R.drawable.btn_right_answer);
					}
					else {
						view.findViewById(R.id.inner_layout).setBackgroundResource(R.drawable.btn_wrong);
					}

					// The row and its three text views share one behaviour, so a tap anywhere on
					// them acts the same.
					final View[] views = new View[]{view, view.findViewById(R.id.question), view.findViewById(R.id.rightAnswer), view.findViewById(R.id.playerAnswer)};

					for(View v:views)
					{
						// A listener is set in both branches because views are recycled; otherwise
						// a reused row would keep the previous row's listener.
						if (ValueHandler.getString((TextView)view.findViewById(R.id.imagable)).equals("1")) { // if the question is imagable,show image in dialog
							v.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The row is passed because showPhoto reads the question index
									// from it.
									showPhoto(v, view);
								}
							});
						}
						else {
							v.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Toast.makeText(context, getString(R.string.userQuizResult_toastQuestion), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}

					return view;
				}
			};

			final ListView listView = (ListView) findViewById(R.id.user_quiz_result_lv);
			listView.setAdapter(adapter);
		}
		else {
			// The loading indicator is stopped only after a successful parse.
			ValueHandler.startLoadingList(this);
			ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
			data.add(new BasicNameValuePair("getUserQuizResult", "true"));
			data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
			// The uid is read from the app preferences and is 0 if it was never stored.
			data.add(new BasicNameValuePair("uid", Integer.toString(getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0))));

			new GetData(this) {

				// get the results of the quiz
				@Override
				protected void onProgressUpdate(String... string) {
					System.out.println("DEV: " + string[0]);

					try {
						// The response arrives in onProgressUpdate as a JSON array string in
						// string[0].
						final JSONArray json = new JSONArray(string[0]);
						int newScore = 0;
						// The array is sized by the response length, and entries are placed by
						// their 1-based "nr" rather than by response order, e.g. nr 3 goes to
						// questions[2].
						questions = new Question[json.length()];
						for (int i = 0; i < json.length(); i++) {
							final JSONObject jsonQuestion = json.getJSONObject(i);
							String question = jsonQuestion.getString("question").trim();
							int nr = jsonQuestion.getInt("nr");
							boolean imagable = ValueHandler.intToBool(jsonQuestion.getInt("imagable"));
							int playerAnswer = jsonQuestion.getInt("answer");
							String[] c = new String[] { jsonQuestion.getString("c1").trim(), jsonQuestion.getString("c2").trim(), jsonQuestion.getString("c3").trim(), jsonQuestion.getString("c4").trim() };
							// No image or audio is given; the display shuffle that the constructor
							// makes is not used on this screen.
							Question q = new Question(question, c, "", ""); // initialize with no img and no audio
							q.imagable = imagable;
							q.setPlayerAnswer(playerAnswer);
							// Answer 0 is c1, the right choice. For example, answers 0, 2, 0 give
							// a score of 2.
							if (playerAnswer == 0) {
								q.setStatus(Question.RIGHT);
								newScore++;
							}
							else {
								q.setStatus(Question.WRONG);
							}
							questions[nr - 1] = q;

						}

						score = newScore;
						final TextView tv = (TextView) findViewById(R.id.score);
						tv.setText(getString(R.string.userQuizResult_score) + " " + score);
						ValueHandler.stopLoadingList(context);
						// With questions[0] now filled, buildList takes the list branch instead of
						// fetching again.
						buildList();

					} catch (JSONException e) {
						e.printStackTrace();
						// Unparseable results close the screen.
						finish();
					}
				}
			}.execute(data);
		}
	}

	// helper method to show the image in a dialog
	private void showPhoto(View view, final View listItem) {
		final Dialog photoDialog = new Dialog(context);
		photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		photoDialog.setContentView(R.layout.dialog_question_photo);

		photoDialog.setCancelable(true);
		// The dialog is shown right away and gets its image when the request returns.
		photoDialog.show();

		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
		data.add(new BasicNameValuePair("getUserQuestions", "true"));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		// The request asks for the single question at the row's 1-based index within this quiz.
		data.add(new BasicNameValuePair("nr", ValueHandler.getString((TextView) listItem.findViewById(R.id.index))));

		new GetData(context) {
			@Override
			protected void onProgressUpdate(String... string) {
				Log.d("onProgressUpdateaaaa", string[0]);
				try {
					final JSONArray json = new JSONArray(string[0]);

					final ImageView ivImage = (ImageView) photoDialog.findViewById(R.id.dialog_question_photo_iv);
					// The image is the "img" field of the first returned object, decoded by
					// StringToImage.
					ivImage.setImageBitmap(StringToImage.stringToImage(json.getJSONObject(0).getString("img"), context));

				} catch (JSONException e) {
					e.printStackTrace();
					// On a parse failure the empty dialog is dismissed.
					photoDialog.dismiss();
				}
			}
		}.execute(data);
	}

	// action called from the continue button
	public void end(View v) {
		// A quiz that was taken goes back to the previous screen; a quiz that was made moves on to
		// its about screen, with the nested "extras" bundle forwarded.
		if (taken == 1) {
			finish();
		}
		else {
			Intent nextActivity = new Intent(this, ActivityAboutUserQuiz.class);
			nextActivity.putExtra("extras", getIntent().getExtras().getBundle("extras"));
			startActivity(nextActivity);
			finish();
		}
		// The button is disabled so repeated taps cannot start the next screen twice while this
		// one finishes.
		v.setEnabled(false);
	}
}
