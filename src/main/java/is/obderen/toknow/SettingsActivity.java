/*
 * Runs the account settings screen: it shows the stored name and email, loads the notification
 * switches, and lets the user change name, email, password, profile photo, app language and quiz
 * languages, or log out. User data lives in the shared preferences file "is.obderen.toknow". Each
 * edit dialog checks its input and stores the pending value in a field. It then shows the progress
 * dialog and calls sendData. sendData sends only what differs from the stored values, clears
 * one-shot values, and updates preferences and views from the single reply string. Logout clears
 * stored account data, closes any Facebook session, broadcasts to other screens and asks the
 * server to drop the push registration.
 */
package is.obderen.toknow;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import is.obderen.toknow.login.ChooseQuizLanguagesActivity;
import is.obderen.toknow.login.LoginActivity;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings activity
 */
public class SettingsActivity extends Activity {

	/**
	 * The preferences loaded in onCreate; sendData compares pending name and email against them to
	 * decide what to send.
	 */
	SharedPreferences prefs;
	/**
	 * Set by takePhoto before the camera starts and by onActivityResult for gallery picks; the
	 * TAKEN_PHOTO result relies on the value takePhoto left here.
	 */
	String imageFilePath;
	/**
	 * Assigned by every action that leads to sendData; the reply handler dismisses whatever dialog
	 * it holds when the reply arrives.
	 */
	ProgressDialog progress;
	Context context;
	Dialog dialogChangeProfilePicture, dialogChangeName, dialogChangeEmail, dialogChangePassword;
	TextView tvName, tvEmail;

	/**
	 * Pending edits. name and email are sent only when they differ from preferences; photo and
	 * password are one-shot and sendData resets them to empty. photo "null" marks a request to
	 * remove the current picture.
	 */
	String name = "", email = "", password = "", photo = "", currentPassword = "";
	/**
	 * 0 when no uid is stored.
	 */
	int uid;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public final static int TAKEN_PHOTO = 1;
	public final static int UPLOADED_PHOTO = 2;
	Uri imageUri;
	
	/**
	 * Set by the Facebook import option; sendData reads it once and resets it to false.
	 */
	boolean importFromFacebook = false;

	/* if the user is logged in with facebook this is 1, otherwise 0 */
	int facebook = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored name, email, uid and Facebook flag are read here; with no stored value, name and
		// email are null and uid is 0.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		context = this;

		// Looks up the platform's own action bar title view by resource name so the bundled Roboto
		// Slab font can be applied to it.
		int titleId = getResources().getIdentifier("action_bar_title", "id",
				"android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.settings_header));

		prefs = getSharedPreferences("is.obderen.toknow", MODE_PRIVATE);

		name = prefs.getString("is.obderen.toknow.name", null);
		email = prefs.getString("is.obderen.toknow.email", null);
		uid = prefs.getInt("is.obderen.toknow.uid", 0);
		facebook = prefs.getInt("is.obderen.toknow.facebook", 0);

		// Facebook accounts lose the email and password rows; other accounts lose the Facebook
		// friends row, so each account type sees only the rows it can use.
		if (facebook == 1) {
			LinearLayout llChangeEmail = (LinearLayout) findViewById(R.id.settings_btn_email);
			llChangeEmail.setVisibility(View.GONE);

			LinearLayout llChangePassword = (LinearLayout) findViewById(R.id.settings_btn_changepassword);
			llChangePassword.setVisibility(View.GONE);
		}

		if (facebook == 0) {
			LinearLayout llFacebookFriends = (LinearLayout) findViewById(R.id.settings_btn_getmyfacebookfriends);
			llFacebookFriends.setVisibility(View.GONE);
		}

		tvName = (TextView) findViewById(R.id.settings_tv_name);
		tvName.setText(name);

		tvEmail = (TextView) findViewById(R.id.settings_tv_email);
		tvEmail.setText(email);

		// All three codes 0 add no change parameters, so this only fetches the current switches
		// and ticks the boxes from the reply.
		notificationSettings(0, 0, 0);
	}
	

