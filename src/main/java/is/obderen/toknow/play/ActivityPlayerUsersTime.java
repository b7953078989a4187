/*
 * Adds a 13-second limit per question to user-quiz play. Loading an unanswered question starts a
 * CountDownTimer that shrinks the time bar and shifts its colour from green to red. When time runs
 * out, onTimeFinished disables the choices, marks the question as timed out and passes it to
 * onAnswer. Answer marking through setUserAnswer or setRightAnswer cancels the timer.
 */
package is.obderen.toknow.play;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import is.obderen.toknow.R;

public class ActivityPlayerUsersTime extends ActivityPlayerUsers
{
	private CountDownTimer mCountDownTimer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		System.out.println("Time player");
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A question still unanswered when the activity is destroyed is treated as
		// timed out. Without a timer no unanswered question was shown, so nothing times out.
		if (mCountDownTimer == null)
			return;
		mCountDownTimer.cancel();
		if (getCurrentQuestion().getStatus() == Question.UNANSWERED)
		{
			onTimeFinished();
		}
	}
	
	@Override
	protected void loadCurrentQuestion()
	{
		super.loadCurrentQuestion();
		
		// Only an unanswered question gets a timer and a visible time bar. An already answered
		// question is shown without one.
		if (getCurrentQuestion().getStatus() == Question.UNANSWERED)
		{
			startTimer();
			
			// Set time bar
			findViewById(R.id.player_question_time_bar).setVisibility(View.VISIBLE);
			
			ProgressBar timeBar = (ProgressBar) findViewById(R.id.player_question_time_bar);
			timeBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		}
		else
		{
			System.out.println("búið að svara spurningu");
		}
	}
	
	protected void startTimer()
	{
		final ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.player_question_time_bar);
		// Runs for 13000 ms with a tick every 13 ms, and each tick redraws the bar.
		mCountDownTimer = new CountDownTimer(13000, 13)
		{

			@Override
			public void onTick(long millisUntilFinished)
			{
				updateBar(millisUntilFinished);
			}

			@Override
			public void onFinish()
			{
				updateBar(0);
				onTimeFinished();
			}
			
			// Shrinks the bar and fades its colour from green to red
			public void updateBar(long millisUntilFinished)
			{
				// The cast applies to millisUntilFinished before the int multiplication. So 13000
				// ms left gives 1000, and 6500 ms left gives 500.
				mProgressBar.setProgress((int) millisUntilFinished * 1000 / 13000);
				double ratio = millisUntilFinished / 13000d;
				// Example: with 6500 ms left the ratio is 0.5, which gives red 127 and green 127.
				int red = (int) (255*(1 - ratio));
				int green = (int) (255 * ratio);
				long color = decToHex(red, green, 0);

				mProgressBar.getProgressDrawable().setColorFilter((int) color, PorterDuff.Mode.MULTIPLY);
			}

			private long decToHex(int red, int green, int blue)
			{
				// Each channel is padded to two hex digits, so red 127, green 127 and blue 0
				// become ff7f7f00. Parsing that as a long and casting it to int gives an opaque
				// ARGB colour.
				String r = Integer.toHexString(red);
				if (r.length() < 2)
				{
					r = "0" + r;
				}
				String g = Integer.toHexString(green);
				if (g.length() < 2)
				{
					g = "0" + g;
				}
				String b = Integer.toHexString(blue);
				if (b.length() < 2)
				{
					b = "0" + b;
				}
				String hex = "ff" + r + g + b;
				System.out.println(hex);
				return Long.parseLong(hex, 16);
			}
		};
		mCountDownTimer.start();
	}

	protected void onTimeFinished()
	{
		// Disable choices
		for (int i=0;i<4;i++)
		{
			// The four choice buttons are disabled first so that a tap after the timeout cannot
			// also answer.
			findViewById(Question.c_ids[i]).setEnabled(false);
		}
		
		// TIME_OVER with answer -1 marks a timeout. setUserAnswer and setRightAnswer check -1 to
		// skip the wrong-answer mark.
		getCurrentQuestion().setStatus(Question.TIME_OVER);
		getCurrentQuestion().setPlayerAnswer(-1);
		
		onAnswer();
	}
	
	@Override
	protected void setUserAnswer(Button btn)
	{
		// Cancelling here stops the countdown once the answer is marked, so onFinish cannot later
		// time out an answered question.
		mCountDownTimer.cancel();
		if(getCurrentQuestion().getPlayerAnswer() != -1)
		{
			super.setUserAnswer(btn);
		}
	}
	
	@Override
	protected void setRightAnswer(Button btn)
	{
		mCountDownTimer.cancel();
		// A timed-out question (answer -1) gets the neutral btn_answered background instead of the
		// right-answer mark.
		if(getCurrentQuestion().getPlayerAnswer() == -1)
		{
			btn.setBackgroundResource(R.drawable.btn_answered);
		}
		else
		{
			super.setRightAnswer(btn);
		}
	}
}
