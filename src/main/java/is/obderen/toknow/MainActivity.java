/*
 * Hosts the app's four main pages in a ViewPager tied to action-bar tabs, and keeps the swipe
 * position and tab selection in step through the page listener and onTabSelected. The selected tab
 * index in currentPos drives the action-bar title, whether the create menu item is visible, what
 * Back does and what a tab reselect refreshes. The options menu is styled through a reflective
 * LayoutInflater factory and routes to creation, refresh, settings, logout and help. Static fields
 * let other code ask whether the activity is between onStart and onStop and change the social tab
 * icon. onResumeFragments refreshes pages when AppData flags ask for it.
 */
package is.obderen.toknow;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.create.CreateActivity;
import is.obderen.toknow.login.LoginActivity;
import is.obderen.toknow.play.ActivitySelectToKnow;
import is.obderen.toknow.play.ActivitySelectUsers;
import is.obderen.toknow.play.company.ActivitySelectCompany;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

    /**
     * Page indexes shared by the pager adapter, the tab loop and the icon array; tabs are added in
     * this same order, so a tab's position equals its page number.
     */
    public static final int POS_PLAY = 0, POS_SOCIAL = 1, POS_CREATE = 2, POS_PROFILE = 3;

    /**
     * Static so setNotificationIcon can reach it without an instance; it is assigned in onCreate,
     * so that method needs onCreate to have run first.
     */
    public static ActionBar actionBar;

    public static boolean isSocialStarted = false;

    /**
     * Besides supplying pages, it holds the latest fragment for each tracked page, which
     * onResumeFragments and onActivityResult call into.
     */
    public SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;
    private Menu mOptionsMenu;


    /**
     * True from onStart until onStop; because it is static, every instance shares it, and isActive
     * reads it.
     */
    public static boolean active = false;


    @Override
    public void onStart(){
        super.onStart();
        active = true;
    }



    @Override
    public void onStop(){
        super.onStop();
        active = false;
    }

    public static boolean isActive(){
        return active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Create the adapter that will return a fragment for each of the
        // primary sections of the app.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Stored in the static field before the pager listener and the tabs are set up, since the
        // page listener and setNotificationIcon use it.
        actionBar = getActionBar();
        // Looks up the platform's own action bar title view by name so its font can be changed;
        // this relies on the platform exposing a view with that id in this window.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = (TextView) findViewById(titleId);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
        actionBarTitle.setTypeface(font);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setTitle(R.string.play_header);

        // Specify that we will be displaying tabs in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Set up the ViewPager, attaching the adapter and setting up a listener that keeps
        // the ViewPager's selection in sync with the action bar tabs.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different app sections, select the corresponding tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Icons are indexed by tab position, so this array needs at least getCount() entries in
        // POS_ order: play, social, create, profile.
        int[] icons = {R.drawable.av_play, R.drawable.social_group, R.drawable.content_edit, R.drawable.social_person};
        // For each of the sections in the app, add a tab to the action bar.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            // Create a tab with the section's icon and this Activity, which implements
            // the TabListener interface, as the listener for when this tab is selected.
            actionBar.addTab(
                            actionBar.newTab()
                                    .setIcon(icons[i])
                                    .setTabListener(this));
        }

        boolean pushRegistered = false;
        String deviceID = null;

        if(pushRegistered) {

            ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
            data.add(new BasicNameValuePair("pushbotsAdd", "true"));
            data.add(new BasicNameValuePair("deviceID", deviceID));
            SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
            data.add(new BasicNameValuePair("uid", Integer.toString(prefs.getInt("is.obderen.toknow.uid", 0))));
            GetData get = new GetData(this) {
                @Override
                protected void onProgressUpdate(String... values) {}


            };
            get.execute(data);
        }
    }



    /**
     * Any positive count shows the new-notification form of the social icon, and zero or less
     * restores the plain one; the count itself is not displayed.
     */
    public static void setNotificationIcon(int number) {

        if(number > 0) {
            actionBar.getTabAt(POS_SOCIAL).setIcon(R.drawable.social_group_new);

        } else {
            actionBar.getTabAt(POS_SOCIAL).setIcon(R.drawable.social_group);
        }


    }






    /**
     * The menu is kept in mOptionsMenu, which onTabSelected checks before touching titles and
     * onPrepareOptionsMenu uses to show or hide the create item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mOptionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);


        // Associate searchable configuration with the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        // Ties the search view to this activity's searchable configuration, fetched from
        // SearchManager by component name.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));



        LayoutInflater layoutInflater = getLayoutInflater();

        // Reset the inflater's factory flag so a custom factory can restyle the action menu items.
        try {
            // LayoutInflater accepts setFactory only once and throws IllegalStateException when
            // its private mFactorySet flag is already true. Clearing the flag here lets the
            // factory below be installed anyway. If the field does not exist, NoSuchFieldException
            // is caught and the menu keeps its default look.
            Field mFactorySet = LayoutInflater.class.getDeclaredField("mFactorySet");
            mFactorySet.setAccessible(true);
            mFactorySet.setBoolean(layoutInflater, false);
            getLayoutInflater().setFactory(new LayoutInflater.Factory() {
                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    // Only the action menu item view is built here; returning null for every other
                    // name hands creation back to the inflater's normal path.
                    if (name.equalsIgnoreCase("com.android.internal.view.menu.ActionMenuItemView")) {
                        LayoutInflater layout = LayoutInflater.from(context);

                        try {
                            final View view;
                            // A null prefix means createView needs the full class name, which the
                            // name check above guarantees.
                            view = layout.createView(name, null, attrs);

                            // The font and the 14 sp text size are applied in a posted runnable,
                            // so they run after inflation has returned rather than while the view
                            // is still being set up.
                            new Handler()
                                    .post(
                                            new Runnable() {
                                                public void run() {
                                                    Typeface font = Typeface.createFromAsset(getAssets(), "fonts/CabinSketch-Regular.ttf");
                                                    ((TextView) view).setTypeface(font);
                                                    ((TextView) view).setTextSize(14);
                                                }
                                            });
                            return view;
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
        } catch (InflateException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back from any page other than play returns to play. Only on the play page does it finish
        // this activity and open GoodByeActivity with FLAG_ACTIVITY_CLEAR_TOP.
        if(currentPos != POS_PLAY) {
            mViewPager.setCurrentItem(POS_PLAY);
        } else {
            finish();
            Intent nextActivity = new Intent(this, GoodByeActivity.class);
            nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextActivity);
        }
    }

    @Override
    public boolean onSearchRequested() {

        return super.onSearchRequested();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        Intent nextActivity;
        // Every branch, and any unmatched id, returns true, so no menu click reaches the
        // superclass handler.
        switch (item.getItemId()) {
            case R.id.action_create_new:
                nextActivity = new Intent(this, CreateActivity.class);
                startActivity(nextActivity);
                break;
            // Finds the social page by the tag that ValueHandler.makeFragmentName builds from the
            // pager id and position; the social page must already exist for refreshAll to be
            // called.
            case R.id.action_refresh:

                ((SocialFragment) getSupportFragmentManager().findFragmentByTag(ValueHandler.makeFragmentName(R.id.pager, POS_SOCIAL))).refreshAll();
                break;
            case R.id.action_terms:
                Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show();
                break;
            case R.id.action_settings:
                nextActivity = new Intent(this, SettingsActivity.class);
                // Request code 1 is the one onActivityResult checks; the settings result then
                // decides between going back to login and reloading the profile.
                startActivityForResult(nextActivity, 1);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.action_logout:
                // Logs out through SettingsActivity, opens login with FLAG_ACTIVITY_CLEAR_TOP, and
                // finishes this activity so Back does not return here.
                SettingsActivity.logout(this);
                Intent in = new Intent(this, LoginActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                finish();
                break;
            case R.id.action_help:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.quizapp.example"));
                startActivity(browserIntent);
                break;
        }
        return true;

    }

    /**
     * Index of the selected tab, starting at POS_PLAY; onBackPressed, onPrepareOptionsMenu and
     * onTabReselected all read it.
     */
    private int currentPos = 0;

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        currentPos = tab.getPosition();

        // Title and menu updates wait until onCreateOptionsMenu has stored the menu, so selections
        // made while onCreate adds the tabs skip this block; onCreate sets the starting title
        // itself.
        if(mOptionsMenu != null) {
            if(currentPos == POS_CREATE) {
                actionBar.setTitle(R.string.create_header);
            }

            if(currentPos == POS_PLAY) {
                actionBar.setTitle(R.string.play_header);
            }

            if(currentPos == POS_SOCIAL) {
                // Clear the new-notification icon
                actionBar.getTabAt(POS_SOCIAL).setIcon(R.drawable.social_group);

                //Mark notifications as seen
                ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
                // Marks notifications as seen, sending the stored uid and email; a missing uid
                // goes as 0 and a missing email as an empty string. onProgressUpdate is left
                // empty, so nothing here acts on what GetData reports.
                data.add(new BasicNameValuePair("setSeenTrue", "true"));
                SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
                data.add(new BasicNameValuePair("uid", Integer.toString(prefs.getInt("is.obderen.toknow.uid", 0))));
                data.add(new BasicNameValuePair("email", prefs.getString("is.obderen.toknow.email", "")));
                GetData get = new GetData(this) {
                    @Override
                    protected void onProgressUpdate(String... values) {}
                };
                get.execute(data);
                actionBar.setTitle(R.string.notification_header);
            }

            if(currentPos == POS_PROFILE) {
                actionBar.setTitle(R.string.myProfile_header);
            }
            // Rebuilding the menu runs onPrepareOptionsMenu, which shows the create item only on
            // the create page.
            supportInvalidateOptionsMenu();
        }
        // Moves the pager even when a tab was tapped directly, so tab and page stay matched in
        // both directions.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        // Reselecting the social tab reloads it; reselecting any other tab does nothing.
        switch(currentPos) {
            case POS_SOCIAL:
                //refresh social
                ((SocialFragment) getSupportFragmentManager().findFragmentByTag(ValueHandler.makeFragmentName(R.id.pager, POS_SOCIAL))).refreshAll();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so that the create item's visibility matches currentPos.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // getApplication returns the single application object, so flags that other activities set
        // on it are seen here when this one resumes.
        AppData appData = (AppData) getApplication();
        // Each flag is cleared before its refresh, so a request is handled once. The adapter
        // fields are set when the pager makes or restores a fragment, so a refresh is skipped
        // only while that fragment does not exist yet.
        if(appData.refreshSocial()) {
            appData.setRefreshSocial(false);
            if(mSectionsPagerAdapter.socialFragment != null) {
                mSectionsPagerAdapter.socialFragment.refreshAll();
            }
        }
        if(appData.refreshPlay()) {
            appData.setRefreshPlay(false);

            if(mSectionsPagerAdapter.playFragment != null) {
                mSectionsPagerAdapter.playFragment.refresh();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings request, code 1, with RESULT_OK is handled. Result 1 goes to login and
        // ends this activity, and result 2 reloads the profile. Any other value does nothing,
        // including a missing extra, which reads as 0.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                int result = data.getIntExtra("result",0);
                Intent nextActivity;
                switch (result) {
                    case 1:
                        nextActivity = new Intent(this, LoginActivity.class);
                        startActivity(nextActivity);
                        finish();
                        break;
                    case 2:
                        // Skipped when the profile page has not been created yet.
                        if(mSectionsPagerAdapter.profileFragment != null) {
                            mSectionsPagerAdapter.profileFragment.getInfoAboutUser();
                        }
                        break;
                }
            }
        }
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The item is looked up in mOptionsMenu, the menu stored by onCreateOptionsMenu; it is
        // visible only while currentPos is POS_CREATE.
        if(menu != null) {
            if (currentPos == POS_CREATE) {

                MenuItem item = mOptionsMenu.findItem(R.id.action_create_new);
                if (item != null) {
                    item.setVisible(true);
                }
            } else {
                MenuItem item = mOptionsMenu.findItem(R.id.action_create_new);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This handler and the ones below take a View, the signature a layout's onClick attribute
     * calls; each opens its own activity.
     */
    public void onToKnowClicked(View v) {
        Intent nextActivity = new Intent(this, ActivitySelectToKnow.class);
        startActivity(nextActivity);
    }

    public void onUsersClicked(View v) {
        Intent nextActivity = new Intent(this, ActivitySelectUsers.class);
        startActivity(nextActivity);
    }

    public void onCompanyClicked(View v) {
        Intent nextActivity = new Intent(this, ActivitySelectCompany.class);
        startActivity(nextActivity);
    }

    public void onCreateClicked(View v) {
        Intent nextActivity = new Intent(this, CreateActivity.class);
        startActivity(nextActivity);
        // Also moves the pager to the create page, so that page is showing when the user comes
        // back from CreateActivity.
        mViewPager.setCurrentItem(POS_CREATE);
    }

    public void viewMyFriends(View view) {
        Intent nextActivity = new Intent(this, FriendsActivity.class);
        SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
        // The uid extra is the stored user id, or 0 when none is saved.
        nextActivity.putExtra("uid", prefs.getInt("is.obderen.toknow.uid", 0));
        startActivity(nextActivity);
    }

    /**
     * Static, so it keeps no reference to the activity. It makes one fragment per page and
     * remembers the instances for the activity to call.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {

        PlayFragment playFragment;
        SocialFragment socialFragment;
        CreateFragment createFragment;
        ProfileFragment profileFragment;

        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case POS_PLAY:
                    playFragment = new PlayFragment();
                    return playFragment;
                case POS_SOCIAL:
                    socialFragment = new SocialFragment();
                    return socialFragment;
                case POS_CREATE:
                    createFragment = new CreateFragment();
                    return createFragment;
                case POS_PROFILE:
                    profileFragment = new ProfileFragment();
                    return profileFragment;

                // Any position outside 0 to 3 gets a PlayFragment that no field tracks.
                default:
                    return new PlayFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            // A recreated pager reuses its restored fragments without getItem, so the fields are set here too.
            Fragment fragment = (Fragment) super.instantiateItem(container, i);
            // The create page is not reassigned here, so createFragment is set only by getItem.
            if (i == POS_PLAY) playFragment = (PlayFragment) fragment;
            if (i == POS_SOCIAL) socialFragment = (SocialFragment) fragment;
            if (i == POS_PROFILE) profileFragment = (ProfileFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Four pages, matching the four POS_ constants and the four tab icons.
            return 4;
        }
    }


}
