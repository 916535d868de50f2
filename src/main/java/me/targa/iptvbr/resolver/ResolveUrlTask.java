/*
 * Resolves a Google Drive link into a stream URL plus a cookie string on a background thread while
 * a progress dialog is shown. doInBackground extracts the document id, queries Drive's
 * get_video_info endpoint, keeps Set-Cookie values in a static CookieManager and parses the stream
 * map from the form-encoded reply. The activity's ResultListener gets onResults with the list on
 * success, or onMessage with the IOException text, or an empty string, once the task is cancelled.
 */
package me.targa.iptvbr.resolver;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.targa.iptvbr.activity.PlayerActivity;
import me.targa.iptvbr.utils.ResultListener;

public class ResolveUrlTask extends AsyncTask<String, Void, List<String>> {

    private final ResultListener callback;
    /**
     * Static, so cookies gathered by one task stay in the store and appear in the cookie string of
     * every later task.
     */
    static CookieManager cookieManager = new CookieManager();
    private ProgressDialog progressDialog;
    IOException error;

    /**
     * The activity serves as both the ResultListener and the context of the progress dialog;
     * touching outside the dialog does not dismiss it.
     */
    public ResolveUrlTask(PlayerActivity activity) {

        this.callback = activity;
        progressDialog  = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
    }


    @Override
    protected List<String> doInBackground(String... urls){
            try{
                return fetchStreamUrls(urls[0]);
            }catch (IOException e){
                error = e;
                // cancel(false) makes the framework call onCancelled instead of onPostExecute, and
                // that is where the stored error is reported; a read or connect timeout also
                // arrives here as an IOException.
                cancel(false);
            }
            return null;

    }
    @Override
    protected void onPreExecute() {
        if(progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog.setMessage("Resolving URL, please wait.");
        progressDialog.show();
    }
    @Override
    protected void onPostExecute(List<String> data) {
        if(progressDialog.isShowing())
            progressDialog.dismiss();
        if(!isCancelled()){
            // data is an empty list when the reply held no stream map; a cancelled task reports
            // through onCancelled only.
            callback.onResults(data);
        }
    }
    @Override
    protected void onCancelled() {
        if(progressDialog.isShowing())
            progressDialog.dismiss();
        if(error != null)
            callback.onMessage(error.getMessage());
        else
            callback.onMessage("");
    }

    // Returns the stream URL at index 0 and the cookie string at index 1, or an empty list
    private List<String> fetchStreamUrls(String link) throws IOException {

        List<String> list = new ArrayList<>();
        BufferedReader in = null;
        try {
            URL url = new URL("https://drive.google.com/get_video_info?docid="+extractDocId(link)+"&authuser=0");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0");
            conn.setRequestProperty("Referer","https://drive.google.com/drive/u/0/my-drive");
            conn.setDoInput(true);
            conn.connect();

            final Map<String, List<String>> headerFields = conn.getHeaderFields();
            final List<String> cookiesHeader = headerFields.get("Set-Cookie");
            if (cookiesHeader != null)
            {
                for (String cookie : cookiesHeader)
                {
                    // HttpCookie.parse can yield several cookies from one header, but only the
                    // first is kept; the null URI stores it without associating it with any host.
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }
            // Each stored cookie is rendered with HttpCookie.toString and joined with "; ", so two
            // cookies give "a=1; b=2", which the next line extends to "a=1; b=2; path=/;
            // domain=.drive.google.com;".
            String cookies = TextUtils.join("; ",  cookieManager.getCookieStore().getCookies());

            cookies = cookies+";"+" path=/; domain=.drive.google.com;";

            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            // response is a form-encoded key=value list; the stream map holds the video URLs
            String[] pairs = response.toString().split("&");
            for(int i=0; i<pairs.length;i++)
            {
                // Only pairs splitting into exactly two parts are read: "k=" splits to just ["k"]
                // because trailing empty strings are dropped, and "k=a=b" gives three parts, so
                // both are skipped.
                if(pairs[i].split("=").length==2)
                {
                    String key=pairs[i].split("=")[0];
                    String value=pairs[i].split("=")[1];
                    value=URLDecoder.decode(value,"UTF-8");

                    if(key.equals("url_encoded_fmt_stream_map"))
                    {
                        // the second format when there is one, else the only one
                        String[] formats = value.split(",");
                        // Each format entry is itself an &-joined list; the value of its second
                        // field is taken and URL-decoded a second time, and the cookie string is
                        // stored after it at index 1.
                        list.add(0, URLDecoder.decode((formats[Math.min(1, formats.length - 1)].split("&")[1]).split("=")[1],"UTF-8"));
                        list.add(1,cookies);
                        break;
                    }
                }
            }


        }finally{
            if(in!=null)
                in.close();
        }
        return list;
    }

    // Extracts the Drive document id from the supported link formats, or "" if none matches
    private String extractDocId(String url){
        String docId = "";
        // Patterns are tried in order and the first match wins: a path "/file/d/abc_1-2/view"
        // yields "abc_1-2" here, and the other two patterns are never tried.
        Pattern driveFile = Pattern.compile("/file/d/([a-zA-Z0-9\\-_]+)");
        Matcher matcher = driveFile.matcher(url);
        if(matcher.find()) {
            docId = matcher.group(1);
        }else{
            Pattern driveInternalPlayer= Pattern.compile("video\\.google\\.com/get_player\\?docid=([A-Za-z0-9\\-_]+)",Pattern.CASE_INSENSITIVE);
            matcher = driveInternalPlayer.matcher(url);
            if(matcher.find()) {
                docId = matcher.group(1);
            }else{
                // Last fallback is an id= parameter matched case-insensitively, so "open?id=xyz"
                // gives "xyz"; with no match the empty id still goes into the request URL.
                Pattern driveOpen= Pattern.compile("(?!rev)id=([a-zA-Z0-9\\-_]+)",Pattern.CASE_INSENSITIVE);
                matcher = driveOpen.matcher(url);
                if(matcher.find()) {
                    docId = matcher.group(1);
                }
            }
        }
        return docId;
    }
}
