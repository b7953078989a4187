package is.obderen.toknow.create;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import is.obderen.toknow.AppData;
import is.obderen.toknow.ConfirmDialog;
import is.obderen.toknow.EndlessScrollListener;
import is.obderen.toknow.ExtendedSimpleAdapter;
import is.obderen.toknow.GetData;
import is.obderen.toknow.R;
import is.obderen.toknow.StringToImage;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the users a quiz can be shared with. Rows are fetched a page at a time, and the user
 * toggles rows on to select them before publishing.
 */
public class InviteFragment extends ListFragment {
	
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String,Object>>();
	String[] from = {"name","email","id", "img"};
	int[] to = {R.id.name, R.id.email, R.id.id, R.id.img};
	ExtendedSimpleAdapter adapter = null;
	
	/**
	 * id and invites run parallel to aList: entry i of each belongs to row i. id holds the row's
	 * uid and invites holds 1 if selected, 0 if not.
	 */
	int[] id = {};
	int[] invites = {};
	JSONArray facebookInvites = new JSONArray();
	Dialog infoDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_invite, null);        
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(!ValueHandler.isConnected(getActivity())) {
			TextView tvEmpty = (TextView)getView().findViewById(android.R.id.empty);
			tvEmpty.setText(getString(R.string.createQuiz_noInternetInvites));
		}
		else {
			if(savedInstanceState == null) {
				ValueHandler.startLoadingList(getActivity());
				// When the static flag is already set, no request is made and the list is only
				// rebuilt from aList. onDestroy clears the flag.
				if(CreateActivity.isInvitesStarted) {
					refreshList();
				}
				else {
					getList();
				}
			}
			else {
				// All three parallel structures are restored together so their indexes stay
				// aligned.
				invites = savedInstanceState.getIntArray("invites");
				id = savedInstanceState.getIntArray("id");
				aList = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("aList");
				if(aList.size() == 0 && getView() != null) {
					TextView tvEmpty = (TextView)getView().findViewById(android.R.id.empty);
					tvEmpty.setText(getString(R.string.createQuiz_emptyListInvites));				}
				refreshList();
			}
			CreateActivity.isInvitesStarted = true;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save all three together, because a partial restore would break the row-to-index mapping
		// used by getView and clicks.
		savedInstanceState.putIntArray("invites", invites);
		savedInstanceState.putIntArray("id", id);
		savedInstanceState.putSerializable("aList", aList);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		CreateActivity.isInvitesStarted = false;
		super.onDestroy();
	}
	
	/**
	 * Executes a GetData AsyncTask to get the next part of the list with users,
	 * starting after the users already in the list.
	 * 
	 */
	private void getList() {
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(2);
    	data.add(new BasicNameValuePair("getAllFriends", "true"));
    	// Paging offset is the count of rows already loaded. For example, with 20 rows loaded the
    	// next request starts at row 20.
    	data.add(new BasicNameValuePair("startRow", Integer.toString(aList.size())));    	
    	// A uid of 0 is sent when none is stored in preferences.
    	data.add(new BasicNameValuePair("uid", Integer.toString(getActivity().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0))));    	
    	new GetData(getActivity()){
    		@Override
	        protected void onProgressUpdate(String... string) {
				ValueHandler.stopLoadingList(getActivity());
	        	// An empty JSON array means no more rows, so nothing is appended.
	        	if(!string[0].equals("[]")) {		        		
	        		addData(string[0]);
	        	}
	        	// The empty-list text is set only when nothing has been loaded at all.
	        	if(aList.size() == 0 && getView() != null) {
	        		TextView tvEmpty = (TextView)getView().findViewById(android.R.id.empty);
	        		tvEmpty.setText(getString(R.string.createQuiz_emptyListInvites));
	        	}
    		}
    	}.execute(data);
	}
	
	/**
	 * Converts string to a JSON array and loops through it to add all the
	 * users to aList which later is used to show all the names of the users
	 * that the quiz can be shared with. 
	 * 
	 * @param s the string to convert to a JSON array
	 */
	private void addData(String s) {
		// If the view is gone, the page is dropped and aList does not grow, so the next request
		// asks for the same startRow.
		if(getView() != null) {
			try {
				JSONArray json = new JSONArray(s);
				// Java zero-fills new int arrays, so every row in a new page starts unselected.
				int[] tmpInvites = new int[json.length()];
				int[] tmpId = new int[json.length()];
				// Rows join aList only once the whole page has parsed, so aList, invites and id stay
				// the same length.
				ArrayList<HashMap<String, Object>> page = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < json.length(); i++) {
					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("name", json.getJSONObject(i).getString("name"));
					hm.put("email", json.getJSONObject(i).getString("email"));
					hm.put("id", json.getJSONObject(i).getString("uid"));
					// The uid is kept as text in the row map for display and as an int in id for
					// sending.
					tmpId[i] = json.getJSONObject(i).getInt("uid");
					hm.put("img",StringToImage.stringToImage(json.getJSONObject(i).getString("img"), getActivity()));
					page.add(hm);
				}				
				aList.addAll(page);
				// Both page arrays have json.length() entries, one per row added to aList above.
				invites = ValueHandler.splice(invites, tmpInvites);
				id = ValueHandler.splice(id, tmpId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			refreshList();
		}
	}

	/**
	 * Updates the listview by creating an ExtendedSimpleAdapter where the boolean of the current
	 * answer that the user selected is linked to the boolean in the **invites** array and notifies
	 * the adapter that the data set has been changed.
	 * 
	 */	
	private void refreshList() {
		if(aList.size() != 0) {
			ValueHandler.stopLoadingList(getActivity());
		}
		if(getView() != null) {
			// The adapter is created once. Later additions to aList are shown through
			// notifyDataSetChanged.
			if(adapter == null) {
	    		adapter = 
	                new ExtendedSimpleAdapter(getActivity().getBaseContext(), aList,
	                        R.layout.activity_friends_row, from, to)
	                {          
		                @Override
		                public View getView(int position, View convertView, ViewGroup parent) {
		                	View view = super.getView(position, convertView, parent);
		                	// The highlight is reapplied on every bind because convertView may be
		                	// recycled from another row and would keep that row's background.
		                	makeSelected(invites[position] == 1, view);
		                	return view;
		                }
	                	
	                };
	            setListAdapter(adapter);
	    	}
	    	// Reaching the end of the list requests the next page. The listener is replaced on
	    	// each refresh.
	    	getListView().setOnScrollListener(new EndlessScrollListener(){
	    		@Override
	    		protected void onLoad() {
	    			getList();
	    		}
	    	});
	    	adapter.notifyDataSetChanged();
	   	}
	}
	
	/**
	 * Sets or removes the selected list item by filling or removing the background 
	 * behind name, email and image.
	 * 
	 * @param state is true if the user select the item or false otherwise
	 * @param v the List item that the user has clicked
	 */
	private void makeSelected(boolean state, View v) {
		if(state) {
			v.findViewById(R.id.layout_item).setBackgroundResource(R.drawable.item_default_pressed);
		}
		else {
			v.findViewById(R.id.layout_item).setBackgroundResource(R.drawable.item_default_normal);
		}
	}
	
	/**
	 * Handles on click when user selects a item in the list and toggles the boolean in the **invites**
	 * array also shows that the user has selected the item with the makeSelected(...).
	 * 
     * @param l The ListView where the click happened
     * @param v The item that the user clicked
     * @param position The item position that was clicked
     * @param id The row id of the item that was clicked
	 */
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		// Toggles between 0 and 1: (0+1)%2 = 1 and (1+1)%2 = 0.
		invites[position] = (invites[position]+1)%2;
		makeSelected(invites[position] == 1, v);
		l.setItemChecked(position, invites[position] == 1);
	}
	
	/**
	 * Click on Publish button then locks the screen orientation, sets the ids of all not selected (0)
	 * users in the id array to 0 and opens a confirm dialog. When the user declines, the user returns
	 * to the "Create quiz" window, otherwise the quiz is sent to the server.
	 * 
	 */
	public void publish(final View v) {
		// Locking the current orientation stops rotation from recreating the activity while the
		// dialogs below are open.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {   
		    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		   }
		   else
		   if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			   getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		   }
		
		// After this, id holds a uid only for selected rows, read again from the rows on every
		// publish. For example, uids {5,8,9} with invites {0,1,0} give {0,8,0}.
		for (int i = 0; i < invites.length; i++) {
			id[i] = invites[i]==0 ? 0 : Integer.parseInt((String) aList.get(i).get("id"));
		}
		
		final Quiz dbQuiz = new Quiz(getActivity().getBaseContext(), ((CreateActivity)getActivity()).quiz.getQid());
		String error = dbQuiz.getIsLegalError();
		
		// A quiz that fails validation shows its error and re-enables the button without opening
		// the dialog.
		if(error != null) {
			Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			((CreateActivity)getActivity()).mOptionsMenu.getItem(0).setEnabled(true);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			v.setEnabled(true);
		}
		else {	
			final String title = dbQuiz.getTitle();
			
			ConfirmDialog dialog = new ConfirmDialog(getActivity()){
				@Override
				protected void onYes() {
					// The Profile tab lists the quiz once the main screen shows again.
					((AppData) getActivity().getApplication()).setRefreshQuizList(true);
					// Every confirm path ends by showing infoDialog. Its OK button finishes the
					// activity.
					infoDialog = new Dialog(getActivity());
					infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					infoDialog.setContentView(R.layout.dialog_info);
					infoDialog.setCancelable(false);
					((TextView)infoDialog.findViewById(R.id.info)).setText(R.string.createQuiz_dialogPublishInfo);
					infoDialog.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() 
			    	{
			    		 @Override
			    		 public void onClick(View v) {
			    			infoDialog.dismiss();
			    			getActivity().finish();
			    		 }
			    	});
					
					// With the Facebook preference at 0, the quiz is sent at once and no Facebook
					// choice is offered.
					if(getActivity().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.facebook", 0) == 0) {
						dbQuiz.send(getActivity().getBaseContext(), id, facebookInvites.toString());
						infoDialog.show();
					}
					else {
						final Dialog dialogFacebook = new Dialog(getActivity());
						dialogFacebook.setContentView(R.layout.dialog_share_on_facebook);
				        dialogFacebook.setTitle(getString(R.string.createQuiz_dialogPostFacebook));
				        dialogFacebook.setCancelable(false);
				        dialogFacebook.findViewById(R.id.dialog_invite_facebook).setOnClickListener(new View.OnClickListener() {    
				            @Override
				            public void onClick(View v) {
				            	dialogFacebook.dismiss();
				            	sendRequestDialog();
				            }
				        });
				        dialogFacebook.findViewById(R.id.dialog_share_facebook).setOnClickListener(new View.OnClickListener() {    
				            @Override
				            public void onClick(View v) {
				            	dialogFacebook.dismiss();
				            	postOnFacebook(title);
				            }
				        });
				        dialogFacebook.findViewById(R.id.dialog_cancel_facebook).setOnClickListener(new View.OnClickListener() {    
				            @Override
				            public void onClick(View v) {
				            	// Cancelling still sends the quiz, with whatever Facebook invites
				            	// were collected so far.
				            	dbQuiz.send(getActivity().getBaseContext(), id, facebookInvites.toString());
				            	dialogFacebook.dismiss();
				            	infoDialog.show();
				            }
				        });
				        dialogFacebook.show();
					}
					dismiss();
				}

				@Override
				protected void onNo() {
					((CreateActivity)getActivity()).mOptionsMenu.getItem(0).setEnabled(true);
					dismiss();					
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					v.setEnabled(true);					
				}
			};
			dialog.setTitle(getString(R.string.createQuiz_dialogPublish));
			dialog.show();
		}
	}
	
	/**
	 * Opens a Facebook requests dialog. The quiz is sent whether the user picks anyone or not.
	 */
	private void sendRequestDialog() {
	    Bundle params = new Bundle();
	    params.putString("message", "Learn how to make your Android apps social");

	    WebDialog requestsDialog = (
	        new WebDialog.RequestsDialogBuilder(getActivity(),
	            Session.getActiveSession(),
	            params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                @Override
	                public void onComplete(Bundle values,
	                    FacebookException error) {
	                    // When values is null, no recipients are added and the quiz is sent with
	                    // the invites gathered so far.
	                    if (values != null) {
	                        // Extract the information returned from the dialog
	                    	Set<String> keys = values.keySet();
	                		for (String key : keys) {
	                			// Each recipient comes back under a separate key containing "to[",
	                			// such as "to[0]".
	                			if(key.contains("to["))
	                				facebookInvites.put(values.getString(key));
	                		}
	                    }
	                    // The quiz is reloaded by its qid here instead of reusing the instance
	                    // from publish.
	                    Quiz dbQuiz = new Quiz(getActivity().getBaseContext(), ((CreateActivity)getActivity()).quiz.getQid());
	            		dbQuiz.send(getActivity().getBaseContext(), id, facebookInvites.toString());
	                	infoDialog.show();
	                	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	                }

	            })
	            .build();
	    requestsDialog.show();
	}
	
	/**
	 * Posts to the Facebook feed. The quiz is sent whether posting succeeded or not, and an error
	 * only shows a toast.
	 */
	private void postOnFacebook(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("caption", title);
        bundle.putString("description", getString(R.string.dialogPostOnFacebook1) + " " + ((CreateActivity)getActivity()).quiz.getTitle() + " " + getString(R.string.dialogPostOnFacebook2));
        bundle.putString("link", "http://www.quizapp.example/");
        bundle.putString("name", "2Know");
        bundle.putString("picture", "http://dev.quizapp.example/img/logo.png");
        WebDialog.FeedDialogBuilder facebookShare = new WebDialog.FeedDialogBuilder(getActivity(), Session.getActiveSession(), bundle);
        facebookShare.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if(error != null) {
            		Toast.makeText(getActivity(), "Could not send", Toast.LENGTH_SHORT).show();
            	}
				Quiz dbQuiz = new Quiz(getActivity().getBaseContext(), ((CreateActivity)getActivity()).quiz.getQid());
        		dbQuiz.send(getActivity().getBaseContext(), id, facebookInvites.toString());
            	infoDialog.show();
            	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
        });
        facebookShare.build().show();
	}
}
