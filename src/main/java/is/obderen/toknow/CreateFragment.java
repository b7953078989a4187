package is.obderen.toknow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import is.obderen.toknow.create.CreateActivity;
import is.obderen.toknow.create.DBDrafts;
import is.obderen.toknow.create.Quiz;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Create tab: the user's drafts, newest first, read again from DBDrafts on every resume. A row
 * opens its draft in CreateActivity; its delete button throws the draft away. The create button
 * calls MainActivity.onCreateClicked from the layout.
 */
public class CreateFragment extends ListFragment {

	/**
	 * Parallel to aList: row i shows quizzes[i].
	 */
	Quiz[] quizzes = new Quiz[0];
	ArrayList<HashMap<String, Object>> aList = new ArrayList<HashMap<String, Object>>();
	String[] from = { "title", "created" };
	int[] to = { R.id.title, R.id.created };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}

	private void refreshList() {
		DBDrafts db = new DBDrafts(getActivity());
		quizzes = db.getListItems();
		db.close();
		aList.clear();
		for (Quiz quiz : quizzes) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			// A draft saved without a title shows a placeholder.
			hm.put("title", quiz.getTitle() == null || quiz.getTitle().equals("") ? getString(R.string.create_quizNoHeader) : quiz.getTitle());
			hm.put("created", getString(R.string.create_lastEdited) + " " + ValueHandler.getDateString(quiz.getBirthTime()));
			aList.add(hm);
		}
		setListAdapter(new SimpleAdapter(getActivity(), aList, R.layout.fragment_create_row, from, to) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.findViewById(R.id.fragment_create_btn_delete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delete(quizzes[position]);
					}
				});
				return view;
			}
		});
	}

	private void delete(final Quiz quiz) {
		ConfirmDialog dialog = new ConfirmDialog(getActivity()) {
			@Override
			protected void onYes() {
				quiz.discard();
				refreshList();
			}
		};
		dialog.setTitle(getString(R.string.create_dialogDelete));
		dialog.show();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent nextActivity = new Intent(getActivity(), CreateActivity.class);
		nextActivity.putExtra("qid", quizzes[position].getQid());
		startActivity(nextActivity);
	}
}
