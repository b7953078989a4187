/*
 * Shows a paged list of company quizzes from the server and opens a quiz's details when a row is
 * tapped. Each getList request sends a startRow equal to the number of rows already held. The
 * reply goes through addData into aList, and refreshList binds aList to a single adapter. It also
 * arms an endless-scroll listener that calls getList again. isLoading marks a request in flight so
 * scrolling does not send a second one.
 */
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
import org.json.JSONObject;

public class CompanyQuizzesFragment extends ListFragment {
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	boolean restore = true;

	// The fields in the list items.
	String[] from = { "img", "title", "companyName", "time", "qid" };
	// The fields that they will fill.
	int[] to = { R.id.img, R.id.title, R.id.companyName, R.id.time, R.id.qid, };

	ExtendedSimpleAdapter adapter = null;
	boolean isLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_company_quiz_list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!ValueHandler.isConnected(getActivity())) {
			TextView tvEmpty = (TextView) getView().findViewById(
					android.R.id.empty);
			tvEmpty.setText(getString(R.string.handler_noInternet));
		} else if (savedInstanceState == null) {
			ValueHandler.startLoadingList(getActivity());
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

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("aList", aList);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void getList() {
		isLoading = true;
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(2);
		// startRow is aList.size(), so with 20 rows already shown the request sends startRow 20
		// and new rows are appended after them.
		data.add(new BasicNameValuePair("getCompanyQuizzes", "true"));
		data.add(new BasicNameValuePair("type", "0"));
		data.add(new BasicNameValuePair("startRow", Integer.toString(aList
				.size())));

		final int uid = getActivity().getSharedPreferences("is.obderen.toknow",
				Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0);
		data.add(new BasicNameValuePair("uid", Integer.toString(uid)));

		new GetData(getActivity()) {
			// The reply text arrives as string[0]; isLoading is cleared before parsing so the next
			// scroll can request again even if parsing fails.
			@Override
			protected void onProgressUpdate(String... string) {
				isLoading = false;
				// A reply of exactly "[]" adds nothing, so the loading indicator is stopped here,
				// because refreshList only stops it after rows have been added.
				if (!string[0].equals("[]")) {
					addData(string[0]);
				} else {
					ValueHandler.stopLoadingList(getActivity());
				}
				// Still no rows after the reply: the empty view gets the no-quizzes message,
				// guarded because the view may be gone by the time the request returns.
				if (aList.size() == 0 && getView() != null) {
					TextView tvEmpty = (TextView) getView().findViewById(
							android.R.id.empty);
					tvEmpty.setText(getString(R.string.prizeQuiz_emptyListQuizzes));
				}
			}
		}.execute(data);
	}

	/**
	 * Turns the JSON array reply into one map per quiz; a reply that arrives after the view is
	 * gone is dropped without parsing.
	 */
	private void addData(String list) {
		if (getView() != null) {
			try {
				JSONArray jsonArray = new JSONArray(list);
				JSONObject json;
				for (int i = 0; i < jsonArray.length(); i++) {
					HashMap<String, Object> hm = new HashMap<String, Object>();
					json = jsonArray.getJSONObject(i);

					hm.put("title", json.getString("title"));
					hm.put("companyName", json.getString("name"));
					hm.put("time",
							ValueHandler.getDateStringReverse(json
									.getString("endTime")));
					hm.put("qid", json.getString("qid"));
					hm.put("img", StringToImage.stringToImage(
							json.getString("img"), getActivity()));

					aList.add(hm);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			refreshList();
		}
	}

	/**
	 * Stops the loading indicator once any rows exist, creates the adapter on first use only, and
	 * replaces the scroll listener on every call before telling the adapter its data changed.
	 */
	private void refreshList() {
		if (aList.size() != 0) {
			ValueHandler.stopLoadingList(getActivity());
		}
		if (getView() != null) {
			if (adapter == null) {
				adapter = new ExtendedSimpleAdapter(getActivity()
						.getBaseContext(), aList,
						R.layout.fragment_company_quiz_list_row, from, to);
				setListAdapter(adapter);
			}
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

	/**
	 * Reloads from the start: clearing aList first makes getList send startRow 0, and an existing
	 * adapter is told its rows are gone so old rows vanish before the reply.
	 */
	public void refreshAll() {
		restore = false;
		aList.clear();
		getList();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final int type = 0;
		// The quiz id is read back from the row's qid text view, which the adapter filled from the
		// "qid" map entry, so that text must parse as an int.
		final int qid = Integer.parseInt(ValueHandler.getString((TextView) v
				.findViewById(R.id.qid)));

		Intent nextActivity = new Intent(getActivity(),
				ActivityAboutCompanyQuiz.class);
		nextActivity.putExtra("qid", qid);
		nextActivity.putExtra("type", type);
		startActivity(nextActivity);
	}

}
