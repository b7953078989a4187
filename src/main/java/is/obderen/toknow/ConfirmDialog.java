/*
 * A yes/no dialog with no window title. Its yes row runs onYes and then closes the dialog; its no
 * row runs onNo, which closes it unless a subclass overrides it. setTitle writes into the layout's
 * own title text.
 */
package is.obderen.toknow;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * A yes/no question. The title is the question; subclasses do the work in onYes.
 */
public abstract class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context) {
		super(context);
		// Android requires this before setContentView, so the order of these two calls matters.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm);
		setCancelable(true);
		findViewById(R.id.dialog_confirm_ll_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// onYes runs before dismiss, so an exception thrown in it leaves the dialog open.
				onYes();
				dismiss();
			}
		});
		findViewById(R.id.dialog_confirm_ll_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onNo();
			}
		});
	}

	protected abstract void onYes();

	protected void onNo() {
		dismiss();
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView tvTitle = (TextView) findViewById(R.id.dialog_confirm_tv_title);
		tvTitle.setText(title);
	}
}
