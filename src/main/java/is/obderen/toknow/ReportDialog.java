/*
 * Dialog that lets the user report quiz qid. Its report button sends the chosen category to the
 * server and shows a toast with the outcome, and its cancel button just closes it. The layout and
 * both click handlers are set up in the constructor, so the dialog is ready to show once
 * constructed.
 */
package is.obderen.toknow;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReportDialog extends Dialog{
	final Context context;
	final int qid;
	
	public ReportDialog(Context context, int qid) {
		super(context);
		this.context = context;
		this.qid = qid;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_report);
		setCancelable(true);
		findViewById(R.id.dialog_report_btn_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				report();
			}
		});
		findViewById(R.id.dialog_report_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	protected void report() {
		dismiss();
		RadioGroup rg = (RadioGroup) findViewById(R.id.dialog_report_rg);
		int checkedBtnId = rg.getCheckedRadioButtonId();
		// The report type is the tag of the checked radio button, so each option in the layout
		// must carry its type as a tag.
		String type = (findViewById(checkedBtnId).getTag()).toString();
			
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(3);
		data.add(new BasicNameValuePair("report", "true"));
		// The user id comes from the shared preferences, and reads as 0 if none was stored.
		data.add(new BasicNameValuePair("uid", Integer.toString(context.getSharedPreferences("is.obderen.toknow", Context.MODE_PRIVATE).getInt("is.obderen.toknow.uid", 0))));
		data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
		data.add(new BasicNameValuePair("type", type));
		data.add(new BasicNameValuePair("comment", ""));
		new GetData(context) {
			@Override
			protected void onProgressUpdate(String... results) {
				// A reply of "true", with or without surrounding whitespace, counts as success;
				// any other reply shows the error toast.
				if(results[0].trim().equals("true")) {
					Toast.makeText(context, context.getString(R.string.aboutUserQuiz_reportToast), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, context.getString(R.string.aboutUserQuiz_reportToastError), Toast.LENGTH_SHORT).show();
				}				
			}
		}.execute(data);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		TextView tvTitle = (TextView) findViewById(R.id.dialog_confirm_tv_title);
		tvTitle.setText(title);
	}
}
