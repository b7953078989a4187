/*
 * Shows the comments on one user quiz in a list that grows a page at a time. getComments asks the
 * server for rows from the current list length on. addData turns the JSON reply into row maps in
 * aList, and refreshList binds aList to the list view and asks for the next page when the last row
 * shows. Adding or deleting a comment posts to the server, and reload then empties aList and
 * fetches again from row zero. isLoading and the number of rows in aList are the state these calls
 * share.
 */
package is.obderen.toknow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments on the user quiz qid (extra "qid"), newest first, a page at a time. The add button
 * writes a new one; tapping one's own comment offers to delete it. Either reloads the list.
 */
public class ActivityUserQuizComments extends Activity {

	/**
	 * Both default to 0 when the intent extra or the stored preference is missing.
	 */
	int qid, uid;
	/**
	 * True while a page request is out, so scrolling starts no second request until the reply
	 * clears it.
	 */
	boolean isLoading = false;
	/**
	 * Row maps keyed by from plus "id" and "uid". The adapter holds this same list, so clearing or
	 * adding rows here shows once notifyDataSetChanged is called.
	 */
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	// The from vector must be the same as the indexes of to
	String[] from = { "name", "comment", "time", "img" };
	int[] to = { R.id.name, R.id.comment, R.id.time, R.id.img };
	ExtendedSimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_quiz_comments);

		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);
		getActionBar().setTitle(getString(R.string.userQuizComment_title));

		qid = getIntent().getIntExtra("qid", 0);
		uid = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0);

		// When offline, no request is made and the empty-list text shows the no-internet message
		// instead.
		if (!ValueHandler.isConnected(this)) {
			TextView tvEmpty = (TextView) findViewById(R.id.user_quiz_comments_tv_empty);
			tvEmpty.setText(getString(R.string.handler_noInternet));
			tvEmpty.setVisibility(View.VISIBLE);
		} else {
			ValueHandler.startLoadingList(this);
			getComments();
		}
	}

	private void getComments() {
		isLoading = true;
		// The page starts at the number of rows already held: with 20 rows loaded, it asks for
		// startRow 20.
		final int startRow = aList.size();
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
		data.add(new BasicNameValuePair("getUserQuizComments", "true"));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		data.add(new BasicNameValuePair("startRow", Integer.toString(startRow)));

		new GetData(this) {
			@Override
			protected void onProgressUpdate(String... string) {
				// Cleared before the stale check, so even a dropped reply lets the next page be
				// asked for.
				isLoading = false;
				ValueHandler.stopLoadingList(context);
				// A page asked for before the list started over does not belong to it any more.
				if (startRow != aList.size()) {
					// For example, a request sent at startRow 20 whose reply lands after reload
					// has emptied aList sees 0 rows and is dropped.
					return;
				}
				// An empty JSON array adds nothing, but the list is still refreshed so the empty
				// text can show.
				if (!string[0].equals("[]")) {
					addData(string[0]);
				}
				refreshList();
			}
		}.execute(data);
	}

	/**
	 * Each row keeps its comment id and author uid for the delete check, and time and img are
	 * turned into display values here. A JSONException stops the loop, but rows added before the
	 * bad one stay in aList.
	 */
	private void addData(String list) {
		try {
			JSONArray json = new JSONArray(list);
			for (int i = 0; i < json.length(); i++) {
				JSONObject anObject = json.getJSONObject(i);
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("id", anObject.getInt("id"));
				hm.put("uid", anObject.getInt("uid"));
				hm.put("name", anObject.getString("name"));
				hm.put("comment", anObject.getString("comment"));
				hm.put("time", ValueHandler.getDateString(anObject.getString("time")));
				hm.put("img", StringToImage.stringToImage(anObject.getString("img"), this));
				aList.add(hm);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void refreshList() {
		ListView listView = (ListView) findViewById(R.id.user_quiz_quiz_comments_lv_comments);
		// The adapter and the click listener are made once, on the first reply. Later calls only
		// notify.
		if (adapter == null) {
			adapter = new ExtendedSimpleAdapter(this.getBaseContext(), aList, R.layout.activity_user_quiz_comment_row, from, to);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Only the author may delete a comment
					if ((Integer) aList.get(position).get("uid") == uid) {
						deleteComment((Integer) aList.get(position).get("id"));
					}
				}
			});
		}
		// A new listener replaces the old one on every refresh, so its per-length memory starts
		// over at each reply. isLoading is then what holds back a second request while one is out.
		listView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			protected void onLoad() {
				if (!isLoading) {
					getComments();
				}
			}
		});
		adapter.notifyDataSetChanged();
		findViewById(R.id.user_quiz_comments_tv_empty).setVisibility(aList.size() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Starts the list over from its first row, after a comment was added or deleted.
	 */
	private void reload() {
		// Clearing first makes aList.size() 0. That sets the next startRow, and any reply still in
		// flight for a later page then fails the stale check in getComments.
		aList.clear();
		if (adapter != null) {
			// adapter is still null when a comment is added or deleted before any page has
			// arrived.
			adapter.notifyDataSetChanged();
		}
		ValueHandler.startLoadingList(this);
		getComments();
	}

	public void onBtnAddClicked(View v) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_comment);
		dialog.setTitle(getString(R.string.dialogAddComment_addComment));
		dialog.findViewById(R.id.comment_ll_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read before the dialog is dismissed.
				String comment = ValueHandler.getString((EditText) dialog.findViewById(R.id.comment_et_comment));
				dialog.dismiss();
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
				data.add(new BasicNameValuePair("addUserQuizComment", "true"));
				data.add(new BasicNameValuePair("uid", Integer.toString(uid)));
				data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
				data.add(new BasicNameValuePair("comment", comment));
				new GetData(ActivityUserQuizComments.this) {
					@Override
					protected void onProgressUpdate(String... string) {
						// The reply itself is not read. The list just starts over from row zero so
						// the new comment shows.
						reload();
					}
				}.execute(data);
			}
		});
		dialog.findViewById(R.id.comment_ll_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Reached only from a tap on a row whose uid matches the user's. ConfirmDialog dismisses
	 * itself after onYes, so only the request is made here.
	 */
	private void deleteComment(final int id) {
		ConfirmDialog dialog = new ConfirmDialog(this) {
			@Override
			protected void onYes() {
				ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
				data.add(new BasicNameValuePair("deleteUserQuizComment", "true"));
				data.add(new BasicNameValuePair("uid", Integer.toString(uid)));
				data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
				data.add(new BasicNameValuePair("id", Integer.toString(id)));
				new GetData(ActivityUserQuizComments.this) {
					@Override
					protected void onProgressUpdate(String... string) {
						reload();
					}
				}.execute(data);
			}
		};
		dialog.setTitle(getString(R.string.create_menu_delete));
		dialog.show();
	}
}
