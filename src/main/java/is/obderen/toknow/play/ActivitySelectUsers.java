package is.obderen.toknow.play;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import is.obderen.toknow.AppData;
import is.obderen.toknow.R;
import is.obderen.toknow.widgets.FontCache;
import is.obderen.toknow.widgets.ToKnowTextView;

/**
 * Quiz Selection screen for user-made quizes
 * Tabs: top rated, popular, all, friends, history
 */
public class ActivitySelectUsers extends FragmentActivity implements ActionBar.TabListener {

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;

	public final static int ALL = 0;
	public final static int FRIENDS = 1;
	public final static int POPULAR = 2;
	public final static int BEST_RATED = 3;
	public final static int HISTORY = 4;

	public final static int POS_HISTORY = 4;
	/**
	 * Maps tab position to list type: position 0 (top rated) gives BEST_RATED = 3 and position 2
	 * (all) gives ALL = 0. The order must match the labels in makeLists.
	 */
	public final static int[] posToType = new int[] {BEST_RATED, POPULAR, ALL, FRIENDS, HISTORY };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_users);

		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);

		makeLists();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// The flag is cleared as soon as it is seen, so each refresh request is handled once.
		if (((AppData) getApplication()).refreshQuizList()) {
			((AppData) getApplication()).setRefreshQuizList(false);
			if (mSectionsPagerAdapter.fragments != null) {
				for (QuizListUserFragment fragment : mSectionsPagerAdapter.fragments) {
					if (fragment != null)
						fragment.refreshAll();
				}
			}
		}
	}

	private void makeLists() {
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// Swiping selects the matching tab, and onTabSelected moves the pager to that tab, so the
		// tabs and pages stay in step in both directions.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// The labels are indexed by page position, so they must follow posToType's order and have
		// at least getCount() entries.
		String[] categories = new String[] { getString(R.string.userQuiz_topRated), getString(R.string.userQuiz_popular), getString(R.string.userQuiz_all),
				getString(R.string.userQuiz_friends), getString(R.string.userQuiz_history) };

		// Add tabs, swipe between them
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			// Create the tab with text labels
			actionBar.addTab(actionBar.newTab().setText(categories[i]).setTabListener(this).setCustomView(customTabView(categories[i])));
		}
	}

	/**
	 * Builds the tab label in the app font, centered, single line and filling the tab's height.
	 */
	private TextView customTabView(String text) {
		ToKnowTextView tv = new ToKnowTextView(this);
		tv.setTypeface(FontCache.get("fonts/RobotoSlab-Regular.ttf", getApplicationContext()));
		tv.setText(text);
		tv.setTextSize(16);
		tv.setTextColor(getResources().getColor(R.color.white_color));
		tv.setSingleLine(true);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// when the given tab is selected, switch to the corresponding page in the ViewPager.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	/**
	 * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	public static class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * A slot is filled when the pager makes or restores that page, and stays null until then.
		 */
		protected QuizListUserFragment[] fragments;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			// The size must equal getCount(), because getItem writes to fragments[i] for every
			// page position.
			fragments = new QuizListUserFragment[5];
		}

		@Override
		public Fragment getItem(int i) {
			// getItem is called to instantiate the fragment for the given page.
			fragments[i] = new QuizListUserFragment(i);
			return fragments[i];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int i) {
			// FragmentPagerAdapter reuses fragments it already holds without calling getItem.
			fragments[i] = (QuizListUserFragment) super.instantiateItem(container, i);
			return fragments[i];
		}

		@Override
		public int getCount() {
			return 5; // Show 5 total pages.
		}
	}

}
