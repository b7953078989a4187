/*
 * Lets the user edit a draft quiz's title, keywords, timer flag, public flag, password and
 * language on the Quiz object held by CreateActivity. onCreateView builds the language spinner and
 * its table from spinner position to language code. onResume then runs load, which reads the quiz
 * row through DBDrafts into the views. save copies the views back into the quiz, calls
 * quiz.updateInfo and stores the chosen language as the preferred one. Saving happens on pause and
 * whenever the title, keywords or public checkbox loses focus.
 */
package is.obderen.toknow.create;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import is.obderen.toknow.R;
import is.obderen.toknow.ValueHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InfoFragment extends Fragment {
	Quiz quiz;
	View root;
	/**
	 * Language code for each spinner position, filled by prepareLanguage in the same order as the
	 * spinner labels.
	 */
	String[] posToLanguageCodes;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the activity's own quiz object, and onResume reads the field again.
		quiz = ((CreateActivity) getActivity()).quiz;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only these three views save when they lose focus. Changes to the password, the timer box
		// or the password box are stored by the next such save or by onPause.
		int[] toSave = {R.id.create_info_et_title, R.id.create_info_et_keywords, R.id.create_info_cb_makepublic};
		for(int i : toSave){
			getView().findViewById(i).setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if(!hasFocus)
						save();
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View retval = inflater.inflate(R.layout.fragment_create_info, container, false);
	    root = retval.findViewById(R.id.create_info_layout);
	    // The spinner and posToLanguageCodes must be ready before load runs from onResume, because
	    // load looks up positions in that array.
	    prepareLanguage();
	    return retval;
	}
	
	private void load(){
    	//load info
    	DBDrafts db = new DBDrafts(getActivity());
    	db.loadInfo(quiz);
    	((EditText) getView().findViewById(R.id.create_info_et_title)).setText(quiz.getTitle());
    	((EditText) getView().findViewById(R.id.create_info_et_keywords)).setText(quiz.getKeywords());
    	((EditText) getView().findViewById(R.id.create_info_et_password)).setText(quiz.getPassword());
    	
    	boolean hasTime = false;
       	// Only a stored 1 counts as checked; 0 or any other value leaves the box clear.
       	if(quiz.getHasTime() == 1)
       		hasTime = true;
    	
    	CheckBox cb_hasTime = (CheckBox) getView().findViewById(R.id.create_info_cb_time);
    	cb_hasTime.setChecked(hasTime);
       
    	
    	boolean pub = false;
    	if(quiz.getMakePublic() == 1)
    		pub = true;
    	
    	CheckBox cb_makePublic = (CheckBox) getView().findViewById(R.id.create_info_cb_makepublic);
    	cb_makePublic.setChecked(pub);
        
    	
    	boolean hasPassword = false;
    	// The password field is made visible here only when hasPassword is 1. Otherwise its
    	// visibility stays as the layout or the checkbox listener left it.
    	if(quiz.getHasPassword() == 1){
    		hasPassword = true;
    		getView().findViewById(R.id.create_info_et_password).setVisibility(View.VISIBLE);
    	}
    	
    	CheckBox cb_hasPassword = (CheckBox) getView().findViewById(R.id.create_info_cb_password);
    	cb_hasPassword.setChecked(hasPassword);
    	
    	//Set spinner value
    	int position = 0;
		Spinner languageSpinner = (Spinner) getActivity().findViewById(R.id.create_info_sp_language);
		String languageCode = quiz.getLanguageCode();
		// Falls back to position 0 when the quiz's code is not listed, and the last match wins if
		// a code appears twice. For example, codes isl and eng with quiz code eng give position 1.
		for(int i = 0; i < posToLanguageCodes.length; i++)
			if(posToLanguageCodes[i].equals(languageCode))
				position = i;
		languageSpinner.setSelection(position);
	}
	
	public void save(){
    	// Reads every value from the views under root, so save needs the fragment's view to still
    	// exist.
    	String title = ValueHandler.getString((EditText) root.findViewById(R.id.create_info_et_title));
       	String keywords = ValueHandler.getString((EditText) root.findViewById(R.id.create_info_et_keywords));
       	String password = ValueHandler.getString((EditText)root.findViewById(R.id.create_info_et_password));
       	boolean hasTime = ((CheckBox) root.findViewById(R.id.create_info_cb_time)).isChecked();
       	boolean pub = ((CheckBox) root.findViewById(R.id.create_info_cb_makepublic)).isChecked();
       	boolean hasPassword = ((CheckBox) root.findViewById(R.id.create_info_cb_password)).isChecked();
       	
       	quiz.setTitle(title);
       	quiz.setKeywords(keywords);
       	quiz.setPassword(password);
       	
       	// Each checkbox state becomes 1 or 0, the values load checks for.
       	if(hasTime)
       		quiz.setHasTime(1);
       	else quiz.setHasTime(0);
       	if(pub)
       		quiz.setMakePublic(1);
       	else quiz.setMakePublic(0);
       	if(hasPassword)
       		quiz.setHasPassword(1);
       	else quiz.setHasPassword(0);
       	
       	Spinner languageSpinner = (Spinner) root.findViewById(R.id.create_info_sp_language);
       	// The spinner position maps straight into posToLanguageCodes, so the adapter list and that
       	// array must keep the same order and length. With no quiz languages the spinner is empty,
       	// selects nothing (-1) and the quiz keeps its code.
       	int selected = languageSpinner.getSelectedItemPosition();
       	if(selected >= 0)
       		quiz.setLanguageCode(posToLanguageCodes[selected]);
       	
       	// The quiz is written through quiz.updateInfo before the preferred language is stored.
       	quiz.updateInfo();
       	
       	//Save preferred language to shared preferences
       	SharedPreferences prefs = getActivity().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		// commit writes the preference synchronously, and the stored value is the code selected at
		// the time of this save.
		if(selected >= 0)
			prefs.edit().putString("is.obderen.toknow.preferred_creator_language", posToLanguageCodes[selected]).commit();
	}	
    
	//Save data if the fragment is changed
	@Override
	public void onPause(){
       	super.onPause();
       	save();
	}
	
	//load data if the fragment is changed
	@Override
	public void onResume(){
		super.onResume();
		// Reads the activity's quiz again, so a quiz set on the activity after onCreate is the one
		// loaded and saved.
		quiz = ((CreateActivity) getActivity()).quiz;
		// Shows the password field while its checkbox is ticked and hides it otherwise. These
		// listeners are set again on each resume, replacing the earlier ones.
		getView().findViewById(R.id.create_info_cb_password).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) getView().findViewById(R.id.create_info_cb_password)).isChecked();
				if(isChecked)
					getView().findViewById(R.id.create_info_et_password).setVisibility(View.VISIBLE);
				else getView().findViewById(R.id.create_info_et_password).setVisibility(View.GONE);
				
			}
		});
		
		getView().findViewById(R.id.create_info_cb_makepublic).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox) getView().findViewById(R.id.create_info_cb_makepublic)).isChecked();
				// The notice dialog opens only when the box becomes ticked, not when it is
				// cleared, and its OK button only dismisses it.
				if(isChecked){
					final Dialog dialogAlertPublic = new Dialog(getActivity());
					
					dialogAlertPublic.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 				dialogAlertPublic.setContentView(R.layout.dialog_alert_public);
	 				dialogAlertPublic.setCancelable(true);
	 				
	 				Button okBtn = (Button) dialogAlertPublic.findViewById(R.id.ok_button);
	 				okBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							dialogAlertPublic.dismiss();
						}
					});
	 				dialogAlertPublic.show();
					
				}
			}
		});
		// load runs last and overwrites the views with the stored values, after the listeners are
		// in place.
		load();
	}
	
	/**
	 * get language codes from the shared preferences, setup languages as well as valid languageCodes
	 */
	public void prepareLanguage(){
		Spinner languageSpinner = (Spinner) root.findViewById(R.id.create_info_sp_language);
		SharedPreferences prefs = getActivity().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		
		List<String> list = new ArrayList<String>();
		//Load languages from prefs
		try {
			// Expects an array of objects, each with a language label and a languageCode. With no
			// stored value the default empty array gives an empty spinner.
			JSONArray languageArray = new JSONArray(prefs.getString("is.obderen.toknow.quiz_languages", "[]"));
			posToLanguageCodes = new String[languageArray.length()];
			for(int i = 0; i < languageArray.length(); i++){
				list.add(languageArray.getJSONObject(i).getString("language"));
				posToLanguageCodes[i] = languageArray.getJSONObject(i).getString("languageCode");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The labels in list and the codes in posToLanguageCodes share indexes, which save relies
		// on when it maps the selected position to a code.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(dataAdapter);
		dataAdapter.notifyDataSetChanged();
	}
}
