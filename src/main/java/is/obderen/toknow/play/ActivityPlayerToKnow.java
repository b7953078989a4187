/*
 * Runs the lives-based quiz mode for the category in id. Questions come in batches of DOSE from
 * the local DBToKnow database, and play goes on while lives remain. After each answer, updateStats
 * changes the score or lives, then onContinue either advances through moveToNextQuestion and
 * updateTop or calls end. When the index reaches a full batch, getQuestions fetches a new one and
 * the index restarts at 0. The result dialog compares the score with a per-category best kept in
 * shared preferences and closes the activity when its button is pressed.
 */
package is.obderen.toknow.play;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import is.obderen.toknow.LivesLayout;
import is.obderen.toknow.R;

import java.io.IOException;
import java.sql.SQLException;

public class ActivityPlayerToKnow extends ActivityPlayer
{
	RelativeLayout questionView;
	
	/**
	 * Current batch of questions. It stays null until getQuestions fills it, which is what
	 * readyToLoad checks.
	 */
	Question questions[];
	
	/**
	 * Position in the current batch, wrapped back to 0 by moveToNextQuestion when it reaches DOSE.
	 */
	int questionIndex = 0;
	
	/**
	 * Remaining lives, shown by updateTop through LivesLayout.
	 */
	int lives = 5;
	
	int score = 0;
	
	/**
	 * Kept in a field so the OK listener created in displayResult can dismiss it.
	 */
	Dialog dialogResult = null;
	
	/**
	 * Number of questions requested per batch, and also the index at which moveToNextQuestion
	 * loads a new batch.
	 */
	private static final int DOSE = 50;
	
	@Override
	protected int getQuestionViewId()
	{
		return R.id.player_question_toknow_layout;
	}
	
	@Override
	protected int getQuestionLayoutId()
	{
		return R.layout.activity_player_question_toknow;
	}
	
	@Override
	protected void updateStats(Question question)
	{
		// A right answer adds a point and a wrong one costs a life. Any other status leaves both
		// unchanged.
		int status = question.getStatus();
		
		if (status == Question.RIGHT)
		{
			score++;
		}
		else if (status == Question.WRONG)
		{
			lives--;
		}
	}

	@Override
	public void onContinue()
	{
		// While lives remain, the next question is shown and the top bar refreshed so score and
		// lives match the answer just given. Otherwise end takes over.
		if (goToNext())
		{
			moveToNextQuestion();
			updateTop();
		}
		else
		{
			end();
		}
	}
	
	@Override
	protected boolean readyToLoad()
	{
		return questions != null;
	}
	
