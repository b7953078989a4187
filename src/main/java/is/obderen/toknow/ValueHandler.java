/*
 * Static helpers shared by the app's screens, none of which keep any state of their own. They
 * build language name lists, convert between int flags and booleans, and show or hide a loading
 * indicator inside the layout with id layout_load. They also join arrays, turn "yyyy-mm-dd
 * hh:mm:ss" timestamp strings into relative or absolute date text, check connectivity and email
 * syntax, read text from bundles and views without returning null, and toast the profile values
 * stored in the "is.obderen.toknow" preferences file. The date helpers read string resources
 * through StaticContext, so that context must already be set when they run.
 */
package is.obderen.toknow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValueHandler {
    
    /**
     * Prints one SQL insert statement per available locale to standard error, with the locale's
     * ISO3 language code and its display name in the default locale. Many locales share one
     * language, so the same language can be printed several times, while the set keeps each
     * display name only once.
     */
    public static void printLanguageCommands() {
        Locale[] locales = Locale.getAvailableLocales();
        Set<String> languageSet = new HashSet<String>();

        for (Locale loc : locales) {
            languageSet.add(loc.getDisplayLanguage());
            System.err.print("insert into Languages(languageCode, language) values(\"" + loc.getISO3Language() + "\", \"" + loc.getDisplayLanguage() + "\"); ");
        }

        String[] languages = languageSet.toArray(new String[0]);
        Arrays.sort(languages);
        
        // Slot 0 is reserved so that "Íslenska" comes before the alphabetically sorted names,
        // which are shifted up by one.
        String[] finalArray = new String[languages.length+1];
        finalArray[0] = "Íslenska";
        
        int i;
        for (i = 0; i < languages.length; i++) {
            finalArray[i+1] = languages[i]; 
        } 
        
        String command = "";
        // Each name is quoted and followed by a comma, so {"Íslenska", "Afrikaans"} becomes
        // "Íslenska","Afrikaans", with a trailing comma.
        for (i = 0; i < finalArray.length; i++)
            command += "\"" + finalArray[i] + "\",";
    }
    
	public static String[] getLanguages() {
		// The array initializer builds a new array on each call, so a caller may change the result
		// without affecting later calls. English and Íslenska come first, and the remaining names
		// follow.
		String[] hardCode = {"English", 
	            "Íslenska", 
	            "Afrikaans", 
	            "Amharic", 
	            "Armenian", 
	            "Azerbaijani", 
	            "Basque", 
	            "Belarusian", 
	            "Bulgarian", 
	            "Catalan", 
	            "Chinese", 
	            "Croatian", 
	            "Czech", 
	            "Danish", 
	            "Dutch", 
	            "Eesti", 
	            "Filipino", 
	            "Finnish", 
	            "French", 
	            "Galician", 
	            "Georgian", 
	            "German", 
	            "Greek", 
	            "Hebrew", 
	            "Hindi", 
	            "Hungarian", 
	            "Indonesian", 
	            "Italian", 
	            "Japanese", 
	            "Kazakh", 
	            "Korean", 
	            "Latvian", 
	            "Lithuanian", 
	            "Macedonian", 
	            "Malay", 
	            "Norwegian Bokmal", 
	            "Pashto", 
	            "Polish", 
	            "Portuguese", 
	            "Romanian", 
	            "Romansh", 
	            "Russian", 
	            "Serbian", 
	            "Slovak", 
	            "Slovenian", 
	            "Spanish", 
	            "Swahili", 
	            "Swedish", 
	            "Thai", 
	            "Turkish", 
	            "Ukrainian", 
	            "Uzbek", 
	            "Vietnamese", 
	            "Zulu"};
		return hardCode;
	}

    public static boolean intToBool(int value) {
		// Only exactly 1 maps to true; 0, 2 and -1 all give false.
		return value == 1;
	}

	public static int boolToInt(boolean value) {
		return value ? 1 : 0;
	}

	/*Makes the tag a fragment has. Needed to get a fragment from the fragment manager*/
	public static String makeFragmentName(int viewId, int index) {
		// Example: viewId 5 and index 2 give "android:switcher:5:2".
		return "android:switcher:" + viewId + ":" + index;
	}
	
	
	/*show the load animation*/
	public static void startLoadingList(Context c) {
		// c must be an Activity whose layout contains layout_load, otherwise the cast fails or
		// layout is null and the following call throws.
		RelativeLayout layout = (RelativeLayout) ((Activity)c).findViewById(R.id.layout_load);
		ViewGroup.LayoutParams params;
		params = layout.getLayoutParams();
		// The height is changed on the existing params object so that the indicator fills the
		// parent while loading.
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		for(int i = 0; i < layout.getChildCount(); i++){  
	        View nextChild = layout.getChildAt(i);  
	        if (nextChild != null) {  
	            // Children tagged with the tag_load string are shown and untagged children are
	            // hidden; children carrying any other tag keep their visibility.
	            if(nextChild.getTag() != null) {  
	                if(nextChild.getTag().toString().equals(c.getResources().getString(R.string.tag_load)))  
	                    nextChild.setVisibility(View.VISIBLE);  
	            }else {  
	                nextChild.setVisibility(View.GONE);  
	            }  
	        }  
	    }  
	}

	/*hide the load animation*/
	public static void stopLoadingList(Context c) {
		// This is the reverse of startLoadingList: height goes back to wrap_content, the tag_load
		// children are hidden and the untagged ones are shown. A NullPointerException, for example
		// when the activity has no layout_load view, is swallowed, so the call then does nothing.
		try {
			RelativeLayout layout = (RelativeLayout) ((Activity)c).findViewById(R.id.layout_load);
			ViewGroup.LayoutParams params;
			params = layout.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			for(int i = 0; i < layout.getChildCount(); i++){  
		        View nextChild = layout.getChildAt(i);  
		        if (nextChild != null) {  
		            if(nextChild.getTag() != null) {  
		                if(nextChild.getTag().toString().equals(c.getResources().getString(R.string.tag_load)))  
		                    nextChild.setVisibility(View.GONE);  
		            }else {  
		                nextChild.setVisibility(View.VISIBLE);  
		            }  
		        }  
		    }  
		} catch (NullPointerException e) {}
	}
	
	/*example: a = {1, 2}, b = {3, 4}, c = {1, 2, 3, 4}*/
	public static int[] splice(int[] a, int[] b) {
		// The result is always a new array of length a.length + b.length, and both inputs stay
		// unchanged. Two empty inputs give an empty array; a null input throws.
		int[] c = new int[a.length + b.length];
		int i;

		for (i = 0; i < a.length; i++)
			c[i] = a[i];

		for (i = 0; i < b.length; i++)
			c[a.length+i] = b[i];

		return c;
	}
	
	/*example: a = {1, 2}, b = {3, 4}, c = {1, 2, 3, 4}*/
	public static String[] splice(String[] a, String[] b) {
		// Same as the int version: elements of a fill the front, elements of b follow, and null
		// elements are copied as they are.
		String[] c = new String[a.length + b.length];
		int i;

		for (i = 0; i < a.length; i++)
			c[i] = a[i];

		for (i = 0; i < b.length; i++)
			c[a.length+i] = b[i];

		return c;
	}
	
	public static String getDateString(String date) {
		// These are millisecond spans. WEEK is 604,800,000, which still fits in an int, so the
		// comparisons below do not overflow.
		int SECOND = 1000;
		int MINUTE = 60 * SECOND;
		int HOUR   = 60 * MINUTE;
		int DAY    = 24 * HOUR;
		int WEEK   = 7  * DAY;
		
		long now = (new Date()).getTime();
		// Timestamp.valueOf needs the JDBC form "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and throws
		// IllegalArgumentException for anything else.
		long then = Timestamp.valueOf(date).getTime();
		
		Context c = StaticContext.getContext();
		
		String s;
		
		// Each band picks a singular string below twice its unit and a count built from two
		// resource strings above it. Example: a 90 s difference is under 2 minutes and gives
		// time_oneMinuteAgo. A 300,000 ms difference gives 300000 / 60000 = 5, so the text is
		// moreMinutesAgo1, " 5 ", then moreMinutesAgo2.
		if (now - then < MINUTE)              s = c.getString(R.string.time_fewSecondsAgo);
		else if (now - then < HOUR)           s = (now - then < (MINUTE * 2)) ? c.getString(R.string.time_oneMinuteAgo)  : c.getString(R.string.time_moreMinutesAgo1) + " " + (now - then) / MINUTE + " " + c.getString(R.string.time_moreMinutesAgo2);
		else if (now - then < DAY)            s = (now - then < (HOUR   * 2)) ? c.getString(R.string.time_oneHourAgo)    : c.getString(R.string.time_moreHoursAgo1)   + " " + (now - then) / HOUR   + " " + c.getString(R.string.time_moreHoursAgo2);
		else if (now - then < WEEK)           s = (now - then < (DAY    * 2)) ? c.getString(R.string.time_yesterday)      : c.getString(R.string.time_moreDaysAgo1) + " " + (now - then) / DAY    + " " + c.getString(R.string.time_moreDaysAgo2);
		else {
			// Differences of a week or more show an absolute date in the device's default locale,
			// such as "03. Mar 2014". A future date has a negative difference and lands in the
			// first branch instead.
			Timestamp thenTimestamp = new Timestamp(then);
			s = new SimpleDateFormat("dd. MMM yyyy").format(thenTimestamp);
		}
		
		return s;
	}
	
	public static String getDateStringReverse(String date) {
		int SECOND = 1000;
		int MINUTE = 60 * SECOND;
		int HOUR   = 60 * MINUTE;
		int DAY    = 24 * HOUR;
		int WEEK   = 7  * DAY;
		
		long now = (new Date()).getTime();
		long then = Timestamp.valueOf(date).getTime();
		
		Context c = StaticContext.getContext();
		
		String s;
		
		// Any time already past shows "ended" with the date. When then equals now, the difference
		// is 0 and falls through to the few-seconds branch.
		if (now - then > 0) {
			Timestamp thenTimestamp = new Timestamp(then);
			s = c.getString(R.string.time_endedDate) + " " + new SimpleDateFormat("dd. MMM yyyy").format(thenTimestamp);
		}
		else if (then - now < MINUTE)         s = c.getString(R.string.time_endsInAFewSeconds);
		else if (then - now < HOUR)           s = (then - now < (MINUTE * 2)) ? c.getString(R.string.time_endsInOneMinute)     : c.getString(R.string.time_endsInMoreMinutes1) + " " + (then - now) / MINUTE + " " + c.getString(R.string.time_endsInMoreMinutes2);
		else if (then - now < DAY)            s = (then - now < (HOUR   * 2)) ? c.getString(R.string.time_endsInOneHour)       : c.getString(R.string.time_endsInMoreHours1)   + " " + (then - now) / HOUR   + " " + c.getString(R.string.time_endsInMoreHours2);
		else if (then - now < WEEK)           s = (then - now < (DAY    * 2)) ? c.getString(R.string.time_endsTomorrow)        : c.getString(R.string.time_endsInMoreDays1) + " " + (then - now) / DAY    + " " + c.getString(R.string.time_endsInMoreDays2);
		else {
			Timestamp thenTimestamp = new Timestamp(then);
			s = c.getString(R.string.time_endsDate) + " " + new SimpleDateFormat("dd. MMM yyyy").format(thenTimestamp);
		}
			
		
		return s;
	}
	
	public static String getShortDateStringReverse(String date) {
		int SECOND = 1000;
		int MINUTE = 60 * SECOND;
		int HOUR   = 60 * MINUTE;
		int DAY    = 24 * HOUR;
		int WEEK   = 7  * DAY;
		
		long now = (new Date()).getTime();
		long then = Timestamp.valueOf(date).getTime();
		
		Context c = StaticContext.getContext();
		
		String s;
		
		// This is a shorter variant of getDateStringReverse: past times show only the bare date
		// with no "ended" prefix, and future times use the time_short* strings for the leading
		// part.
		if (now - then > 0) {
			Timestamp thenTimestamp = new Timestamp(then);
			s = new SimpleDateFormat("dd. MMM yyyy").format(thenTimestamp);
		}
		else if (then - now < MINUTE)         s = c.getString(R.string.time_shortEndsInAFewSeconds);
		else if (then - now < HOUR)           s = (then - now < (MINUTE * 2)) ? c.getString(R.string.time_shortEndsInOneMinute)     : c.getString(R.string.time_shortEndsInMoreMinutes1) + " " + (then - now) / MINUTE + " " + c.getString(R.string.time_endsInMoreMinutes2);
		else if (then - now < DAY)            s = (then - now < (HOUR   * 2)) ? c.getString(R.string.time_shortEndsInOneHour)       : c.getString(R.string.time_shortEndsInMoreHours1)   + " " + (then - now) / HOUR   + " " + c.getString(R.string.time_endsInMoreHours2);
		else if (then - now < WEEK)           s = (then - now < (DAY    * 2)) ? c.getString(R.string.time_shortEndsTomorrow)        : c.getString(R.string.time_shortEndsInMoreDays1) + " " + (then - now) / DAY    + " " + c.getString(R.string.time_endsInMoreDays2);
		else {
			Timestamp thenTimestamp = new Timestamp(then);
			s = new SimpleDateFormat("dd. MMM yyyy").format(thenTimestamp);
		}
			
		
		return s;
	}
	
	
	public static String getSimpleDateString(String date) {
		
		// This always gives the absolute "dd. MMM yyyy" form, whatever the distance from now.
		long then = Timestamp.valueOf(date).getTime();
		
		Timestamp thenTimestamp = new Timestamp(then);
		return new SimpleDateFormat("dd. MMM yyyy").format(thenTimestamp);

	}
	
	public static boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // offline.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected())
			return true;
		else
			return false;
    }
	
	public static boolean isEmail(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		// matches() has to consume the whole string, so leading or trailing spaces make the
		// address invalid. A null email throws.
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	public static String getString(Bundle b, String s) {
	    // A missing key and a key mapped to null both give "", so callers never have to check for
	    // null.
	    String str = b.getString(s);
	    if (str == null)
	        return "";
	    return str;
	}
	
	public static String getString(EditText e) {
        Editable val = e.getText();
        return (val == null ? "" : val.toString());
	}
	
	public static String getString(TextView e) {
        CharSequence val = e.getText();
        return (val == null ? "" : val.toString());
    }
	
	public static String getString(View e) {
        // For a plain View the tag is used, not any text, and it is converted with toString().
        Object val = e.getTag();
        return (val == null ? "" : val.toString());
    }
	
	public static String getString(Button b) {
        CharSequence val = b.getText();
        return (val == null ? "" : val.toString());
    }
	
	public static boolean getBoolean(Bundle b, String s) {
	    // A missing key yields false.
	    return b.getBoolean(s);
	}
	
	public static void toastSP(Context mContext) {
		System.out.println("hallo");
		// Reads the same preferences file and keys where the activities store the signed-in user.
		// The defaults show up for values that were never saved, and 0 is used for area and uid.
		SharedPreferences sp = mContext.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		String email = sp.getString("is.obderen.toknow.email", "ekkert email");
		String name = sp.getString("is.obderen.toknow.name", "ekkert name");
		int area = sp.getInt("is.obderen.toknow.area", 0);
		String country = sp.getString("is.obderen.toknow.country", "ekkert country");
		int uid = sp.getInt("is.obderen.toknow.uid", 0);
		String facebook = Boolean.toString(sp.getBoolean("is.obderen.toknow.facebook", false));
		Toast.makeText(mContext, email + " " + name + area + " " + country + " " + uid + " " + facebook, Toast.LENGTH_LONG).show();
	}
}
