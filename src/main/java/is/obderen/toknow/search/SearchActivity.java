/*
 * Hosts a two-page search screen whose pages are kept in step with two action bar tabs: page 0
 * builds a UserSearchFragment, page 1 a QuizSearchFragment. Swiping selects the matching tab, and
 * selecting a tab moves the pager, so either control drives the other.
 */
package is.obderen.toknow.search;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import is.obderen.toknow.R;

/**
 * The searchable activity: users found on page 0, quizzes on page 1. Both pages read the query
 * from this activity's ACTION_SEARCH intent.
 */
public class SearchActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * UserSearchFragment turns to the quiz page when no user matches.
	 */
	ViewPager mViewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);

		final ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.search_header);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// getItem is called only when the fragment manager holds no page for that position yet.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int i) {
				if (i == 0) {
					return new UserSearchFragment();
				}
				return new QuizSearchFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		// Keeps the tab bar on the page a swipe lands on.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tabs are added in page order because onTabSelected uses a tab's position as the pager
		// index. If these two lines were swapped, the user list would show under the quiz tab.
		actionBar.addTab(actionBar.newTab().setText(R.string.search_user).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.search_quiz).setTabListener(this));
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
