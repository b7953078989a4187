/*
 * Searches the server for users whose name matches the search intent's query and lists them with
 * pictures; tapping a row opens UserActivity for that user. Saved rows are reused when state was
 * saved for the same query; otherwise searchForUser runs. Paging sends the number of rows already
 * held as startRow, with isLoading blocking overlapping requests from the scroll listener. addData
 * plus refreshList append and display each page.
 */
package is.obderen.toknow.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import is.obderen.toknow.EndlessScrollListener;
import is.obderen.toknow.ExtendedSimpleAdapter;
import is.obderen.toknow.GetData;
import is.obderen.toknow.R;
import is.obderen.toknow.StringToImage;
import is.obderen.toknow.UserActivity;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This is a fragment to search for users, it is opened when the search button is pressed 
 */
public class UserSearchFragment extends ListFragment {
	ExtendedSimpleAdapter adapter;
	String query;
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	boolean isLoading = false;

	// The fields in the list items.
	String[] from = { "name", "uid", "img" };
	// The fields that they will fill.
	int[] to = { R.id.name, R.id.uid, R.id.img };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Intent intent = getActivity().getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}
		View view = inflater.inflate(R.layout.fragment_usersearch, null);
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
			// The saved rows are bound to this recreated fragment, which has no adapter yet.
			if (adapter == null) {
				aList = (ArrayList<HashMap<String, Object>>) savedInstanceState
						.getSerializable("aList");
				refreshList();
			}
		} else {
			// No reusable rows: show the loading indicator and request the first page.
			ValueHandler.startLoadingList(getActivity());
			if (!isLoading)
				searchForUser(query);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("aList", aList);
		super.onSaveInstanceState(outState);
	}

	private void searchForUser(String query) {
		isLoading = true;
		ArrayList<NameValuePair> args = new ArrayList<NameValuePair>(3);
		// startRow is the number of users already listed, e.g. 30 after 30 rows, so each scroll
		// continues after them.
		args.add(new BasicNameValuePair("searchForUser", "true"));
		args.add(new BasicNameValuePair("name", query));
		args.add(new BasicNameValuePair("startRow", Integer.toString(aList
				.size())));

		new GetData(getActivity()) {
			@Override
			protected void onProgressUpdate(String... string) {
				isLoading = false;
				// The indicator stops on every reply; a "[]" reply adds nothing.
				ValueHandler.stopLoadingList(context);
				if (!string[0].equals("[]")) {
					addData(string[0]);
				}
				// With no users at all, the empty message is set and the pager is moved to page
				// index 1, which requires the hosting activity to be a SearchActivity.
				if (aList.size() == 0 && getView() != null) {
					TextView tvEmpty = (TextView) getView().findViewById(
							android.R.id.empty);
					tvEmpty.setText(getString(R.string.search_emptyList));
					((SearchActivity) getActivity()).mViewPager.setCurrentItem(1);
				}
			}
		}.execute(args);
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

				// The img string from the reply is turned into a picture by StringToImage for the
				// row's image view.
				hm.put("img", StringToImage.stringToImage(
						anObject.getString("img"), getActivity()));
				hm.put("name", anObject.getString("name"));
				// uid is kept as an Integer; the row's uid text view shows it, and onListItemClick
				// parses that text back into the id it passes on.
				hm.put("uid", anObject.getInt("uid"));
				
				
				System.out.println("ID"+anObject.getInt("uid"));
				aList.add(hm);
				
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refreshList();
	}

	/**
	 * Builds the adapter on the first call, then swaps in a scroll listener that loads the next
	 * page of the same query when no request is pending.
	 */
	private void refreshList() {
		if (getView() != null) {
			if (adapter == null) {
				adapter = new ExtendedSimpleAdapter(getActivity()
						.getBaseContext(), aList,
						R.layout.fragment_usersearch_row, from, to);
				setListAdapter(adapter);
			}
			getListView().setOnScrollListener(new EndlessScrollListener() {
				@Override
				protected void onLoad() {
					if (!isLoading) {
						searchForUser(query);
					}
				}
			});

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent nextActivity = new Intent(getActivity(), UserActivity.class);
		// The id comes from the tapped row's uid text, so the row layout must keep that view
		// filled with a parsable number.
		int uid = Integer.parseInt(ValueHandler.getString((TextView) v
				.findViewById(R.id.uid)));
		
		nextActivity.putExtra("uid", uid);
		startActivity(nextActivity);
		v.setSelected(true);
	}
}
