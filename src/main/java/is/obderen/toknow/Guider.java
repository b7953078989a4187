/*
 * Shows a centred tap-to-continue hint only on the first call, then stores a flag in the app's
 * shared preferences so later calls stay silent.
 */
package is.obderen.toknow;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

public class Guider {
    public static void tapToContinue(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);

        // Only the key's presence matters; the stored value 1 is never read.
        if (!pref.contains("is.obderen.toknow.guide_question_seen"))
        {
            Toast toast = Toast.makeText(context, context.getString(R.string.guider_toastTapToContinue), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            pref.edit().putInt("is.obderen.toknow.guide_question_seen", 1).commit();
        }
    }
}
