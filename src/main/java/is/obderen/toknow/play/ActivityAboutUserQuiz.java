/*
 * Shows the details of one user-made quiz, chosen by its qid, and lets the viewer play it, rate
 * it, open its comments, report it and page through its scoreboard. Each server call is a GetData
 * task built from name-value pairs, and its onProgressUpdate override handles the reply string.
 * When the device is connected, onCreate starts the quiz-details request, the rating check and the
 * first scoreboard page. The details reply calls setButtons, which decides whether the start
 * button plays, replays or tests the quiz, and for the quiz author shows the delete, invite and
 * password controls. Scoreboard rows build up in aList, which is saved when the activity is
 * recreated.
 */
package is.obderen.toknow.play;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.ActivityUserQuizComments;
import is.obderen.toknow.AppData;
import is.obderen.toknow.ConfirmDialog;
import is.obderen.toknow.EndlessScrollListener;
import is.obderen.toknow.ExtendedSimpleAdapter;
import is.obderen.toknow.GetData;
import is.obderen.toknow.R;
import is.obderen.toknow.ReportDialog;
import is.obderen.toknow.UserActivity;
import is.obderen.toknow.ValueHandler;
import is.obderen.toknow.create.AddInvitesActivity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAboutUserQuiz extends Activity {

	/**
	 * Quiz id, read from the start intent; it stays 0 if no extras came, and onBtnStartClicked
	 * then does nothing.
	 */
	int qid;
	String title;
	/**
	 * Holds the uid from the intent at first, and is then replaced by the quiz author's uid from
	 * the details reply; openUser opens that profile.
	 */
	int uid;

	/**
	 * Either TAKEN or NOT_TAKEN, as the server's "taken" field reports.
	 */
	int taken;
	/**
	 * Scoreboard rows with the keys name, score, id and img. Its size is the next page's startRow,
	 * and it is saved across recreation in onSaveInstanceState.
	 */
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	ExtendedSimpleAdapter adapter;
	/**
	 * Matched to "to" by position, so "id" fills R.id.id with the row's uid, which the item click
	 * handler reads back.
	 */
	String[] from = { "name", "score", "id", "img" };
	int[] to = { R.id.name, R.id.score, R.id.id, R.id.img };

	 /**
	  * TAKEN, NOT_TAKEN and MINE are setButtons statuses, while NONE, UP and DOWN are rating codes
	  * sent to and from the server. The two sets share values (0, 1, 2), so the kind of value is
	  * known only from where it is used.
	  */
	 public static final int TAKEN = 1;
	 public static final int NOT_TAKEN = 0;
	 public static final int NONE = 0, UP = 2, DOWN = 1;
	 public static final int MINE = 2;
	 
	 /**
	  * 1 marks a timed quiz, which picks the Time player activities and puts time icons on the
	  * start button.
	  */
	 int hasTime = 0;
	 /**
	  * Last rating the server confirmed, or 0 (NONE) before any reply; the up and down handlers
	  * toggle from it.
	  */
	 int rating = 0;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_user_quiz);
		
		// Changing the font on title bar
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);
		
		
		//Gets the quiz id and user id from the activity that started this one
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// A caller such as onBtnStartClicked nests the original bundle under "extras"; qid and
			// uid are then read from that inner bundle.
			if (extras.containsKey("extras")) {
				extras = extras.getBundle("extras");
			}
			qid = extras.getInt("qid");
			uid = extras.getInt("uid");
		}

		//Check if user has internet connection and calls the data if he has
		if (!ValueHandler.isConnected(this)) {
			findViewById(R.id.about_user_quiz_btn_start).setEnabled(false);
			Toast.makeText(this, getString(R.string.handler_noInternet),
					Toast.LENGTH_SHORT).show();
		} else {
			// The start button stays disabled until setButtons enables it after the details reply
			// is parsed.
			findViewById(R.id.about_user_quiz_btn_start).setEnabled(false);
			ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
			data.add(new BasicNameValuePair("getAboutUserQuizIphone", "true"));
			data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
			// This uid is the logged-in user stored in shared preferences (0 if none), not the uid
			// field.
			data.add(new BasicNameValuePair("uid", Integer.toString(getSharedPreferences(
					"is.obderen.toknow", Context.MODE_PRIVATE)
					.getInt("is.obderen.toknow.uid", 0))));
			new GetData(this) {
				protected void onProgressUpdate(String... string) {
					Log.d("ALEX fullstring: ", string[0]);
					try {
						// The reply is a JSON array whose first object holds every field of the
						// quiz.
						JSONObject json = new JSONArray(string[0])
								.getJSONObject(0);
						((TextView) findViewById(R.id.about_user_quiz_tv_title)).setText(json
								.getString("title"));
						((TextView) findViewById(R.id.about_user_quiz_tv_author)).setText(json
								.getString("name"));
						((TextView) findViewById(R.id.about_user_quiz_tv_plays)).setText(""
								+ json.getInt("numOfPlays"));
						((TextView) findViewById(R.id.about_user_quiz_tv_time)).setText(ValueHandler
								.getDateString(""
										+ json.getString("time")));
						((TextView) findViewById(R.id.about_user_quiz_tv_ups)).setText(""
								+ json.getInt("ratingUps"));
						((TextView) findViewById(R.id.about_user_quiz_tv_downs)).setText(""
								+ json.getInt("ratingDowns"));
						int numOfComments = json.getInt("numOfComments");
						// The count replaces the chat button's text only when it is positive, so
						// with no comments the label from the layout stays.
						if(numOfComments>0){
							((TextView)findViewById(R.id.about_user_quiz_btn_chat)).setText(""+numOfComments);
						}
						// From here on, uid means the author, which the MINE check below and
						// openUser depend on.
						uid = json.getInt("uid");
						taken = json.getInt("taken");
						hasTime = json.getInt("hasTime");

						setTitle(json.getString("title").toUpperCase());
						int thisUserScore = json.getInt("score");
						// A negative score means the current user has no score, so the score and
						// its label stay in their layout state.
						if (thisUserScore >= 0) {
							findViewById(R.id.about_user_quiz_tv_score)
									.setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.about_user_quiz_tv_score))
									.setText(Integer.toString(thisUserScore));
							findViewById(R.id.about_user_quiz_tv_score_label)
									.setVisibility(View.VISIBLE);

						}
						findViewById(R.id.about_user_quiz_iv_friendsNext).setVisibility(View.VISIBLE);
						findViewById(R.id.about_user_quiz_tv_starts_label).setVisibility(View.VISIBLE);
						// TAKEN is checked first, so a quiz already taken gets the replay button
						// even when the viewer is its author. MINE applies only when it is not
						// taken and the author uid equals the stored uid.
						if (taken == TAKEN){
							setButtons(TAKEN);
						}else if (uid == getSharedPreferences(
								"is.obderen.toknow", Context.MODE_PRIVATE)
								.getInt("is.obderen.toknow.uid", 0)){
							setButtons(MINE);
						}else{
							setButtons(NOT_TAKEN);
							
						}
					} catch (JSONException e) {
						// On a malformed reply setButtons is never reached, so the start button
						// stays disabled.
						e.printStackTrace();
					}
				}
			}.execute(data);
			// Shows the list loading state; the scoreboard reply turns it off with
			// stopLoadingList.
			ValueHandler.startLoadingList(this);
			initializeRateButtons();
			
			// Rows restored from saved state are not fetched again.
			if (savedInstanceState == null || ((ArrayList<?>) savedInstanceState.getSerializable("aList")).isEmpty())
				getScoreboard();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the loaded scoreboard rows
		savedInstanceState.putSerializable("aList", aList);
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState == null) {
			getScoreboard();
		} else {
			// Replaces the rows with the saved ones before any adapter exists, so refreshList
			// builds its adapter over this restored list.
			aList = (ArrayList<HashMap<String, Object>>) savedInstanceState
					.getSerializable("aList");
			refreshList();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_report:
			// The report dialog gets only the quiz id.
			startReportDialog();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startReportDialog() {
		ReportDialog dialogReport = new ReportDialog(this, qid);
		dialogReport.show();
	}

	/**
	 * Requests one page starting after the rows already loaded. For example, the first call sends
	 * startRow=0, and after 20 rows arrive the next call sends startRow=20.
	 */
	private void getScoreboard() {
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
		data.add(new BasicNameValuePair("getUserScoreboard", "true"));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		data.add(new BasicNameValuePair("startRow", Integer.toString(aList
				.size())));
		Log.d("ActivityAboutUserQuiz", " getScoreBoard: qid:"+qid);
		new GetData(this) {
			protected void onProgressUpdate(String... string) {
				ValueHandler.stopLoadingList(context);
				// "[]" means no more rows, so nothing is added, but the loading state is still
				// turned off above.
				if (!string[0].equals("[]")) {
					addData(string[0]);
				}

			}
		}.execute(data);

	}

	/**
	 * Each array element becomes one row with an empty img. If parsing fails partway, rows added
	 * before the error are kept and the list still refreshes.
	 */
	private void addData(String list) {
		try {
			JSONArray json = new JSONArray(list);
			for (int i = 0; i < json.length(); i++) {

				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("name", json.getJSONObject(i).getString("name"));
				hm.put("score", json.getJSONObject(i).getInt("score"));
				hm.put("img", "");
				hm.put("id", json.getJSONObject(i).getInt("uid"));
				aList.add(hm);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refreshList();

	}

	private void refreshList() {
		ListView listView = (ListView) findViewById(R.id.about_user_quiz_listview);
		// The adapter is created once and bound to the aList object of that moment; later calls
		// only notify it of changes.
		if (adapter == null) {
			adapter = new ExtendedSimpleAdapter(getBaseContext(), aList,
					R.layout.activity_about_user_quiz_row, from, to);
			listView.setAdapter(adapter);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				// Reads the row's uid back from its R.id.id text and opens that user's profile.
				int uid = Integer.parseInt(ValueHandler
						.getString((TextView) v.findViewById(R.id.id)));
				Intent nextActivity = new Intent(getApplicationContext(),
						UserActivity.class);
				nextActivity.putExtra("uid", uid);
				startActivity(nextActivity);

			}
		});
		// When the endless scroll listener asks for more rows, the next scoreboard page is
		// fetched.
		listView.setOnScrollListener(new EndlessScrollListener() {
			protected void onLoad() {
				getScoreboard();
			}
		});
		adapter.notifyDataSetChanged();

	}
	
	/**
	 * Asks the server for the current user's rating of this quiz. The up and down buttons are
	 * enabled only once the reply parses as a number.
	 */
	public void initializeRateButtons(){
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(12);
		data.add(new BasicNameValuePair("checkRating", "true"));
		data.add(new BasicNameValuePair("uid", Integer
				.toString(getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt(
						"is.obderen.toknow.uid", 0))));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		Log.d("ActivityAboutUserQuiz", " initializeRateButtons: qid:"+qid);
		new GetData(this) {

			
			protected void onProgressUpdate(String... string) {
				Log.d("ActivityAboutUserQuiz", "onProgressUpdate initializeRateButtons: "+ string[0]);
				Number num = null;
				try {
					// The reply is parsed with the default-locale NumberFormat, so "2" becomes UP,
					// for example.
					num = NumberFormat.getInstance().parse(string[0]);
				} catch (ParseException e) {
					// No rating is known, so the buttons stay as they are.
					e.printStackTrace();
					return;
				}
				int rating = num.intValue();
				ActivityAboutUserQuiz.this.rating = rating;
				setRated(rating);
				enableRating(true);
			}
		}.execute(data);
	}

	
	/**
	 * Highlights the selected button and resets the other; a value matching no case leaves both
	 * backgrounds unchanged.
	 */
	private void setRated(int rating){
		switch (rating) {
		case NONE:
			findViewById(R.id.about_user_quiz_btn_down).setBackgroundResource(
					R.drawable.btn_downs_normal);
			findViewById(R.id.about_user_quiz_btn_up).setBackgroundResource(
					R.drawable.btn_ups_normal);
			break;
		case DOWN:
			findViewById(R.id.about_user_quiz_btn_down).setBackgroundResource(
					R.drawable.btn_downs_selected);
			findViewById(R.id.about_user_quiz_btn_up).setBackgroundResource(
					R.drawable.btn_ups_normal);
			break;
		case UP:
			findViewById(R.id.about_user_quiz_btn_up).setBackgroundResource(
					R.drawable.btn_ups_selected);
			findViewById(R.id.about_user_quiz_btn_down).setBackgroundResource(
					R.drawable.btn_downs_normal);
			break;

		}		
	}

	/**
	 * Both rating buttons are enabled or disabled together.
	 */
	private void enableRating(boolean enabled) {
		findViewById(R.id.about_user_quiz_btn_up).setEnabled(enabled);
		findViewById(R.id.about_user_quiz_btn_down).setEnabled(enabled);
	}

	/**
	 * Buttons stay disabled until the server replies. From NONE or DOWN this sends UP, and from UP
	 * it sends NONE, clearing the vote.
	 */
	public void onBtnUpClicked(View v) {
		enableRating(false);
		if (rating == NONE || rating == DOWN) {
			sendRating(UP);
		} else {
			sendRating(NONE);
		}
	}

	/**
	 * Mirror of the up handler: from NONE or UP it sends DOWN, and from DOWN it sends NONE.
	 */
	public void onBtnDownClicked(View v) {
		enableRating(false);
		if (rating == NONE || rating == UP) {
			sendRating(DOWN);
		} else {
			sendRating(NONE);
		}
	}

	public void onBtnChatClicked(View v) {
		// The comments screen gets only the quiz id.
		Intent nextActivity = new Intent(this, ActivityUserQuizComments.class);
		nextActivity.putExtra("qid",qid);
		startActivity(nextActivity);
	}

	/**
	 * Picks one of four player activities: "mine" selects the Mine variants, and hasTime == 1
	 * selects the timed ones. setButtons passes true for both TAKEN and MINE, and false only for
	 * NOT_TAKEN.
	 */
	public void onBtnStartClicked(View v, boolean mine) {
		if (qid != 0) {
			Log.d("ActivityAboutUserQuiz onBtnStartClicked", "qid: " + qid);
			Intent nextActivity;
			if (mine) {
				if (hasTime == 1) {
					nextActivity = new Intent(this,
							ActivityPlayerUsersTimeMine.class);
				} else {
					nextActivity = new Intent(this,
							ActivityPlayerUsersMine.class);
				}
			} else {
				if (hasTime == 1) {
					nextActivity = new Intent(this,
							ActivityPlayerUsersTime.class);
				} else {
					nextActivity = new Intent(this,
							ActivityPlayerUsers.class);
				}
			}
			Bundle tmpExtras = getIntent().getExtras();
			// The original extras, with taken set to 1, are passed under "extras", the key this
			// activity's onCreate unwraps.
			tmpExtras.putInt("taken", TAKEN);

			nextActivity.putExtra("extras", tmpExtras);
			nextActivity.putExtra("id", qid);

			startActivity(nextActivity);

			// This screen is closed once the player starts, so going back does not return to it.
			finish();
		}
	}

	/**
	 * The server replies with the rating it stored. On success that value becomes the held rating;
	 * otherwise the previous rating is shown again.
	 */
	private void sendRating(int rating) {

		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(12);
		data.add(new BasicNameValuePair("addRating", "true"));
		data.add(new BasicNameValuePair("uid", Integer
				.toString(getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt(
						"is.obderen.toknow.uid", 0))));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		data.add(new BasicNameValuePair("rating", Integer.toString(rating)));

		new GetData(this) {
			protected void onProgressUpdate(String... string) {
				Number num = null;
				try {
					num = NumberFormat.getInstance().parse(string[0]);
				} catch (ParseException e) {
					// The rating was not stored, so the one held before shows again.
					e.printStackTrace();
					// The field still holds the rating from before the click, because only a
					// parsed reply updates it.
					setRated(ActivityAboutUserQuiz.this.rating);
					enableRating(true);
					return;
				}
				int rating = num.intValue();
				ActivityAboutUserQuiz.this.rating = rating;
				setRated(rating);
				enableRating(true);
			}
		}.execute(data);
	}

	
	/**
	 * Opens the quiz author's profile once the details reply has set uid.
	 */
	public void openUser(View v){
		Intent nextActivity = new Intent(this, UserActivity.class);
		nextActivity.putExtra("uid", uid);
		startActivity(nextActivity);
	}
	
	
	
	/**
	 * Enables the start button for every status, and gives it time icons on both sides for timed
	 * quizzes. Rating buttons are disabled for every status here and are enabled again only by a
	 * rating reply.
	 */
	public void setButtons(int status) {
		
		findViewById(R.id.about_user_quiz_btn_start).setEnabled(true);
		if(hasTime==1){
			((Button) findViewById(R.id.about_user_quiz_btn_start)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.time, 0, R.drawable.time, 0);
		}
		
		// NOT_TAKEN gets the plain player. TAKEN and MINE attach their own listener below using
		// the Mine player.
		if(status == NOT_TAKEN){
			findViewById(R.id.about_user_quiz_btn_start).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	onBtnStartClicked(view, false);
	            }
	        });
		}
		
		enableRating(false);
		if (status == TAKEN) {
			((Button) findViewById(R.id.about_user_quiz_btn_start)).setText(getString(R.string.aboutUserQuiz_playAgain));
			findViewById(R.id.about_user_quiz_btn_start).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	onBtnStartClicked(view, true); 
	            }
	        });
			
		}else if(status==MINE){
			// Authors cannot rate their own quiz, so both rating buttons are removed from the
			// layout.
			findViewById(R.id.about_user_quiz_btn_down).setVisibility(View.GONE);
			findViewById(R.id.about_user_quiz_btn_up).setVisibility(View.GONE);

			Button btnDelete = (Button)findViewById(R.id.about_user_quiz_btn_delete);
			Button btnAddInvites = (Button)findViewById(R.id.about_user_quiz_btn_add_invites);
			Button btnGetPassword = (Button)findViewById(R.id.about_user_quiz_btn_get_password);
			((Button) findViewById(R.id.about_user_quiz_btn_start)).setText(getString(R.string.aboutUserQuiz_testQuiz));
			findViewById(R.id.about_user_quiz_btn_start).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	onBtnStartClicked(view, true);   
	            }
	        });
			btnDelete.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// Copied into a final local so the anonymous dialog class can use it.
	            	final int id = qid;
	            	ConfirmDialog dialog = new ConfirmDialog(ActivityAboutUserQuiz.this) {

						@Override
						protected void onYes() {
							ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(12);
							data.add(new BasicNameValuePair("deleteUserQuiz", "true"));
							data.add(new BasicNameValuePair("qid", Integer.toString(id)));
							new GetData(ActivityAboutUserQuiz.this){
								protected void onProgressUpdate(String... string){
									// Only a trimmed reply of "true" counts as success. The
									// application is then told to refresh its quiz list, and this
									// screen closes.
									if(string[0].trim().equals("true")){
										((AppData) getApplication()).setRefreshQuizList(true);
										finish();
										Toast.makeText(context, 
												ActivityAboutUserQuiz.this.getString(R.string.aboutUserQuiz_quizDeletedToast), 
												Toast.LENGTH_SHORT
											).show();
									}else{
										Toast.makeText(context, 
												ActivityAboutUserQuiz.this.getString(R.string.aboutUserQuiz_quizDeletedToastFail), 
												Toast.LENGTH_SHORT
											).show();
									}
								}
							}.execute(data);
							
						}
					};
					dialog.setTitle(ActivityAboutUserQuiz.this.getString(R.string.aboutUserQuiz_dialogDelete));
					dialog.show();
					
	            	
	            	
	            }
	        });
			btnDelete.setVisibility(View.VISIBLE);
			btnAddInvites.setVisibility(View.VISIBLE);
			btnGetPassword.setVisibility(View.VISIBLE);
			
			btnGetPassword.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	
	            	// The password dialog opens at once, and a progress dialog covers it while the
	            	// current password is fetched to fill its field.
	            	final Dialog dialogGetPassword = new Dialog(ActivityAboutUserQuiz.this);
			    	dialogGetPassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    	dialogGetPassword.setContentView(R.layout.dialog_get_user_quiz_password);
			    	dialogGetPassword.setCancelable(true);
			    	Button okBtn = (Button) dialogGetPassword.findViewById(R.id.ok_button);
			    	okBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The field's current text is sent, so pressing OK without editing
							// resends the fetched password.
							String password = ValueHandler.getString((EditText)dialogGetPassword.findViewById(R.id.password));
							changePassword(password);
							
							dialogGetPassword.dismiss();
						}
					});
			    	Button cancelBtn = (Button) dialogGetPassword.findViewById(R.id.cancel_button);
			    	cancelBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialogGetPassword.dismiss();
						}
					});
			    	dialogGetPassword.show();
			    	
			    	
	            	final ProgressDialog progress = ProgressDialog.show(ActivityAboutUserQuiz.this, null,
		            		getString(R.string.dialog_gettingPassword), true);
	        		((TextView) progress.findViewById(android.R.id.message)).setTextColor(getResources().getColor(R.color.text_primary_dark));

					ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(12);
					data.add(new BasicNameValuePair("getUserQuizPassword", "true"));
					data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
					
					
					new GetData(getBaseContext()){
						@Override
						protected void onProgressUpdate(String... string) {
							progress.dismiss();
							// A reply of the literal text "null" means no password is set, so the
							// field is cleared.
							if(string[0].equals("null")){
								((EditText)dialogGetPassword.findViewById(R.id.password)).setText("");
							}else{
								((EditText)dialogGetPassword.findViewById(R.id.password)).setText(string[0]);
							}
						}
					}.execute(data);
	            	
	            	
	            	
	            }
	        });
			
			
			
			btnAddInvites.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// Opens the invite screen for this quiz.
	            	Intent i = new Intent(ActivityAboutUserQuiz.this, AddInvitesActivity.class);
	            	i.putExtra("qid", qid);
	            	startActivity(i);
	            }
	        });
		}
	}
	
	/**
	 * Sends the new password for this quiz. A trimmed reply of "true" shows the success toast; any
	 * other reply shows the failure toast.
	 */
	private void changePassword(String password){
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(12);
		data.add(new BasicNameValuePair("changeUserQuizPassword", "true"));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		data.add(new BasicNameValuePair("password", password));
		
		new GetData(getBaseContext()){
			@Override
			protected void onProgressUpdate(String... string) {
				if(string[0].trim().equals("true")){
					Toast.makeText(context, context.getString(R.string.aboutUserQuiz_passwordChanged), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, context.getString(R.string.aboutUserQuiz_passwordChangedFailed), Toast.LENGTH_SHORT).show();
				}
			}
			
			
		}.execute(data);
	}
	/***
	 * FUNCTIONS FOR COMMENTS *******************
	 */
	
	public void sendComment(String comment){
		// Posts a comment under the stored user id; the reply is only printed.
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
		data.add(new BasicNameValuePair("addUserQuizComment", "true"));
		data.add(new BasicNameValuePair("uid", Integer
				.toString(getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt(
						"is.obderen.toknow.uid", 0))));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		data.add(new BasicNameValuePair("comment", comment));
		
		new GetData(getBaseContext()){
			@Override
			protected void onProgressUpdate(String... string) {
				System.out.println("addUserQuizComment: "+string[0]);
				
			}
		}.execute(data);
	}
	
	/**
	 * Always asks for comments from row 0; the reply is only printed.
	 */
	public void getComments(){
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
		data.add(new BasicNameValuePair("getUserQuizComments", "true"));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		data.add(new BasicNameValuePair("startRow", "0"));
		
		new GetData(getBaseContext()){
			@Override
			protected void onProgressUpdate(String... string) {
				System.out.println("getUserQuizComments: "+string[0]);
				
			}
		}.execute(data);
	}
	
	public void deleteComment(int id){
		// Deletes a comment by its own id, without sending a user or quiz id; the reply is only
		// printed.
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
		data.add(new BasicNameValuePair("deleteUserQuizComment", "true"));
		data.add(new BasicNameValuePair("id", ""+id));
		
		new GetData(getBaseContext()){
			@Override
			protected void onProgressUpdate(String... string) {
				System.out.println("deleteUserQuizComment: "+string[0]);
				
			}
		}.execute(data);
	}

}
