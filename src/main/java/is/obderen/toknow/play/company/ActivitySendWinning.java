/*
 * Lets the signed-in user pick one of their friends and send them the prize of a quiz. onCreate
 * reads the user id from shared preferences and the quiz id from the launching intent, then
 * getAllFriends fetches friend rows page by page into aList. addData parses each JSON page and
 * refreshList binds aList to the list view, wiring endless scrolling back to getAllFriends and a
 * confirm dialog on each row tap. Confirming calls sendPrize, which posts giver, receiver and quiz
 * ids, flags app data for refresh, returns a result and finishes. aList is saved across recreation
 * so restored rows are not fetched again.
 */
package is.obderen.toknow.play.company;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.AppData;
import is.obderen.toknow.EndlessScrollListener;
import is.obderen.toknow.ExtendedSimpleAdapter;
import is.obderen.toknow.GetData;
import is.obderen.toknow.R;
import is.obderen.toknow.StringToImage;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ActivitySendWinning extends Activity {

	/**
	 * Controller for send winning activity.
	 */

	// List to hold values.
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();

	// What should be in the view.
	String[] from = { "name", "email", "id", "img" };
	/**
	 * Parallel to from: each key is shown in the view at the same index, so "id" lands in R.id.id,
	 * which the click handler later reads back as the friend's user id.
	 */
	int[] to = { R.id.name, R.id.email, R.id.id, R.id.img };

	/**
	 * Created once in refreshList over aList itself, so later pages appended to aList appear after
	 * notifyDataSetChanged.
	 */
	ExtendedSimpleAdapter adapter;

	// For dialogs.
	Context context;

	/**
	 * Signed-in user's id, 0 when none is stored; sent as the giver and used to page the friend
	 * list.
	 */
	int uid;
	/**
	 * Quiz whose prize is sent, taken from the intent extra, 0 if absent.
	 */
	int qid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_winning);

		// Set typeface in action bar.
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.aboutPrizeQuiz_sendPrize));

		// Check if user is connected to the internet.
		if (!ValueHandler.isConnected(this)) {
			// Offline: the list is hidden and the no-internet text shown; uid and qid stay 0 and
			// no request is made.
			findViewById(R.id.friends_lv_friends)
					.setVisibility(View.GONE);
			TextView tvEmpty = (TextView) findViewById(R.id.friends_tv_empty);
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText(getString(R.string.handler_noInternet));
		} else {
			SharedPreferences settings = getSharedPreferences(
					"is.obderen.toknow", Context.MODE_PRIVATE);
			uid = settings.getInt("is.obderen.toknow.uid", 0);

			// If list is already filled, or rows are restored from saved state, it will not get more info.
			if (aList.size() == 0 && (savedInstanceState == null || ((ArrayList<?>) savedInstanceState.getSerializable("aList")).isEmpty())) {
				// The loading indicator stays until the first reply reaches onProgressUpdate.
				ValueHandler.startLoadingList(this);
				getAllFriends(uid);
			}
			Intent intent = getIntent();
			qid = intent.getIntExtra("qid", 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save pictures and text.
		savedInstanceState.putSerializable("aList", aList);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, which skipped fetching because this saved list was not empty; the
		// new instance has no adapter yet, so refreshList binds these rows fresh.
		aList = (ArrayList<HashMap<String, Object>>) savedInstanceState
				.getSerializable("aList");
		refreshList();
	}

	private void getAllFriends(int uid) {
		/**
		 * Get all your friends.
		 * 
		 * @param uid
		 *            Your user id.
		 */

		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
		data.add(new BasicNameValuePair("getAllFriends", "true"));
		data.add(new BasicNameValuePair("uid", Integer.toString(uid)));
		// startRow is the server offset: with 20 rows loaded the next request asks from row 20, so
		// pages append without repeats.
		data.add(new BasicNameValuePair("startRow", Integer.toString(aList
				.size())));
		new GetData(this) {
			@Override
			protected void onProgressUpdate(String... string) {
				ValueHandler.stopLoadingList(context);
				// "[]" means no more rows; the empty message replaces the list only if nothing was
				// ever loaded.
				if (!string[0].equals("[]")) {
					addData(string[0]);
				} else {
					if (aList.size() == 0) {
						TextView tvEmpty = (TextView) findViewById(R.id.friends_tv_empty);
						tvEmpty.setVisibility(View.VISIBLE);
						tvEmpty.setText(getString(R.string.friends_emptyList));
						findViewById(R.id.friends_lv_friends).setVisibility(
								View.GONE);
					}
				}
			}
		}.execute(data);
	}

	private void addData(String list) {
		/**
		 * Add info in the list.
		 * 
		 * @param list
		 *            The list to be added.
		 */
		try {
			// Each object needs name, email, img and uid; a missing key throws JSONException,
			// which ends the loop but keeps rows already added, and refreshList still runs.
			JSONArray json = new JSONArray(list);
			for (int i = 0; i < json.length(); ++i) {
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("name", json.getJSONObject(i).getString("name"));
				hm.put("email", json.getJSONObject(i).getString("email"));
				hm.put("img", StringToImage.stringToImage(
						json.getJSONObject(i).getString("img"), this));
				// Stored as an int and shown through the row's id view, whose text the click
				// handler parses back.
				hm.put("id", json.getJSONObject(i).getInt("uid"));
				aList.add(hm);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refreshList();
	}

	private void refreshList() {
		/**
		 * Fills the list with proper data
		 */

		final ListView listView = (ListView) findViewById(R.id.friends_lv_friends);
		if (adapter == null) {
			adapter = new ExtendedSimpleAdapter(getBaseContext(), aList,
					R.layout.activity_friends_row, from, to);
			listView.setAdapter(adapter);
		}
		// Get more data of the list is reached.
		listView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			protected void onLoad() {
				// Requests the next page from the current row count of aList.
				getAllFriends(uid);
			}
		});

		// The scroll and click listeners are set again on every refresh, replacing the previous
		// ones.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				final Dialog dialogSendPrize = new Dialog(context);
				dialogSendPrize.setContentView(R.layout.dialog_send_prizes);
				dialogSendPrize.setTitle(getString(R.string.aboutPrizeQuiz_sendPrize));
				dialogSendPrize.setCancelable(true);
				String user = ValueHandler.getString((TextView) v
						.findViewById(R.id.name));
				((TextView) dialogSendPrize.findViewById(R.id.sendPrize_header))
						.setText(getString(R.string.sendWinning_dialogSendPrize1)
								+ " "
								+ user
								+ " "
								+ getString(R.string.sendWinning_dialogSendPrize2));
				// The friend's id comes from the row's id view text, filled by addData from "uid".
				final int id = Integer.parseInt(ValueHandler
						.getString((TextView) v.findViewById(R.id.id)));

				LinearLayout llOk = (LinearLayout) dialogSendPrize
						.findViewById(R.id.ll_givePrize);
				llOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends first, then closes the dialog; the progress dialog from sendPrize
						// covers the wait.
						sendPrize(id);
						dialogSendPrize.dismiss();
					}
				});
				LinearLayout llCancel = (LinearLayout) dialogSendPrize
						.findViewById(R.id.ll_cancelGift);
				llCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogSendPrize.dismiss();
					}
				});
				dialogSendPrize.show();
			}
		});

		adapter.notifyDataSetChanged();
	}

	private void sendPrize(int userID) {
		/**
		 * Send prize to the server. Informs it that the user should be given
		 * prizes. *
		 * 
		 * @param userID
		 *            User to receive the gift.
		 */

		final ProgressDialog progress = ProgressDialog.show(context, null,
				getString(R.string.sendWinning_progressSending), true);
		((TextView) progress.findViewById(android.R.id.message))
				.setTextColor(getResources().getColor(
						R.color.text_primary_dark));

		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(5);

		data.add(new BasicNameValuePair("givePrize", "true"));
		data.add(new BasicNameValuePair("uid", Integer.toString(uid)));
		// uid2 is the receiving friend; uid is the giver.
		data.add(new BasicNameValuePair("uid2", Integer.toString(userID)));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));

		new GetData(this) {
			@Override
			protected void onProgressUpdate(String... string) {
				((AppData) getApplication())
						.setRefreshSocial(true);
				System.out.println("DEV ARFI " + string[0]);
				// The reply is handled the same way whatever it holds: the activity returns
				// RESULT_OK with result 1, flags the quiz list and social data for refresh, and
				// finishes.
				progress.dismiss();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", 1);
				setResult(RESULT_OK, returnIntent);
				((AppData) getApplication())
						.setRefreshQuizList(true);
				finish();
				// The success toast appears only when the server answers "true"; it uses the
				// activity context even though finish was already called.
				if (string[0].equals("true")) {
					Toast.makeText(context,
							getString(R.string.sendWinning_toastFinish),
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(data);
	}

}
