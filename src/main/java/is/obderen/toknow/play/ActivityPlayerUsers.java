/*
 * Plays a user-made quiz loaded over the internet and reports the player's answers and score back.
 * When nr is 0, getQuestions first asks the server for the player's status in this quiz. The reply
 * sets nr, score and numOfQuestions before the inherited question loading runs. updateStats sends
 * each answer through DBSend, and answering the question numbered numOfQuestions triggers
 * sendResult, which sends the score once and flags the quiz and social lists for refresh. The
 * result dialog then opens ActivityUserQuizResult with the score and the answered questions.
 */
package is.obderen.toknow.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import is.obderen.toknow.AppData;
import is.obderen.toknow.DBSend;
import is.obderen.toknow.GetData;
import is.obderen.toknow.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPlayerUsers extends ActivityPlayerInternet
{
	/**
	 * Guards sendResult so the score is sent at most once per activity instance, however often
	 * sendResult is called.
	 */
	private boolean resultSent = false;
	
	@Override
	protected String getQuestionsRequestParameter()
	{
		return "getUserQuestions";
	}
	
	@Override
	void sendResult()
	{
		if (!resultSent)
		{
			// Inform application data that the quiz lists have to be refreshed
			((AppData) getApplication()).setRefreshQuizList(true);
			((AppData) getApplication()).setRefreshSocial(true);
	
			DBSend dbSend = new DBSend(this);
			// The user id comes from shared preferences and is 0 when none is stored.
			dbSend.insertUserResults(id,
										this.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0),
										score);
			resultSent = true;
		}
	}
	
	@Override
	protected void displayResult()
	{
		// Store the last question in the result array
		addQuestionToResults(currQuestion);
		
		// This is where we show the results
		final Dialog dialogResult = new Dialog(this);
		// Get rid of that pesky title
		dialogResult.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Load the layout
		dialogResult.setContentView(R.layout.dialog_companyquizfinish);
		dialogResult.setCancelable(false);

		((TextView) dialogResult.findViewById(R.id.info)).setText("Þú getur spilað leikinn aftur, en fyrsta tilraun gildir.");
		
		Button okBtn = (Button) dialogResult.findViewById(R.id.ok_button);
		((TextView) dialogResult.findViewById(R.id.company_score)).setText(this.getString(R.string.myProfile_score) + " " + score + "/" + numOfQuestions);
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialogResult.dismiss();
				Intent nextScreen = new Intent(getApplicationContext(), ActivityUserQuizResult.class);
				nextScreen.putExtra("qid", id);
				nextScreen.putExtra("score", score);
				nextScreen.putExtra("nr", numOfQuestions);
				// Each result goes into its own extra, named question0, question1 and so on up to
				// numOfQuestions - 1. The count is passed as nr so the receiver knows how many to
				// read.
				for (int i = 0; i < numOfQuestions; i++)
					nextScreen.putExtra("question" + i, resultArray[i]);
				// The bundle this activity was started with is passed on, with qid added.
				Bundle extras = getIntent().getBundleExtra("extras");
				extras.putInt("qid", id);
				nextScreen.putExtra("extras", extras);
				startActivity(nextScreen);
				finish();
			}
		});	
		dialogResult.show();
	}
	
	@Override
	protected void updateStats(Question question)
	{
		super.updateStats(question);
		
		DBSend dbSend = new DBSend(this);
		dbSend.insertUserQuestionResults(id,
								this.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0),
								question.getNr(),question.getPlayerAnswer());

		// Example: in a 10-question quiz, answering the question numbered 10 sends the final
		// result, and resultSent keeps any later call from sending again.
		if(currQuestion.getNr() == numOfQuestions)
			sendResult();
	}
	
	@Override
	protected void updateTop()
	{
		super.updateTop();
		
		// If the top container or the score view is not found, the NullPointerException is
		// swallowed and the score text is left unchanged.
		try
		{
			// Get top
			RelativeLayout questionTop = (RelativeLayout) findViewById(R.id.player_question_top);
			
			// Find score view
			TextView tvScore = (TextView) questionTop.findViewById(R.id.player_top_user_tv_score);
			
			// Update score
			tvScore.setText(this.getString(R.string.toKnowQuiz_score) + " " + score);
		}
		catch(NullPointerException e)
		{
		}
	}
	
	@Override
	protected void getQuestions()
	{
		// With nr at 0, the server status is fetched first and its callback continues with the
		// inherited loading. Any other nr goes straight to that loading.
		if (nr == 0)
		{
			getStatusFromServer();
		}
		else
		{
			super.getQuestions();
		}
	}
	
	/**
	 * Lets the GetData callback reach the inherited getQuestions directly. Calling getQuestions
	 * there would go back through this class's override.
	 */
	public void superGetQuestions()
	{
		super.getQuestions();
	}
	
	protected void getStatusFromServer()
	{
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
		
		data.add(new BasicNameValuePair("getUserQuizStatus", "true"));
		data.add(new BasicNameValuePair("qid", Integer.toString(id)));
		data.add(new BasicNameValuePair("uid", Integer.toString(this.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0))));
		
		new GetData(this)
		{
			@Override
			protected void onProgressUpdate(String... string)
			{
				try
				{
					JSONObject json = new JSONObject(string[0]);
					
					// nr and numOfQuestions are both set from the reply's nr field. If parsing
					// fails, the fields keep their values but loading still continues.
					nr = json.getInt("nr");
					score = json.getInt("score");
					numOfQuestions = json.getInt("nr");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				superGetQuestions();
			}
		}.execute(data);
	}
	
	@Override
	protected void setUserAnswer(Button btn)
	{
		btn.setBackgroundResource(R.drawable.btn_wrong);
	}
	
	@Override
	protected void setRightAnswer(Button btn)
	{
		btn.setBackgroundResource(R.drawable.btn_right_answer);
	}
}
