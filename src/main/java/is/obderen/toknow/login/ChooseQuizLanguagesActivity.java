/*
 * Lets the user pick which quiz languages they want. On create it checks the connection, fetches
 * the user's languages from the server through GetData, parses the JSON into three parallel arrays
 * and shows them in a list where a tap toggles a language's chosen flag. updateBottom keeps a
 * summary line in step with the choices and enables the continue button only while at least one
 * language is chosen. The continue button posts the chosen codes, stores the returned language
 * string in shared preferences on success, then opens MainActivity or finishes, depending on
 * lastPosition.
 */
package is.obderen.toknow.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.AppData;
import is.obderen.toknow.ExtendedSimpleAdapter;
import is.obderen.toknow.GetData;
import is.obderen.toknow.MainActivity;
import is.obderen.toknow.R;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseQuizLanguagesActivity extends Activity {
	
	/**
	 * Possible values of the "lastPosition" extra; moveOn compares against them, and any other
	 * value leaves the activity open after a successful save.
	 */
	public static final int LAST_POSITION_IS_SETTINGS = 1;
	public static final int LAST_POSITION_IS_LOGIN = 2;
	
	/**
	 * Read from the launching intent's "lastPosition" extra in onCreate.
	 */
	int lastPosition;
	String[] languages;
	String[] languageCodes;
	/**
	 * languages, languageCodes and chosenOnes are parallel arrays indexed by list position; each
	 * chosenOnes entry is 0 or 1.
	 */
	int[] chosenOnes;
	
	/**
	 * Keys are bound to row views in the same order; "chosen" is written into the R.id.chosen text
	 * view, which getView reads back.
	 */
	String[] from = { "language", "languageCode", "chosen" };
	int[] to = { R.id.language, R.id.language_code, R.id.chosen };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_quiz_languages);
		
		// The action bar title view is looked up by its platform resource name so its font can be
		// changed.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) findViewById(titleId);	 
	 	Typeface font = Typeface.createFromAsset( getAssets(), "fonts/RobotoSlab-Bold.ttf" );
	 	actionBarTitle.setTypeface(font); 
	 	
	 	Bundle extras = getIntent().getExtras();
	 	lastPosition = extras.getInt("lastPosition");
		
		// Without a connection the list is hidden and the empty-list text shows the no-internet
		// message; no request is made.
		if( !ValueHandler.isConnected( this ) ) {
			ListView lvList = (ListView) findViewById( R.id.choose_quiz_language_lv );
			TextView tvEmpty = (TextView) findViewById( R.id.choose_quiz_language_emptyList );
			
			lvList.setVisibility( View.GONE );
			tvEmpty.setVisibility( View.VISIBLE );
			tvEmpty.setText( getString( R.string.handler_noInternet ) );
			
		} else {
			ValueHandler.startLoadingList( this );
			getAllLanguages();
		}
	}
	
	/**
	 * Fetches the user's quiz languages from the server.
	 */
	private void getAllLanguages() {
		
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>( 3 );

		data.add( new BasicNameValuePair( "getAllUserQuizLanguages", "true" ) );
		data.add( new BasicNameValuePair( "uid",
				Integer.toString( this.getSharedPreferences( "is.obderen.toknow", Context.MODE_PRIVATE ).getInt( "is.obderen.toknow.uid", 0 ) ) ) );

		new GetData( this ) {

			@Override
			protected void onProgressUpdate( String... string ) {

				// The loading indicator is stopped for every response. A response of "[]" skips
				// addData, so the arrays stay unset and no list is built.
				ValueHandler.stopLoadingList( this.context );
				System.out.println( "thj: " + string[0] );

				// Success
				if( !string[0].equals( "[]" ) )
					addData( string[ 0 ] );

			}

		}.execute( data );
		
	}

	/**
	 * Parses the languages and builds the list view.
	 * 
	 * @param data
	 *            A json string
	 */
	private void addData( String data ) {

		try {

			// A parse failure returns before buildList, so no list and no bottom summary are
			// shown.
			JSONArray json = new JSONArray( data );

			languages = new String[ json.length() ];
			languageCodes = new String[ json.length() ];
			chosenOnes = new int[ json.length() ];
			
			for(int i = 0; i < json.length(); i++) {
				languages[i] = json.getJSONObject( i ).getString( "language" );
				languageCodes[i] = json.getJSONObject( i ).getString( "languageCode" );
				chosenOnes[i] = json.getJSONObject( i ).getInt( "chosen" );
			}
			
		} catch ( JSONException e ) {
			e.printStackTrace();
			return;
		}

		// An empty parsed array shows the empty-list text; buildList still runs with zero rows,
		// which clears the summary and disables the continue button.
		if( languageCodes.length <= 0 ) {

			// Visibility
			ListView lvList = (ListView) findViewById( R.id.choose_quiz_language_lv );
			TextView tvEmptyList = (TextView) findViewById( R.id.choose_quiz_language_emptyList );
			tvEmptyList.setVisibility( View.VISIBLE );
			lvList.setVisibility( View.GONE );
		}

		buildList();

	}
	
	private void buildList(){
		final List<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();

		for( int i = 0; i < languages.length; i++ ) {

			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put( "language", languages[i] );
			hm.put( "languageCode", languageCodes[i] );
			hm.put( "chosen", chosenOnes[i] );
			aList.add( hm );
		}

		// Build adapter
		final ExtendedSimpleAdapter adapter = new ExtendedSimpleAdapter( getBaseContext(),
                aList,
                R.layout.activity_choose_quiz_languages_row,
                from,
                to ){
			@Override
			public View getView( int pos, View inView, ViewGroup parent ) {
				
				View v = super.getView( pos, inView, parent );
				
				// The row's chosen value is read back from its bound text, e.g. "1" becomes true,
				// so the background follows the current data rather than a recycled view's old
				// state.
				boolean thisIsSelected = ValueHandler.intToBool(Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.chosen) ) ));
				makeSelected( thisIsSelected, v );
				return v;
			}
			
		};
		
		// Add list
		ListView listView = (ListView) findViewById( R.id.choose_quiz_language_lv );
		listView.setAdapter( adapter );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {

				// Toggles between 0 and 1: (0+1)%2 = 1 and (1+1)%2 = 0. The row map must also be
				// updated, since the adapter binds from aList, not from chosenOnes.
				chosenOnes[position] = (chosenOnes[position] + 1)%2;
				aList.get( position ).put( "chosen", chosenOnes[position] );
				adapter.notifyDataSetChanged();
				updateBottom();
			}
			
		} );
		updateBottom();
	}
	
	/**
	 * Sets the info about the currently chosen languages of the box at the bottom.
	 */
	private void updateBottom() {
		// Each chosen language adds its name plus ", ", so choosing two gives "English, Icelandic,
		// " and the last two characters are cut off. A length above 2 therefore means at least one
		// language is chosen.
		String info = "";
		for( int i = 0; i < languages.length; i++ )
			if( chosenOnes[i] == 1 )
				info += languages[i] + ", ";
		if( info.length() > 2 ) {
			((TextView) findViewById( R.id.choose_quiz_language_tv_info ))
					.setText( info.substring( 0, info.length() - 2 ) );
			this.findViewById( R.id.choose_quiz_language_btn_choose ).setEnabled( true );
		} else {
			((TextView) findViewById( R.id.choose_quiz_language_tv_info ))
					.setText( "" );
			this.findViewById( R.id.choose_quiz_language_btn_choose ).setEnabled( false );
		}
	}


	/**
	 * Sets the appropriate background of a list item
	 * The default or the "chosen" one
	 * @param isSelected
	 * @param convertView
	 */
	private void makeSelected( boolean isSelected, View convertView ) {
		if( isSelected )
			convertView.findViewById( R.id.layout_item ).setBackgroundResource( R.drawable.item_default_pressed );
		else
			convertView.findViewById( R.id.layout_item ).setBackgroundResource( R.drawable.item_default_normal );
	}

	public void onBtnContinueClicked( View view ) {
		
		// The codes not chosen are blanked in a copy, so a later try still has every code.
		String[] codes = languageCodes.clone();
		// Unchosen entries are blanked in the copy, so only chosen codes survive the filter below.
		for(int i = 0; i < chosenOnes.length; i++ )
			if( chosenOnes[i] == 0 ) codes[i] = "";
		
		// Build the json-array string
		JSONArray json = new JSONArray();
		// Empty strings are skipped, so the array holds only chosen codes, e.g. ["eng"] when one
		// language is picked.
		for( String x : codes )
			if( !x.equals( "" ) )
				json.put( x );
		String languageCodesString = json.toString();
		System.out.println("LANGUAGES"+languageCodesString);
		System.out.println("UID"+Integer.toString( this.getSharedPreferences( "is.obderen.toknow", Context.MODE_PRIVATE ).getInt( "is.obderen.toknow.uid", 0 ) ));
		
		// The list is filled with three pairs: the action flag, the JSON array of codes and the
		// stored user id.
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>( 12 );
		
		data.add( new BasicNameValuePair("setLanguagesToUser", "true" ) );
		data.add( new BasicNameValuePair("languageCodes", languageCodesString ) );
		data.add( new BasicNameValuePair( "uid",
                Integer.toString( this.getSharedPreferences( "is.obderen.toknow", Context.MODE_PRIVATE ).getInt( "is.obderen.toknow.uid", 0 ) ) ) );

        // Send the chosen languages to the server
        new GetData( this )
        {

            @Override
            protected void onProgressUpdate( String... string )
            {

                try {
                	Log.d("ActivityAddInvites", "onProgressUpdate: "+string[0]);
                	JSONObject result = new JSONObject( string[0] );
                	// Only a "success" value of "true" counts; its "languageString" is committed
                	// synchronously before moveOn, so the next screen can read it.
                	if( result.getString( "success" ).trim().equals( "true" ) ) {
						SharedPreferences prefs = getSharedPreferences( "is.obderen.toknow", Context.MODE_PRIVATE );
						prefs.edit().putString( "is.obderen.toknow.quiz_languages", result.getString( "languageString" ) ).commit();
						moveOn();
					} else
						Toast.makeText( context, context.getString( R.string.error_unknown ), Toast.LENGTH_SHORT ).show();

                } catch ( JSONException err ) {
                	err.printStackTrace();
                	Toast.makeText( context, context.getString( R.string.error_unknown ), Toast.LENGTH_SHORT ).show();
                }

            }

        }.execute( data );

	}
	
	private void moveOn(){
		// After login the main screen is started and this one finished; from settings the activity
		// only finishes, after setting the refresh-play flag on the application object.
		if( lastPosition == LAST_POSITION_IS_LOGIN ) {
			Intent nextActivity = new Intent( this, MainActivity.class );
			startActivity(nextActivity);
			finish();
		} else if ( lastPosition == LAST_POSITION_IS_SETTINGS ) {
			AppData app = (AppData)getApplication();
			app.setRefreshPlay( true );
			finish();
		}
	}

}
