/*
 * Shows a user's friend list fetched from the app's server page by page, and opens UserActivity
 * for a tapped friend. onCreate takes the uid from the intent or from saved state and, when no
 * rows are held, calls getAllFriends, which asks GetData for rows starting at the current list
 * size. addData turns each JSON object into a row map. refreshList binds aList to a single adapter
 * and sets an endless-scroll listener that fetches the next page for the same uid. aList and uid
 * are saved across recreation, so a restored screen shows its rows without fetching again.
 */
package is.obderen.toknow;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class FriendsActivity extends Activity
{
    /**
     * Its size is sent as startRow for the next page, so rows are only ever appended in the order
     * the server returns them.
     */
    ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
    // The from vector must be the same as the indexes of to
    String[] from = { "name", "email", "id", "img" };
    int[] to = { R.id.name, R.id.email, R.id.id, R.id.img };
    ExtendedSimpleAdapter adapter;
    /**
     * 0 when the activity was started without extras.
     */
    int uid;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        // change font face to action bar title
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = (TextView) findViewById(titleId);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
        actionBarTitle.setTypeface(font);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.friends_header));

        if (!ValueHandler.isConnected(this))
        {
            //Hide the list and show the no internet text
            findViewById(R.id.friends_lv_friends).setVisibility(View.GONE);
            TextView tvEmpty = (TextView) findViewById(R.id.friends_tv_empty);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(getString(R.string.handler_noInternet));
        }
        else
        {
            // On a fresh start, getInt also gives 0 when the uid key is absent from the extras.
            if (savedInstanceState == null)
            {
                Bundle extras = getIntent().getExtras();
                if (extras == null)
                    uid = 0;
                else
                    uid = extras.getInt("uid");
            }
            else
            {
                // The saved rows are taken here, so they are not fetched again below.
                uid = savedInstanceState.getInt("uid");
                aList = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("aList");
            }

            // For example, a restored list of 20 rows skips this, while an empty list shows the
            // loading indicator and fetches from row 0.
            if (aList.size() == 0)
            {
                ValueHandler.startLoadingList(this);
                // getting all friends
                getAllFriends(uid);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the loaded list
        savedInstanceState.putSerializable("aList", aList);
        // Saved so a restored screen keeps paging the same user.
        savedInstanceState.putInt("uid", uid);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        aList = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("aList");

        // Needed because onCreate builds no adapter when it finds restored rows.
        refreshList();
    }

    /**
     * startRow is the number of rows already held, so with 20 rows the server is asked for rows
     * from 20 onward.
     */
    private void getAllFriends(final int uid)
    {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
        data.add(new BasicNameValuePair("getAllFriends", "true"));
        data.add(new BasicNameValuePair("uid", Integer.toString(uid)));
        data.add(new BasicNameValuePair("startRow", Integer.toString(aList.size())));

        new GetData(this)
        {
            @Override
            protected void onProgressUpdate(String... string)
            {
                // context is GetData's field, the activity passed to its constructor.
                ValueHandler.stopLoadingList(context);
                // "[]" means there are no more rows, and the empty text is shown only if nothing
                // was ever loaded. Any other reply, including "NULL" from a failed request, goes
                // to addData.
                if (!string[0].equals("[]"))
                {
                    addData(string[0]);
                }
                else
                {
                    if (aList.size() == 0)
                    {
                        TextView tvEmpty = (TextView) findViewById(R.id.friends_tv_empty);
                        tvEmpty.setVisibility(View.VISIBLE);
                        tvEmpty.setText(getString(R.string.friends_emptyList));
                        findViewById(R.id.friends_lv_friends).setVisibility(View.GONE);
                    }
                }
            }
        }.execute(data);
    }

    /**
     * Each row is appended as soon as it is built, so rows parsed before a bad field are kept. A
     * JSONException is only logged, and refreshList runs in every case.
     */
    private void addData(final String list)
    {
        try
        {
            JSONArray json = new JSONArray(list);

            for (int i = 0; i < json.length(); i++)
            {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("name", json.getJSONObject(i).getString("name"));
                hm.put("email", json.getJSONObject(i).getString("email"));
                hm.put("img", StringToImage.stringToImage(json.getJSONObject(i).getString("img"), this));
                hm.put("id", json.getJSONObject(i).getInt("uid"));
                aList.add(hm);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        refreshList();
    }

    /**
     * The adapter is built once on the shared aList. The scroll and click listeners are set again
     * on each call, replacing the earlier ones.
     */
    private void refreshList()
    {
        final ListView listView = (ListView) findViewById(R.id.friends_lv_friends);
        
        // Create the adapter
        if (adapter == null)
        {
            adapter = new ExtendedSimpleAdapter(
                    this.getBaseContext(),
                    aList,
                    R.layout.activity_friends_row,
                    from,
                    to);

            listView.setAdapter(adapter);
        }

        // enable end-less list loading
        listView.setOnScrollListener(new EndlessScrollListener()
        {
            @Override
            protected void onLoad()
            {
                getAllFriends(uid);
            }
        });

        // Click event for single list row
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
            {
                // The row's id view holds the app uid as text, which is parsed back to an int for
                // UserActivity.
                int uid = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.id)));

                Intent nextActivity = new Intent(getApplicationContext(), UserActivity.class);
                nextActivity.putExtra("uid", uid);
                startActivity(nextActivity);
            }
        });

        adapter.notifyDataSetChanged();
    }
}
