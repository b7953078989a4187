/*
 * Hosts three swipeable pages, for the quizzes, pending and my-prizes sections, under matching
 * action bar tabs. Swiping selects the tab, and selecting a tab moves the pager and sets the
 * action bar title, so the two stay in step. SectionsPagerAdapter keeps a reference to each
 * fragment once the pager makes or restores it. When the screen resumes with the application-wide
 * refresh flag set, the flag is cleared and every fragment held so far is told to reload its list.
 */
package is.obderen.toknow.play.company;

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
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import is.obderen.toknow.AppData;
import is.obderen.toknow.PlayFragment;
import is.obderen.toknow.R;
import is.obderen.toknow.widgets.FontCache;
import is.obderen.toknow.widgets.ToKnowTextView;

public class ActivitySelectCompany extends FragmentActivity implements
		ActionBar.TabListener {

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections.
	 */
	private SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;

	/**
	 * Static, so it holds the action bar of the most recently created instance; the page listener
	 * and the tab callbacks both use it.
	 */
	static ActionBar actionBar;

	/**
	 * Tab and page positions; getItem, instantiateItem, onTabSelected and the order of tabNames
	 * all depend on these indexes.
	 */
	public static final int POS_QUIZZES = 0;
	public static final int POS_PENDING = 1;
	public static final int POS_PRIZES = 2;

	public static final int SORT_BY_END = 0;
	public static final int SORT_BY_START = 1;
	private Menu mOptionsMenu;

	private int sortBy = SORT_BY_START;
	private int currentPos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_company);
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
                TextView actionBarTitle = (TextView) findViewById(titleId);
                Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
                actionBarTitle.setTypeface(font);
		// Set up the action bar.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setTitle(getString(R.string.prizeQuiz_header));
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The pager is set up before any tab is added, because adding tabs can call onTabSelected,
		// which moves mViewPager.
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					// Selecting the tab calls onTabSelected, which sets the pager to the page it
					// already shows, so the two listeners do not keep calling each other.
					@Override
					public void onPageSelected(int position) {
						// When swiping between different sections, select
						// the corresponding tab.
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// Indexed by tab position, so the order must follow POS_QUIZZES, POS_PENDING and
		// POS_PRIZES and hold getCount() names.
		String[] tabNames = {
				getString(R.string.prizeQuiz_quizzes),
				getString(R.string.prizeQuiz_pending),
                getString(R.string.prizeQuiz_myPrizes)};

		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			// Create a tab named from tabNames with a custom view, and use
			// this Activity as its TabListener.
			actionBar.addTab(actionBar.newTab()
					.setText(tabNames[i])
					.setTabListener(this)
					.setCustomView(customTabView(tabNames[i])));
		}

	}
        
        /**
         * Builds the view used in place of each tab's default label: single-line, centered, white
         * 16 sp text in the regular font from FontCache, filling the tab's height.
         */
        private TextView customTabView(String text) {
        ToKnowTextView tv = new ToKnowTextView(this);
        tv.setTypeface(FontCache.get("fonts/RobotoSlab-Regular.ttf", getApplicationContext()));
        tv.setText(text);
        tv.setTextSize(16);
        tv.setTextColor(getResources().getColor(R.color.white_color));
        tv.setSingleLine(true);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		currentPos = tab.getPosition();
		// Each tab replaces the prizeQuiz_header title set in onCreate with its own section name.
		if (currentPos == POS_QUIZZES) {
			actionBar.setTitle(getString(R.string.prizeQuiz_quizzes));
		}
		if (currentPos == POS_PENDING) {
			actionBar.setTitle(getString(R.string.prizeQuiz_pending));
		}
		if (currentPos == POS_PRIZES) {
			actionBar.setTitle(getString(R.string.prizeQuiz_myPrizes));
		}
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// The flag is cleared before refreshing, so a later resume does not reload again.
		// onResumeFragments runs at the point where the fragments are resumed, so they are
		// attached when refreshAll is called.
		if (((AppData) getApplication()).refreshQuizList()) {
			((AppData) getApplication()).setRefreshQuizList(false);
			// A fragment that the pager has not made yet is still null and is skipped.
			if (mSectionsPagerAdapter.companyQuizzesFragment != null) {
				mSectionsPagerAdapter.companyQuizzesFragment.refreshAll();
			}
			if (mSectionsPagerAdapter.companyPendingFragment != null) {
				mSectionsPagerAdapter.companyPendingFragment.refreshAll();
			}
			if (mSectionsPagerAdapter.companyPrizesFragment != null) {
				mSectionsPagerAdapter.companyPrizesFragment.refreshAll();
			}
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public static class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Set when the pager makes or restores the fragment, so each stays null until then.
		 */
		CompanyQuizzesFragment companyQuizzesFragment;
		CompanyPendingFragment companyPendingFragment;
		CompanyPrizesFragment companyPrizesFragment;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The pager calls getItem only when it has no fragment for a position, so each new
		 * fragment replaces the stored reference.
		 */
		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			switch (i) {
			case POS_QUIZZES:
				companyQuizzesFragment = new CompanyQuizzesFragment();
                                fragment = companyQuizzesFragment;
				break;
			case POS_PENDING:
				companyPendingFragment = new CompanyPendingFragment();
                                fragment = companyPendingFragment;
				break;
			case POS_PRIZES:
				companyPrizesFragment = new CompanyPrizesFragment();
                                fragment = companyPrizesFragment;
				break;
			// Positions outside 0 to 2 would get a PlayFragment, but getCount keeps the pager
			// within that range.
			default:
				fragment = new PlayFragment();
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int i) {
			// A recreated pager reuses its restored fragments without getItem, so the fields are set here too.
			Fragment fragment = (Fragment) super.instantiateItem(container, i);
			if (i == POS_QUIZZES) companyQuizzesFragment = (CompanyQuizzesFragment) fragment;
			if (i == POS_PENDING) companyPendingFragment = (CompanyPendingFragment) fragment;
			if (i == POS_PRIZES) companyPrizesFragment = (CompanyPrizesFragment) fragment;
			return fragment;
		}

		/**
		 * Must match the number of tab names built in onCreate and the POS_ constants.
		 */
		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

	}

}