	/**
	 * Gets and sets notification settings for a user
	 *
	 * @param invite
	 * @param company
	 * @param friendRequest
	 */
	private void notificationSettings(int invite, int company, int friendRequest){
		
		// Each code is 0 to leave a switch unchanged, 1 when its box is checked and 2 when
		// unchecked, as the click handlers below pass them. For example, ticking invites gives
		// notificationSettings=true, uid and changeInvitesNotifications=1.
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
		data.add(new BasicNameValuePair("notificationSettings", "true"));
		
		// Reads uid again from preferences rather than the field, giving 0 if nothing is stored.
		SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", MODE_PRIVATE);
		int uid = prefs.getInt("is.obderen.toknow.uid", 0);
		
		data.add(new BasicNameValuePair("uid", Integer.toString(uid)));
		
		// Each changed switch has its row and box disabled until a reply comes back, so the user
		// cannot send a second change for it meanwhile.
		if(invite != 0){
			findViewById(R.id.ll_invites_notification).setEnabled(false);
			findViewById(R.id.cb_invites).setEnabled(false);
			data.add(new BasicNameValuePair("changeInvitesNotifications", Integer.toString(invite)));
		}
		
		if(company != 0){
			findViewById(R.id.cb_company).setEnabled(false);
			findViewById(R.id.ll_company_notifications).setEnabled(false);
			data.add(new BasicNameValuePair("changeCompanyNotifications", Integer.toString(company)));
		}
		
		if(friendRequest != 0){
			findViewById(R.id.ll_friendRequests_notifications).setEnabled(false);
			findViewById(R.id.cb_friendRequests).setEnabled(false);
			data.add(new BasicNameValuePair("changeFriendRequestNotifications", Integer.toString(friendRequest)));
		}
		
		new GetData(SettingsActivity.this){

			@Override
			protected void onProgressUpdate(String... values) {
				JSONObject json;
				
				// Only a reply other than "[]" updates the boxes and re-enables the controls
				// disabled above.
				if(!values[0].equals("[]")){
					
					System.out.println(values[0]);
					
					try {
						// The reply is a JSON object whose notifyInvites, notifyCompany and
						// notifyFriendRequest ints are turned into checkbox states by
						// ValueHandler.intToBool.
						json = new JSONObject(values[0]);
						
						((CheckBox)findViewById(R.id.cb_invites)).setChecked(ValueHandler.intToBool(json.getInt("notifyInvites")));
						((CheckBox)findViewById(R.id.cb_company)).setChecked(ValueHandler.intToBool(json.getInt("notifyCompany")));
						((CheckBox)findViewById(R.id.cb_friendRequests)).setChecked(ValueHandler.intToBool(json.getInt("notifyFriendRequest")));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Re-enables all six controls even when JSON parsing failed, so a bad reply
					// does not leave them locked.
					findViewById(R.id.cb_company).setEnabled(true);
					findViewById(R.id.cb_invites).setEnabled(true);
					findViewById(R.id.ll_company_notifications).setEnabled(true);
					findViewById(R.id.ll_invites_notification).setEnabled(true);
					findViewById(R.id.ll_friendRequests_notifications).setEnabled(true);
					findViewById(R.id.cb_friendRequests).setEnabled(true);
			    }
				
			}
			
		}.execute(data);
	}
	
	/**
	 * Handles click events for the invite notifications checkbox
	 *
	 * @param view
	 */
	public void onInviteNotificationClicked(View view){
		// The box's current checked state picks the code: checked sends 1, unchecked sends 2.
		if(((CheckBox)findViewById(R.id.cb_invites)).isChecked()){
			notificationSettings(1, 0, 0);
		} else {
			notificationSettings(2, 0, 0);
		}
	}
	
	/**
	 * Handles click events for the company notifications checkbox
	 *
	 * @param view
	 */
	public void onCompanyNotificationClicked(View view){
		
		// Checked sends code 1, unchecked code 2, in the company slot.
		if(((CheckBox)findViewById(R.id.cb_company)).isChecked()){
			notificationSettings(0, 1, 0);
		} else {
			notificationSettings(0, 2, 0);
		}
		
	}
	
	/**
	 * Handles click events for the friendrequest notifications checkbox
	 *
	 * @param view
	 */
	public void onFriendRequestNotificationClicked(View view){
		
		// Checked sends code 1, unchecked code 2, in the friend request slot.
		if(((CheckBox)findViewById(R.id.cb_friendRequests)).isChecked()){
			notificationSettings(0, 0, 1);
		} else {
			notificationSettings(0, 0, 2);
		}
		
	}

	/**
	 * Handles click events for 'change name'
	 *
	 * @param view
	 */
	public void changeName(View view) {

		// A new dialog is built on each click and kept in a field; prefilled with the current
		// pending name.
		dialogChangeName = new Dialog(this);

		dialogChangeName.setContentView(R.layout.dialog_changename);
		dialogChangeName.setTitle(getString(R.string.settings_changeName));

		dialogChangeName.setCancelable(true);

		final EditText etName = (EditText) dialogChangeName
				.findViewById(R.id.changename_et_name);
		etName.setText(name);

		LinearLayout llSave = (LinearLayout) dialogChangeName
				.findViewById(R.id.changename_ll_save);
		llSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty name is rejected with a toast and the dialog stays open.
				if (ValueHandler.getString(etName).length() < 1) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.register_error_name_length),
							Toast.LENGTH_SHORT).show();
				}

				else {
					// The new name is stored only in the field; sendData sends it only if it
					// differs from the saved name, and preferences change only when the server
					// replies "name".
					name = ValueHandler.getString(etName);
					progress = ProgressDialog.show(context, null,
							getString(R.string.settings_saving), true);
					TextView textview = (TextView) progress
							.findViewById(android.R.id.message);
					textview.setTextColor(getResources().getColor(
							R.color.text_primary_dark));
					sendData();
					// Dismissed right away; the result appears later as a toast and in tvName.
					dialogChangeName.dismiss();
				}

			}
		});

		// if button is clicked, close the custom dialog
		LinearLayout llCancel = (LinearLayout) dialogChangeName
				.findViewById(R.id.changename_ll_cancel);
		llCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogChangeName.dismiss();
			}
		});

		dialogChangeName.show();
	}

	/**
	 * Handles click events for 'change email'
	 *
	 * @param view
	 */
	public void changeEmail(View view) {

		dialogChangeEmail = new Dialog(this);

		dialogChangeEmail.setContentView(R.layout.dialog_changeemail);
		dialogChangeEmail.setTitle(getString(R.string.settings_changeEmail));

		dialogChangeEmail.setCancelable(true);

		final EditText etEmail = (EditText) dialogChangeEmail
				.findViewById(R.id.changeemail_et_email);
		// Prefilled with the pending email, which after an "emailInUse" reply has already been set
		// back to the stored one.
		etEmail.setText(email);

		LinearLayout llOk = (LinearLayout) dialogChangeEmail
				.findViewById(R.id.changeemail_ll_save);
		llOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// An address refused by ValueHandler.isEmail gets a toast and nothing is sent.
				if (!ValueHandler.isEmail(ValueHandler.getString(etEmail))) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.register_error_emailnotvalid),
							Toast.LENGTH_SHORT).show();
				} else {
					email = ValueHandler.getString(etEmail);
					progress = ProgressDialog.show(context, null,
							getString(R.string.settings_saving), true);
					TextView textview = (TextView) progress
							.findViewById(android.R.id.message);
					textview.setTextColor(getResources().getColor(
							R.color.text_primary_dark));
					// The dialog is not dismissed here; sendData's handler closes it only on an
					// "email" reply, so after "emailInUse" the user can correct the address in
					// place.
					sendData();
				}

			}
		});

		// if button is clicked, close the custom dialog
		LinearLayout llCancel = (LinearLayout) dialogChangeEmail
				.findViewById(R.id.changeemail_ll_cancel);
		llCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogChangeEmail.dismiss();
			}
		});

		dialogChangeEmail.show();
	}

	/**
	 * Handles click events for 'change password'
	 *
	 * @param view
	 */
	public void changePassword(View view) {
		dialogChangePassword = new Dialog(this);

		dialogChangePassword.setContentView(R.layout.dialog_changepassword);
		dialogChangePassword.setTitle(getString(R.string.settings_changePassword));

		dialogChangePassword.setCancelable(true);

		LinearLayout llChange = (LinearLayout) dialogChangePassword
				.findViewById(R.id.changepassword_ll_change);
		llChange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText etCurrentPassword = (EditText) dialogChangePassword
						.findViewById(R.id.changepassword_et_currentpassword);

				EditText etPassword = (EditText) dialogChangePassword
						.findViewById(R.id.changepassword_et_newpassword);
				EditText etRepeatpassword = (EditText) dialogChangePassword
						.findViewById(R.id.changepassword_et_newpasswordagain);

				// All three fields must be filled before any other check runs.
				if (ValueHandler.getString(etPassword).equals("")
						|| ValueHandler.getString(etRepeatpassword).equals("")
						|| ValueHandler.getString(etCurrentPassword).equals("")) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.signUp_errorFillAll),
							Toast.LENGTH_SHORT).show();
				}

				else {
					// check for the password
					if (!ValueHandler.getString(etPassword).equals(
							ValueHandler.getString(etRepeatpassword))) {
						// On mismatch both new-password fields are cleared, while the current
						// password is kept.
						Toast.makeText(getApplicationContext(),
								getString(R.string.signUp_passwordMismatch),
								Toast.LENGTH_SHORT).show();
						((EditText) dialogChangePassword
								.findViewById(R.id.changepassword_et_newpassword))
								.setText("");
						((EditText) dialogChangePassword
								.findViewById(R.id.changepassword_et_newpasswordagain))
								.setText("");
					} else if (ValueHandler.getString(etPassword).length() < 6) {
						// A matching new password shorter than 6 characters is refused.
						Toast.makeText(getApplicationContext(),
								getString(R.string.signUp_passwordLength),
								Toast.LENGTH_SHORT).show();
					} else {
						// Both values go to sendData, which sends them together and then clears
						// password so they are not sent with a later edit.
						password = ValueHandler.getString(etPassword);
						currentPassword = ValueHandler.getString(etCurrentPassword);
						progress = ProgressDialog.show(context, null,
								getString(R.string.settings_saving), true);
						TextView textview = (TextView) progress
								.findViewById(android.R.id.message);
						textview.setTextColor(getResources().getColor(
								R.color.text_primary_dark));
						// send the data to the server
						sendData();
					}
				}
			}
		});

		// if button is clicked, close the custom dialog
		LinearLayout llCancel = (LinearLayout) dialogChangePassword
				.findViewById(R.id.changepassword_ll_cancel);
		llCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogChangePassword.dismiss();
			}
		});

		dialogChangePassword.show();
	}

	/**
	 * Handles click events for 'change photo'
	 *
	 * @param view
	 */
	public void changePhoto(View view) {
		dialogChangeProfilePicture = new Dialog(this);

		dialogChangeProfilePicture
				.setContentView(R.layout.dialog_changeprofilepicture);
		dialogChangeProfilePicture.setTitle(getString(R.string.settings_changeProfilePicture));

		dialogChangeProfilePicture.setCancelable(true);

		LinearLayout llRemove = (LinearLayout) dialogChangeProfilePicture
				.findViewById(R.id.changeprofilepicture_ll_removecurrentphoto);
		llRemove.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// "null" is the removal marker. sendData turns it into a photo parameter, and on
				// an "image" reply that string is saved as the stored image.
				photo = "null";
				progress = ProgressDialog.show(context, null,
						getString(R.string.settings_saving), true);
				TextView textview = (TextView) progress
						.findViewById(android.R.id.message);
				textview.setTextColor(getResources().getColor(
						R.color.text_primary_dark));

				// send the data to the server
				sendData();
				dialogChangeProfilePicture.dismiss();
			}
		});

		LinearLayout llTakePhoto = (LinearLayout) dialogChangeProfilePicture
				.findViewById(R.id.changeprofilepicture_ll_takephoto);
		llTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Camera and gallery results come back through onActivityResult, which does the
				// sending; only this dialog is closed here.
				takePhoto();
				dialogChangeProfilePicture.dismiss();
			}
		});

		LinearLayout llChooseFromLib = (LinearLayout) dialogChangeProfilePicture
				.findViewById(R.id.changeprofilepicture_ll_choosefromlibrary);
		llChooseFromLib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadPhoto();
				dialogChangeProfilePicture.dismiss();
			}
		});
		
		LinearLayout llImportFromFacebook = (LinearLayout) dialogChangeProfilePicture
				.findViewById(R.id.changeprofilepicture_ll_importfromfacebook);
		
		// Non-Facebook accounts have the import row hidden; its listener is still attached below.
		if (facebook == 0){
			llImportFromFacebook.setVisibility(View.GONE);
		}
		
		llImportFromFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// sendData adds importFromFacebook, an empty photo and the email as id, then
				// clears this flag.
				importFromFacebook = true;
				progress = ProgressDialog.show(context, null,
						getString(R.string.settings_saving), true);
				TextView textview = (TextView) progress
						.findViewById(android.R.id.message);
				textview.setTextColor(getResources().getColor(
						R.color.text_primary_dark));
				sendData();
				
				dialogChangeProfilePicture.dismiss();
			}
		});
		
		// if button is clicked, close the custom dialog
		LinearLayout llCancel = (LinearLayout) dialogChangeProfilePicture
				.findViewById(R.id.changeprofilepicture_ll_cancel);
		llCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogChangeProfilePicture.dismiss();
			}
		});

		dialogChangeProfilePicture.show();
	}

	/**
	 * Handles click events for 'get my facebook friends'
	 *
	 * @param view
	 */
	public void getMyFacebookFriends(View view) {
		// Opens the Facebook friends screen with no extras.
		Intent nextActivity = new Intent(this, FacebookFriendsActivy.class);
		startActivity(nextActivity);
	}

	/**
	 * Handles click events for 'logout'
	 *
	 * @param view
	 */
	public void logout(View view) {
		// The static logout does the clearing; result 1 tells the caller this screen ended by
		// logging out.
		logout(this);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", 1);
		setResult(RESULT_OK, returnIntent);
		finish();
		
	}

	/**
	 * Logs the user out of the system
	 *
	 * @param context
	 */
	public static void logout(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"is.obderen.toknow", MODE_PRIVATE);
		// Read the uid before it is removed so the server can be told whose push registration to delete
		int uid = prefs.getInt("is.obderen.toknow.uid", 0);
		// Sets the logout marker first. Each change is committed on its own, so every removal is
		// written before the next begins.
		prefs.edit().putInt("is.obderen.toknow.loggout", 1).commit();
		prefs.edit().remove("is.obderen.toknow.name").commit();
		prefs.edit().remove("is.obderen.toknow.email").commit();
		prefs.edit().remove("is.obderen.toknow.uid").commit();
		prefs.edit().remove("is.obderen.toknow.image").commit();
		prefs.edit().remove("is.obderen.toknow.density").commit();
		prefs.edit().remove("is.obderen.toknow.facebook").commit();
		prefs.edit().remove("is.obderen.toknow.preferred_creator_language").commit();

		// Close the active session if there is one!
		Session session = Session.getActiveSession();
		if (session != null) {
			// Closing the Facebook session also clears its token, so the next login starts from a
			// fresh session.
			session.closeAndClearTokenInformation();
		}

		// Notify all activities
		Intent intent = new Intent();
		// Any receiver registered for this action learns of the logout.
		intent.setAction("is.obderen.toknow.MyBroadcast");
		context.sendBroadcast(intent);
		
		// Send pushBots stuff
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
		// The reply is ignored, so logout goes ahead whatever the server answers.
		data.add(new BasicNameValuePair("pushbotsDelete", "true"));

		data.add(new BasicNameValuePair("uid", Integer.toString(uid)));

		new GetData(context) {

			@Override
			protected void onProgressUpdate(String... values) {

			}

		}.execute(data);
	}

	/**
	 * Shows a radio list of app languages, saves the chosen tag as language_code and restarts at
	 * the login screen.
	 */
	public void changeAppLanguage(View v) {
		
		
		// en_US is used when no language has been chosen yet.
		String languageCode = getSharedPreferences("is.obderen.toknow", MODE_PRIVATE).getString("is.obderen.toknow.language_code", "en_US");
		final Dialog languageDialog = new Dialog(SettingsActivity.this);
		languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		languageDialog.setContentView(R.layout.dialog_pick_language);
		
		RadioGroup rg = (RadioGroup) languageDialog.findViewById(R.id.dialog_language_rg);
		
		// Each radio button's tag holds a language code; the one matching the stored code starts
		// checked.
		for(int i = 0; i < rg.getChildCount(); i++)
		{
		    RadioButton rb = (RadioButton)rg.getChildAt(i);
		    if (rb.getTag().toString().equals(languageCode)){
		    	rb.setChecked(true);
		    }
		}
		
		final Activity activity = this;
		languageDialog.findViewById(R.id.dialog_language_btn_choose).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// getCheckedRadioButtonId gives -1 when nothing is selected, so findViewById
				// returns null and the click does nothing.
				int btnId = ((RadioGroup) languageDialog.findViewById(R.id.dialog_language_rg)).getCheckedRadioButtonId();
				
				if(languageDialog.findViewById(btnId) == null){
					System.out.println("fknj null");
					return;
				}
				
				String languageCode = languageDialog.findViewById(btnId).getTag().toString();
				
				SharedPreferences prefs = languageDialog.getContext().getSharedPreferences("is.obderen.toknow", MODE_PRIVATE);
				// Committed before finishing so LoginActivity reads the new code.
				prefs.edit().putString("is.obderen.toknow.language_code", languageCode).commit();
				
				languageDialog.dismiss();
				// This screen is closed and LoginActivity opened in its place.
				finish();
				Intent nextScreen = new Intent(activity, LoginActivity.class);
				startActivity(nextScreen);
			}
		});
		
		languageDialog.show();

	}
	
	public void changeUserQuizLanguages(View v){
		
		// lastPosition tells the quiz language screen it was opened from settings.
		Intent nextActivity = new Intent(this, ChooseQuizLanguagesActivity.class);
		nextActivity.putExtra("lastPosition", ChooseQuizLanguagesActivity.LAST_POSITION_IS_SETTINGS);
		startActivity(nextActivity);
	}

	/**
	 * Handles returns
	 */
	@Override
	public void onBackPressed() {

		Intent returnIntent = new Intent();
		// Result 2 marks a plain back exit, unlike the 1 sent by logout.
		returnIntent.putExtra("result", 2);
		setResult(RESULT_OK, returnIntent);
		finish();
		// Called after finish so the slide pair is used for this screen's exit.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Handles clicking of 'take photo'
	 */
	private void takePhoto() {
		// Fixed file picture.jpg at the root of external storage; each capture overwrites it.
		// EXTRA_OUTPUT makes the camera write the full image there, not return a thumbnail.
		imageFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/picture.jpg";
		File imageFile = new File(imageFilePath);
		Uri imageFileUri = Uri.fromFile(imageFile);
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
		startActivityForResult(it, TAKEN_PHOTO);
	}

	/**
	 * Handles clicking of 'upload photo'
	 */
	private void uploadPhoto() {
		Intent getImageFromGalleryIntent;

		if (Build.VERSION.SDK_INT > 18) {
			getImageFromGalleryIntent = new Intent(
					Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			getImageFromGalleryIntent.setType("image/*");
			getImageFromGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(getImageFromGalleryIntent, UPLOADED_PHOTO);
		} else {
			getImageFromGalleryIntent = new Intent(
					Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			startActivityForResult(getImageFromGalleryIntent, UPLOADED_PHOTO);
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera or picker sends nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TAKEN_PHOTO:
				// Uses the path set in takePhoto, since the camera was told to write there. The
				// processed result from ImageProcessing.rotateImage becomes the pending photo.
				photo = ImageProcessing.rotateImage(imageFilePath, this, 160);

				// sendData starts the request before the progress dialog is assigned; the reply
				// handler dismisses progress when the reply arrives.
				sendData();
				progress = ProgressDialog.show(this, null,
						getString(R.string.settings_processingImage), true);
				TextView textview = (TextView) progress
						.findViewById(android.R.id.message);
				textview.setTextColor(getResources().getColor(
						R.color.text_primary_dark));
				break;
			case UPLOADED_PHOTO:
				// The picker returns a Uri, which getRealPathFromURI turns into a readable file
				// path.
				imageFilePath = getRealPathFromURI(data.getData());

				photo = ImageProcessing.rotateImage(imageFilePath, this, 160);

				sendData();
				progress = ProgressDialog.show(this, null,
						getString(R.string.settings_processingImage), true);
				break;
			default:
				// Any other request code is handled like a gallery pick.
				imageFilePath = getRealPathFromURI(data.getData());

				photo = ImageProcessing.rotateImage(imageFilePath, this, 160);

				sendData();
				progress = ProgressDialog.show(this, null,
						getString(R.string.settings_processingImage), true);
				break;
			}
		}
	}

	/**
	 * Gets the real path from the uri
	 *
	 * @param contentUri
	 * @return
	 */
	public String getRealPathFromURI(Uri contentUri) {
		// Asks the media store for the DATA column, which holds a file path for media store Uris.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		// A missing column (index -1) or a null value leaves path null.
		String path = column_index < 0 ? null : cursor.getString(column_index);
		// A document from the picker has no file address, so its bytes are copied to one.
		if (path == null) {
			// copyToCache gives a path the image code can read instead.
			path = ImageProcessing.copyToCache(contentUri, this);
		}
		return path;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		// Inflates R.menu.settings into the action bar.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported handled without doing anything.
		return true;
	}

	/**
	 * Sends data to server
	 */
	private void sendData() {
		// Always sends changeUserInfo and uid; the other parameters appear only for values that
		// changed.
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(5);
		data.add(new BasicNameValuePair("changeUserInfo", "true"));
		data.add(new BasicNameValuePair("uid", Integer.toString(uid)));

		// Any non-empty photo is sent. With the removal marker "null" both checks match, so the
		// list gets photo=null and then an empty photo.
		if (!photo.equals("")) {
			data.add(new BasicNameValuePair("photo", photo));

		}
		if (photo.equals("null")) {
			data.add(new BasicNameValuePair("photo", ""));
		}

		// Only a name different from the stored one is sent, so unchanged values are not resent.
		if (!name.equals(prefs.getString("is.obderen.toknow.name", ""))) {
			data.add(new BasicNameValuePair("name", name));
		}

		if (!email.equals(prefs.getString("is.obderen.toknow.email", ""))) {
			data.add(new BasicNameValuePair("email", email));
		}

		// New and current password travel together; the handler answers with passwrong or
		// passright.
		if (!password.equals("")) {
			data.add(new BasicNameValuePair("password", password));
			data.add(new BasicNameValuePair("currentPassword", currentPassword));
		}
		
		if(importFromFacebook){
			data.add(new BasicNameValuePair("importFromFacebook", "true"));
			data.add(new BasicNameValuePair("photo", ""));
			// The import sends the email as id and an empty photo.
			data.add(new BasicNameValuePair("id", email));
		}
		// a photo, a new password and a Facebook import are sent once, not again with a later change
		final String sentPhoto = photo;
		final boolean sentImport = importFromFacebook;
		photo = "";
		password = "";
		importFromFacebook = false;

		new GetData(this) {

			@Override
			protected void onProgressUpdate(String... values) {
				// Every path into sendData shows the progress dialog, so the reply always closes
				// it first. The reply is one token that picks the branch below.
				progress.dismiss();
				System.out.println(values[0]);
				if (values[0].equals("name")) {
					Editor editor = prefs.edit();
					// Preferences are written only after the server confirms, and tvName is
					// refreshed from what was stored.
					editor.putString("is.obderen.toknow.name", name).commit();
					tvName.setText(context.getSharedPreferences(
							"is.obderen.toknow", MODE_PRIVATE).getString(
							"is.obderen.toknow.name", ""));
					Toast.makeText(context, getString(R.string.settings_nameSuccessfullyChanged),
							Toast.LENGTH_SHORT).show();
				}
				// Update email
				else if (values[0].equals("email")) {
					Editor editor = prefs.edit();
					editor.putString("is.obderen.toknow.email", email).commit();
					tvEmail.setText(context.getSharedPreferences(
							"is.obderen.toknow", MODE_PRIVATE).getString(
							"is.obderen.toknow.email", ""));
					Toast.makeText(context, getString(R.string.settings_emailSuccessfullyChanged),
							Toast.LENGTH_SHORT).show();
					// The email dialog is closed only on success.
					dialogChangeEmail.dismiss();
				}

				// If the email is in use, make toast and switch back text
				else if (values[0].equals("emailInUse")) {
					Toast.makeText(context, getString(R.string.settings_emailInUse),
							Toast.LENGTH_SHORT).show();
					// Puts the pending email back to the stored one so a later save does not
					// resend the rejected address.
					email = prefs.getString("is.obderen.toknow.email", "");
					tvEmail.setText(context.getSharedPreferences(
							"is.obderen.toknow", MODE_PRIVATE).getString(
							"is.obderen.toknow.email", ""));
				}

				// check for picture
				else if (values[0].equals("image")) {
					Toast.makeText(context,
							getString(R.string.settings_imageSuccessfullyChanged),
							Toast.LENGTH_SHORT).show();
					Editor editor = prefs.edit();
					// Saves the value this request sent, so a removal leaves the string "null" as
					// the stored image.
					editor.putString("is.obderen.toknow.image", sentPhoto).commit();
				}

				else if (sentImport && values[0].length() > 100) {
					Toast.makeText(context,
							getString(R.string.settings_imageSuccessfullyChanged),
							Toast.LENGTH_SHORT).show();
					Editor editor = prefs.edit();
					editor.putString("is.obderen.toknow.image", values[0])
							.commit();
				}

				// check for old password correct
				else if (values[0].equals("passwrong")) {
					Toast.makeText(context,
							getString(R.string.settings_oldPasswordWrong),
							Toast.LENGTH_SHORT).show();
				}

				// password changed!
				else if (values[0].equals("passright")) {
					Toast.makeText(context,
							getString(R.string.settings_passwordSuccessfullyChanged),
							Toast.LENGTH_SHORT).show();
					// Closes the password dialog only after the server accepts the change.
					dialogChangePassword.dismiss();
				} 
				
				// Something went wrong
				else {
					// Any other reply shows a generic error and resets both labels to the stored
					// values, undoing any optimistic display.
					Toast.makeText(context, getString(R.string.login_errorUnknown),
							Toast.LENGTH_SHORT).show();
					tvEmail.setText(context.getSharedPreferences(
							"is.obderen.toknow", MODE_PRIVATE).getString(
							"is.obderen.toknow.email", ""));
					tvName.setText(context.getSharedPreferences(
							"is.obderen.toknow", MODE_PRIVATE).getString(
							"is.obderen.toknow.name", ""));
				}

			}
		}.execute(data);
	}
}