	@Override
	protected Question getCurrentQuestion()
	{
		// If questions is still null, indexing it throws NullPointerException. The activity is
		// then finished and null is returned, so callers can receive null.
		Question q = null;
		
		try
		{
			q = questions[questionIndex];
		}
		catch(NullPointerException e)
		{
			finish();
		}
		
		return q;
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
	
	@Override
	protected boolean goToNext()
	{
		// Starting from 5 lives, the fifth wrong answer brings lives to 0 and ends the
		// game.
		return lives > 0;
	}
	
	@Override
	protected void moveToNextQuestion()
	{
		questionIndex++;
		// Example: after the fiftieth question, questionIndex goes from 49 to 50, which equals
		// DOSE. A new batch is fetched and play resumes at index 0. getQuestions runs before the
		// reset, so the new array is in place before loadCurrentQuestion reads it.
		if (questionIndex == DOSE)
		{
			getQuestions();
			questionIndex = 0;
		}
		loadCurrentQuestion();
	}
	
	@Override
	protected void loadCurrentQuestion()
	{
		// The inherited loading runs first, so the category styling below is applied on top of
		// whatever it set.
		super.loadCurrentQuestion();
		
		// id picks the category theme. Ids 1 to 8 and 10 each give all four answer buttons and the
		// photo matching drawables. Any other id, such as 9, gets no category styling here.
		if (id == 1)
		{
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c1).setBackgroundResource(R.drawable.btn_sports_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c2).setBackgroundResource(R.drawable.btn_sports_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c3).setBackgroundResource(R.drawable.btn_sports_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c4).setBackgroundResource(R.drawable.btn_sports_player);
			((ImageView)findViewById(R.id.player_question_iv_photo)).setImageDrawable(getResources().getDrawable(R.drawable.sports_toknow));
		}
		if (id == 2)
		{
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c1).setBackgroundResource(R.drawable.btn_music_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c2).setBackgroundResource(R.drawable.btn_music_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c3).setBackgroundResource(R.drawable.btn_music_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c4).setBackgroundResource(R.drawable.btn_music_player);
			((ImageView)findViewById(R.id.player_question_iv_photo)).setImageDrawable(getResources().getDrawable(R.drawable.music_toknow));
		}
		if (id == 3)
		{
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c1).setBackgroundResource(R.drawable.btn_movies_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c2).setBackgroundResource(R.drawable.btn_movies_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c3).setBackgroundResource(R.drawable.btn_movies_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c4).setBackgroundResource(R.drawable.btn_movies_player);
			((ImageView)findViewById(R.id.player_question_iv_photo)).setImageDrawable(getResources().getDrawable(R.drawable.movies_toknow));
		}
		if (id == 4)
		{
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c1).setBackgroundResource(R.drawable.btn_football_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c2).setBackgroundResource(R.drawable.btn_football_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c3).setBackgroundResource(R.drawable.btn_football_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c4).setBackgroundResource(R.drawable.btn_football_player);
			((ImageView)findViewById(R.id.player_question_iv_photo)).setImageDrawable(getResources().getDrawable(R.drawable.football_toknow));
		}
		if (id == 5)
		{
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c1).setBackgroundResource(R.drawable.btn_kids_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c2).setBackgroundResource(R.drawable.btn_kids_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c3).setBackgroundResource(R.drawable.btn_kids_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c4).setBackgroundResource(R.drawable.btn_kids_player);
			((ImageView)findViewById(R.id.player_question_iv_photo)).setImageDrawable(getResources().getDrawable(R.drawable.kids_toknow));
		}
		if (id == 6)
		{
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c1).setBackgroundResource(R.drawable.btn_geography_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c2).setBackgroundResource(R.drawable.btn_geography_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c3).setBackgroundResource(R.drawable.btn_geography_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c4).setBackgroundResource(R.drawable.btn_geography_player);
			((ImageView)findViewById(R.id.player_question_iv_photo)).setImageDrawable(getResources().getDrawable(R.drawable.geography_toknow));
		}
		if (id == 7)
		{
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c1).setBackgroundResource(R.drawable.btn_culture_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c2).setBackgroundResource(R.drawable.btn_culture_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c3).setBackgroundResource(R.drawable.btn_culture_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c4).setBackgroundResource(R.drawable.btn_culture_player);
			((ImageView)findViewById(R.id.player_question_iv_photo)).setImageDrawable(getResources().getDrawable(R.drawable.culture_toknow));
		}
		if (id == 8)
		{
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c1).setBackgroundResource(R.drawable.btn_all_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c2).setBackgroundResource(R.drawable.btn_all_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c3).setBackgroundResource(R.drawable.btn_all_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c4).setBackgroundResource(R.drawable.btn_all_player);
			((ImageView)findViewById(R.id.player_question_iv_photo)).setImageDrawable(getResources().getDrawable(R.drawable.all_toknow));
		}
		
		if (id == 10)
		{
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c1).setBackgroundResource(R.drawable.btn_misc_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c2).setBackgroundResource(R.drawable.btn_misc_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c3).setBackgroundResource(R.drawable.btn_misc_player);
			findViewById(getQuestionViewId()).findViewById(R.id.player_question_btn_c4).setBackgroundResource(R.drawable.btn_misc_player);
			((ImageView)findViewById(R.id.player_question_iv_photo)).setImageDrawable(getResources().getDrawable(R.drawable.misc_toknow));
		}
		
		
	}

	@Override
	protected void setTop()
	{
		// Get top
		RelativeLayout questionTop = (RelativeLayout) findViewById(R.id.player_question_top);
		
		// Inflate layout for top
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false so layout params come from questionTop, then added
		// explicitly. updateTop later looks up the score and lives views by id inside this
		// container.
		RelativeLayout topView = (RelativeLayout) inflater.inflate(R.layout.activity_player_top_toknow, questionTop, false);
		questionTop.addView(topView);
	}

	@Override
	protected void updateTop()
	{
		// Get top
		RelativeLayout questionTop = (RelativeLayout) findViewById(R.id.player_question_top);
		
		// Find score view
		TextView tvScore = (TextView) questionTop.findViewById(R.id.player_top_toknow_tv_score);
		
		// Update score
		tvScore.setText(getString(R.string.toKnowQuiz_score) + " " + score);
		
		((LivesLayout)findViewById(R.id.player_top_toknow_lives)).setNumOfLives(lives);
	}
	
	@Override
	void getQuestions()
	{
		// Reset the local question database once
		SharedPreferences prefs = this.getSharedPreferences(
				"is.obderen.toknow", Context.MODE_PRIVATE);
		// The flag is stored the first time this runs, so the branch runs only while the key is
		// absent. On that run the existing database file is deleted so that createDataBase below
		// builds it again.
		if (!prefs.contains("is.obderen.toknow.reset_toknow_questions_v2"))
		{
			prefs.edit().putInt("is.obderen.toknow.reset_toknow_questions_v2",1).commit();
			this.deleteDatabase(DBToKnow.DB_NAME);
		}
		DBToKnow db = new DBToKnow(this);
		try
		{
			db.createDataBase();
		}
		catch (IOException e)
		{
			// A failure to create the database becomes an Error that propagates out of this
			// method, while a failure to open it below is only logged.
			throw new Error("Unable to create database");
		}
		try
		{
			db.openDataBase();
		}
		catch(SQLException sqle)
		{
			sqle.printStackTrace();
		}
		
		// Requests DOSE questions for category id. The result replaces the previous batch.
		questions = db.getQuestions(id, DOSE);
		
		// An empty result finishes the activity. The method still returns normally, so questions
		// then holds an empty array.
		if (questions.length == 0)
		{
			System.out.println("No questions");
			finish();
		}
	}
	
	@Override
	void sendResult()
	{
	}
	
	@Override
	protected void displayResult()
	{
		dialogResult = new Dialog(this);

		/** Disable default dialog title */
		dialogResult.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogResult.setContentView(R.layout.dialog_result);
		dialogResult.setCancelable(false);
		
		// tagIds and spLinks are parallel arrays: the tag whose string equals id's decimal text
		// selects the preference key at the same index. The last three tags (random, science and
		// misc) all share the best_random key.
		int[] tagIds = {R.string.tag_sports,
							R.string.tag_music,
							R.string.tag_movies,
							R.string.tag_football,
							R.string.tag_kids,
							R.string.tag_geography,
							R.string.tag_culture,
							R.string.tag_random,
							R.string.tag_science,
							R.string.tag_misc};
		String[] spLinks = {"is.obderen.toknow.best_sports",
							"is.obderen.toknow.best_music",
							"is.obderen.toknow.best_movies",
							"is.obderen.toknow.best_football",
							"is.obderen.toknow.best_kids",
							"is.obderen.toknow.best_geography",
							"is.obderen.toknow.best_culture",
							"is.obderen.toknow.best_random",
							"is.obderen.toknow.best_random",
							"is.obderen.toknow.best_random"};
		
		SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		
		int bestScore = 0;
		
		// bestScore is read before any write, so it holds the previous best. Example: stored best
		// 9 and score 12 saves 12, and the dialog shows 12 with the previous-best label and 9. If
		// no tag matches id, bestScore stays 0 and nothing is saved.
		for(int i = 0; i < tagIds.length; i++)
			if(Integer.toString(id).equals(getResources().getString(tagIds[i])))
			{
				bestScore = prefs.getInt(spLinks[i], 0);
				if(score > bestScore)
					prefs.edit().putInt(spLinks[i], score).commit();
			}
		
		TextView tvScore = (TextView)dialogResult.findViewById(R.id.dialog_result_tv_score);
		
		// Only a strictly higher score uses the previous-best label. A tie or lower score shows
		// the stored best with the record label.
		if (score > bestScore)
			tvScore.setText(getString(R.string.toKnowQuiz_score)+" "+score+"\n"+getString(R.string.toKnowQuiz_previousBest)+" "+bestScore);
		else
			tvScore.setText(getString(R.string.toKnowQuiz_score)+" "+score+"\n"+getString(R.string.toKnowQuiz_record)+" "+bestScore);
		
		LinearLayout llOk = (LinearLayout) dialogResult.findViewById(R.id.dialog_result_ll_ok);
		llOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				dialogResult.dismiss();
			}
		});

		dialogResult.show();
	}
}
