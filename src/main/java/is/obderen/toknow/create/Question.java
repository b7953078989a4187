/*
 * Holds one quiz question (its number, text, four answer choices, and picture and audio strings)
 * and converts it between JSON and an Android Parcel. The JSON constructor and getJSON use the
 * PARAM keys. writeToParcel and the Parcel constructor, reached through CREATOR, must handle the
 * fields in the same order. isEmpty tells whether any part of the question has content.
 */
package is.obderen.toknow.create;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Parcelable {
	public static final String PARAM_NR = "nr", PARAM_QUESTION = "question", PARAM_C1 = "c1", PARAM_C2 = "c2", PARAM_C3 = "c3", PARAM_C4 = "c4", PARAM_IMG = "img", PARAM_AUDIO = "audio";
		
	private int nr;
	private String question;
	/**
	 * Answer choices, read by index 0 to 3, so the array needs at least four entries, and exactly
	 * four when parcelled.
	 */
	private String c[];
	private String img;
	private String audio; 

	public Question(){
		question = "";
		String[] ctmp = {"","","",""};
		c = ctmp;
		img = "";
		audio = "";
	}
	
	/**
	 * On a JSONException the fields already set stay and the rest stay null; for example, a
	 * missing c2 leaves the question text set but c, img and audio null.
	 */
	public Question(JSONObject json) {
		try{
			setQuestion(json.getString(PARAM_QUESTION));
			String[] ctmp = {json.getString(PARAM_C1),json.getString(PARAM_C2),json.getString(PARAM_C3),json.getString(PARAM_C4)};
			setC(ctmp);
			// A question saved without a picture or audio has "" for it.
			setImg(json.optString(PARAM_IMG));
			setAudio(json.optString(PARAM_AUDIO));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject getJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_NR, nr);
			json.put(PARAM_QUESTION, question);
			json.put(PARAM_C1, c[0]);
			json.put(PARAM_C2, c[1]);
			json.put(PARAM_C3, c[2]);
			json.put(PARAM_C4, c[3]);
			json.put(PARAM_IMG, img);
			json.put(PARAM_AUDIO, audio);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public int getNr() {
		return nr;
	}
	
	public void setNr(int nr) {
		this.nr = nr;
	}
	
	public String getQuestion() {
		return question;
	}
	
	public void setQuestion(String question) {
		this.question = question;
	}
	
	public String[] getC() {
		return c;
	}
	
	public void setC(String[] c) {
		this.c = c;
	}
	
	public String getImg() {
		return img;
	}
	
	public void setImg(String img) {
		this.img = img;
	}
	
	public String getAudio() {
		return audio;
	}
	
	public void setAudio(String audio) {
		this.audio = audio;
	}
	
	/**
	 * True only for a non-null, non-empty picture string.
	 */
	public boolean hasImage() {
		return (!(img==null) && !img.equals(""));
	}
	
    /**
     * True only when question, img, audio and every choice are each null or ""; text "" with
     * choice "Paris" gives false.
     */
    public boolean isEmpty() {
    	if(question == null) {
    		System.out.println("question er null");
    	}
    	if((question == null || question.equals("")) && (img == null || img.equals("")) && (audio == null || audio.equals("")) ) {
    		for (String str : c) {
				if(!(str == null || str.equals(""))) {
					System.out.println("spurning "+this.nr + " ekki tóm 2");
					return false;
				}
			}
			System.out.println("spurning "+this.nr + " tóm ");
    	}
    	else {
    		return false;
    	}
   	 return true;
   }

	

   /**
    * Reads in the same order writeToParcel writes: choices, img, question, audio, nr.
    */
   protected Question(Parcel in) {
       // readStringArray needs an array of the length that was written, which is four for choices
       // built by either constructor.
       String[] inC = new String[4];
       in.readStringArray(inC);
       String inImg = in.readString();
       String inQuestion = in.readString();
       setAudio(in.readString());
       setNr(in.readInt());
       
       
       setQuestion(inQuestion);
       setC(inC);
       setImg(inImg);
   }

   @Override
   public int describeContents() {
       return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
       dest.writeStringArray(c);
       dest.writeString(img);
       dest.writeString(question);
       dest.writeString(audio);
       dest.writeInt(nr);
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
}
