package is.obderen.toknow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The licence agreement. It is shown at each start until the user agrees to it, and again after
 * each update of the app; declining closes the activity that showed it.
 */
public class SimpleEula {
	private Activity mActivity;

	public SimpleEula(Activity activity) {
		mActivity = activity;
	}

	public void show() {
		int versionCode = 0;
		try {
			versionCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final String eulaKey = "is.obderen.toknow.eula_" + versionCode;
		final SharedPreferences prefs = mActivity.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE);
		if (prefs.getBoolean(eulaKey, false)) {
			return;
		}

		String message = mActivity.getString(R.string.eula_updates) + "\n\n" + mActivity.getString(R.string.eula_eula);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						prefs.edit().putBoolean(eulaKey, true).commit();
						dialogInterface.dismiss();
					}
				})
				.setNegativeButton(R.string.handler_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Declining leaves the app
						dialogInterface.dismiss();
						mActivity.finish();
					}
				});
		builder.create().show();
	}
}
