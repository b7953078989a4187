/*
 * Runs the app's sign-in screen, which offers e-mail login, Facebook login, registration and a
 * password reset. On first run a language dialog stores a locale code and restarts the activity;
 * later runs apply that locale and show the EULA. If the preferences already hold an email, the
 * screen forwards at once. E-mail login sends the credentials through GetData, and loginCheck
 * stores the reply. Facebook login opens a session, fetches the user and their app-using friends,
 * and sends a registration whose reply buildFbRegister stores. Every path writes the same
 * "is.obderen.toknow" preference keys that checkIfLoggedIn reads, and picks the next screen from
 * the length of the stored quiz languages.
 */
package is.obderen.toknow.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import is.obderen.toknow.AppData;
import is.obderen.toknow.GetData;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;
import is.obderen.toknow.SimpleEula;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Activity for logging in.
	 * 
	 * The user can log in using their own e-mail + password or an existing facebook-user.
	 * 
	 * Because the interface uses a LoginButton-object
	 * @see com.facebook.widget.LoginButton;
	 * a substantial amount of code is functional in order to get the user's information
	 * 
	 */
	
	private String deviceID;
	//facebook variable
	private LoginButton loginButton;
	/**
	 * Created in onCreate, then replaced in setCurrentUserInfo by a shown dialog; the Graph
	 * failure branch and buildFbRegister dismiss whatever this field holds at that moment.
	 */
	ProgressDialog progress;
	/**
	 * One shared instance: onStart registers it on the active session and onStop removes it, and
	 * every openForRead call below passes it so open states reach setCurrentUserInfo.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Read permission requested from Facebook when the login button opens a session.
	 */
	private final List<String> PERMISSIONS = Arrays.asList("user_likes");
	/**
	 * Filled with the uid strings of friends who use the app, then sent as JSON text in
	 * registerFb; entries are only ever appended.
	 */
	JSONArray allFacebookFriends = new JSONArray();

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		//setup font
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		// The action bar title view is looked up by the platform's resource name because the app
		// has no id of its own for it.
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);
		//if first run, choose language and display EULA
		SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		// A missing language code marks the first run. The dialog saves a code and restarts the
		// activity, so the else branch applies it on the next creation.
		if(!prefs.contains("is.obderen.toknow.language_code"))
			startLanguageDialog();
		else
		{
			//set chosen language!
			Locale locale = new Locale(prefs.getString("is.obderen.toknow.language_code", "en_US")); 
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			// The resources must be updated before setContentView below, so that the layout
			// inflates with strings for the chosen locale.
			getResources().updateConfiguration(config, null); 

			SimpleEula eula = new SimpleEula(LoginActivity.this);
			eula.show();
		}
		
		//check if still logged 
		progress = new ProgressDialog(this);
        setContentView(R.layout.activity_login);
        
        findViewById(R.id.btn_fblogin).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_fb_login));
        
        // checkIfLoggedIn starts the next activity and finishes this one when an email is stored,
        // so Facebook is set up only for a user who has not logged in yet.
        if(!checkIfLoggedIn())
        	prepareFacebook(savedInstanceState);
    }
    /**
     * Shows a dialog with a radio group of languages; its button stores the chosen code and
     * restarts this activity.
     */
    public void startLanguageDialog()
	{
		final Dialog languageDialog = new Dialog(this);
        languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        languageDialog.setContentView(R.layout.dialog_pick_language);
        // The dialog cannot be cancelled, so the first run only continues after a language is
        // chosen.
        languageDialog.setCancelable(false);
        try
        {
        	//get context
        	final LoginActivity activity = this;
	        //Click listener for button
	        languageDialog.findViewById(R.id.dialog_language_btn_choose).setOnClickListener(new OnClickListener(){
	
				@Override
				public void onClick(View v) {
					//get radio group and selected language code
					int selectedRadioBtnId = ((RadioGroup) languageDialog.findViewById(R.id.dialog_language_rg)).getCheckedRadioButtonId();
					if(languageDialog.findViewById(selectedRadioBtnId) == null)
						System.out.println("fknj null");
					// Each radio button's tag holds its language code, so the layout's tags decide
					// the exact string stored and later passed to Locale.
					String code = languageDialog.findViewById(selectedRadioBtnId).getTag().toString();
					//get shared prefs, dispose dialog and save code in sharedprefs
					SharedPreferences prefs = languageDialog.getContext().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
					// commit writes synchronously, so the restarted activity already finds the
					// code in onCreate.
					prefs.edit().putString("is.obderen.toknow.language_code", code).commit();
					languageDialog.dismiss();
					//restart the activity so the chosen language is applied
					finish(); 
					Intent nextScreen = new Intent(activity, LoginActivity.class);
					startActivity(nextScreen);
				}
	        });
        }catch(NullPointerException n){
			return;
		}
        languageDialog.show();
    }

	/**
	 * Called from the layout's login button. The Pushbots flag is set to true unless that call
	 * throws SecurityException, in which case it is set to false.
	 */
	public void onBtnNormalLoginClicked(View view) {
		try{
			((AppData) getApplication()).setUsePushbots(true);
		}
		catch(SecurityException e)
		{
			((AppData) getApplication()).setUsePushbots(false);
		}
		String email,password;
		// If either field is missing, the NullPointerException ends the method before anything is
		// sent.
		try{
			//get input values
			EditText etEmail = (EditText) findViewById(R.id.login_et_email);
			email = ValueHandler.getString(etEmail);
			EditText etPassword = (EditText) findViewById(R.id.login_et_password);
			password = ValueHandler.getString(etPassword);
			
		}catch(NullPointerException e){
			return;
		}
		
		//perform login
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(4);
        data.add(new BasicNameValuePair("login", "true"));
        data.add(new BasicNameValuePair("email", email));
        data.add(new BasicNameValuePair("password", password));
        data.add(new BasicNameValuePair("deviceID", deviceID));
        //prepare loading dialog
        ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.login_progressLoggingIn), true);
        TextView tvMessage = (TextView) progress.findViewById(android.R.id.message);
        tvMessage.setTextColor(getResources().getColor(R.color.text_primary_dark));
        //send data to user-database.
        new GetData(this){
        	@Override
        	protected void onProgressUpdate(String... values) {
        		System.out.println(values[0]);
        		((LoginActivity) context).loginCheck(values[0]);
        		progress.dismiss();
        	}
        }.execute(data);
		
	}
	
	/**
	 * Called from the layout; this screen is replaced by the registration screen rather than kept
	 * on the back stack.
	 */
	public void onBtnRegisterClicked(View view) {
		Intent nextActivity = new Intent(this, RegisterActivity.class);
        startActivity(nextActivity);
        finish();
	}
	
	/**
	 * Returns true only after it has started the next activity and finished this one. It returns
	 * false when no email is stored.
	 */
	private boolean checkIfLoggedIn(){
		//check if an email is stored in shared prefs
		boolean loggedIn = true;
		SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
        String spEmail = prefs.getString("is.obderen.toknow.email", null);
        //if shared prefs exists, login
        if(spEmail != null)
        {
        	// Two or fewer characters count as no quiz languages chosen. An absent key gives "",
        	// length 0, so the user goes to ChooseQuizLanguagesActivity, while a three-character
        	// value goes to MainActivity.
        	if(prefs.getString("is.obderen.toknow.quiz_languages", "").length() <= 2)
			{
        		Intent nextActivity = new Intent(this, ChooseQuizLanguagesActivity.class);
        		nextActivity.putExtra("lastPosition", ChooseQuizLanguagesActivity.LAST_POSITION_IS_LOGIN);
                startActivity(nextActivity);
                finish();
			}
			else
			{
				Intent nextActivity = new Intent(this, MainActivity.class);
		        startActivity(nextActivity);
		        finish();
			}
        }else
        	loggedIn = false;
        return loggedIn;
	}
	
	/**
	 * Expects a JSON array whose first object has a "result" field equal to "true" after trimming.
	 * A reply of plain false is not an array, so the catch first shows login_errorUnknown; then
	 * result.equals("false") holds and login_errorWrong replaces it. Any other unparsable text
	 * leaves login_errorUnknown.
	 */
	public void loginCheck(String result){
		boolean allowedUser = false;
		JSONArray json = new JSONArray();
		//take JSONArray and trim it a bit.
		try {
			json = new JSONArray(result);
			allowedUser = json.getJSONObject(0).getString("result").trim().equals("true");	
		} catch (JSONException e) {
			failLogin(R.string.login_errorUnknown);
			e.printStackTrace();
		} 
		
		if(allowedUser)
			login(json);
		else if(result.equals("false"))
			failLogin(R.string.login_errorWrong);
		else
			failLogin(R.string.login_errorUnknown);

	}
	
	/**
	 * Copies the user fields from the first reply object into the preferences and forwards. If any
	 * key is missing, the JSONException skips the remaining puts and the commit, and the forward
	 * still runs on whatever quiz_languages was already stored.
	 */
	private void login(JSONArray json){
		SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		try{	
			//save email and user name in shared prefs
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("is.obderen.toknow.quiz_languages", json.getJSONObject(0).getString("userLanguages"));
			editor.putString("is.obderen.toknow.email", json.getJSONObject(0).getString("email"));
	        editor.putString("is.obderen.toknow.name", json.getJSONObject(0).getString("name"));
	        editor.putString("is.obderen.toknow.image", json.getJSONObject(0).getString("img"));
	        editor.putInt("is.obderen.toknow.uid", json.getJSONObject(0).getInt("uid"));
	        editor.putInt("is.obderen.toknow.facebook", json.getJSONObject(0).getInt("facebook"));
	        // The screen density is stored beside the user data.
	        float density =  getResources().getDisplayMetrics().density ;
	        editor.putFloat("is.obderen.toknow.density", density);
	        editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//depending on whether the user has chosen quiz languages, the application will direct to two different activities.
		if(prefs.getString("is.obderen.toknow.quiz_languages", "").length() <= 2)
		{
			Intent nextActivity = new Intent(this, ChooseQuizLanguagesActivity.class);
	        nextActivity.putExtra("lastPosition", ChooseQuizLanguagesActivity.LAST_POSITION_IS_LOGIN);
            startActivity(nextActivity);
            finish();
		}
		else
		{
			Intent nextActivity = new Intent(this, MainActivity.class);
	        startActivity(nextActivity);
	        finish();
		}
	}
	
	/**
	 * Called from the layout. Opens a cancellable dialog with an email field; tapping the
	 * get-new-password area sends the reset request for that text and closes the dialog.
	 */
	public void forgottenPasswordClicked(View view){
		final Dialog dialogForgottenPassword = new Dialog(this);
		dialogForgottenPassword.setContentView(R.layout.dialog_forgottenpassword);
		dialogForgottenPassword.setTitle(getString(R.string.login_dialogForgottenPasswordHeader));
		dialogForgottenPassword.setCancelable(true);
		//get email edittext
        final EditText etEmail = (EditText) dialogForgottenPassword.findViewById(R.id.forgottenPassword_et_email);
        
        LinearLayout llGetNewPassword = (LinearLayout) dialogForgottenPassword.findViewById(R.id.forgottenPassword_ll_getNewPassword);
        llGetNewPassword.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				getNewPassword(ValueHandler.getString(etEmail));
				dialogForgottenPassword.dismiss();
			}
        });
        //get cancel textview
        LinearLayout llCancel= (LinearLayout) dialogForgottenPassword.findViewById(R.id.forgottenPassword_ll_cancel);
        llCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialogForgottenPassword.dismiss();
			}
        });
        dialogForgottenPassword.show();
	}
	
	/**
	 * Sends a reset request for the given email. A reply of exactly "success" shows a toast naming
	 * that email; any other reply shows the generic error.
	 */
	private void getNewPassword(final String email){
		//request a new password
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(7);
        data.add(new BasicNameValuePair("sendNewPassword", "true"));
        data.add(new BasicNameValuePair("email", email));
        new GetData(this){
        	@Override
        	protected void onProgressUpdate(String... values) {
        		//check if email is sent
        		if(values[0].equals("success"))
        			Toast.makeText(context, context.getString(R.string.login_dialogForgottenPasswordToast) + " " + email, Toast.LENGTH_SHORT).show();
        		else
        			Toast.makeText(context, context.getString(R.string.login_errorUnknown), Toast.LENGTH_SHORT).show();
        	}
        }.execute(data);
		
	}
	
	/**
	 * Shows the given string resource in the error view and empties the password field, keeping
	 * the email.
	 */
	private void failLogin(int errorMessage){
		//set error message in text view
		TextView tvError = (TextView) findViewById(R.id.tv_error);
		tvError.setText(errorMessage);
		//remove password from edittext
		((EditText) findViewById(R.id.login_et_password)).setText("");
	}
	
	//------- Facebook login functions-------
	
	public void prepareFacebook(Bundle savedInstanceState){
		// Wires the Facebook button and makes sure a session is active. It forwards immediately if
		// that session is already open.
		Log.d("facebook", "prepareFacebook");
		// Find the login button.
		loginButton = (LoginButton) findViewById(R.id.btn_fblogin);
		
		//Set permissions to get (scope)
		loginButton.setReadPermissions(PERMISSIONS);
		//Set on click listener. Just in case...
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickLogin();
			}
		});

		// Start Facebook Login
		Session session = Session.getActiveSession();		
		// When no session is active, one is restored from the saved state, or created if there is
		// none, and made active. A cached token (CREATED_TOKEN_LOADED) is then opened for read
		// without user input, and the result reaches statusCallback.
		if (session == null) {
			
			System.out.println("THGU: 111");
			
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
				
				System.out.println("THGU: 222");
			}
			if (session == null) {
				session = new Session(this);
				
				System.out.println("THGU: 333");
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				Log.d("facebook", "prepareFacebook session.getState().equals(SessionState.CREATED_TOKEN_LOADED");
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
				
				System.out.println("THGU: 444");
			}
		}
		else {
			System.out.println("THGU: 555");
			
			// An already open active session forwards straight to the next screen without calling
			// registerFb again.
			if(session.isOpened()){
				System.out.println("THGU: 666");
				Log.d("facebook", "prepareFacebook session.isOpened()");
				
				if(getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getString("is.obderen.toknow.quiz_languages", "").length() <= 2)
				{
					System.out.println("THGU: 777");
					Intent nextActivity = new Intent(this, ChooseQuizLanguagesActivity.class);
					nextActivity.putExtra("lastPosition", ChooseQuizLanguagesActivity.LAST_POSITION_IS_LOGIN);
					startActivity(nextActivity);
					finish();
				}else
				{
					System.out.println("THGU: 888");
					Intent nextActivity = new Intent(this, MainActivity.class);
					startActivity(nextActivity);
					finish();
				}
			}
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("facebook", "onStart");
		// The callback is attached only while the activity is visible and detached in onStop.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("facebook", "onStop");
		Session.getActiveSession().removeCallback(statusCallback);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("facebook", "onActivityResult");
		// The Facebook login screen returns its result here, and the session needs it to finish
		// opening.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("facebook", "onSaveInstanceState");
		Session session = Session.getActiveSession();
		// Stores the session in the bundle so that restoreSession in prepareFacebook can rebuild
		// it after the activity is recreated.
		Session.saveSession(session, outState);
	}
	
	//The status callback is used to know when the session is open (successful login).
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.d("facebook", "call");
			System.out.println("FGTR 333");
			// Only open states lead on to fetching the user; opening, closed and failed states are
			// ignored.
			if (state.isOpened() && session.isOpened()){
				System.out.println("FGTR 444");
				Log.d("facebook", "call session.isOpened");
				setCurrentUserInfo(session);
			}
		}
	}
	
	
	//Method used to open the facebook session. Connects to the SessionStatusCallback for the FB connection
	private void onClickLogin() {
		// A session that is neither opened nor closed, such as a newly created one, is opened for
		// read. Otherwise openActiveSession is asked for a new session, with the login UI allowed.
		Log.d("facebook", "onClickLogin");
		Session session = Session.getActiveSession();
		
		if (!session.isOpened() && !session.isClosed()) {
			System.out.println("FGTR 555");
			session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			if(!session.isOpened() && !session.isClosed()){
				System.out.println("FGTR 666");
			}
		}
		else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}
	
	//if session is opened, extracts information about the logged-in user from Facebook (name and id).
	private void setCurrentUserInfo(final Session session){
		// Requests the logged-in user. When one comes back, a second request fetches their friends
		// who use the app, and then registerFb is called. The progress dialog is shown after the
		// request starts.
		System.out.println("FGTR 111");
		//calls another callback to get user information.
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			// callback after Graph API response with user object
			@Override
			public void onCompleted(GraphUser user, Response response) {
				System.out.println("FGTR 222");
				Log.d("facebook", "onCompleted");
				// A reply for a session that is no longer active is ignored.
				if (session == Session.getActiveSession()) {
					Log.d("facebook", "onCompleted Session.getActiveSession");
					if (user != null) {
						
						//Get all facebook user friends that use app for adding to favorite users.
						String fqlQuery = "SELECT uid, name FROM user WHERE is_app_user " +
					              " AND uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
					    // FQL query for the uid and name of friends who also use the app, sent as
					    // the "q" parameter of a GET to /fql.
					    Bundle params = new Bundle();
					    params.putString("q", fqlQuery);
					    Session activeSession = Session.getActiveSession();
					    Request request = new Request(activeSession,
					    							"/fql",
					                                params, 
					                                HttpMethod.GET, 
					                                new Request.Callback() {
					                						public static final String TAG = "";

					                						public void onCompleted(Response response) {
					                                            Log.i(TAG, "Result: " + response.toString());
					                                            try {
					                                                // get response
					                                            	GraphObject graphObject = response.getGraphObject(); 
					                                                JSONObject jsonObject = graphObject.getInnerJSONObject();
					                                                // Response
					                                                Log.d("data", jsonObject.toString(0));

					                                                // The rows sit under "data", and only each row's uid
					                                                // is kept.
					                                                JSONArray array = jsonObject.getJSONArray("data");

					                                                for (int i = 0; i < array.length(); i++) {
					                                                    JSONObject friend = array.getJSONObject(i);
					                                                    allFacebookFriends.put(friend.getString("uid"));
					                                                }
					                                            	System.out.println(allFacebookFriends.toString());
					                                            	
					                                            } catch (JSONException e) {
					                                                e.printStackTrace();
					                                            } catch (NullPointerException e) {
					                                                e.printStackTrace();
					                                            }
					                                            // Registration is sent after the friend request
					                                            // completes, even if parsing failed above, using
					                                            // whatever friend ids the array holds.
					                                            registerFb(user.getId(), user.getName());
					                						}
					                								
					                					});
					    Request.executeBatchAsync(request); 
						
					}
				}
				// Without a user there is nothing to register, so the wait ends and the user may try again.
				if (session != Session.getActiveSession() || user == null) {
					progress.dismiss();
					Toast.makeText(LoginActivity.this, getString(R.string.login_errorUnknown), Toast.LENGTH_SHORT).show();
				}
			}
		});
		request.executeAsync();
		
		//prepare dialog for waiting
		progress = ProgressDialog.show(this, null, getString(R.string.login_progressLoggingIn), true);
	    TextView tvMessage = (TextView) progress.findViewById(android.R.id.message);
	    tvMessage.setTextColor(getResources().getColor(R.color.text_primary_dark));
	}
	
	/**
	 * Registers or logs in the Facebook user on the server. The Facebook id is sent in the email
	 * field with an empty password, facebook set to 1, the friend ids as JSON text and a debug
	 * flag. The reply goes to buildFbRegister.
	 */
	public void registerFb(final String id, final String name){
		System.out.println("SMUROSTUR: " + id + " - " + name);
		Log.d("facebook", "registerFb");
		//perform registration
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(7);
        data.add(new BasicNameValuePair("register", "true"));
        data.add(new BasicNameValuePair("name", name));
        data.add(new BasicNameValuePair("password", ""));
        data.add(new BasicNameValuePair("email", id));
        data.add(new BasicNameValuePair("facebook", "1"));
        data.add(new BasicNameValuePair("facebookFriends", allFacebookFriends.toString()));
        data.add(new BasicNameValuePair("debug", "true"));
        new GetData(this){
        	@Override
        	protected void onProgressUpdate(String... values) {
        		Log.d("GetDataRegist ",values[0]);
        		((LoginActivity) context).buildFbRegister(values[0]);
        	}
        }.execute(data);
		
	}
	
	/**
	 * Expects the user object at index 1 of the reply array; index 0 is not read here. On a
	 * JSONException it shows a toast and stays on this screen.
	 */
	public void buildFbRegister(String result){
		Log.d("buildFbRegister", result);
		progress.dismiss();
		try {
			JSONArray json = new JSONArray(result);
			// A missing "userLanguages" throws here, before anything is written.
			Log.d("buildFbRegister", json.getJSONObject(1).getString("userLanguages"));
			SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
	        //save email and user name in shared prefs
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("is.obderen.toknow.quiz_languages", json.getJSONObject(1).getString("userLanguages"));
			// Each chained commit writes every key put so far, so quiz_languages is saved with
			// this first commit; a later missing key leaves the earlier values stored.
			editor.putString("is.obderen.toknow.email", json.getJSONObject(1).getString("email")).commit();
	        editor.putString("is.obderen.toknow.name", json.getJSONObject(1).getString("name")).commit();
	        editor.putInt("is.obderen.toknow.uid", json.getJSONObject(1).getInt("uid")).commit();
	        editor.putInt("is.obderen.toknow.facebook", json.getJSONObject(1).getInt("facebook")).commit();
	        float density =  getResources().getDisplayMetrics().density ;
	        editor.putFloat("is.obderen.toknow.density", density).commit();
	        editor.putString("is.obderen.toknow.image", json.getJSONObject(1).getString("img")).commit();
		} catch (JSONException e) {
			// No user came back, so the login screen stays with an error.
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.login_errorUnknown), Toast.LENGTH_SHORT).show();
			return;
		}
		// Uses the same two-character quiz-language rule as the other paths to pick the next
		// screen.
		progress.dismiss();
		//depending on whether the user has chosen quiz languages, the application will direct to two different activities.
		if(getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getString("is.obderen.toknow.quiz_languages", "").length() <= 2)
		{
			Intent nextActivity = new Intent(this, ChooseQuizLanguagesActivity.class);
			nextActivity.putExtra("lastPosition", ChooseQuizLanguagesActivity.LAST_POSITION_IS_LOGIN);
            startActivity(nextActivity);
            finish();
		}
		else
		{
			Intent nextActivity = new Intent(this, MainActivity.class);
	        startActivity(nextActivity);
	        finish();
		}
	}
}
