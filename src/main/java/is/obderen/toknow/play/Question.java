package is.obderen.toknow.play;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import is.obderen.toknow.R;
import is.obderen.toknow.ValueHandler;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Parcelable {

	// ids to be used for answer buttons
	public static int[] c_ids = { R.id.player_question_btn_c1, R.id.player_question_btn_c2, R.id.player_question_btn_c3, R.id.player_question_btn_c4 };
	/**
	 * RIGHT = 1 is the value the result list checks when choosing a row background.
	 */
	public static final int UNANSWERED = 0, RIGHT = 1, WRONG = 2, TIME_OVER = 3;

	private int status; // status of the question as can be seen above
	private String question;// The text of the question
	private String c[]; // The answer C's, c[0] is the right one
	private String img;
	private String audio;
	private int[] order; // the shuffled display order of c
	private int playerAnswer;
	private int nr;
	public boolean imagable = false;

	// constructor used when making a quiz
	public Question(String question, String c[], String img, String audio) {
		this.status = UNANSWERED;
		this.question = question;
		this.c = c;
		this.img = img;
		this.audio = audio;
		createOrder();
	}

	// constructor used when retrieving a quiz
	public Question(JSONObject jsonObject) {
		status = UNANSWERED;
		c = new String[4];
		try {
			question = jsonObject.getString("question").trim();
			c[0] = jsonObject.getString("c1").trim();
			c[1] = jsonObject.getString("c2").trim();
			c[2] = jsonObject.getString("c3").trim();
			c[3] = jsonObject.getString("c4").trim();
			img = jsonObject.getString("img");
			this.audio = jsonObject.getString("audio");
			nr = jsonObject.getInt("nr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		createOrder();
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; nr is not part of the
	 * parcel.
	 */
	protected Question(Parcel in) {
		status = in.readInt();
		question = in.readString();
		c = new String[4];
		in.readStringArray(c);
		img = in.readString();
		this.audio = in.readString();
		// readStringArray and readIntArray throw if the written length differs, so c and order
		// must always have four entries.
		order = new int[4];
		in.readIntArray(order);
		playerAnswer = in.readInt();
		imagable = ValueHandler.intToBool(in.readInt());
	}

	// makes a shuffled order, moving empty answers to the end
	private void createOrder() {
		order = new int[] { 0, 1, 2, 3 };

		shuffle(order);

		// i advances only past non-empty answers. An empty one is rotated to the end and slot i is
		// checked again, and the four passes examine each answer once. With order {2,0,3,1} and
		// c[3] empty, the result is {2,0,1,3}.
		int i = 0;
		for (int n = 0; n < 4; n++) {
			// if the c doesn't exist, move it to the end of the order
			if (c[order[i]] == null || c[order[i]].equals("")) {
				int tmp = order[i];
				for (int j = i; j < order.length - 1; j++) {
					order[j] = order[j + 1];

				}
				order[order.length - 1] = tmp;
			}
			else {
				i++;
			}
		}

	}

	// shuffles an array
	static void shuffle(int[] ar) {
		Random rnd = new Random();
		// Fisher–Yates: slot i swaps with a random index in 0..i, so every ordering is equally
		// likely.
		for (int i = ar.length - 1; i >= 0; i--) {
			int index = rnd.nextInt(i + 1);
			// Simple swap
			int a = ar[index];
			ar[index] = ar[i];
			ar[i] = a;
		}
	}

	public Bitmap getImageBitmap() {
		Bitmap decodedByte = null;

		if (hasImage()) {
			// img holds Base64 text. The result is null when hasImage is false or the bytes are
			// not a decodable image.
			byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
			decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		}

		return decodedByte;
	}

	// loads the question onto the given layout
	public void loadToView(RelativeLayout layout) {
		// Clears any click listener left on the layout from an earlier question.
		layout.setOnClickListener(null);
		final ImageView ivImage = (ImageView) layout.findViewById(R.id.player_question_iv_photo);
		ivImage.setImageBitmap(this.getImageBitmap());

		TextView tv_question = (TextView) layout.findViewById(R.id.player_question_tv_question);
		tv_question.setText(this.question.replaceAll("\n", " "));

		for (int i = 0; i < 4; i++) {
			Button btnC = (Button) layout.findViewById(c_ids[i]);
			btnC.setText(this.c[order[i]].replaceAll("\n", " "));
			// The tag is the index into c, not the button position; the listener treats tag 0 as
			// right.
			btnC.setTag(order[i]);
			btnC.setEnabled(true);
			btnC.setBackgroundResource(R.drawable.btn_player); // reset, to ensure incorrect wasn't there
			addAnswerListener(btnC);
			if (c[order[i]] == null || c[order[i]].equals("")) {
				if (order[i] != 0) {// the right answer is never disabled, even if empty
					btnC.setEnabled(false);
				}
			}
		}

		// When both image and audio are present, the image is shown and the audio button hidden.
		if (hasImage() || hasAudio()) {

			if (hasImage()) {
				layout.findViewById(R.id.player_question_iv_photo).setVisibility(ImageView.VISIBLE);
				if(layout.findViewById(R.id.player_questions_play_audio)!=null)
				layout.findViewById(R.id.player_questions_play_audio).setVisibility(ImageView.GONE);
			}
			else if (hasAudio()) { // has audio
				layout.findViewById(R.id.player_question_iv_photo).setVisibility(ImageView.GONE);
				if(layout.findViewById(R.id.player_questions_play_audio)!=null)
				layout.findViewById(R.id.player_questions_play_audio).setVisibility(ImageView.VISIBLE);
			}

		}
		else {
			// sets the no photo picture
			ivImage.setImageDrawable(layout.getContext().getResources().getDrawable(R.drawable.question_no_image));
			if(layout.findViewById(R.id.player_questions_play_audio)!=null)
			layout.findViewById(R.id.player_questions_play_audio).setVisibility(ImageView.GONE);
			layout.findViewById(R.id.player_question_iv_photo).setVisibility(ImageView.VISIBLE);
		}
	}

	// listener for answer button
	private void addAnswerListener(Button btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn_answer) {
				int answer = (Integer) btn_answer.getTag();

				if (answer == 0) {
					status = RIGHT;
				}
				else {
					status = WRONG;
				}
				
				// The button's context must be an ActivityPlayer, or the cast below throws
				// ClassCastException.
				playerAnswer=answer;
				((ActivityPlayer) btn_answer.getContext()).onAnswer();
			}
		});
	}

	public boolean hasImage() {
		// A string shorter than 100 characters, including an empty one, counts as no image.
		return img != null && img.length() >= 100;
	}

	public boolean hasAudio() {
		// The same 100-character threshold applies to audio.
		return audio != null && audio.length() >= 100;
	}

	public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
		@Override
		public Question createFromParcel(Parcel in) {
			return new Question(in);
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status);
		dest.writeString(question);
		dest.writeStringArray(c);
		dest.writeString(img);
		dest.writeString(audio);
		dest.writeIntArray(order);
		dest.writeInt(playerAnswer);
		dest.writeInt(ValueHandler.boolToInt(imagable));
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @return the playerAnswer
	 */
	public int getPlayerAnswer() {
		return playerAnswer;
	}

	/**
	 * @return the question
	 */
	public String getQuestion() {
		return question;
	}

	/**
	 * @return the c
	 */
	public String[] getC() {
		return c;
	}

	/**
	 * @return the order
	 */
	public int[] getOrder() {
		return order;
	}

	/**
	 * @return the nr
	 */
	public int getNr() {
		return nr;
	}

	/**
	 * @param img
	 *          the img to set
	 */
	public void setImg(final String img) {
		this.img = img;
	}

	/**
	 * @param status
	 *          the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	

	/**
	 * @param playerAnswer the playerAnswer to set
	 */
	public void setPlayerAnswer(int playerAnswer) {
		this.playerAnswer = playerAnswer;
	}

	/**
	 * @param nr
	 *          the nr to set
	 */
	public void setNr(int nr) {
		this.nr = nr;
	}

	/**
	 * @return the audio
	 */
	public String getAudio() {
		return audio;
	}

	/**
	 * @param audio
	 *          the audio to set
	 */
	public void setAudio(String audio) {
		this.audio = audio;
	}
}
