package is.obderen.toknow;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the wait layout and closes itself right away.
 */
public class GoodByeActivity extends Activity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wait);

        finish();
    }
}
