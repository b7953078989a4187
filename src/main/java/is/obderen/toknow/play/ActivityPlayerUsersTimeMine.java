package is.obderen.toknow.play;

import android.os.Bundle;

public class ActivityPlayerUsersTimeMine extends ActivityPlayerUsersTime
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	void sendResult()
	{
		// Nothing happens when I play my own quiz
	}
	
	/**
	 * Only right answers score. Nothing is recorded on the server per answer.
	 */
	@Override
	protected void updateStats(Question question)
	{
		// What is the status
		int status = question.getStatus();
		
		// If it is right
		if (status == Question.RIGHT)
		{
			score++;
		}
	}
	
	/**
	 * Own quizzes skip the server status lookup and load questions directly.
	 */
	@Override
	protected void getStatusFromServer()
	{
		super.superGetQuestions();
	}
}
