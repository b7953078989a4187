/*
 * Turns a tapped quiz row into an ActivityAboutUserQuiz launch. It reads the quiz details from
 * text views inside the row and packs them as intent extras. It then starts the activity directly
 * or, for a quiz with a password, first shows a dialog that checks the password through GetData.
 */
package is.obderen.toknow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import is.obderen.toknow.play.ActivityAboutUserQuiz;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OnUserQuizListItemClicked extends ListFragment {
    /**
     * Zero unless a subclass sets it; a value of 1 adds a taken extra of 1 to the intent.
     */
    protected int type;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Each numeric field is parsed from the row's text with Integer.parseInt, so these views
        // must hold plain integers; an empty or non-numeric value throws NumberFormatException and
        // nothing opens.
        final int qid = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.qid)));
        final int uid = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.uid)));
        final String title = ValueHandler.getString((TextView) v.findViewById(R.id.title));
        final String author = ValueHandler.getString((TextView) v.findViewById(R.id.author));
        final int numOfPlays = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.numOfPlays)));
        final String time = ValueHandler.getString((TextView) v.findViewById(R.id.time));
        final int ratingUps = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.rating_ups)));
        final int ratingDowns = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.rating_downs)));
        // Used only to choose the path: 0 opens the quiz at once, and any other value asks for the
        // password first.
        final int hasPassword = Integer.parseInt(ValueHandler.getString((TextView) v.findViewById(R.id.hasPassword)));
        final Intent nextActivity = new Intent(getActivity(), ActivityAboutUserQuiz.class);
        nextActivity.putExtra("title", title);
        nextActivity.putExtra("author", author);
        nextActivity.putExtra("qid", qid);
        nextActivity.putExtra("uid", uid);
        nextActivity.putExtra("numOfPlays", numOfPlays);
        nextActivity.putExtra("time", time);
        nextActivity.putExtra("ratingUps", ratingUps);
        nextActivity.putExtra("ratingDowns", ratingDowns);
        if (type == 1) {
            nextActivity.putExtra("taken", 1);
        }

        if(hasPassword == 0) {
            startActivity(nextActivity);
        } else {

            // Final because the enter listener and the GetData callback dismiss it later.
            final Dialog dialogUserQuizPassword = new Dialog(getActivity());
            dialogUserQuizPassword.setContentView(R.layout.dialog_userquizpassword);
            dialogUserQuizPassword.setTitle(title);
            dialogUserQuizPassword.setCancelable(true);

            final EditText password = (EditText) dialogUserQuizPassword.findViewById(R.id.userQuizPassword_et_password);


            LinearLayout llEnter = (LinearLayout) dialogUserQuizPassword.findViewById(R.id.userQuizPassword_ll_enter);
            llEnter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.userQuiz_progressPassword), true);
                    ((TextView) progress.findViewById(android.R.id.message)).setTextColor(getResources().getColor(R.color.text_primary_dark));

                    // Sends the quiz id and the typed password together with the
                    // checkUserQuizPassword flag.
                    ArrayList<NameValuePair> data = new ArrayList<NameValuePair>(12);
                    data.add(new BasicNameValuePair("checkUserQuizPassword", "true"));
                    data.add(new BasicNameValuePair("qid", Integer.toString(qid)));
                    data.add(new BasicNameValuePair("password", ValueHandler.getString(password)));
                    GetData get = new GetData(getActivity()) {
                        @Override
                        protected void onProgressUpdate(String... values) {

                            System.out.println(values[0]);
                            // Only the exact string "true" in values[0] counts as correct.
                            // Anything else, such as "false" or "True", dismisses just the spinner
                            // and shows the incorrect-password toast, leaving the dialog open for
                            // another try.
                            if (values[0].equals("true")) {
                                progress.dismiss();
                                dialogUserQuizPassword.dismiss();
                                startActivity(nextActivity);
                            } else {
                                progress.dismiss();
                                Toast.makeText(context, context.getString(R.string.userQuiz_incorrectPassword), Toast.LENGTH_SHORT).show();
                            }
                        }

                    };
                    get.execute(data);
                }
            });

            LinearLayout llCancel = (LinearLayout) dialogUserQuizPassword.findViewById(R.id.userQuizPassword_ll_cancel);

            llCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogUserQuizPassword.dismiss();
                }
            });

            dialogUserQuizPassword.show();
        }

        // Runs on both paths, so the row is marked selected even while the password dialog is
        // still open.
        v.setSelected(true);

    }
}
