/*
 * Runs the account creation screen. It checks the entered email, name and passwords, sends a
 * registration through GetData and reads the reply in registerCheck. On success it stores the user
 * under the same preference keys the login screen reads and moves on to choosing quiz languages.
 * On failure it shows an error and clears both password fields.
 */
package is.obderen.toknow.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import is.obderen.toknow.GetData;
import is.obderen.toknow.R;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class RegisterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the title lookup here, unlike in the login screen.
		setContentView(R.layout.activity_register);
		//setup font
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(titleId);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
		actionBarTitle.setTypeface(font);
	}
	
	/**
	 * Called from the layout. The checks run in order and stop at the first failure, which shows
	 * its own message.
	 */
	public void onBtnCreateClicked(View view) {
		String email, name, password, repeatpassword;
		try{
			//get input values
			EditText etEmail = (EditText) findViewById(R.id.register_et_email);
			email = ValueHandler.getString(etEmail);
			EditText etName = (EditText) findViewById(R.id.register_et_name);
			name = ValueHandler.getString(etName);
			EditText etPassword= (EditText) findViewById(R.id.register_et_password);
			password = ValueHandler.getString(etPassword);
			EditText etRepeatpassword = (EditText) findViewById(R.id.register_et_repeatpassword);
			repeatpassword = ValueHandler.getString(etRepeatpassword);
			
			//check if values are valid
			//check if email is an email
			if(!ValueHandler.isEmail(email)){
				failRegister(R.string.signUp_errorNotEmail);
				return ;
			}
			//check if all fields are filled
			if(email.equals("") || name.equals("") || password.equals("") || repeatpassword.equals("")){
				failRegister(R.string.signUp_errorFillAll);
				return ;
			}
			//check password length
			if(password.length() < 6 || password.length() > 32){
				failRegister(R.string.signUp_passwordLength);
				return;
			}
			//check if name isnt too long
			if(name.length() > 32){
				failRegister(R.string.signUp_nameLength);
				return;
			}
			//check if email isnt too long
			if(email.length() > 254){
				failRegister(R.string.signUp_errorNotEmail);
				return;
			}
		}catch(NullPointerException e){
			failRegister(R.string.login_errorUnknown);
			return;
		}
		//check if passwords match
		if(!password.equals(repeatpassword)){
			failRegister(R.string.signUp_passwordMismatch);
			return;
		}
		
		register(name, password, email);
	}
		
	/**
	 * Sends a plain e-mail registration with the facebook field set to 0. The reply text goes to
	 * registerCheck.
	 */
	public void register(final String name, final String password, final String email){
		//perform registration
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(5);
        data.add(new BasicNameValuePair("register", "true"));
        data.add(new BasicNameValuePair("name", name));
        data.add(new BasicNameValuePair("password", password));
        data.add(new BasicNameValuePair("email", email));
        data.add(new BasicNameValuePair("facebook", Integer.toString(0)));
        new GetData(this){
        	@Override
        	protected void onProgressUpdate(String... values) {
        		((RegisterActivity) context).registerCheck(values[0]);
        		System.out.println(values[0]);
        	}
        }.execute(data);
	}
	
	/**
	 * A reply that does not parse leaves json null, which shows the generic error. A "success" of
	 * "1" stores the user from index 1 and always forwards to quiz language selection. "0" means
	 * the email is taken. A missing key is caught and only logged, leaving the screen unchanged.
	 */
	public void registerCheck(String result){
		JSONArray json = null;
		try {
			json = new JSONArray(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			//test if null
			if(json == null)
			{
				failRegister(R.string.login_errorUnknown);
			}
			else if(json.getJSONObject(0).getString("success").equals("1")){
					//save email and user name in shared prefs
					SharedPreferences prefs = getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("is.obderen.toknow.quiz_languages", json.getJSONObject(1).getString("userLanguages"));
			        editor.putString("is.obderen.toknow.email", json.getJSONObject(1).getString("email"));
			        editor.putString("is.obderen.toknow.name", json.getJSONObject(1).getString("name"));
			        editor.putInt("is.obderen.toknow.uid", json.getJSONObject(1).getInt("uid"));
			        // The facebook flag is written as 0 and not read from the reply.
			        editor.putInt("is.obderen.toknow.facebook", 0);
			        float density =  getResources().getDisplayMetrics().density ;
			        editor.putFloat("is.obderen.toknow.density", density);
			        editor.commit();
			        
			        Intent nextActivity = new Intent(this, ChooseQuizLanguagesActivity.class);
			        nextActivity.putExtra("lastPosition", ChooseQuizLanguagesActivity.LAST_POSITION_IS_LOGIN);
		            startActivity(nextActivity);
		            finish();
					
			}else if(json.getJSONObject(0).getString("success").equals("0")){
				failRegister(R.string.signUp_emailInUse);
			}
			else
			{
				failRegister(R.string.login_errorUnknown);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the given string resource in the error view and empties both password fields, keeping
	 * the email and name.
	 */
	private void failRegister(int errorMessage){
		//set error message in text view
		TextView tvError = (TextView) findViewById(R.id.tv_error);
		tvError.setText(errorMessage);
		//remove password from edittext
		((EditText) findViewById(R.id.register_et_password)).setText("");
		((EditText) findViewById(R.id.register_et_repeatpassword)).setText("");
	}
}
