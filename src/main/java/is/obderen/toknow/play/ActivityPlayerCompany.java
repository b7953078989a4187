/*
 * Runs company quizzes on the internet player, supplying the request parameter that selects
 * company questions. When the quiz ends, it flags the quiz list for refresh on the application
 * object and sends the score with the stored user id through DBSend. It then shows a score dialog
 * whose OK button returns RESULT_OK with result 1 and closes the screen.
 */
package is.obderen.toknow.play;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import is.obderen.toknow.AppData;
import is.obderen.toknow.DBSend;
import is.obderen.toknow.R;

public class ActivityPlayerCompany extends ActivityPlayerInternet {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected String getQuestionsRequestParameter(){
		// Sent as a request parameter name with the value "true".
		return "getCompanyQuestions";
	}
	
	@Override
	void sendResult(){
		((AppData) getApplication()).setRefreshQuizList(true);	
		DBSend dbSend = new DBSend(this);
    	SharedPreferences sharedpreferences = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
    	// Falls back to user 0 when no user id is stored.
    	int user = sharedpreferences.getInt("is.obderen.toknow.uid", 0);
		dbSend.insertCompanyResults(id, user, score);
	}
	
	@Override
	protected void displayResult(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_companyquizfinish);
		// The dialog cannot be dismissed by back or an outside tap, so OK is the only way out.
		dialog.setCancelable(false);

		TextView info = (TextView) dialog.findViewById(R.id.info);
		info.setText(getString(R.string.aboutPrizeQuiz_dialogFinish));

		Button ok = (Button) dialog.findViewById(R.id.ok_button);
		TextView tvScore = (TextView) dialog.findViewById(R.id.company_score);
		// Shows the score text followed by, for example, "7/10".
		tvScore.setText(getString(R.string.myProfile_score) + " " + score + "/" + numOfQuestions );
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result",1);
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
		dialog.show();
	}
}
