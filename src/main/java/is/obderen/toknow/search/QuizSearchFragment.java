/*
 * Searches the server for quizzes matching the search intent's query and shows the results as a
 * paged list. The query is taken from the intent in onCreateView. onActivityCreated then either
 * shows saved rows, when state was saved and the intent's query still matches, or starts
 * searchForQuiz. Each search sends a startRow equal to the rows already held, and addData appends
 * one map per result to aList. refreshList binds aList to one adapter whose scroll listener asks
 * for the next page while isLoading is false. Row taps are handled by the superclass.
 */
package is.obderen.toknow.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import org.json.JSONObject;

/*
 * This is a fragment to search for quizzes, it is opened when the search button is pressed 
 */
public class QuizSearchFragment extends OnUserQuizListItemClicked {
	ExtendedSimpleAdapter adapter;
	String query;
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	boolean isLoading = false;

	// The fields in the list items.
	String[] from = { "title", "name", "qid", "uid", "numOfPlays", "time",
			"ratingUps", "ratingDowns", "hasPassword", "lock" };
	// The fields that they will fill.
	int[] to = { R.id.title, R.id.author, R.id.qid, R.id.uid, R.id.numOfPlays,
			R.id.time, R.id.rating_ups, R.id.rating_downs, R.id.hasPassword,
			R.id.lock };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Intent intent = getActivity().getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// query stays null unless the activity was started with a search action.
			query = intent.getStringExtra(SearchManager.QUERY);
		}
		View view = inflater.inflate(R.layout.fragment_quizsearch, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!ValueHandler.isConnected(getActivity())) {
			TextView tvEmpty = (TextView) getView().findViewById(
					android.R.id.empty);
			tvEmpty.setText(getString(R.string.handler_noInternet));
		} else if (savedInstanceState != null
				&& getActivity().getIntent().getStringExtra(SearchManager.QUERY)
						.equals(query)) {
			// Reached with saved state and an unchanged query. The saved rows are bound to this
			// new instance, which has no adapter yet.
			if (adapter == null) {
				aList = (ArrayList<HashMap<String, Object>>) savedInstanceState
						.getSerializable("aList");
				refreshList();
			}
		} else {
			// No reusable rows for this query: show the loading indicator and request the first
			// page.
			ValueHandler.startLoadingList(getActivity());
			if (!isLoading)
				searchForQuiz(query);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("aList", aList);
		super.onSaveInstanceState(outState);
	}

	private void searchForQuiz(String name) {
		isLoading = true;
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
		// startRow counts the rows already held, e.g. 15 after a first page of 15, so each scroll
		// asks for the results after those.
		data.add(new BasicNameValuePair("searchForQuizWithLanguage", "true"));
		data.add(new BasicNameValuePair("name", name));
		data.add(new BasicNameValuePair("startRow", Integer.toString(aList
				.size())));

		// Sends the stored user id, or 0 when none has been saved.
		final int uid = getActivity().getSharedPreferences("is.obderen.toknow",
				Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0);
		data.add(new BasicNameValuePair("uid", Integer.toString(uid)));

		new GetData(getActivity()) {
			@Override
			protected void onProgressUpdate(String... string) {
				isLoading = false;
				System.out.println(string[0]);
				// The loading indicator is stopped on every reply, empty or not; a "[]" reply
				// leaves aList unchanged.
				ValueHandler.stopLoadingList(context);
				if (!string[0].equals("[]")) {
					addData(string[0]);
				}
				// Still no rows after the reply: show the search-empty message, if the view is
				// still there.
				if (aList.size() == 0 && getView() != null) {
					TextView tvEmpty = (TextView) getView().findViewById(
							android.R.id.empty);
					tvEmpty.setText(getString(R.string.search_emptyList));
				}
			}
		}.execute(data);
	}

	/*
	 * Called by onProgressUpdate once the data has arrived, and fills the array
	 * list that will fill the actual list
	 */
	private void addData(String list) {
		try {
			JSONArray jsonArray = new JSONArray(list);
			for (int i = 0; i < jsonArray.length(); i++) {
				HashMap<String, Object> hm = new HashMap<String, Object>();
				JSONObject anObject = jsonArray.getJSONObject(i);

				hm.put("title", anObject.getString("title"));
				hm.put("name", anObject.getString("name"));
				// Numeric fields are turned into strings with + "" so each one fills its text view
				// as text.
				hm.put("qid", anObject.getInt("qid") + "");
				hm.put("uid", anObject.getInt("uid") + "");
				hm.put("numOfPlays", anObject.getInt("numOfPlays") + "");
				hm.put("time",
						ValueHandler.getDateString(anObject.getString("time")));
				hm.put("ratingUps", anObject.getInt("ratingUps") + "");
				hm.put("ratingDowns", anObject.getInt("ratingDowns") + "");
				hm.put("hasPassword", anObject.getInt("hasPassword") + "");
				// Only quizzes with hasPassword 1 get a "lock" bitmap; other rows have no "lock"
				// entry at all.
				if(anObject.getInt("hasPassword") == 1){
					hm.put("lock", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.locked));
				}
				aList.add(hm);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refreshList();
	}

	/**
	 * Creates the adapter once over the shared aList. It then replaces the scroll listener with
	 * one that fetches the next page of the same query unless a request is pending, and refreshes
	 * the rows.
	 */
	private void refreshList() {
		if (getView() != null) {
			if (adapter == null) {
				adapter = new ExtendedSimpleAdapter(getActivity()
						.getBaseContext(), aList, R.layout.fragment_quizlistuser_row, from, to);
				setListAdapter(adapter);
			}
			getListView().setOnScrollListener(new EndlessScrollListener() {
				@Override
				protected void onLoad() {
					if (!isLoading) {
						searchForQuiz(query);
					}
				}
			});
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}
}
