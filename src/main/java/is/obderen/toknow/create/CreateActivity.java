package is.obderen.toknow.create;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import is.obderen.toknow.ImageProcessing;
import is.obderen.toknow.R;
import is.obderen.toknow.ValueHandler;

/**
 * Makes a quiz on three pages: info, questions and invites. A new quiz is a draft in DBDrafts from
 * the start; the extra "qid" opens that draft instead. The pages save into the draft themselves,
 * publishing sends it through DBSend and back asks whether to keep it.
 */
public class CreateActivity extends FragmentActivity implements ActionBar.TabListener {

	public static final int POS_INFO = 0, POS_QUESTIONS = 1, POS_INVITE = 2;

	/**
	 * True while an InviteFragment has its list; it then rebuilds the rows it holds instead of
	 * asking the server again. InviteFragment sets and clears it.
	 */
	public static boolean isInvitesStarted = false;

	public Quiz quiz;
	public Menu mOptionsMenu;
	private ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create);

		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);

		if (savedInstanceState != null) {
			// Only counters and qid are parceled; the pages read the rest from the draft again.
			quiz = savedInstanceState.getParcelable("quiz");
			quiz.restore(this);
		} else if (getIntent().getIntExtra("qid", 0) != 0) {
			quiz = new Quiz(this, getIntent().getIntExtra("qid", 0));
		} else {
			quiz = new Quiz(this, true);
		}

		final ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.createQuiz_header);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int i) {
				switch (i) {
					case POS_INFO:
						return new InfoFragment();
					case POS_QUESTIONS:
						return new QuestionsFragment();
					default:
						return new InviteFragment();
				}
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		// All three pages stay alive, so publish and back reach every page from any page.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		int[] titles = {R.string.createQuiz_quizInfo, R.string.createQuiz_questions, R.string.createQuiz_inviteHeader};
		for (int title : titles) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("quiz", quiz);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 0 is publish; InviteFragment turns it on again when the user declines.
		mOptionsMenu = menu;
		getMenuInflater().inflate(R.menu.create, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_accept:
				// The publish button stays off until publish answers; publish turns it on again
				// on an error or a no.
				View button = findViewById(R.id.action_accept);
				button.setEnabled(false);
				// publish reads the quiz back from the drafts database, so the pages store their
				// edits first.
				saveDraft();
				((InviteFragment) getPage(POS_INVITE)).publish(button);
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			QuestionsFragment questions = (QuestionsFragment) getPage(POS_QUESTIONS);
			// The gallery started by the fragment itself comes back with the fragment's index in
			// the upper 16 bits.
			switch (requestCode & 0xffff) {
				case QuestionsFragment.TAKEN_PHOTO:
					questions.onPhotoTaken();
					break;
				case QuestionsFragment.UPLOADED_PHOTO:
					questions.onPhotoUploaded(getPath(data.getData()));
					break;
			}
		}
	}

	/**
	 * Leaving asks whether to keep the draft; a draft with nothing in it is thrown away unasked.
	 */
	@Override
	public void onBackPressed() {
		saveDraft();
		if (quiz.isEmpty()) {
			quiz.discard();
			finish();
			return;
		}
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_save_draft);
		dialog.setTitle(getString(R.string.createQuiz_dialogSaveOrDiscard));
		dialog.findViewById(R.id.dialog_save_draft_ll_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.findViewById(R.id.dialog_save_draft_ll_discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pages still save when they pause, but their updates find no row left.
				quiz.discard();
				dialog.dismiss();
				finish();
			}
		});
		dialog.findViewById(R.id.dialog_save_draft_ll_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void saveDraft() {
		((InfoFragment) getPage(POS_INFO)).save();
		((QuestionsFragment) getPage(POS_QUESTIONS)).saveCurrent();
	}

	private Fragment getPage(int position) {
		return getSupportFragmentManager().findFragmentByTag(ValueHandler.makeFragmentName(R.id.pager, position));
	}

	/**
	 * The file path of a picture the gallery returned.
	 */
	private String getPath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		cursor.moveToFirst();
		int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		String path = column < 0 ? null : cursor.getString(column);
		cursor.close();
		// A document from the picker has no file address, so its bytes are copied to one.
		if (path == null) {
			path = ImageProcessing.copyToCache(uri, this);
		}
		return path;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
}
