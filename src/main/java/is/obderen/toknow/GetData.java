/*
 * Posts form-encoded name/value pairs to the app's server on a background thread and hands the
 * reply text to onProgressUpdate, which callers override to use the result on the main thread. The
 * server address comes from the system property is.obderen.toknow.server, with a built-in default.
 * The task publishes the trimmed body on HTTP 200, or the text "NULL" for any other status or any
 * exception. A static counter numbers each task so its end can be matched in the log.
 */
package is.obderen.toknow;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;

public class GetData extends AsyncTask<ArrayList<NameValuePair>, String, Void>
{
    public Context context;

    /**
     * Each constructor takes the current value as thisCount and increases it, so tasks are
     * numbered from 0 in creation order.
     */
    static int count = 0;
    private int thisCount;

    public GetData(Context context) {
        this.context = context;
        thisCount = GetData.count++;
    }

    @Override
    protected Void doInBackground(ArrayList<NameValuePair>... params) {

        try {
            System.out.println("KEMST HINGAÐ 111");

            URL url = new URL(System.getProperty("is.obderen.toknow.server", "https://api.quizapp.example/getData.php"));

            System.out.println("KEMST HINGAÐ 222");
            // A plain http address would fail this cast with ClassCastException, which the outer
            // catch turns into "NULL".
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            System.out.println("KEMST HINGAÐ 333");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            System.out.println("KEMST HINGAÐ 444");
            // Getting the output stream already connects, so the later connect call has no further
            // effect. The body must be fully written before the response is read.
            OutputStream os = urlConnection.getOutputStream();

            System.out.println("KEMST HINGAÐ 555");
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQuery(params[0]));
            System.out.println("KEMST HINGAÐ 666");
            writer.flush();
            System.out.println("KEMST HINGAÐ 777");
            writer.close();
            System.out.println("KEMST HINGAÐ 888");
            os.close();
            System.out.println("KEMST HINGAÐ 999");

            System.out.println("DEV " + url.toString());

            urlConnection.connect();
            try {

                System.out.println("KEMST HINGAÐ 999");
                InputStream inputStream = urlConnection.getInputStream();

                // The status is read after getInputStream, which throws IOException for error
                // statuses, so those reach the catch below as "NULL".
                Log.i("GetData", String.format("%d %s %s", urlConnection.getResponseCode(), urlConnection.getResponseMessage(), url.toString()));

                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(inputStream);
                    publishProgress(convertStreamToString(in));

                } else {
                    publishProgress("NULL");
                }
            } catch (Exception e) {
                // A failed read answers "NULL" like a non-OK response, so the caller still ends its loading.
                publishProgress("NULL");
                return null;
            } finally {
                urlConnection.disconnect();
            }

        } catch (Exception e) {publishProgress("NULL"); return null;}
        return null;

    }

    /**
     * Builds form-encoded text: each name and value is UTF-8 percent-encoded and pairs are joined
     * by &. A null value leaves just name=. For example, uid 5 with addAll [] gives
     * uid=5&addAll=%5B%5D.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            if (pair.getValue() != null) result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        System.out.println("KEMST HINGAÐ " + result.toString());
        return result.toString();
    }

    /**
     * Rejoins the lines with newlines and trims the result, so a body of "[]" plus a final newline
     * becomes "[]", which FriendsActivity compares against. The stream is closed even after a read
     * error, and whatever was read so far is returned.
     */
    public static String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.println("getData " + sb.toString());
        return sb.toString().trim();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        //This can be used to test problems with one thread and others running
        System.out.println("GETDATA END: " + thisCount);
    }
}
