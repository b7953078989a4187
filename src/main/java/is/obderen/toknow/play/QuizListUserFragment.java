/*
 * Shows a paged list of user-made quizzes for one tab, chosen by pos, with click handling
 * inherited from the superclass. Each page is requested through GetData with the current row count
 * as its start row. addData parses the reply into row maps in aList, and refreshList shows them
 * through one adapter whose scroll listener asks for the next page. The isLoading flag allows only
 * one request at a time, and refreshAll empties aList so paging restarts at row zero. Across
 * recreation, pos and the loaded rows come back from the saved state instead of being fetched
 * again.
 */
package is.obderen.toknow.play;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import is.obderen.toknow.EndlessScrollListener;
import is.obderen.toknow.ExtendedSimpleAdapter;
import is.obderen.toknow.GetData;
import is.obderen.toknow.OnUserQuizListItemClicked;
import is.obderen.toknow.R;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class QuizListUserFragment extends OnUserQuizListItemClicked {

	Context context;
	
	/**
	 * Indexes ActivitySelectUsers.posToType when requesting, and changes click handling when it is
	 * POS_HISTORY.
	 */
	int pos = 0;
	static final String STATE_POS = "pos";

	boolean restore = true;
	boolean isLoading = false;
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	ExtendedSimpleAdapter adapter = null;
	/**
	 * Runs parallel to to: the key at each index fills the view whose id sits at the same index in
	 * a row, so both arrays must keep the same length and order.
	 */
	String[] from = { "title", "author", "qid", "uid", "numOfPlays", "time","rating_ups", "rating_downs", "hasPassword", "lock" };
	int[] to = { R.id.title, R.id.author, R.id.qid, R.id.uid, R.id.numOfPlays, R.id.time, R.id.rating_ups, R.id.rating_downs, R.id.hasPassword, R.id.lock };
	
	/**
	 * Used when the system recreates the fragment; pos is then read back from the saved state in
	 * onActivityCreated.
	 */
	public QuizListUserFragment(){
		
	}
	
	public QuizListUserFragment(int pos) {
		this.pos = pos;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		return inflater.inflate(R.layout.fragment_quizlistuser, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		System.out.println("abcde");
		// Offline, only the empty text is set and no request is sent.
		if (!ValueHandler.isConnected(getActivity())) {
			TextView tvEmpty = (TextView) getView().findViewById(android.R.id.empty);
			tvEmpty.setText(getString(R.string.handler_noInternet));
		} else if (savedInstanceState == null) {
			ValueHandler.startLoadingList(getActivity());
			if (!isLoading) {
				getQuizList();
			}
		} else {
			// Restored case: the rows come from the bundle, so no request is sent here.
			pos = savedInstanceState.getInt(STATE_POS);
			if (restore) {
				aList = (ArrayList<HashMap<String, Object>>) savedInstanceState
						.getSerializable("aList");
				refreshList();
				restore = true;
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POS, pos);
		outState.putSerializable("aList", aList);
		super.onSaveInstanceState(outState);
	}

	private void getQuizList() {
		// Set before the request and cleared in the callback, so scroll events during a load do
		// not send a second request for the same start row.
		isLoading = true;
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(12);
		data.add(new BasicNameValuePair("getUserQuizzesByLanguage", "true"));
		data.add(new BasicNameValuePair("uid", Integer.toString(getActivity()
				.getSharedPreferences("is.obderen.toknow",
						Context.MODE_PRIVATE).getInt(
						"is.obderen.toknow.uid", 0))));
		// Paging offset: with 20 rows already loaded the next request asks from row 20, and after
		// refreshAll it asks from row 0.
		data.add(new BasicNameValuePair("startRow", Integer.toString(aList
				.size())));
		data.add(new BasicNameValuePair("type", Integer
				.toString(ActivitySelectUsers.posToType[pos])));

		new GetData(getActivity()) {
			@Override
			protected void onProgressUpdate(String... values) {
				// The reply text arrives as values[0]. An empty JSON array adds nothing, and the
				// empty-list text is shown only when no row has been loaded at all.
				isLoading = false;
				Log.d("ActivityPlayerUsers", "onProgressUpdate: " + values[0]);
				ValueHandler.stopLoadingList(getActivity());
				if (!values[0].equals("[]")) {
					addData(values[0]);
				}
				if (aList.size() == 0 && getView() != null) {
					TextView tvEmpty = (TextView) getView().findViewById(android.R.id.empty);
					tvEmpty.setText(getString(R.string.userQuiz_emptyList));
				}
			}
		}.execute(data);
	}


	/**
	 * Each JSON object becomes one row map keyed as in from, with numbers stored as strings. The
	 * lock bitmap is added only when hasPassword is 1, so other rows have no lock value. On a
	 * parse error, the rows added before it stay and refreshList still runs.
	 */
	private void addData(String list) {
		try {
			JSONArray json = new JSONArray(list);
			for (int i = 0; i < json.length(); i++) {
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("title", json.getJSONObject(i).getString("title"));
				hm.put("author", json.getJSONObject(i).getString("author"));
				hm.put("qid",
						"" + json.getJSONObject(i).getInt("qid"));
				hm.put("uid",
						"" + json.getJSONObject(i).getInt("uid"));
				hm.put("numOfPlays",
						"" + json.getJSONObject(i).getInt("numOfPlays"));
				hm.put("time",
						ValueHandler.getDateString(json.getJSONObject(i).getString("time")));
				hm.put("rating_ups", "" + json.getJSONObject(i).getInt("ratingUps"));
				hm.put("rating_downs", "" + json.getJSONObject(i).getInt("ratingDowns"));
				hm.put("hasPassword", "" + json.getJSONObject(i).getInt("hasPassword"));
				if (json.getJSONObject(i).getInt("hasPassword") == 1) {
				    hm.put("lock", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.locked));
				}
				aList.add(hm);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		refreshList();
	}
	
	private void refreshList() {

		// Does nothing before the view exists. The adapter is built once around aList, so later
		// rows only need notifyDataSetChanged.
		if (getView() != null) {
			if (adapter == null) {
				adapter = new ExtendedSimpleAdapter(getActivity().getBaseContext(), aList,
						R.layout.fragment_quizlistuser_row, from, to);
				setListAdapter(adapter);
			}
			// The listener is set again on every refresh; its onLoad asks for the next page unless
			// one is already loading.
			getListView().setOnScrollListener(new EndlessScrollListener() {
				@Override
				protected void onLoad() {
					if (!isLoading) {
						getQuizList();
					}
				}
			});
			adapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Clears restore and empties the rows, so the request below starts at row 0 and the list is
	 * empty until the reply arrives.
	 */
	public void refreshAll() {
		restore = false;
		aList.clear();
		getQuizList();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        // At the history tab the inherited type is set to 1 before the superclass handles the click.
        if (pos == ActivitySelectUsers.POS_HISTORY) {
            type = 1;
        }
        super.onListItemClick(l, v, position, id);
    }

}
