/*
 * A compound view that inflates the lives_layout resource into itself and shows five hearts.
 * setNumOfLives colours the first num hearts orange and the rest white.
 */
package is.obderen.toknow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class LivesLayout extends LinearLayout {

    /**
     * View ids of the five hearts in order; position p maps to ids[p - 1].
     */
    int[] ids = new int[]{R.id.lives_1, R.id.lives_2, R.id.lives_3, R.id.lives_4, R.id.lives_5};

    public LivesLayout(Context context) {
        super(context);
        init(context);

    }

    public LivesLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.lives_layout, this, true);
    }

    /**
     * Example: num 3 makes hearts 1 to 3 orange and 4 to 5 white. A num of 0 or less makes every
     * heart white, and 5 or more makes every heart orange.
     */
    public void setNumOfLives(int num) {
        for(int i = 0; i < 5; i++) {
            if(i < num) {
                setLife(true, i + 1);
            } else {
                setLife(false, i + 1);
            }
        }
    }

    private void setLife(boolean state, int pos) {
        if(state) {
            findViewById(ids[pos - 1]).setBackgroundResource(R.drawable.heart_orange);
        } else {
            findViewById(ids[pos - 1]).setBackgroundResource(R.drawable.heart_white);
        }
    }


}
