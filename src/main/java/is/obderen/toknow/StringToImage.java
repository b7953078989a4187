package is.obderen.toknow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class StringToImage {

	/**
	 * Returns the bundled profile drawable for strings under 10 characters, and null if decoding
	 * runs out of memory.
	 */
	public static Bitmap stringToImage(String img, Context context){
		Bitmap image = null;
		try {
			// Too short to be an image, so fall back to the default profile picture
			if(img.length() <10){
				image = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
			} else {
				byte[] decodedString = Base64.decode(img, Base64.DEFAULT);
				image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			}
		} catch (OutOfMemoryError e){
			e.printStackTrace();
			image = null;
		}
		
		return image;
	}

}
