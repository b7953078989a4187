/*
 * Checks shared helpers that many screens use: ValueHandler's relative time texts for past and
 * future times, its e-mail test, ImageProcessing's rotation and scaling of a stored picture,
 * StringToImage's fallback, and the language SQL printed to System.err.
 */
package is.obderen.toknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that many screens rest on: how times read, which e-mails pass, how pictures are stored. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context c = RuntimeEnvironment.getApplication();

	/**
	 * Returns the text of a time millis before now in Timestamp's yyyy-mm-dd hh:mm:ss form,
	 * cutting off the fractional seconds; a negative millis gives a future time.
	 */
	private static String ago(long millis) {
		return new Timestamp(System.currentTimeMillis() - millis).toString().substring(0, 19);
	}

	@Test
	public void timesReadAsHowLongAgoOrUntil() {
		long minute = 60000, hour = 60 * minute, day = 24 * hour;
		// Each past case sits clear of a unit boundary, such as 90 seconds for one minute or a day
		// plus an hour for yesterday, so the few milliseconds the test takes cannot change the
		// text.
		assertEquals(c.getString(R.string.time_fewSecondsAgo), ValueHandler.getDateString(ago(20000)));
		assertEquals(c.getString(R.string.time_oneMinuteAgo), ValueHandler.getDateString(ago(90000)));
		assertTrue(ValueHandler.getDateString(ago(5 * minute + 1000)).endsWith(" 5 " + c.getString(R.string.time_moreMinutesAgo2)));
		assertTrue(ValueHandler.getDateString(ago(3 * hour + 1000)).endsWith(" 3 " + c.getString(R.string.time_moreHoursAgo2)));
		assertEquals(c.getString(R.string.time_yesterday), ValueHandler.getDateString(ago(day + hour)));
		assertTrue(ValueHandler.getDateString(ago(3 * day + hour)).endsWith(" 3 " + c.getString(R.string.time_moreDaysAgo2)));
		String old = ago(10 * day);
		// Ten days back falls past all the relative texts to a plain dd. MMM yyyy date.
		assertEquals(new SimpleDateFormat("dd. MMM yyyy").format(Timestamp.valueOf(old)), ValueHandler.getDateString(old));

		assertTrue(ValueHandler.getDateStringReverse(ago(hour)).startsWith(c.getString(R.string.time_endedDate) + " "));
		// The extra 30 seconds keep the count at 30: cutting the milliseconds and the time that
		// passes leave the remainder slightly under 30.5 minutes, which still reads as 30.
		assertEquals(c.getString(R.string.time_endsInMoreMinutes1) + " 30 " + c.getString(R.string.time_endsInMoreMinutes2),
				ValueHandler.getDateStringReverse(ago(-30 * minute - 30000)));
		assertEquals(c.getString(R.string.time_endsTomorrow), ValueHandler.getDateStringReverse(ago(-day - hour)));
		assertTrue(ValueHandler.getDateStringReverse(ago(-10 * day)).startsWith(c.getString(R.string.time_endsDate) + " "));
	}

	@Test
	public void onlyWellFormedEmailsPass() {
		assertTrue(ValueHandler.isEmail("anna.jons@mail.example.com"));
		assertFalse(ValueHandler.isEmail("anna@example"));
		assertFalse(ValueHandler.isEmail("anna example.com"));
		assertFalse(ValueHandler.isEmail("@example.com"));
	}

	@Test
	public void aPictureIsStoredScaledAndUpright() throws Exception {
		String path = new File(c.getCacheDir(), "sideways.jpg").getPath();
		Gallery.leave(path, 80);
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();

		// rotateImage returns Base64 text; decoding it shows the picture turned upright by the
		// EXIF tag and 40 pixels high, the limit passed in.
		byte[] stored = Base64.decode(ImageProcessing.rotateImage(path, c, 40), Base64.DEFAULT);
		Bitmap upright = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(15, upright.getWidth());
		assertEquals(40, upright.getHeight());
		assertNotNull("a text too short for a picture shows the default one", StringToImage.stringToImage("x", c));
	}

	@Test
	public void languageCommandsPutTheCodeInTheCodeColumn() {
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// System.err is swapped for a buffer to catch the printed commands and put back in
		// finally, so a throwing call still leaves later tests writing to the real stream.
		System.setErr(new java.io.PrintStream(out, true));
		try {
			ValueHandler.printLanguageCommands();
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().contains("insert into Languages(languageCode, language) values(\"eng\", \"English\");"));
	}
}
