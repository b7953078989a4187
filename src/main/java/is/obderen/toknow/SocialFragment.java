/*
 * Lists the user's notifications from the server page by page, and opens the matching screen when
 * one is tapped. getNotifications asks for rows from aList.size() onward. addData turns each JSON
 * item into a row map chosen by its type and counts unseen items for the main activity's icon.
 * refreshList binds aList to the list and installs the scroll listener that fetches the next page.
 * isLoading lets only one request run at a time, and a refreshAll called during a load is deferred
 * through a flag. Without a connection only the offline message is shown and nothing is fetched.
 */
package is.obderen.toknow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import is.obderen.toknow.play.ActivityAboutUserQuiz;
import is.obderen.toknow.play.company.ActivityAboutCompanyQuiz;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SocialFragment extends ListFragment {
	/**
	 * Counts unseen items in the current reply. addData passes it to
	 * MainActivity.setNotificationIcon and then resets it to 0, so the icon reflects only the
	 * latest page.
	 */
	public static int unseen = 0;
	SharedPreferences prefs;
	int uid;
	private boolean isLoading = false;
	/**
	 * Set when refreshAll is called while a request is in flight; the scroll listener's onLoad
	 * then runs the refresh.
	 */
	private boolean refreshAll = false;
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	SimpleAdapter adapter = null;
	/**
	 * Parallel arrays: the value under from[i] is bound to view to[i]. The click handler reads
	 * type, uid1, qid and the quiz fields back from these views.
	 */
	String[] from = new String[] {"title",	"name",	"time",	"qid", "type", "img", "seen", "ratingUps", "ratingDowns", "numOfPlays", "uid1", "quizName", "taken", "imageType"};
	int[] to =      new int[] {R.id.title, R.id.name, R.id.time, R.id.qid, R.id.type, R.id.img, R.id.seen, R.id.ratingUps, R.id.ratingDowns, R.id.numOfPlays, R.id.uid1, R.id.quizName, R.id.taken, R.id.imageType};
	Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_social, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// prefs, uid and context are set only in the connected branch, and getNotifications needs
		// all three.
		if(!ValueHandler.isConnected(getActivity())) {
			TextView tvEmpty = (TextView) getView().findViewById(android.R.id.empty);
			tvEmpty.setText(getString(R.string.handler_noInternet));		
		} else {
			// Get sharedPreferences
			prefs = getActivity().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
			uid = prefs.getInt("is.obderen.toknow.uid", 0);
			context = getActivity();

			if(savedInstanceState == null) {
				ValueHandler.startLoadingList(getActivity());
				if(!isLoading) {
					getNotifications();
				}
			} else {
				// The restored list replaces the field object before refreshList builds an adapter
				// on it.
				aList = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("aList");
				refreshList();
				// A list saved before its first page came back is fetched again.
				if(aList.size() == 0) {
					ValueHandler.startLoadingList(getActivity());
					getNotifications();
				}
			}
		}
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("aList", aList);
		super.onSaveInstanceState(outState);
	}
	
	
	
	/*
	 * 
	 * Functions for getting data from server
	 * 
	 */
	
	
	private void getNotifications() {
		isLoading = true;
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
		data.add(new BasicNameValuePair("getUserNotificationsWith2Know", "true"));
		data.add(new BasicNameValuePair("uid", Integer.toString(uid)));
		data.add(new BasicNameValuePair("facebook", prefs.getString("is.obderen.toknow.email", "")));
		// startRow is the number of rows already held, so each call asks for the next page. After
		// refreshAll clears aList it is 0 and the list starts over.
		data.add(new BasicNameValuePair("startRow", Integer.toString(aList.size())));
		new GetData(context) {
			@Override
			protected void onProgressUpdate(String... results) {
				isLoading = false;
				// A reply of "[]" means there are no more rows, so only the loading indicator is
				// stopped; any other reply is parsed.
				if(!results[0].equals("[]")) {
					addData(results[0]);
				} else {
					ValueHandler.stopLoadingList(context);
				}
				// If nothing arrived at all, the empty label switches to the empty-list message.
				if(aList.size() == 0) {
					if(getView() != null) {
						((TextView) getView().findViewById(android.R.id.empty)).setText(R.string.notification_emptyList);
					}
				}
			}
		}.execute(data);
	}

	
	private void addData(String list) {
		if(getView() != null) {			
			try {
				JSONArray json = new JSONArray(list);
				for(int i = 0; i < json.length(); i++) {
					HashMap<String, Object> hm = new HashMap<String, Object>();
					// The type checks are separate ifs. Types 1 to 6 set a title and an icon and
					// then get img decoded from the item's picture string; type 7 sets its own
					// fields. A type outside 1 to 7 gets img but no title or icon.
					if(json.getJSONObject(i).getInt("type") == 2) {
						hm.put("title", "<b>" + json.getJSONObject(i).getString("name") + "</b> " + getString(R.string.notification_newFriendRequest));
						hm.put("imageType", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.notification_friend));
					}
					if(json.getJSONObject(i).getInt("type") == 3) {
						hm.put("title", "<b>" + json.getJSONObject(i).getString("name") + "</b> " + getString(R.string.notification_quizInvite) + " <b>" + json.getJSONObject(i).getString("title") + "</b>" );
						hm.put("quizName", json.getJSONObject(i).getString("title"));
						hm.put("imageType", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.notification_play));
					}
					if(json.getJSONObject(i).getInt("type") == 4) {
						hm.put("title", "<b>" + json.getJSONObject(i).getString("name") + "</b> " + getString(R.string.notification_friendJustJoined));
						hm.put("imageType", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.notification_fb));
					}
					if(json.getJSONObject(i).getInt("type") == 1) {
						hm.put("title", "<b>" + json.getJSONObject(i).getString("name") + " </b>" + getString(R.string.notification_acceptFriendRequest));
						hm.put("imageType", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.notification_friend));
					}
					if(json.getJSONObject(i).getInt("type") == 5) {
						hm.put("title", "<b>" + json.getJSONObject(i).getString("name") + "</b> " + getString(R.string.notification_prizeWon) + " <b>" + json.getJSONObject(i).getString("title") + "</b>" );
						hm.put("imageType", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.notification_prize));
					}
					if(json.getJSONObject(i).getInt("type") == 6) {
						hm.put("title", "<b>" + json.getJSONObject(i).getString("name") + "</b> " + getString(R.string.notification_friendGavePrize) + " <b>" + json.getJSONObject(i).getString("title") + "</b>" );
						hm.put("imageType", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.notification_prize));
					}
					// Type 7 has no sender picture, so a fixed placeholder is used, and quizName
					// holds the title that the click dialog shows.
					if(json.getJSONObject(i).getInt("type") == 7) {
						System.out.println("TYPE = 7");
						hm.put("title", "<b>" + json.getJSONObject(i).getString("title") + "</b>");
						hm.put("imageType", BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.notification_prize));
						hm.put("img", BitmapFactory.decodeResource(context.getResources(), R.drawable.question_no_image));
						hm.put("quizName", json.getJSONObject(i).getString("title"));
					} else {
						hm.put("img", StringToImage.stringToImage(json.getJSONObject(i).getString("img"), getActivity()));
					}
					// These fields are read for every type; a missing key throws JSONException,
					// which ends the loop and keeps the rows already added.
					hm.put("name", json.getJSONObject(i).getString("name"));
					hm.put("time", ValueHandler.getDateString(json.getJSONObject(i).getString("time")));
					hm.put("qid", json.getJSONObject(i).getInt("qid"));
					hm.put("uid1", json.getJSONObject(i).getInt("uid1"));
					hm.put("type", json.getJSONObject(i).getInt("type"));
					hm.put("seen", json.getJSONObject(i).getInt("seen"));
					hm.put("numOfPlays", json.getJSONObject(i).getInt("numOfPlays"));
					hm.put("ratingUps", json.getJSONObject(i).getInt("ratingUps"));
					hm.put("ratingDowns", json.getJSONObject(i).getInt("ratingDowns"));
					hm.put("taken", json.getJSONObject(i).getInt("taken"));
					aList.add(hm);
					// adapter is null until the first page that has rows; refreshList below builds
					// it then.
					if(adapter != null) {
						adapter.notifyDataSetChanged();					
					}
					if(json.getJSONObject(i).getInt("seen") == 0) {
						unseen++;
					}
				}
				// The icon gets this page's unseen count before the counter is reset for the next
				// reply.
				MainActivity.setNotificationIcon(unseen);
				unseen = 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			refreshList();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Row values are read back from the row's TextViews, so the numeric fields must show
		// integer text or parseInt throws.
		int type = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.type)));
		int uid1 = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.uid1)));
		int qid = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.qid)));
		String title = ValueHandler.getString((TextView) v.findViewById(R.id.quizName));
		String author = ValueHandler.getString((TextView) v.findViewById(R.id.name));
		int numOfPlays = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.numOfPlays)));
		String time = ValueHandler.getString((TextView) v.findViewById(R.id.time));
		int ratingUps = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.ratingUps)));
		int ratingDowns = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.ratingDowns)));
		int taken = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.taken)));
		
		// Types 1, 2 and 4 open the other user's profile by uid1, type 3 opens the invited quiz,
		// types 5 and 6 open the company quiz screen, and type 7 shows a dialog.
		if(type == 1 || type == 2 || type == 4) {
			Intent nextActivity = new Intent(getActivity(), UserActivity.class);
			nextActivity.putExtra("uid", uid1);
			startActivity(nextActivity);
		}
		if(type == 3) {
			Intent nextActivity = new Intent(getActivity(), ActivityAboutUserQuiz.class);
			nextActivity.putExtra("title", title);
			nextActivity.putExtra("author", author);
			nextActivity.putExtra("qid", qid);
			nextActivity.putExtra("uid", uid1);
			nextActivity.putExtra("numOfPlays", numOfPlays);
			nextActivity.putExtra("time", time);
			nextActivity.putExtra("ratingUps", ratingUps);
			nextActivity.putExtra("ratingDowns", ratingDowns);
			nextActivity.putExtra("taken", taken);
			startActivity(nextActivity);
		}
		if(type == 5 || type == 6) {
			Intent nextActivity = new Intent(getActivity(), ActivityAboutCompanyQuiz.class);
			nextActivity.putExtra("qid", qid);
			nextActivity.putExtra("type", 2);
			startActivity(nextActivity);
		}
		// The dialog shows quizName as its title and the item's name as its message.
		if(type == 7) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View customTitle = inflater.inflate(R.layout.simple_textview, null);
			TextView tvQuiz = (TextView) customTitle.findViewById(R.id.textview);
			tvQuiz.setText(title);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setCancelable(true)
			.setMessage(author)
			.setCustomTitle(customTitle)
			.setPositiveButton(R.string.handler_ok, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	
	private void refreshList() {	
		// Rows exist, so the loading indicator can stop even when this runs on a restore.
		if(aList.size() != 0) {
			ValueHandler.stopLoadingList(getActivity());
		}
		if(getView() != null ) {
			if(adapter == null) {
				// HTML titles are rendered only by the adapter built when rows exist. The plain
				// adapter built for an empty list is dropped after use, so rows that come later get
				// the HTML one.
				if(aList.size() > 0) {
					adapter = new ExtendedSimpleAdapter(getActivity().getBaseContext(), aList, R.layout.fragment_social_row, from, to) {
						@Override
						public View getView(final int position, View convertView, ViewGroup parent) {
							View view = super.getView(position, convertView, parent);
							TextView tvTitle = (TextView) view.findViewById(R.id.title);
							// Titles built in addData contain <b> tags, so they are parsed as HTML
							// to show the names in bold.
							tvTitle.setText(Html.fromHtml((String)aList.get(position).get("title")));
							return view;
						}
					};
				} else {
					adapter = new ExtendedSimpleAdapter(getActivity().getBaseContext(), aList, R.layout.fragment_social_row, from, to);
				}
				setListAdapter(adapter);
				if(aList.size() == 0) {
					adapter = null;
				}
			}
			// A new listener is set on every call, and it replaces the one set before.
			getListView().setOnScrollListener(new EndlessScrollListener() {
				@Override
				protected void onLoad() {
					// A refresh asked for during loading runs on the next load, from row 0.
					if(refreshAll) {
						// refreshAll clears the list and calls getNotifications, which sets
						// isLoading, so the check below does not start a second request.
						refreshAll();
					}
					if(!isLoading) {
						getNotifications();
					}
				}
			});
		}
	}	

	
	public void refreshAll() {
		// When no request is running, the refresh happens at once. Otherwise the flag defers it,
		// so that two replies are not merged into one list.
		if(!isLoading) {
			refreshAll = false;
			aList.clear();
			if(adapter != null) {
				adapter.notifyDataSetChanged();			
			}
			getNotifications();
		} else {
			refreshAll = true;
		}
	}
}
