/*
 * Shows the user's Facebook friends who use the app but are not yet app friends, and lets the user
 * send friend requests one by one or all at once. onCreate first asks the app's server for the
 * current app friends through GetData. When that reply arrives, getAllFacebookUsers runs an FQL
 * query through the Facebook SDK, and buildFacebookList drops anyone whose uid appears in the
 * server reply. Each kept row starts with no picture, and a GetFbPic task fills it in later by row
 * position. The arrays facebookName, facebookId, facebookImg and notMyFriends carry the Facebook
 * result between the callbacks, the menu and the list.
 */
package is.obderen.toknow;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsActivy extends Activity {

    /**
     * Parallel arrays filled from the same FQL row, so index i in all three describes one person.
     * facebookName stays null until the query has answered, and both the menu and
     * getAllFacebookUsers test for that.
     */
    String[] facebookName;
    String[] facebookId;
    String[] facebookImg;
    /**
     * Facebook ids of the listed people, packed from index 0 in list order. The array is sized to
     * all Facebook results, so any slots after the last listed person stay null.
     */
    String[] notMyFriends;
    /**
     * Rows bound to the adapter; GetFbPic writes each downloaded bitmap into the row at its
     * position.
     */
    ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
    // The from vector must be the same as the indexes of to
    String[] from = { "name", "email", "id", "img"};
    /**
     * Rows built in this class set only name, id and img, so the email view gets no value from
     * them.
     */
    int[] to = { R.id.name, R.id.email, R.id.id, R.id.img };
    ExtendedSimpleAdapter adapter = null;
    ListView listView;
    Context context;
    // Stays empty when the server's reply is not a list, so every Facebook friend is offered.
    JSONArray allMyFacebookFriends = new JSONArray();
    /**
     * Kept so the Facebook callback can reveal a menu item once the friends are known.
     */
    private Menu mOptionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_friends);

        // change font face to action bar title
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = (TextView) findViewById(titleId);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
        actionBarTitle.setTypeface(font);

        context = this;

        final ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.facebookFriends_header));

        // With no connection the list is hidden and nothing is fetched. facebookName stays null,
        // so the add-all menu item stays hidden too.
        if (!ValueHandler.isConnected(this))
        {
            findViewById(R.id.facebook_friends_lv_friends).setVisibility(View.GONE);
            TextView tvEmpty = (TextView) findViewById(R.id.facebook_friends_tv_empty);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(getString(R.string.handler_noInternet));
        }
        else
        {
            //Get all my friends from the server
            ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(5);
            data.add(new BasicNameValuePair("getMyFacebookFriends", "true"));
            // The stored user id falls back to 0 when none has been saved.
            data.add(new BasicNameValuePair("uid", Integer.toString(getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0))));

            // onProgressUpdate runs on the main thread with the server reply. The Facebook query
            // starts from there whether or not the reply parsed as a JSON array.
            new GetData(this) {
                @Override
                protected void onProgressUpdate(String... string) {

                    try {
                        allMyFacebookFriends = new JSONArray(string[0]);
                        System.out.println(allMyFacebookFriends.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //Start after the app friends have been found
                    getAllFacebookUsers();
                }
            }.execute(data);
        }

    }

    /**
     * Saves the built rows under "aList", the key onRestoreInstanceState reads back.
     */
    @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Save the loaded list
      outState.putSerializable("aList", aList);

    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(outState);
  }

  /**
   * Runs after onCreate. Because facebookName starts null in a new instance, buildFacebookList
   * later clears and refills whatever list aList then holds.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    // Restore state members from saved instance
    aList =   (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("aList");
  }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        getMenuInflater().inflate(R.menu.facebook, menu);
        // the friends may have been listed before the menu was made
        menu.findItem(R.id.action_add_all).setVisible(facebookName != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the add-all item opens the confirmation; every selection still returns true as
        // handled.
        if (item.getItemId() == R.id.action_add_all)
        {

            ConfirmDialog dialog = new ConfirmDialog(this)
            {
                @Override
                protected void onYes()
                {
                    //Build a list of Facebook friends that are not yet app friends to request
                    JSONArray sendFriendRequests = new JSONArray();

                    // Stops at the array end or the first null slot. For example, 5 Facebook
                    // results of which 2 are already app friends give 3 ids followed by 2 nulls,
                    // so 3 ids are sent.
                    for (int i = 0; i < notMyFriends.length && notMyFriends[i] != null; i++)
                    {
                        sendFriendRequests.put(notMyFriends[i]);
                    }


                    ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(5);
                    data.add(new BasicNameValuePair("addFacebookFriend", "true"));
                    data.add(new BasicNameValuePair("uid", Integer.toString(getApplicationContext().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0))));
                    // All ids go in one request as JSON array text, such as ["11","22"], under
                    // addAll.
                    data.add(new BasicNameValuePair("addAll", sendFriendRequests.toString()));

                    // The reply is ignored. The task is given the application context, which
                    // outlives this activity as it finishes just below.
                    new GetData(getApplicationContext()){
                        @Override
                        protected void onProgressUpdate(String... string) {
                        }
                    }.execute(data);

                    dismiss();
                    FacebookFriendsActivy.this.finish();
                }
                @Override
                protected void onNo()
                {
                    dismiss();
                }
            };

            dialog.setTitle(getString(R.string.facebookFriends_dialogHeader));
            dialog.show();
        }

        return true;
    }


    /**
     * Queries Facebook only while facebookName is null. Later calls rebuild the list from the
     * arrays already held.
     */
    public void getAllFacebookUsers()
    {
        if (facebookName == null) {
            //We need facebook to query the facebook server

            String fqlQuery = "SELECT uid, name, pic_square FROM user WHERE is_app_user "
                    + " AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
            Bundle params = new Bundle();
            params.putString("q", fqlQuery);
            Session session = Session.getActiveSession();
            // The FQL text goes as parameter q to the /fql Graph endpoint under the active
            // session, and the callback runs when the request completes.
            Request request = new Request(
                    session,
                    "/fql",
                    params,
                    HttpMethod.GET,
                    new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            Log.i("",
                                    "Result: " + response.toString());
                            try {
                                // A null graph object, or a menu that has not been created yet,
                                // ends in the NullPointerException catch below, after which the
                                // list is still built.
                                GraphObject graphObject = response.getGraphObject();
                                JSONObject jsonObject = graphObject.getInnerJSONObject();
                                Log.d("data", jsonObject.toString(0));
                                JSONArray array = jsonObject.getJSONArray("data");
                                facebookName = new String[array.length()];
                                facebookId = new String[array.length()];
                                facebookImg = new String[array.length()];
                                // Each row must carry name, uid and pic_square. A missing field
                                // throws JSONException and leaves the later slots null.
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject row = array.getJSONObject(i);
                                    facebookName[i] = row.getString("name");
                                    facebookId[i] = row.getString("uid");
                                    facebookImg[i] = row.getString("pic_square");
                                }

                                // Reveals the menu's first item now that friends are known. If the
                                // menu is created later, onCreateOptionsMenu shows it instead.
                                mOptionsMenu.getItem(0).setVisible(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }catch (NullPointerException e2){
                                e2.printStackTrace();
                            }
                            // A failed query lists nobody, so the empty text shows.
                            if (facebookName == null)
                                facebookName = facebookId = facebookImg = new String[0];
                            // Runs after both success and failure, so the screen always leaves its
                            // loading state.
                            buildFacebookList();
                        }
                    }
            );
            // Runs the query without blocking; the list appears only from the callback.
            Request.executeBatchAsync(request);
        }
        else
        {
            //Show the content if it has already been downloaded
            buildFacebookList();
        }

    }

    // Lists the Facebook friends that are not yet app friends; their pictures are loaded in the background
    private void buildFacebookList(){
        // Clearing first stops a rebuild from duplicating rows, because the adapter keeps using
        // this same list object.
        aList.clear();
        int position = 0;
        // Sized for the case where nobody is skipped. position counts the filled slots and is also
        // each kept person's row index in aList.
        notMyFriends = new String[facebookId.length];

        for (int i = 0; i < facebookName.length; i++) {
            boolean skip = false;
            // Linear search of the server's friends for this Facebook uid. An entry that is not an
            // object with a uid string is logged and counts as no match. For example, Facebook
            // rows A, B and C, with B on the server, give A at row 0 and C at row 1.
            for (int j = 0; j < allMyFacebookFriends.length(); j++) {
                try {
                    if (allMyFacebookFriends.getJSONObject(j).getString("uid").equals(facebookId[i])) {
                        skip = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!skip) {
                // Holds all elements for a person
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("name", facebookName[i]);
                hm.put("id", facebookId[i]);
                // Starts empty; GetFbPic later replaces it with the bitmap for this row.
                hm.put("img", "");
                aList.add(hm);
                notMyFriends[position] = facebookId[i];

                GetFbPic getFbPic = new GetFbPic();
                // The row index travels with the picture URL so the finished task knows which row
                // to update. It must be taken before position is increased.
                getFbPic.execute(facebookImg[i], Integer.valueOf(position));
                position++;
            }
        }

        // The adapter and listeners are set up only once. Later calls refresh the shared aList
        // through notifyDataSetChanged.
        if (adapter == null) {

            adapter = new ExtendedSimpleAdapter(
                    getBaseContext(),
                    aList,
                    R.layout.activity_facebook_friends_row,
                    from,
                    to) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    final ImageButton imgButton = (ImageButton) view.findViewById(R.id.btn_facebook_friend_add);
                    // Not focusable, so taps on the rest of the row still reach the list's item
                    // click listener.
                    imgButton.setFocusable(false);
                    imgButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //Try to add friend if the ID exists
                            imgButton.setBackgroundResource(R.drawable.navigation_accept);
                            // Reads the Facebook id of the captured row and sends it as uid2 in
                            // the same addFacebookFriend call the add-all path uses. The button
                            // has already switched to the accept image, and the reply is only
                            // printed.
                            final String uid2 = (String)aList.get(position).get("id");
                            ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(5);
                            data.add(new BasicNameValuePair("addFacebookFriend", "true"));
                            data.add(new BasicNameValuePair("uid", Integer.toString(getApplicationContext().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0))));
                            data.add(new BasicNameValuePair("uid2", uid2));
                            System.out.println(uid2);

                            new GetData(getApplicationContext()){
                                @Override
                                protected void onProgressUpdate(String... string) {

                                    System.out.println(string[0]);
                                }
                            }.execute(data);

                        }
                    });
                    return view;
                }
            };

            listView = (ListView) findViewById(R.id.facebook_friends_lv_friends);
            // Handles only an empty Facebook result. The aList check further down also hides the
            // list when every person was filtered out.
            if (facebookName.length <= 0)
            {
                //Show text if there are no Facebook users
                findViewById(R.id.facebook_friends_tv_empty).setVisibility(View.VISIBLE);

                //Hide list view if there are no Facebook users
                listView.setVisibility(View.GONE);
            }

            listView.setAdapter(adapter);
            // Click event for single list row
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v,
                                        int position, long arg3) {
                    // Use findViewById because v is a box from list
                    String uid = ValueHandler.getString((TextView) v.findViewById(R.id.id));

                    Intent nextActivity = new Intent(
                            getApplicationContext(), UserActivity.class);
                    nextActivity.putExtra("facebookID", uid);

                    startActivity(nextActivity);
                }
            });
        }

        adapter.notifyDataSetChanged();

        // For example, 3 Facebook results that are all already app friends leave aList empty, so
        // the empty text replaces the list.
        if (aList.size() == 0)
        {
            findViewById(R.id.facebook_friends_tv_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.facebook_friends_lv_friends).setVisibility(View.GONE);
        }
    }

    // Downloads a Facebook profile picture and puts it into the list row at the given position
    public class GetFbPic extends AsyncTask<Object, JSONArray, JSONArray> {
        /**
         * Set on the background thread and read in onPostExecute. A new task is made for each row,
         * so each bitmap belongs to one row.
         */
        Bitmap bmp = null;
        @Override
        protected JSONArray doInBackground(Object... params) {
            // Carries the row position only when the download succeeded; on failure it stays
            // empty.
            JSONArray json = new JSONArray();
            String url = (String) params[0];
            // The parameters come as the picture URL and then the Integer row position, in the
            // order buildFacebookList passes them.
            int nr = (Integer) params[1];
            try{
                URL newurl = new URL(url);
                InputStream in = newurl.openConnection().getInputStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
                json.put(nr);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            try {
                // Rows are only changed once the adapter exists to redraw them.
                if(adapter!=null){
                    // Throws JSONException on the empty array left by a failed download, so that
                    // row keeps its empty picture.
                    int number = result.getInt(0);

                    aList.get(number).put("img", bmp);

                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

    }

}
