/*
 * Shows the details of one prize quiz and sets up its start button from the type extra in the
 * launching intent. Type 0 opens ActivityPlayerCompany for the quiz, 1 disables the button, and 2
 * turns it into a button that shows the user's prize codes. Quiz details and codes are fetched
 * through GetData with the qid and the stored user id, and buildData writes the first returned
 * object into the views. The parsed details are kept in json and saved with the instance state as
 * text. Both the player and ActivitySendWinning are started with request code 1, and a result of 1
 * from either closes this screen with result 2.
 */
package is.obderen.toknow.play.company;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.GetData;
import is.obderen.toknow.R;
import is.obderen.toknow.StringToImage;
import is.obderen.toknow.ValueHandler;
import is.obderen.toknow.play.ActivityPlayerCompany;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ActivityAboutCompanyQuiz extends Activity {

	/**
	 * Filled by getCode when its reply arrives; stays null until then, and also when the reply is
	 * empty.
	 */
	String[] myCodes;
	int qid;
	int type;

	/**
	 * Quiz details from the server; null until getInfo or a restored state sets it.
	 */
	JSONArray json = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_company_quiz);
		setTitle(getString(R.string.aboutPrizeQuiz_header));
                // The platform action bar title view is looked up by its resource name so its font
                // can be changed.
                int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = (TextView) findViewById(titleId);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
        actionBarTitle.setTypeface(font);
		// Offline, the button is disabled and nothing is requested.
		if (!ValueHandler.isConnected(this)) {
			findViewById(R.id.about_company_quiz_btnStart).setEnabled(false);
			Toast.makeText(ActivityAboutCompanyQuiz.this,
					getString(R.string.handler_noInternet), Toast.LENGTH_SHORT)
					.show();
		} else {
			Bundle extras = getIntent().getExtras();
			// Without extras, qid and type stay 0, so the button opens the player for qid 0.
			if (extras != null) {
				qid = extras.getInt("qid");
				type = extras.getInt("type");
			}

			Button btn = (Button) findViewById(R.id.about_company_quiz_btnStart);
			switch (type) {
			case 0:
				btn.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						Intent nextActivity = new Intent(
								getApplicationContext(),
								ActivityPlayerCompany.class);
						nextActivity.putExtra("id", qid);
						startActivityForResult(nextActivity, 1);
					}
				});
				break;
			case 1:
				findViewById(R.id.about_company_quiz_btnStart)
						.setEnabled(false);
				break;
			case 2:
				// Codes are requested now so they can be ready by the time the button is pressed.
				getCode();
				btn.setText(getString(R.string.aboutPrizeQuiz_getCode));
				btn.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						final Dialog dialogViewCode = new Dialog(
								ActivityAboutCompanyQuiz.this);
						dialogViewCode
								.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogViewCode.setContentView(R.layout.dialog_viewcode);
						dialogViewCode.setCancelable(true);

						// Codes are joined one per line, for example ["A1", "B2"] gives "A1\nB2";
						// with no codes the dialog shows empty text.
						String code = "";

						// The codes may not have arrived yet
						for (int i = 0; myCodes != null && i < myCodes.length; i++) {
							if (i == 0) {
								code = myCodes[i];
							} else {
								code = code + "\n" + myCodes[i];
							}

						}

						((TextView) dialogViewCode.findViewById(R.id.code))
								.setText(code);

						Button okBtn = (Button) dialogViewCode
								.findViewById(R.id.ok_button);

						okBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								dialogViewCode.dismiss();
							}
						});

						Button giveBtn = (Button) dialogViewCode
								.findViewById(R.id.giveCode);

						giveBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								giveCode(view);
								dialogViewCode.dismiss();
							}
						});

						dialogViewCode.show();
					}
				});
				break;
			}
			// The loading indicator starts only when no details are held, and getInfo stops it
			// once the details are shown.
			if (json == null) {
				ValueHandler.startLoadingList(this);
			}
			getInfo();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (json != null) {
			// Stored as text because a JSONArray cannot be put into a Bundle directly.
			savedInstanceState.putString("json", json.toString());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState == null) {
			ValueHandler.startLoadingList(this);
			getInfo();
		} else if (savedInstanceState.getString("json") != null) {
			// Without saved data the getInfo from onCreate fills the screen.
			try {
				json = new JSONArray(savedInstanceState.getString("json"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens ActivitySendWinning for this quiz with the same request code 1 as the player, so
	 * onActivityResult handles both the same way.
	 */
	public void giveCode(View view) {
		Intent nextActivity = new Intent(this, ActivitySendWinning.class);
		nextActivity.putExtra("qid", qid);
		startActivityForResult(nextActivity, 1);
	}

	/** When returning, see what happened */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// A missing result extra counts as 0 and is ignored. Only 1 is acted on: it is
				// passed on to this screen's caller as result 2, and then this screen finishes.
				int command = data.getIntExtra("result", 0);
				switch (command) {
				case 1:
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", 2);
					setResult(RESULT_OK, returnIntent);
					finish();
					break;
				}
			}
		}
	}

	private void getCode() {
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
		data.add(new BasicNameValuePair("getCode", "true"));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		data.add(new BasicNameValuePair("uid", Integer.toString(getSharedPreferences("is.obderen.toknow", MODE_PRIVATE).getInt(
				"is.obderen.toknow.uid", 0))));
		new GetData(this) {

			@Override
			protected void onProgressUpdate(String... values) {
				// An empty reply leaves myCodes as it was; otherwise the "code" field of each
				// object fills one array slot in order.
				if (!values[0].equals("")) {
					try {
						JSONArray jsonCode = new JSONArray(values[0]);
						myCodes = new String[jsonCode.length()];
						for (int i = 0; i < jsonCode.length(); i++) {
							myCodes[i] = jsonCode.getJSONObject(i).getString("code");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute(data);
	}

	private void getInfo() {
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
		data.add(new BasicNameValuePair("getAboutCompanyQuiz", "true"));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		data.add(new BasicNameValuePair("uid", Integer.toString(getSharedPreferences("is.obderen.toknow", MODE_PRIVATE).getInt(
				"is.obderen.toknow.uid", 0))));
		new GetData(this) {

			@Override
			protected void onProgressUpdate(String... values) {
				// An empty JSON array leaves json and the views unchanged; a parse error is
				// printed and also changes nothing.
				if (!values[0].equals("[]")) {
					try {
						json = new JSONArray(values[0]);
						buildData(json);
                        // The loading indicator is stopped only after buildData has filled the
                        // views.
                        ValueHandler.stopLoadingList(context);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute(data);
	}

	/**
	 * Only the first object of the array is shown. The image is read from the json field, which
	 * getInfo sets to this same array just before the call.
	 */
	private void buildData(JSONArray data) {
		try {
			((TextView) findViewById(R.id.about_company_quiz_tv_title))
					.setText(data.getJSONObject(0).getString("title"));
			((TextView) findViewById(R.id.about_company_quiz_tv_quizDescription))
					.setText(data.getJSONObject(0).getString("quizDescription"));
			((TextView) findViewById(R.id.about_company_quiz_tv_plays))
					.setText(data.getJSONObject(0).getString("plays"));

			((TextView) findViewById(R.id.about_company_quiz_tv_endTime))
					.setText(ValueHandler.getShortDateStringReverse(data.getJSONObject(0)
							.getString("endTime")));
			((TextView) findViewById(R.id.about_company_quiz_tv_validTime))
					.setText(ValueHandler.getSimpleDateString(data.getJSONObject(0)
							.getString("validTime")));
			((TextView) findViewById(R.id.about_company_quiz_tv_name))
					.setText(data.getJSONObject(0).getString("name"));
			((TextView) findViewById(R.id.about_company_quiz_tv_companyDescription))
					.setText(data.getJSONObject(0).getString("companyDescription"));
			// An empty drawn value shows the not-drawn text instead of a formatted date.
			if (!data.getJSONObject(0).getString("drawn").equals("")) {
				((TextView) findViewById(R.id.about_company_quiz_tv_drawn))
						.setText(ValueHandler.getSimpleDateString(data.getJSONObject(0)
								.getString("drawn")));
			} else {
				((TextView) findViewById(R.id.about_company_quiz_tv_drawn))
						.setText(getString(R.string.aboutPrizeQuiz_drawNotDrawn));
			}
			((ImageView) findViewById(R.id.about_company_quiz_iv_image))
					.setImageBitmap(StringToImage.stringToImage(
							json.getJSONObject(0).getString("img"), this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
