/*
 * Shows the play page, choosing one of two layouts from the quiz languages stored in shared
 * preferences. It can also rebuild that page in place when refresh is called.
 */
package is.obderen.toknow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;

public class PlayFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(getApplicableLayoutId(), container, false);
    }

    /**
     * Inflates a fresh copy of the chosen layout and makes it the only child of play_container, so
     * a change in stored languages shows without recreating the fragment. If the container is not
     * found, the NullPointerException from removeAllViews is caught and logged, and the page stays
     * as it was.
     */
    public void refresh() {
        LinearLayout playContainer = (LinearLayout) getActivity().findViewById(R.id.play_container);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View frameLayout = layoutInflater.inflate(getApplicableLayoutId(), playContainer, false);
        try {
            playContainer.removeAllViews();
            playContainer.addView(frameLayout);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    // Icelandic players get the full play layout, everyone else the international one.
    private int getApplicableLayoutId() {
        boolean has_isl = false;
        int layoutId = 0;
        SharedPreferences prefs = getActivity().getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
        try {
            // Example: [{"languageCode":"eng"},{"languageCode":"isl"}] yields fragment_play, while
            // the default "[]" yields fragment_play_international. The loop keeps scanning after a
            // match. If the stored text is not an array of objects that each hold languageCode,
            // the JSONException leaves layoutId at 0.
            JSONArray list_of_langs = new JSONArray(prefs.getString("is.obderen.toknow.quiz_languages", "[]"));
            for(int i = 0; i < list_of_langs.length(); i++) {
                if(list_of_langs.getJSONObject(i).getString("languageCode").equals("isl")) {
                    has_isl = true;
                }
            }
            if(!has_isl) {
                layoutId = R.layout.fragment_play_international;
            } else {
                layoutId = R.layout.fragment_play;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return layoutId;
    }


}
