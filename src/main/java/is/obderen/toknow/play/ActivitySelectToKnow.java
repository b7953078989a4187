/*
 * Shows the built-in quiz category screen and starts the chosen quiz. On creation it styles the
 * action bar title and, on first run, seeds a zero best score for each category in the app's
 * private preferences. Each category button calls startQuiz, which passes the button's numeric tag
 * to ActivityPlayerToKnow as the "id" extra.
 */
package is.obderen.toknow.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import is.obderen.toknow.R;

public class ActivitySelectToKnow extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_to_know);
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);
		
		
		SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		
		// The best_sports key marks the first run, so best scores that already exist are not
		// reset.
		if(!prefs.contains("is.obderen.toknow.best_sports"))
		{
			prefs.edit().putInt("is.obderen.toknow.best_sports", 0).commit();
			prefs.edit().putInt("is.obderen.toknow.best_music", 0).commit();
			prefs.edit().putInt("is.obderen.toknow.best_movies", 0).commit();
			prefs.edit().putInt("is.obderen.toknow.best_football", 0).commit();
			prefs.edit().putInt("is.obderen.toknow.best_geography", 0).commit();
			prefs.edit().putInt("is.obderen.toknow.best_culture", 0).commit();
			prefs.edit().putInt("is.obderen.toknow.best_kids", 0).commit();
			prefs.edit().putInt("is.obderen.toknow.best_random", 0).commit();
			prefs.edit().putInt("is.obderen.toknow.best_random", 0).commit();
			prefs.edit().putInt("is.obderen.toknow.best_random", 0).commit();
		}
	}

	public void startQuiz(View v) {
		// The tag must hold an integer string; anything else makes Integer.parseInt throw
		// NumberFormatException.
		String tag = v.getTag().toString();
		Intent nextActivity = new Intent(this, ActivityPlayerToKnow.class);
		nextActivity.putExtra("id", Integer.parseInt(tag));
		startActivity(nextActivity);
	}
}
