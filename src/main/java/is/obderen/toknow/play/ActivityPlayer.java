/*
 * Runs a quiz screen: it shows a wait layout, asks the subclass for questions, and once one is
 * ready builds the question layout and fills it on each load. Answering or reloading an answered
 * question calls setPause, which disables the choices, marks the chosen and right buttons, and
 * waits for a tap that calls onContinue. A question with audio has its Base64 clip written to a
 * file and opened in a MediaPlayer. A Timer then posts messages to playTimerHandler so the time
 * text and seek bar refresh on the Handler's thread. Subclasses supply the questions, navigation,
 * top bar, scoring and end-of-quiz handling.
 */
package is.obderen.toknow.play;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import is.obderen.toknow.Guider;
import is.obderen.toknow.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ActivityPlayer extends Activity {
	
	/**
	 * The quiz id taken from the launching intent (0 if absent); it is also saved and restored
	 * with instance state.
	 */
	protected int id;
	/**
	 * The same key names both the intent extra and the saved-state entry.
	 */
	static final String STATE_TYPE = "id";
	/**
	 * Whether the question layout is already inflated and wired; loadCurrentQuestion does that
	 * setup once, and a subclass clears the flag after swapping in another layout so the next load
	 * rebuilds it.
	 */
	protected boolean initialized = false;
	
	/**
	 * Replaced with a new Timer on every play, because a cancelled java.util.Timer cannot schedule
	 * further tasks.
	 */
	public Timer audioTimer = new Timer();
	/**
	 * Stays null until a question with audio is loaded; each such load releases the previous
	 * player and creates a new one.
	 */
	MediaPlayer mediaPlayer;
	private boolean isPlayingAudio = false;
	/**
	 * Set while the user drags the seek bar, so timer updates do not move the thumb under their
	 * finger.
	 */
	private boolean isSeeking = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.wait);

        id = getIntent().getIntExtra(STATE_TYPE, 0);
    	
    	// On re-creation the question comes back through onRestoreInstanceState, so no new fetch
    	// is started.
    	if (savedInstanceState == null)
			getQuestions();		
	}
	@Override 
	protected void onResume(){
		super.onResume();
		// The subclass can hold off loading, for example while the next question is still being
		// fetched.
		if(readyToLoad())
			loadCurrentQuestion();
	}
	
	abstract void getQuestions();
	protected abstract boolean readyToLoad();
	protected abstract void moveToNextQuestion();
	protected abstract void setTop();
	protected abstract void updateTop();
	protected abstract Question getCurrentQuestion();
	protected abstract int getQuestionViewId();
	protected abstract int getQuestionLayoutId();

	protected abstract void updateStats(Question q);
	/**
	 * The view is paused before updateStats, and updateTop runs after it so the top bar reflects
	 * the updated stats.
	 */
	protected void onAnswer(){
		Guider.tapToContinue(this);
		setPause();
		updateStats(getCurrentQuestion());
		updateTop();
	}
	
	// Set view to paused
	protected void setPause(){
		
		// Disable choices
		for(int i = 0; i < 4; i++)
			findViewById(Question.c_ids[i]).setEnabled(false);
		
		// Check for continue tap
		RelativeLayout v = (RelativeLayout) findViewById(getQuestionViewId());
		// Once answered, a tap anywhere on the question view advances.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContinue();	
			}
		});
				
		// Set buttons; tag 0 marks the right answer
		Button btnRightAnswer = null;
		Button btnUserAnswer=null;
		// Only the right button and the player's button keep their look. Example: player answer 2
		// greys tags 1 and 3; a right answer (0) greys the other three.
		for(int i = 0; i < 4; i++){
			Button btn = (Button) findViewById(Question.c_ids[i]);

			// Each choice button needs an Integer tag; unboxing a missing tag throws
			// NullPointerException.
			if((Integer)btn.getTag() == 0)
				btnRightAnswer = btn;
			if((Integer)btn.getTag() == getCurrentQuestion().getPlayerAnswer())
				btnUserAnswer = btn;
			if((Integer)btn.getTag() != getCurrentQuestion().getPlayerAnswer() && (Integer)btn.getTag() != 0)
				btn.setBackgroundResource(R.drawable.btn_none);
			
		}
		
		// The user style is applied first, so when the player picked the right answer, the
		// right-answer style is the one set last.
		if(btnUserAnswer != null)
			setUserAnswer(btnUserAnswer);
		if(btnRightAnswer != null)
			setRightAnswer(btnRightAnswer);
		
		// Update top bar
		updateTop();
	}
	
	protected abstract void setUserAnswer(Button btn);
	protected abstract void setRightAnswer(Button btn);
	
	
	// Moves to next
	public void onContinue(){		
		moveToNextQuestion();
		updateTop();
	}
	
	protected abstract boolean goToNext();
	
	/**
	 * The result is sent before it is shown.
	 */
	protected void end(){
		sendResult();
		displayResult();
	}
	abstract void sendResult();
	protected abstract void displayResult();
	
	// Loads question layout and puts in data
	protected void loadCurrentQuestion(){
		
		if(!initialized){
			setContentView(getQuestionLayoutId());
			
			// Audio controls are optional in the question layout, so the click listener is
			// attached only when the play button exists.
			if(findViewById(getQuestionViewId()).findViewById(R.id.player_questions_audio_play) != null)
			{
				findViewById(getQuestionViewId()).findViewById(R.id.player_questions_audio_play).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						playPauseAudio(v);
						
					}					
				});
			}

			setTop();
			updateTop();
			
			initialized = true;
		}
		getCurrentQuestion().loadToView((RelativeLayout) findViewById(getQuestionViewId()));

		// A question that already has an answer, such as one shown again after restore, comes up
		// in the paused state.
		if(getCurrentQuestion().getStatus() != Question.UNANSWERED)
			setPause();
			
		if(getCurrentQuestion().hasAudio()){
			
			byte[] decoded = Base64.decode(getCurrentQuestion().getAudio(), Base64.DEFAULT);
			
			// Every clip goes to the same audioPlay.3gp file under the app's data directory and
			// replaces the previous one, because append is false.
			String path = Environment.getDataDirectory().toString();
			File sampleDir = new File(path + "/data/is.obderen.toknow/files/audio");
			sampleDir.mkdirs();
			
			File audio = new File(sampleDir,"audioPlay" + ".3gp");
			
			FileOutputStream out;
			// Write failures are only printed; the player below still tries to open the file.
			try {
				out = new FileOutputStream(audio, false);
				out.write(decoded);
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// The player of the question shown before is let go first.
				if (mediaPlayer != null) mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(audio.getAbsolutePath());
				// prepare() is synchronous, so the duration is available to the time display right
				// after.
				mediaPlayer.prepare();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Shows the position and full length before playback starts.
			updateAudioPlayerTime();

		}
		
		if(findViewById(getQuestionViewId()).findViewById(R.id.player_questions_audio_seek) != null)                          
		{
			((SeekBar) findViewById(getQuestionViewId()).findViewById(R.id.player_questions_audio_seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					isSeeking = true;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					isSeeking = false;
					// Seek bar progress is in thousandths of the clip. Example: progress 250 of a
					// 120000 ms clip seeks to 30000 ms.
					mediaPlayer.seekTo(mediaPlayer.getDuration()*seekBar.getProgress()/1000);
					updateAudioPlayerTime();
				}
			});
		}
	}
	/**
	 * Timer tasks run on a background thread, so they only send messages here and handleMessage
	 * does the view updates on the Handler's looper thread.
	 */
	public Handler playTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				updateAudioPlayerTime();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The clip stops with the screen.
		if (audioTimer != null) audioTimer.cancel();
		if (mediaPlayer != null) mediaPlayer.release();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  savedInstanceState.putInt(STATE_TYPE, id);
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  // Restore state members from saved instance
	  id = savedInstanceState.getInt(STATE_TYPE);
	  // Rebuilds the question view from the restored state.
	  loadCurrentQuestion();
	}

	private void playPauseAudio(View v){
		// Toggles between play and pause and swaps the button icon to match.
		if(isPlayingAudio){
			isPlayingAudio = false;
			mediaPlayer.pause();
			audioTimer.cancel();
			((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.play_round));
		}
		else{
			isPlayingAudio = true;
			mediaPlayer.start();
			audioTimer = new Timer();
			audioTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					playTimerHandler.obtainMessage(1).sendToTarget();
				} }
			, 0, 10);
			((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.pause));
		}					
	}
	
	private void updateAudioPlayerTime(){
		// Milliseconds are cut to whole seconds before formatting.
		String dur = getTimeString(mediaPlayer.getDuration()/1000);
		String curr = getTimeString(mediaPlayer.getCurrentPosition()/1000);
		
		((TextView)(findViewById(getQuestionViewId()).findViewById(R.id.player_questions_audio_time))).setText(curr + " / " + dur);
		
		try{
			if(!isSeeking)
			{
				SeekBar mSeekBar = ((SeekBar) findViewById(getQuestionViewId()).findViewById(R.id.player_questions_audio_seek));
				// Position as thousandths of the duration, e.g. 30000 of 120000 ms gives 250; a
				// zero duration raises the ArithmeticException caught below.
				mSeekBar.setProgress(mediaPlayer.getCurrentPosition()*1000/mediaPlayer.getDuration());
			}
			
			// When playback ends on its own, the play icon is restored and the timer stops.
			if(!mediaPlayer.isPlaying()){
				isPlayingAudio = false;
				((ImageView)(findViewById(getQuestionViewId()).findViewById(R.id.player_questions_audio_play))).setImageDrawable(getResources().getDrawable(R.drawable.play_round));
				audioTimer.cancel();
			}
		}
		catch(ArithmeticException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Formats seconds as two-digit minutes and seconds, e.g. 75 gives "01:15"; 100 minutes or more
	 * print three digits, as 6000 gives "100:00".
	 */
	private String getTimeString(int timerCount){
		int min = timerCount / 60;
		int sec = timerCount % 60;
		String minString = "";
		String secString = "";
		if(min < 10)
			minString = "0" + min;
		else
			minString += min;
		if(sec < 10)
			secString = "0" + sec;
		else
			secString += sec;
			
		return minString + ":" + secString;
	}
}
