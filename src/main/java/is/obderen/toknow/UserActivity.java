package is.obderen.toknow;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.play.ActivityAboutUserQuiz;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows another user's profile and quizzes, and lets the logged-in user change their friend status
 * with that user. The viewed user is known by uid, or by Facebook id when uid is 0.
 */
public class UserActivity extends Activity {

	public final static String UID = "uid";
	public final static String NAME = "name";
	public final static String EMAIL = "email";
	public final static String FRIENDS = "friends";
	public final static String NR_OF_FRIENDS = "nrOfFriends";
	public final static String SCORE = "score";
	public final static String IMAGE = "image";	

	ActionBar actionBar;
	String name = null;
	String img = null;
	int score = 0; 
	String friends;
	String facebookID = "";
	int uid, nrOfFriends;

	private Menu mOptionsMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		// Change the tab bar
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		// The title view belongs to the platform's own action bar layout, so it is found by
		// resource name rather than by an app id.
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);

		actionBar = getActionBar();
		// Requests a menu rebuild, which runs onCreateOptionsMenu and sets mOptionsMenu.
		this.invalidateOptionsMenu();

		// Set the context to this activity
		context = this;

		// If the activity is not running from before then get the data from last activity
		if(savedInstanceState == null) {

			// Get the extras from last activity
			Bundle extras = getIntent().getExtras();
			// Stopped again in the response callback of getInfoAboutUser.
			ValueHandler.startLoadingList(this);

			// Without extras no user is known
			if(extras == null) {
				// A uid of 0 means no uid is known; onResume then falls back to facebookID.
				uid = 0;
			} else if(extras.containsKey("facebookID")){
				// An empty Facebook id sends no request and leaves uid at its default.
				if(!extras.getString("facebookID").equals("")) {
					Log.d("EXTRAS", "");
					getInfoAboutUser(0, extras.getString("facebookID"));
					facebookID = extras.getString("facebookID");
					uid = 0;
				}
			} else { // else get the data from extras
				// getInt returns 0 when the key is absent, which makes onResume use the Facebook
				// path.
				uid = extras.getInt("uid");
				getInfoAboutUser(uid, "");
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Only reload when the quiz list has been flagged for a refresh
		if(((AppData) getApplication()).refreshQuizList()){
			((AppData) getApplication()).setRefreshQuizList(false);

			// Empty the list and the adapter so the user does not see the last list before new one loads.
			aList.clear();
			// Dropping the adapter makes refreshList build a new one over the cleared list, and an
			// empty list makes the next request start at row 0.
			adapter = null;

			// Get new elements into list
			if(uid != 0){
				getInfoAboutUser(uid, "");
			} else {
				getInfoAboutUser(0, facebookID);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Save an instance state of the activity.
		savedInstanceState.putString("name", name);
		savedInstanceState.putString("image",img);
		savedInstanceState.putString("friends", friends);
		savedInstanceState.putInt("nrOfFriends", nrOfFriends);
		savedInstanceState.putInt("uid", uid);
		savedInstanceState.putInt("score", score);
		savedInstanceState.putString("facebookID", facebookID);
		// These keys must match the ones read in onRestoreInstanceState.
		savedInstanceState.putSerializable("aList", aList);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		/*
		 * Restores the instance state so the user does not have to wait for the app to load 
		 */

		super.onRestoreInstanceState(savedInstanceState);

		name = savedInstanceState.getString("name");
		uid = savedInstanceState.getInt("uid");
		score = savedInstanceState.getInt("score");			
		img = savedInstanceState.getString("image");
		friends = savedInstanceState.getString("friends");
		nrOfFriends = savedInstanceState.getInt("nrOfFriends");
		facebookID = savedInstanceState.getString("facebookID", "");

		// if there is no internet connection
		if(!ValueHandler.isConnected(this)){

			// Offline: hide the quiz list and show the no-internet message in its place.
			ListView lv = (ListView) findViewById(R.id.user_lv_myquizzes);
			lv.setVisibility(View.GONE);
			TextView empty = (TextView) findViewById(R.id.user_tv_empty);
			empty.setVisibility(View.VISIBLE);
			empty.setText(getString(R.string.handler_noInternet));

			// Only reload the saved list if an adapter already exists
			if(adapter != null) {

				aList = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("aList");
				refreshList();
			}		
		} else {

			// Restore the saved list and the user info
			aList = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("aList");
			refreshList();
			// buildUserInfo needs name to be set, since it upper-cases it for the title. Without a
			// name the first reply went to the old activity, so the user is asked for again.
			if(name != null) {
				buildUserInfo();
			} else {
				getInfoAboutUser(uid, facebookID);
			}
		}
	}

	/**
	 * Request parameters for the friend actions, filled in onOptionsItemSelected and then by the
	 * action methods.
	 */
	ArrayList<NameValuePair> arrayFriend = new ArrayList<NameValuePair>(4);

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		mOptionsMenu = menu;

		// Get the user menu inflater to update menu-items in this part of the activity
		getMenuInflater().inflate(R.menu.friends, menu);

		// Change the fonts of action bar items
		LayoutInflater layoutInflater = getLayoutInflater();
		try {
			// A LayoutInflater accepts only one factory and setFactory throws
			// IllegalStateException once one is set. Clearing the private mFactorySet flag lets a
			// new factory be installed.
			Field mFactorySet = LayoutInflater.class.getDeclaredField("mFactorySet");
			mFactorySet.setAccessible(true);
			mFactorySet.setBoolean(layoutInflater, false);
			getLayoutInflater().setFactory(new LayoutInflater.Factory() {
				@Override
				public View onCreateView(final String name, final Context context, AttributeSet attrs) {
					// Only action bar menu item views are intercepted. Returning null for every
					// other name lets the inflater create those views as usual.
					if (name.equalsIgnoreCase("com.android.internal.view.menu.ActionMenuItemView")) {
						LayoutInflater inflater = LayoutInflater.from(context);
						try {
							final View view = inflater.createView(name, null, attrs);
							// The font is applied in a posted Runnable, so it runs after inflation
							// of the item has finished.
							new Handler().post( new Runnable() {
								@Override
								public void run() {
									// Change the font-type here if necessary
									Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Regular.ttf");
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

		// A reply (or a restored state) that came before the menu existed shows its item now
		if(friends != null) setCorrectMenuItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Parameters for the friend request sent to the server, fresh for each pick
		arrayFriend = new ArrayList<NameValuePair>(4);
		arrayFriend.add(new BasicNameValuePair("friends", "true"));
		arrayFriend.add(new BasicNameValuePair("uid", Integer.toString(uid)));
		// uid2 is the logged-in user's id from shared preferences. If no id is stored, the viewed
		// user's uid is used instead.
		arrayFriend.add(new BasicNameValuePair("uid2", Integer.toString(getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", uid))));

		// Each action asks for confirmation first. On yes, the menu items are swapped before the
		// request is sent, so the menu shows the new state without waiting for the server.
		switch(item.getItemId()) {

		// Send a friend request and show the waiting item instead of the add item
		case R.id.action_add_friend:

			ConfirmDialog dialogFriends;
			dialogFriends = new ConfirmDialog(this) {

				@Override
				protected void onYes() {

					MenuItem menuItem = mOptionsMenu.findItem(R.id.action_add_friend);
					if(menuItem!=null){
						menuItem.setVisible(false);
					}

					menuItem = mOptionsMenu.findItem(R.id.action_waiting_friend);
					if(menuItem!=null){
						menuItem.setVisible(true);
					}

					sendFriendRequest();

					this.dismiss();
				}
			};
			dialogFriends.setTitle(getString(R.string.aboutUser_dialogAddFriend1) + " " + name + " "+ getString(R.string.aboutUser_dialogAddFriend2));
			dialogFriends.show();

			break;

			// Remove the friend and show the add item instead of the remove item
		case R.id.action_remove_friend:

			dialogFriends = new ConfirmDialog(this) {

				@Override
				protected void onYes() {
					MenuItem menuItem = mOptionsMenu.findItem(R.id.action_remove_friend);
					if(menuItem!=null){
						menuItem.setVisible(false);
					}

					menuItem = mOptionsMenu.findItem(R.id.action_add_friend);
					if(menuItem!=null){
						menuItem.setVisible(true);
					}

					removeFromFriends();

					this.dismiss();
				}
			};

			dialogFriends.setTitle(getString(R.string.aboutUser_dialogRemoveFriend1) + " " + name + " " + getString(R.string.aboutUser_dialogRemoveFriend2));
			dialogFriends.show();	
			break;

			// Accept the friend request and show the remove item instead of the accept item
		case R.id.action_accept_friend:

			dialogFriends = new ConfirmDialog(this) {

				@Override
				protected void onYes() {
					MenuItem menuItem = mOptionsMenu.findItem(R.id.action_accept_friend);
					if(menuItem!=null){
						menuItem.setVisible(false);
					}

					menuItem = mOptionsMenu.findItem(R.id.action_remove_friend);
					if(menuItem!=null){
						menuItem.setVisible(true);
					}

					acceptFriendRequest();

					this.dismiss();
				}
			};
			dialogFriends.setTitle(getString(R.string.aboutUser_dialogAcceptFriend) + " " + name);
			dialogFriends.show();

			break;

			// Cancel the sent friend request and show the add item instead of the waiting item
		case R.id.action_waiting_friend:

			dialogFriends = new ConfirmDialog(this) {

				@Override
				protected void onYes() {
					MenuItem menuItem = mOptionsMenu.findItem(R.id.action_waiting_friend);
					if(menuItem!=null){
						menuItem.setVisible(false);
					}

					menuItem = mOptionsMenu.findItem(R.id.action_add_friend);
					if(menuItem!=null){
						menuItem.setVisible(true);
					}

					cancelFriendRequest();

					this.dismiss();
				}
			};
			dialogFriends.setTitle(getString(R.string.aboutUser_dialogCancelFriend1)+ " " +name + getString(R.string.aboutUser_dialogCancelFriend2));
			dialogFriends.show();

			break;
		}

		return true;
	}

	private void cancelFriendRequest(){

		// Local status values read by setCorrectMenuItem: "false", "true", "pending" and
		// "waiting". This is set right away, not from the server reply.
		friends = "false";	

		arrayFriend.add(new BasicNameValuePair("cancel", "cancel"));
		new GetData(this){

			@Override
			protected void onProgressUpdate(String... string) {
			}

		}.execute(arrayFriend);
	}

	private void removeFromFriends(){

		friends = "false";	

		arrayFriend.add(new BasicNameValuePair("remove", "remove"));
		new GetData(this){

			@Override
			protected void onProgressUpdate(String... string) {
				System.out.println(string[0]);
			}

		}.execute(arrayFriend);
	}

	private void acceptFriendRequest(){

		friends = "true";		

		arrayFriend.add(new BasicNameValuePair("accept", "accept"));

		new GetData(this){

			@Override
			protected void onProgressUpdate(String... string) {
			}

		}.execute(arrayFriend);
	}	

	private void sendFriendRequest(){

		friends = "waiting";	

		arrayFriend.add(new BasicNameValuePair("add", "add"));
		new GetData(this){

			@Override
			protected void onProgressUpdate(String... string) {
			}

		}.execute(arrayFriend);
	}

	public void viewUser(View v){
		Intent intent = new Intent(this, FriendsActivity.class);
		intent.putExtra("uid", uid);
		startActivity(intent);
	}
	
	/**
	 * Requests the user's profile and quizzes, identified either by uid (when not 0) or by
	 * Facebook id. startRow is the number of rows already loaded, so the server returns only later
	 * rows. It is 0 after onResume clears the list.
	 */
	private void getInfoAboutUser(final int uid, String facebookID){
		
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
		
		data.add(new BasicNameValuePair("getInfoAboutUserAllGames", "true"));

		if(uid!=0){ // if the uid is set then there is no fb id
			data.add(new BasicNameValuePair("uid", Integer.toString(uid)));
		}	

		// add start row to list
		data.add(new BasicNameValuePair("startRow", Integer.toString(aList.size())));

		if(!facebookID.equals("")){ // if this is a facebook user
			data.add(new BasicNameValuePair("facebookID", facebookID));
		}	

		// Add the id of the logged in user
		data.add(new BasicNameValuePair("uid2", Integer.toString(getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", uid))));

		new GetData(this){

			@Override
			protected void onProgressUpdate(String... string) {

				System.out.println(string[0]);

				ValueHandler.stopLoadingList(context);
				try {
					JSONArray json = new JSONArray(string[0]);
					// The reply holds the user at index 0, the friend status at index 1 and
					// quizzes from index 2. User info is applied when both entries are present, or
					// on the first load while name is still null.
					if(json.length() >= 2 || name == null){
						setUserInfo(string[0]);	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				// Empty list update - tell the user that the list is empty
				if(aList.size() == 0){
					TextView empty = (TextView) findViewById(R.id.user_tv_empty);
					empty.setVisibility(View.VISIBLE);
					empty.setText(getString(R.string.aboutUser_emptyList));
				}
			}
		}.execute(data);	
	}
	
	/**
	 * Parses a reply such as
	 * [{"name":"A","img":"...","nrOfFriends":3,"score":40},{"friends":"true"},{"title":"Q","qid":7,...}].
	 * Rows are appended to aList and never replace it.
	 */
	private void setUserInfo(String string){

		JSONArray json;
		try {

			json = new JSONArray(string);
			name = json.getJSONObject(0).getString(NAME);
			// The image is read from the key "img", not from the IMAGE constant.
			img = json.getJSONObject(0).getString("img");
			friends = json.getJSONObject(1).getString(FRIENDS);
			nrOfFriends = json.getJSONObject(0).getInt(NR_OF_FRIENDS);
			score = json.getJSONObject(0).getInt(SCORE);
			// A page opened by Facebook id learns the viewed user's uid here.
			uid = json.getJSONObject(0).getInt(UID);

			// The quizzes start at index 2
			for(int i=2; i<json.length(); i++){
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("title", json.getJSONObject(i).getString("title")); 
				// Every row gets the viewed user as author.
				hm.put("author", name); 
				hm.put("qid", json.getJSONObject(i).getInt("qid"));
				hm.put("time", ValueHandler.getDateString(json.getJSONObject(i).getString("time")));			
				hm.put("numOfPlays", json.getJSONObject(i).getInt("numOfPlays"));
				hm.put("ratingUps", json.getJSONObject(i).getInt("ratingUps"));
				hm.put("ratingDowns", json.getJSONObject(i).getInt("ratingDowns"));
				hm.put("hasPassword", json.getJSONObject(i).getInt("hasPassword"));

				// Only password-protected quizzes get a lock bitmap.
				if(json.getJSONObject(i).getInt("hasPassword") == 1) {
					hm.put("lock", BitmapFactory.decodeResource(getResources(), R.drawable.locked));
				}

				aList.add(hm);				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// These run even if parsing stopped partway, using whatever fields were set before the
		// error.
		buildUserInfo();
		refreshList();
	}
	
	private void buildUserInfo(){

		TextView name_txt = (TextView)findViewById(R.id.user_tv_name);
		TextView score_txt = (TextView)findViewById(R.id.user_tv_score);
		TextView friends_txt = (TextView)findViewById(R.id.user_tv_friends);
		ImageView img_view = (ImageView)findViewById(R.id.user_iv_profilepicture);

		// Change the title of the Action bar to the users name
		actionBar.setTitle(name.toUpperCase());

		name_txt.setText(name);
		System.out.println(score);
		score_txt.setText(getString(R.string.myProfile_score) + " " + score);
		friends_txt.setText(nrOfFriends +" "+getString(R.string.myProfile_friends));	
		// stringToImage can return null, which leaves the image view empty.
		Bitmap image = StringToImage.stringToImage(img, this);
		img_view.setImageBitmap(image);

		// Show the menu item that matches the friend status with this user
		setCorrectMenuItem();
	}
	
	/**
	 * Only makes the item matching the status visible and never hides the others. The
	 * NullPointerException catch covers a reply that arrives before the menu exists, or a null
	 * status.
	 */
	private void setCorrectMenuItem(){
		
		try{
			if(friends.equals("false")){
				MenuItem addItem = mOptionsMenu.findItem(R.id.action_add_friend);
				if(addItem!=null){
					addItem.setVisible(true);
				}
			}
	
			if(friends.equals("true")){
				MenuItem removeItem = mOptionsMenu.findItem(R.id.action_remove_friend);
				if(removeItem!=null){
					removeItem.setVisible(true);
				}
			}
			if(friends.equals("pending")){
				MenuItem acceptItem = mOptionsMenu.findItem(R.id.action_accept_friend);
				if(acceptItem!=null){
					acceptItem.setVisible(true);
				}
			}
			if(friends.equals("waiting")){
				MenuItem waitingItem = mOptionsMenu.findItem(R.id.action_waiting_friend);
				if(waitingItem!=null){
					waitingItem.setVisible(true);
				}
			}
		} catch(NullPointerException e) {
			e.printStackTrace();
		}

	}
	
	ExtendedSimpleAdapter adapter;
	Context context;
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	/**
	 * from and to are paired by index, so both arrays must keep the same length and order.
	 */
	String from[] = {"title", "time", "qid", "author", "ratingUps", "ratingDowns", "numOfPlays", "hasPassword", "lock"};
	int to[] = {R.id.title, R.id.time, R.id.qid, R.id.author, R.id.rating_ups, R.id.rating_downs, R.id.numOfPlays, R.id.hasPassword, R.id.lock};
	
	private void refreshList() {

		ListView lv = (ListView) findViewById(R.id.user_lv_myquizzes);
		// The adapter is created once over aList. Later updates change aList in place and rely on
		// notifyDataSetChanged.
		if (adapter == null) {
			adapter = new ExtendedSimpleAdapter(getBaseContext(), aList, R.layout.fragment_quizlistuser_row, from, to);
			lv.setAdapter(adapter);
		}

		// The click listener is replaced on every refresh.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
				String author = name;
				// Values are read back from the row's text views, so the qid, numOfPlays, rating
				// and hasPassword views must hold integer text. Otherwise parseInt throws
				// NumberFormatException.
				final int qid = Integer.parseInt(ValueHandler.getString((TextView)v.findViewById(R.id.qid)));
				String title = ValueHandler.getString((TextView)v.findViewById(R.id.title));		//Get data from clicked item
				int numOfPlays = Integer.parseInt(ValueHandler.getString((TextView)v.findViewById(R.id.numOfPlays)));
				String time = ValueHandler.getString((TextView)v.findViewById(R.id.time));
				int ratingUps = Integer.parseInt(ValueHandler.getString((TextView)v.findViewById(R.id.rating_ups)));
				int ratingDowns = Integer.parseInt(ValueHandler.getString((TextView)v.findViewById(R.id.rating_downs)));
				final int hasPassword = Integer.parseInt(ValueHandler.getString((TextView)v.findViewById(R.id.hasPassword)));

				final Intent next = new Intent(getApplicationContext(), ActivityAboutUserQuiz.class);
				// This is the viewed user's uid, learned from the reply for a user opened by Facebook id.
				next.putExtra("uid", uid);
				next.putExtra("title", title);													//Put extra data on Intent
				next.putExtra("author", author);
				next.putExtra("qid", qid);
				next.putExtra("numOfPlays", numOfPlays);
				next.putExtra("time", time);
				next.putExtra("ratingUps", ratingUps);
				next.putExtra("ratingDowns", ratingDowns);

				// A hasPassword of 0 opens the quiz directly. Any other value asks for a password,
				// which the server checks.
				if (hasPassword == 0) {
					startActivity(next);
				} else {
					final Dialog dialogUserQuizPassword = new Dialog(context);
					dialogUserQuizPassword.setContentView(R.layout.dialog_userquizpassword);
					dialogUserQuizPassword.setTitle(title);
					dialogUserQuizPassword.setCancelable(true);

					final EditText password = (EditText) dialogUserQuizPassword.findViewById(R.id.userQuizPassword_et_password);

					LinearLayout enter = (LinearLayout) dialogUserQuizPassword.findViewById(R.id.userQuizPassword_ll_enter);
					enter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//enter password in dialog
							final ProgressDialog progress = ProgressDialog.show(context, null, getString(R.string.userQuiz_progressPassword), true);
							((TextView) progress.findViewById(android.R.id.message)).setTextColor(getResources().getColor(R.color.text_primary_dark));
							ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(12);
							data.add(new BasicNameValuePair("checkUserQuizPassword", "true"));
							data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
							data.add(new BasicNameValuePair("password", ValueHandler.getString(password)));
							new GetData(getApplicationContext()){
								@Override
								protected void onProgressUpdate(String... string) {
									System.out.println(string[0]);
									// The server replies with the literal text "true" when the
									// password matches.
									if (string[0].equals("true")) {
										progress.dismiss();
										dialogUserQuizPassword.dismiss();
										startActivity(next);
									} else {
										progress.dismiss();
										Toast.makeText(context, context.getString(R.string.userQuiz_incorrectPassword), Toast.LENGTH_SHORT).show();
									}
								}
							}.execute(data);	
						}
					});

					LinearLayout cancel = (LinearLayout) dialogUserQuizPassword.findViewById(R.id.userQuizPassword_ll_cancel);
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogUserQuizPassword.dismiss();
						}
					});

					dialogUserQuizPassword.show();
				}
			}
		});
		adapter.notifyDataSetChanged();
	}
}
