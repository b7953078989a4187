package is.obderen.toknow;

import android.content.Context;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ImageProcessing {

	/**
	 * Copies the picture behind a content address to a file in the cache and returns its path, for
	 * a picked document that has no file address of its own; null when it cannot be read.
	 */
	public static String copyToCache(Uri uri, Context context) {
		try {
			File copy = new File(context.getCacheDir(), "picked.jpg");
			FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(uri), copy);
			return copy.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the picture at path as the Base64 text the app stores and sends (see StringToImage),
	 * its longer side scaled to size and turned upright by its EXIF orientation. Returns "" (no
	 * image) when the file cannot be read as a picture.
	 */
	public static String rotateImage(String path, Context context, int size) {
		// Read the dimensions first, so a large photo is decoded at no more than twice the size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size * 2) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return "";
		}

		float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		matrix.postRotate(getRotation(path));
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	private static int getRotation(String path) {
		int orientation;
		try {
			orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return 0;
		}
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}
}
