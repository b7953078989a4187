/*
 * Loads an image from a content Uri on a background thread, scales it, encodes it as PNG and
 * publishes it as Base64 text to onProgressUpdate, which the caller overrides. If loading fails
 * with IOException, an empty string is published instead. A failure while encoding publishes
 * nothing.
 */
package is.obderen.toknow;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageToString extends AsyncTask<Uri, String, Void> {
        Uri data;
        public Context context;

        public ImageToString(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Uri... params) {

            data = params[0];
            try {

                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), data);

                // Scaling ignores the aspect ratio, so a 320 by 240 image is stretched to 160 by
                // 160.
                bitmap = Bitmap.createScaledBitmap(bitmap, 160, 160, true);
                try {
                   ByteArrayOutputStream baos = new ByteArrayOutputStream();
                   // PNG is lossless, so the quality value 90 has no effect.
                   bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
                   byte[] b = baos.toByteArray();

                   // encode byte array
                   String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);

                   // Base64.DEFAULT inserts line breaks into long output, so the published text
                   // spans several lines.
                   publishProgress(encodedImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
                publishProgress("");
            }

            return null;
        }
    }
