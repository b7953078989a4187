package is.obderen.toknow;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The application. Screens raise the refresh flags when a list they do not show has changed, and
 * the screen that shows it reads and clears its flag when it resumes.
 */
public class AppData extends Application {
	private boolean refreshQuizList = false;
	private boolean refreshSocial = false;
	private boolean refreshPlay = false;
	private boolean usePushbots = false;

	@Override
	public void onCreate() {
		super.onCreate();
		StaticContext.setContext(this);
		// DBSend broadcasts this after each insert into its outbox; the outbox is sent on each one.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				new DBSend(context).send();
			}
		}, new IntentFilter("is.obderen.toknow.MyBroadcast"));
	}

	public boolean refreshQuizList() {
		return refreshQuizList;
	}

	public void setRefreshQuizList(boolean refreshQuizList) {
		this.refreshQuizList = refreshQuizList;
	}

	public boolean refreshSocial() {
		return refreshSocial;
	}

	public void setRefreshSocial(boolean refreshSocial) {
		this.refreshSocial = refreshSocial;
	}

	public boolean refreshPlay() {
		return refreshPlay;
	}

	public void setRefreshPlay(boolean refreshPlay) {
		this.refreshPlay = refreshPlay;
	}

	public void setUsePushbots(boolean usePushbots) {
		this.usePushbots = usePushbots;
	}
}
