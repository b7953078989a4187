/*
 * Lets the user choose which listed users to invite for the qid passed in the intent, then sends
 * the chosen user ids to the server. getList asks the server for a page of rows, starting at the
 * number of rows already loaded. buildData parses the JSON reply and appends it to four parallel
 * arrays, and buildList rebuilds the ListView from them while keeping the scroll position. The
 * scroll listener calls getList again when more rows are needed. Tapping a row flips its invite
 * flag, the arrays survive activity recreation through the saved-state bundle, and the accept
 * action runs publish.
 */
package is.obderen.toknow.create;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.EndlessScrollListener;
import is.obderen.toknow.ExtendedSimpleAdapter;
import is.obderen.toknow.GetData;
import is.obderen.toknow.R;
import is.obderen.toknow.StringToImage;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class AddInvitesActivity extends Activity {

	/**
	 * These keys serve both for the saved-state bundle and, in the case of QID, for the intent
	 * extra.
	 */
	public static final String NAME = "name";
	public static final String IMAGE = "image";
	public static final String ID = "id";
	public static final String INVITES = "invites";
	public static final String QID = "qid";

	/**
	 * This is 0 when the intent carries no QID extra.
	 */
	int qid;

	/**
	 * These four arrays are parallel, so index i describes the same row in each. invites[i] is 1
	 * for a selected row and 0 for an unselected one. They start empty so that length checks work
	 * before any data arrives.
	 */
	String[] name    = new String[0];
	String[] img     = new String[0];
	int[] id         = new int[0];
	int[] invites    = new int[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_add_invites);
		// The platform's own action bar title view is looked up by resource name, so that its
		// typeface can be set to the bundled font.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(tf);
		/*Set Actionbar color*/
		if (this.getActionBar() != null) {
			this.getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		}
		/*Set title of actionbar*/
		ActionBar bar = this.getActionBar();
		bar.setTitle(getString(R.string.aboutUserQuiz_addInvites));

		// When offline, no request is made and qid is not read; the list is hidden and the empty
		// text explains why.
		if (!ValueHandler.isConnected(this)) {
			findViewById(R.id.add_invites_list).setVisibility(View.GONE);
			TextView tvEmpty = (TextView)findViewById(R.id.add_invites_tv_empty);
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText(getString(R.string.handler_noInternet));
		} else {
			// Here name is still the fresh empty array, because onRestoreInstanceState runs only
			// after onCreate. Whether rows are fetched therefore depends on the saved bundle, and
			// a bundle that already holds rows gets them rebuilt in onRestoreInstanceState
			// instead.
			qid = getIntent().getIntExtra(QID, 0);

			// Rows restored from saved state are not fetched again.
			if (name.length == 0 && (savedInstanceState == null || savedInstanceState.getStringArray(NAME).length == 0)) {
				ValueHandler.startLoadingList(this);
				getList();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// All five values are saved together so that the restored arrays stay in step index by
		// index.
		savedInstanceState.putStringArray(NAME, name);
		savedInstanceState.putStringArray(IMAGE, img);
		savedInstanceState.putIntArray(ID, id);
		savedInstanceState.putIntArray(INVITES, invites);
		savedInstanceState.putInt(QID, qid);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			name    = savedInstanceState.getStringArray(NAME);
			img     = savedInstanceState.getStringArray(IMAGE);
			id      = savedInstanceState.getIntArray(ID);
			invites = savedInstanceState.getIntArray(INVITES);
			qid     = savedInstanceState.getInt(QID);
		}
		// The list is rebuilt only when rows were saved, so an empty restore leaves whatever
		// onCreate set up.
		if (name.length != 0)
			buildList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/*Inflate the menu; this adds items to the action bar if it is present.*/
		this.getMenuInflater().inflate(R.menu.add_invites, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/*Handle ActionBar item clicks.*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled by returning true, and only the accept action does any
		// work.
		switch (item.getItemId()) {
			case R.id.action_accept:
				publish();
				break;
		}
		return true;
	}

	private void getList() {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("getMoreInvites", "true"));
		// The uid comes from the shared preferences file used across the app and is 0 when no user
		// is stored.
		nameValuePairs.add(new BasicNameValuePair("uid", Integer.toString(this.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0))));
		nameValuePairs.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		// startRow is the number of rows already loaded, which makes it the paging offset: after
		// 20 rows, the next request asks from row 20.
		nameValuePairs.add(new BasicNameValuePair("startRow", Integer.toString(name.length)));

		new GetData(this) {
			@Override
			protected void onProgressUpdate(String... string) {
				Log.d("onProgressUpdate", string[0]);
				// The loading indicator is hidden for every reply, including an empty one.
				ValueHandler.stopLoadingList(context);
				if (!string[0].equals("[]")) {
					buildData(string[0]);
				} else {
					// A reply of "[]" means no more rows, but the empty message is shown only if
					// nothing was loaded before, so later empty pages leave the list alone.
					if (name.length == 0) {
						findViewById(R.id.add_invites_tv_empty).setVisibility(View.VISIBLE);
						findViewById(R.id.add_invites_list).setVisibility(View.GONE);
					}
				}
			}
		}.execute(nameValuePairs);
	}

	private void buildData(String list) {
		JSONArray json;
		try {
			json = new JSONArray(list);
			String[] tmpName = new String[json.length()];
			String[] tmpImg = new String[json.length()];
			int[] tmpId = new int[json.length()];
			// tmpInvites is never filled and keeps Java's default of 0, so new rows start
			// unselected.
			int[] tmpInvites = new int[json.length()];

			for (int i = 0; i < json.length(); i++ ) {
				tmpName[i]  = json.getJSONObject(i).getString("name");
				tmpImg[i]   = json.getJSONObject(i).getString("img");
				tmpId[i]    = json.getJSONObject(i).getInt("uid");
			}

			// The four splices run only after the whole reply has parsed, so a JSONException
			// part-way through appends nothing and the arrays stay equal in length.
			name       = ValueHandler.splice(name, tmpName);
			img     = ValueHandler.splice(img, tmpImg);
			id       = ValueHandler.splice(id, tmpId);
			invites  = ValueHandler.splice(invites, tmpInvites);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (name.length <= 0) {
			ListView lvList = (ListView) findViewById(R.id.add_invites_list);
			findViewById(R.id.add_invites_tv_empty).setVisibility(View.VISIBLE);
			lvList.setVisibility(View.GONE);

		}
		// The list is rebuilt even after a parse failure, showing the rows that were already
		// there.
		buildList();
	}

	private void buildList() {
		// Every row is rebuilt on each call, so each image string is decoded again through
		// StringToImage.
		final List<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
		for (int i=0; i<name.length; i++) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("name", name[i]);
			hm.put("id", Integer.toString(id[i]));
			Bitmap image = StringToImage.stringToImage(img[i], this);
			hm.put("img", image);
			// The flag is stored as an Integer and bound as text to the selected TextView, from
			// which getView reads it back.
			hm.put("selected", invites[i]);
			aList.add(hm);

		}

		String[] from = { "name", "id", "img", "selected" };
		int[] to = { R.id.name, R.id.id, R.id.img, R.id.selected };
		final ExtendedSimpleAdapter adapter = new ExtendedSimpleAdapter(getBaseContext(), aList, R.layout.activity_friends_row, from, to) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// The highlight is decided from the bound selected text rather than from the
				// recycled view, so reused row views cannot keep a stale background.
				TextView selected = (TextView) v.findViewById(R.id.selected);
				String thisIsSelectedString = ValueHandler
						.getString(selected);
				boolean thisIsSelected = ValueHandler
						.intToBool(Integer
								.parseInt(thisIsSelectedString));
				makeSelected(thisIsSelected, v);
				return v;
			}
		};
		ListView listView = (ListView) findViewById(R.id.add_invites_list);
		// The first visible position is read before the adapter is replaced, so the view stays on
		// the same row after a page is appended.
		int listPosition = listView.getFirstVisiblePosition();

		listView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			protected void onLoad() {
				getList();
			}
		});
		listView.setAdapter(adapter);
		listView.setSelectionFromTop(listPosition, 0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// This toggles between 0 and 1: (0+1)%2 = 1 and (1+1)%2 = 0. Both the array, which
				// publish and saved state use, and the map the adapter shows are updated.
				invites[position] = (invites[position] + 1 ) % 2;
				aList.get(position).put("selected", invites[position]);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void makeSelected(boolean b, View v) {
		if (b)
			v.findViewById(R.id.layout_item).setBackgroundResource(R.drawable.item_default_pressed);
		else 
			v.findViewById(R.id.layout_item).setBackgroundResource(R.drawable.item_default_normal);
	}

	public void publish() {

		// The id array is changed in place: unselected rows get id 0, and 0 is then skipped.
		// Example: id {4, 7, 9} with invites {1, 0, 1} sends "[4,9]".
		for(int i = 0; i < invites.length; i++) {
			if(invites[i] == 0) {
				id[i] = 0;
			}
		}

		JSONArray json = new JSONArray();

		for (int x : id) {
			if (x != 0) {
				json.put(x);
			}
		}
		String invitesString = json.toString();
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
		nameValuePairs.add(new BasicNameValuePair("addMoreInvites", "true"));
		nameValuePairs.add(new BasicNameValuePair("invites", invitesString));
		nameValuePairs.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		nameValuePairs.add(new BasicNameValuePair("uid", Integer.toString(this.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0))));

		new GetData(this) {
			@Override
			protected void onProgressUpdate(String... string) {
				Log.d("ActivityAddInvites", "onProgressUpdate: "+string[0]);
				// The trimmed reply "true" counts as success; any other reply shows the error
				// toast.
				if (string[0].trim().equals("true")) {
					Toast.makeText(context, AddInvitesActivity.this.getString(R.string.addInvites_toastSuccessfullySent), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, AddInvitesActivity.this.getString(R.string.addInvites_toastError), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(nameValuePairs);
		// finish is called as soon as the request is started, not from the reply handler, and the
		// toast uses the GetData context.
		this.finish();
	}

}
