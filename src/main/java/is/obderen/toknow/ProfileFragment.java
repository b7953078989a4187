/*
 * Shows the signed-in user's profile: name, picture, score, friend count and a list of the quizzes
 * the user made, fetched from the server. onActivityCreated reads the stored user id and then
 * either starts a fetch through getMyQuizList or restores the rows and counts from the saved
 * state. The reply passes through addData, which fills aList and the counters, and refreshList
 * binds aList to the ListView. aList, adapter and isLoading are shared by these steps. refreshAll
 * clears them and fetches again, and onResume calls it when the application flags the list as
 * stale.
 */
package is.obderen.toknow;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import is.obderen.toknow.play.ActivityAboutUserQuiz;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ProfileFragment extends Fragment {
	SharedPreferences prefs;
	int uid;
	Float density;
	int score = 0;
	int nrOfFriends = 0;
	boolean isLoading = false;
	/**
	 * One map per quiz, keyed by the names in from. The adapter reads this same list object, so it
	 * is cleared and refilled in place; only a restore replaces it.
	 */
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter adapter = null;
	/**
	 * from and to are parallel: the value under from[i] is shown in the view with id to[i], so
	 * both arrays must change together. qid is bound to a view so that a click can read it back.
	 */
	String[] from = new String[] {"title",	"time",	"author", "ratingUp", "ratingDown", "numOfPlays", "qid"};
	int[] to =      new int[] {R.id.title, R.id.time, R.id.author, R.id.rating_ups, R.id.rating_downs, R.id.numOfPlays, R.id.qid};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Get sharedPreferences
		prefs = getActivity().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		// prefs must be set before getInfoAboutUser, which reads the name and picture from it. A
		// uid that was never stored reads as 0.
		uid = prefs.getInt("is.obderen.toknow.uid", 0);
		density = prefs.getFloat("is.obderen.toknow.density", 1f);
		
		// Set the information about the user
		getInfoAboutUser();

		// The offline notice goes into the empty label; the load below still runs.
		if(!ValueHandler.isConnected(getActivity())) {
			TextView tvEmpty = (TextView) getView().findViewById(R.id.profile_tv_empty);
			tvEmpty.setVisibility(View.VISIBLE);
			tvEmpty.setText(getString(R.string.handler_noInternet));		
		}

		// A fresh start loads from the server. A restored instance shows the saved rows and
		// counts, and loads only when no rows were saved.
		if(savedInstanceState == null) {
			aList.clear();
			ValueHandler.startLoadingList(getActivity());
			if(!isLoading) {
				getMyQuizList();
			}
		} else {
			score = savedInstanceState.getInt("score");
			nrOfFriends = savedInstanceState.getInt("nrOfFriends");
			((TextView) getView().findViewById(R.id.profile_tv_score)).setText(getString(R.string.myProfile_score) + " " + score);
			((TextView) getView().findViewById(R.id.profile_tv_friends)).setText(nrOfFriends + " " + getString(R.string.myProfile_friends));
			// The restored list replaces the field object, and adapter is still null in a new
			// instance, so refreshList builds the adapter on this list.
			aList = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("aList");
			refreshList();
			// A list saved before its first reply came back is fetched again.
			if(aList.size() == 0) {
				getMyQuizList();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Check if we need to refresh the quiz list
		boolean refreshMyList = ((AppData) getActivity().getApplication()).refreshQuizList();
		// The flag is cleared before refreshing, so each request from the application causes one
		// reload.
		if(refreshMyList) {
			((AppData) getActivity().getApplication()).setRefreshQuizList(false);
			refreshAll();
		}
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("aList", aList);
		outState.putInt("score", score);
		outState.putInt("nrOfFriends", nrOfFriends);
		super.onSaveInstanceState(outState);
	}

	
	/*
	 * 
	 * Functions for getting data from server
	 * 
	 */
	

	public void getInfoAboutUser() {
		if(getView() != null) {
			TextView tvName = (TextView) getView().findViewById(R.id.profile_tv_name);
			tvName.setText(prefs.getString("is.obderen.toknow.name", ""));
			TextView tvScore = (TextView) getView().findViewById(R.id.profile_tv_score);
			// score is still 0 on a fresh start; addData overwrites this label once the reply
			// gives the real score.
			tvScore.setText("Score: "+score);
			ImageView ivProfile = (ImageView) getView().findViewById(R.id.profile_iv_myprofilepicture);
			Bitmap image = StringToImage.stringToImage(prefs.getString("is.obderen.toknow.image", ""), getActivity());
			ivProfile.setImageBitmap(image);
			ivProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent nextActivity = new Intent(getActivity(), SettingsActivity.class);
					// Settings is started through the activity with request code 1, so its result
					// goes to the activity and not to this fragment.
					getActivity().startActivityForResult(nextActivity, 1);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
		}
	}
	

	private void getMyQuizList() {
		isLoading = true;
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(2);
		data.add(new BasicNameValuePair("getMyQuizList", "true"));
		data.add(new BasicNameValuePair("uid", Integer.toString(uid)));
		new GetData(getActivity()) {
			@Override
			protected void onProgressUpdate(String... results) {
				isLoading = false;
				// Dropping the adapter makes refreshList build a new one bound to the current
				// list. The reply holds the whole list, so it replaces what an earlier reply added.
				adapter = null;
				aList.clear();
				ValueHandler.stopLoadingList(getActivity());
				addData(results[0]);
			}
		}.execute(data);
	}
	
	
	private void addData(String list) {
		if(getView() != null) {			
			try {
				// Element 0 holds score and nrOfFriends, and each later element is one quiz, so a
				// reply of 3 elements gives 2 rows. A JSONException ends parsing but keeps the
				// rows added so far, and refreshList still runs.
				JSONArray json = new JSONArray(list);
				score = json.getJSONObject(0).getInt("score");
				nrOfFriends = json.getJSONObject(0).getInt("nrOfFriends");
				TextView tvFriends = (TextView) getView().findViewById(R.id.profile_tv_friends);
				tvFriends.setText(nrOfFriends + " " + getString(R.string.myProfile_friends));
				TextView tvScore = (TextView) getView().findViewById(R.id.profile_tv_score);
				tvScore.setText(getString(R.string.myProfile_score) + " " + score);
				for(int i = 1; i < json.length(); i++) {
					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("title", json.getJSONObject(i).getString("title"));
					hm.put("time", ValueHandler.getDateString(json.getJSONObject(i).getString("time")));
					hm.put("ratingUp", json.getJSONObject(i).getString("ratingUp"));
					hm.put("ratingDown", json.getJSONObject(i).getString("ratingDown"));
					hm.put("numOfPlays", json.getJSONObject(i).getString("numOfPlays"));
					hm.put("qid", json.getJSONObject(i).getString("qid"));
					// Every row is one of the user's own quizzes, so the author is the stored name
					// and not a reply field.
					hm.put("author", prefs.getString("is.obderen.toknow.name", ""));
					aList.add(hm);
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			refreshList();
		}
	}
	
	private void refreshList() {
		if(getView() != null) {
			ListView listView = (ListView) getView().findViewById(R.id.profile_lv_myquizzes);
			if(adapter == null) {
				// The adapter is built only when none exists, on whatever list object aList holds
				// now; later calls just notify it.
				adapter = new SimpleAdapter(getActivity().getBaseContext(), aList, R.layout.fragment_quizlistuser_row, from, to);
				listView.setAdapter(adapter);
			}
			// The empty label shows only while the list holds no rows.
			((TextView) getView().findViewById(R.id.profile_tv_empty)).setVisibility(aList.size() <= 0 ? View.VISIBLE : View.GONE);
			adapter.notifyDataSetChanged();
			
			// Row values are read back from the row's TextViews, so qid, numOfPlays and both
			// rating fields must show integer text or parseInt throws.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					int qid = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.qid)));
					String title = ValueHandler.getString((TextView) v.findViewById(R.id.title));
					String author = prefs.getString("is.obderen.toknow.name", "");
					int numOfPlays = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.numOfPlays)));
					String time = ValueHandler.getString((TextView) v.findViewById(R.id.time));
					int ratingUps = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.rating_ups)));
					int ratingDowns = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.rating_downs)));
					
					Intent nextActivity = new Intent(getActivity(), ActivityAboutUserQuiz.class);
					nextActivity.putExtra("title", title);
					nextActivity.putExtra("author", author);
					nextActivity.putExtra("qid", qid);
					nextActivity.putExtra("numOfPlays", numOfPlays);
					nextActivity.putExtra("time", time);
					nextActivity.putExtra("ratingUps", ratingUps);
					nextActivity.putExtra("ratingDowns", ratingDowns);
					nextActivity.putExtra("uid", uid);
					startActivity(nextActivity);
				}
			});
		}
	}

	public void refreshAll() {
		// Notifying after the clear empties the shown list while the fetch runs. Dropping the
		// adapter makes the reply build a new one.
		aList.clear();
		if(adapter != null) {
			adapter.notifyDataSetChanged();			
		}
		adapter = null;
		getMyQuizList();
	}
}
