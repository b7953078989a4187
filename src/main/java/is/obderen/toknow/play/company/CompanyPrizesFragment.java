package is.obderen.toknow.play.company;

import android.content.Context;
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
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows company prize quizzes of type 2, page by page. A click opens ActivityAboutCompanyQuiz with
 * the same type.
 */
public class CompanyPrizesFragment extends ListFragment {

	/**
	 * Fragment for company prize quizzes.
	 */

	// List to hold values.
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();

	boolean restore = true;

	// What should be in the view.
	String[] from = { "img", "title", "companyName", "time", "qid" };
	int[] to = { R.id.img, R.id.title, R.id.companyName, R.id.time, R.id.qid };

	// Simple adapter for list.
	ExtendedSimpleAdapter adapter = null;

	// True while a request for more of the list is running.
	boolean isLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_company_quiz_list, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Check if user is connected to the internet.
		if (!ValueHandler.isConnected(getActivity())) {
			TextView tvEmpty = (TextView) getView().findViewById(
					android.R.id.empty);
			tvEmpty.setText(getString(R.string.handler_noInternet));
		} else {
			// A new fragment fetches the first page. A recreated one reuses the saved rows without
			// asking the server.
			if (savedInstanceState == null) {
				ValueHandler.startLoadingList(getActivity());
				// This guard keeps a page from being requested twice while a reply is pending.
				if (!isLoading) {
					getList();
				}
			} else {
				aList = (ArrayList<HashMap<String, Object>>) savedInstanceState
						.getSerializable("aList");

				refreshList();
				// A list saved before its first page came back is fetched again.
				if (aList.size() == 0) {
					ValueHandler.startLoadingList(getActivity());
					getList();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save pictures and text.
		savedInstanceState.putSerializable("aList", aList);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void getList() {
		/**
		 * Get the list of prize quizzes.
		 */

		isLoading = true;
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(2);
		data.add(new BasicNameValuePair("getCompanyQuizzes", "true"));
		// Type 2 here must match the type sent in onListItemClick.
		data.add(new BasicNameValuePair("type", "2"));
		// The list size is the offset of the next page. After 15 rows, the request asks from row
		// 15.
		data.add(new BasicNameValuePair("startRow", Integer.toString(aList
				.size())));
		data.add(new BasicNameValuePair("uid", Integer
				.toString(getActivity()
						.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt(
								"is.obderen.toknow.uid", 0))));
		new GetData(getActivity()) {

			@Override
			protected void onProgressUpdate(String... string) {
				// Reset before addData, so a scroll event inside refreshList may start the
				// following page.
				isLoading = false;
				if (!string[0].equals("[]")) {
					addData(string[0]);
				} else {
					ValueHandler.stopLoadingList(getActivity());
				}
				// Set text for empty list.
				if (aList.size() == 0 && getView() != null) {
					final TextView tvEmpty = (TextView) getView().findViewById(
							android.R.id.empty);
					tvEmpty.setText(getString(R.string.prizeQuiz_emptyListMyPrizes));
				}
			}
		}.execute(data);
	}

	private void addData(String list) {
		/**
		 * Add data in the list.
		 * 
		 * @param list
		 *            String list of data.
		 */

		if (getView() != null) {
			try {
				JSONArray json = new JSONArray(list);
				for (int i = 0; i < json.length(); ++i) {
					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("title", json.getJSONObject(i).getString("title"));
					hm.put("companyName", json.getJSONObject(i)
							.getString("name"));
					hm.put("time", ValueHandler.getDateStringReverse(json
							.getJSONObject(i).getString("endTime")));
					// Kept as a string. onListItemClick turns it back into an int.
					hm.put("qid", json.getJSONObject(i).getString("qid"));

					hm.put("img", StringToImage.stringToImage(
							json.getJSONObject(i).getString("img"),
							getActivity()));
					aList.add(hm);
				}
			} catch (JSONException e) {
				// Parsing stops at the first bad entry, and the rows before it are kept.
				e.printStackTrace();
			}
			refreshList();
		}
	}

	private void refreshList() {
		/**
		 * Add information to the list.
		 */

		// If there are items, stop the loading indicator.
		if (aList.size() != 0) {
			// An empty list does not stop the indicator here. The "[]" reply in getList does.
			ValueHandler.stopLoadingList(getActivity());
		}
		if (getView() != null) {
			if (adapter == null) {
				adapter = new ExtendedSimpleAdapter(getActivity()
						.getBaseContext(), aList,
						R.layout.fragment_company_quiz_list_row, from, to);
				setListAdapter(adapter);
			}
			// Get more data of the list is reached.
			getListView().setOnScrollListener(new EndlessScrollListener() {
				@Override
				protected void onLoad() {
					if (!isLoading) {
						getList();
					}
				}
			});

			adapter.notifyDataSetChanged();
		}
	}

	public void refreshAll() {
		/**
		 * Refresh everything.
		 */

		restore = false;
		// After clearing, startRow is 0, so paging starts over from the first row.
		aList.clear();
		getList();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		/**
		 * Click item and start new activity whit all the info.
		 * 
		 * @param position
		 *            Position on list.
		 */

		final int type = 2;
		int qid = Integer.parseInt(ValueHandler.getString((TextView) v
				.findViewById(R.id.qid)));

		Intent nextActivity = new Intent(getActivity(),
				ActivityAboutCompanyQuiz.class);
		nextActivity.putExtra("qid", qid);
		nextActivity.putExtra("type", type);
		startActivity(nextActivity);
	}

}
