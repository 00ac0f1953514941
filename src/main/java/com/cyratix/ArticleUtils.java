/*
 * Static helpers for an article reader turn fetched, saved or in-memory HTML into a display page,
 * keep reader state as JSON strings in SharedPreferences, and make simple HTTP calls. Each of the
 * three article loaders runs the same path: ArticleImages.buildArticle extracts content and
 * images, buildArticleDocument marks paragraphs and merges them into the asset template, and
 * processImages rewrites the images before the HTML is returned. User urls by folder, highlights
 * and notes share one JSON document under "psjson" in the "response" preferences. The helpers that
 * change it read, edit and commit the whole string. The playlist, offline sync queue, download
 * list and clip history each use their own preference file. Most network and JSON failures are
 * caught and turned into null, empty or default results.
 */
package com.cyratix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.jsoup.Jsoup;

import app.parse.ParsedArticle;

import app.storage.ArticleImages;
import app.storage.StorageFiles;

import app.ui.ArticleRef;
import app.ui.SiteLists;

import app.search.ArticleIndex;

import app.download.StorageLocation;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ArticleUtils {

    /**
     * Marker class that buildArticleDocument looks for on each img: images carrying it get the
     * hero-image and download classes, and all others get fullWidthClass.
     */
    private static String imageMarkerClass = "ff-og-image-inserted";
    private static String fullWidthClass = "width100";

    public static void setBottomMargin (View view, int bottomMargin){


        // Only views whose layout params carry margins are changed; any other view is left as it
        // is. The other three margins keep their current values, and requestLayout is needed so
        // the new bottom margin is applied on the next layout pass.
        if( view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(p.leftMargin, p.topMargin, p.rightMargin, bottomMargin);
            view.requestLayout();
        }
    }

    /**
     * The subject is the localized string whenever there is at least one note; the notes' contents
     * do not affect it, and a null or empty list gives an empty string.
     */
    public static String shareNotesSubject(List<NotesListActivity.NoteItem> notes, Context context) {
    	if (notes == null || notes.isEmpty()) {
    		return "";
    	}
    	
    	return context.getResources().getText(R.string.share_note_subject).toString();
    }
    
    public static String formatNotesForShare(List<NotesListActivity.NoteItem> notes, Context context) {
    	if (notes == null || notes.isEmpty()) {
    		return "";
    	}
    	
    	StringBuffer buffer = new StringBuffer();
    	
    	// Each note becomes its quoted title, its url and its content on separate lines. Notes are
    	// separated by three newlines, which leaves two blank lines, and nothing follows the last
    	// note. For notes A and B the text is "A", url, content, two blank lines, then B's block.
    	for (int i=0; i < notes.size() ; i++) {
    		buffer.append("\"" + notes.get(i).title + "\"");
    		buffer.append("\n");
			buffer.append(notes.get(i).url);
			buffer.append("\n");
			buffer.append(notes.get(i).content);
			if (i < notes.size() - 1) {
				buffer.append("\n\n\n");
			}
    	}

    	return buffer.toString();
    }
    
    /**
     * Joins pairs as name=value with "&" between them and no leading separator. Only values are
     * URL-encoded, and only when encoded is true; names are appended as given. For pairs (a, "x
     * y") and (b, "1") with encoding on, the result is a=x+y&b=1.
     */
    private static String buildQueryStringFromPairs(List<NameValuePair> params, boolean encoded) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(pair.getName());
            result.append("=");
            
            String value = pair.getValue();
            
            if (encoded) {
            	value = URLEncoder.encode(value, "UTF-8");
            }
            
            result.append(value);
        }

        return result.toString();
    }


    /**
     * Builds the display page from HTML already in memory. The urlId keys the article's images in
     * processImages, and the true flag matches fetchArticle, while loadSavedArticle passes false
     * for its stored copy.
     */
    public static String buildArticleHtml(String articleText, String strUrl, Context context, String urlId) {
        ArticleImages im = new ArticleImages();
        ParsedArticle article 	= im.buildArticle(strUrl, articleText);
        String allArticleText = buildArticleDocument(article.content, strUrl,
                article.title, context, null, null);
        Document adoc = Jsoup.parse(allArticleText);
        int storageLoc = StorageFiles.getStorageLocation(context);

        return im.processImages(adoc, article.images, getLastDomainSegment(extractHost(strUrl)), urlId, true, storageLoc, context).outerHtml();
    }

    public static String loadSavedArticle(String urlId, String strUrl, Context context) {

        // Any exception, including a missing file or a failure inside the image step, makes this
        // method return null.
        try {
            File storageRoot = StorageFiles.getStorageRoot(StorageFiles.getStorageLocation(context), context);
            // The stored copy sits under the storage root as <urlId>/<urlId>1.html; for urlId
            // "abc" that is abc/abc1.html.
            File contentFile = new File(storageRoot, urlId + "/" + urlId + String.valueOf(1) + ".html");

            InputStream stream = new FileInputStream(contentFile);

            // readStreamAsString closes the stream when it finishes, so no separate close is
            // needed here.
            String readArticle = readStreamAsString(stream);
            ArticleImages im = new ArticleImages();
            ParsedArticle article 	= im.buildArticle(strUrl, readArticle);
            String allArticleText = buildArticleDocument(article.content, strUrl,
                    article.title, context, null, null);
            Document adoc = Jsoup.parse(allArticleText);
            int storageLoc = StorageFiles.getStorageLocation(context);
            return im.processImages(adoc, article.images, getLastDomainSegment(extractHost(strUrl)), urlId, false, storageLoc, context).outerHtml();

        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Downloads and parses the page with Jsoup using a 5000 ms timeout, then serializes it again
     * with outerHtml so buildArticle gets a string, as in the other two loaders. A bad URL, a
     * timeout or any later failure gives null.
     */
    public static String fetchArticle(String urlStr, String urlIdStr, Context context) {
        try {
            java.net.URL purl = new java.net.URL(urlStr);
            Document doc = Jsoup.parse(purl, 5000);
            ArticleImages im = new ArticleImages();
            ParsedArticle article 	= im.buildArticle(urlStr, doc.outerHtml());
            String allArticleText = buildArticleDocument(article.content, urlStr,
                    article.title, context, null, null);
            Document adoc = Jsoup.parse(allArticleText);
            int storageLoc = StorageFiles.getStorageLocation(context);
            return im.processImages(adoc, article.images, getLastDomainSegment(extractHost(urlStr)), urlIdStr, true, storageLoc, context).outerHtml();
        } catch (Exception ex) {
            return null;
        }
    }



    /**
     * Unlike buildQueryStringFromPairs, both keys and values are URL-encoded as UTF-8 here. Pairs
     * appear in the map's own iteration order. postForText uses the result as its request body.
     */
    private static String buildQueryString(Map<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {

            if(first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));


        }

        return result.toString();
    }



    public static List<String> extractUrls(String input)
    {
        List<String> result = new ArrayList<String>();
        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        Pattern p = Pattern.compile(regex,Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            result.add(input.substring(m.start(0), m.end(0)));
        }

        return result;
    }


    // height of the navigation bar: difference between the real and the usable display height
    public static int getNavigationBarHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The same metrics object is filled twice, so the usable height must be copied out before
        // getRealMetrics overwrites it.
        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;

        // With a real height of 2400 and a usable height of 2274 the result is 126. Equal heights
        // give 0, and the check keeps the result from going negative.
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        }

        return 0;
    }


    public static String getColumnCount(Context context) {
        // The count depends only on the isTablet boolean resource, so it follows whatever resource
        // qualifiers set that value. It is returned as a string, not a number.
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            return "4";
        } else {
            return "3";
        }
    }

    public static float getSpeechRate(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // A rate that was never saved reads as 1.0; saveSpeechRate writes the same key in the
        // default preferences.
        return prefs.getFloat("speechrate", 1f);
    }

    public static void saveSpeechRate(Context context, float speechRate) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("speechrate", speechRate);
        // commit writes synchronously, so getSpeechRate sees the new value as soon as this
        // returns.
        editor.commit();
    }



    public static String readStreamAsString(InputStream is) throws IOException {
        // InputStreamReader without a charset decodes with the platform default. Every line,
        // including the last, gets "\n" appended, so "\r\n" endings come out as "\n" and a
        // non-empty result always ends with a newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();
        return sb.toString();
    }



    /**
     * Sums the lengths of the first upto segments. It returns 0 when the list is empty or has no
     * more than upto entries, so a position at or past the last paragraph gives 0, not the full
     * length. For lengths 10, 20 and 30, upto 2 gives 30 and upto 3 gives 0.
     */
    private static int sumLengthUpTo(int upto, List<String> segments) {
        if (segments.size() > 0 && segments.size() > upto) {
            int sum = 0;

            for (int i=0; i < segments.size(); i++) {
                if (i < upto) {
                    sum += segments.get(i).length();
                }
            }

            return sum;
        } else
            return 0;
    }

    private static int totalLength(List<String> segments) {
        // The total starts at 1, so the divisor in computeReadPercent is never zero, even when
        // every segment is empty. Lengths 10, 20 and 30 give 61.
        Integer total = 1;

        for (Iterator<String> i = segments.iterator() ; i.hasNext() ; ) {
            String segment = i.next();
            total += segment.length();
        }

        return total;
    }

    public static int computeReadPercent(int readPosition, List<String> paragraphs) {
        // Turns a paragraph index into a whole-number percentage of characters before that
        // paragraph. A position of 0 or less, a null or empty list, a position at or past the last
        // paragraph, or any percentage that truncates to 0 all give 2.
        if (readPosition <= 0 || paragraphs == null || paragraphs.size() == 0) {
            return 2;
        }

        int readFromSegments = sumLengthUpTo(readPosition, paragraphs);

        if (readFromSegments == 0) {
            return 2;
        } else {
            // The product is computed as an int before the cast, then divided as a double. For
            // lengths 10, 20 and 30 at position 2 this is 3000 / 61 = 49.18, and intValue
            // truncates that to 49.
            Double perc = (double) (readFromSegments * 100) / totalLength(paragraphs);
            Integer pint = perc.intValue();
            if (pint == 0) {
                pint = 2;
            }

            return pint;
        }
    }

    public static String getLastDomainSegment(String domain) {
        int firstDot = domain.indexOf('.');

        int lastDot = domain.lastIndexOf('.');
        int lastStart = 0;

        // Each pass moves the start past the next dot until the only dot left is the last one. For
        // "a.b.c.d" lastStart goes 2, then 4, so the substring starts at "c".
        while (firstDot < lastDot) {
            lastStart = firstDot + 1;
            firstDot = domain.indexOf('.', lastStart);
        }

        String lastSegment = domain;

        if (lastStart > 0) {
            lastSegment = domain.substring(lastStart);
        }

        return lastSegment;
    }

    public static void saveHighlight(Context context,int mode,String urlId, String hiliteText) {
        SharedPreferences sessionPrefs =
                context.getSharedPreferences("response", mode);
            String psJson = sessionPrefs.getString("psjson", null);

        if (!StringUtils.isEmpty(psJson)) {

            try {
                // Each highlight is stored as {hitext, hicolor}, with the color always "1". The
                // list is an array of single-key objects that map a urlId to that url's
                // highlights, the layout getHighlightsFor reads.
                JSONObject hiliteJson = new JSONObject();
                hiliteJson.put("hitext", hiliteText);
                hiliteJson.put("hicolor","1");
                JSONObject  psJsonObj = new JSONObject(psJson);
                JSONArray    hiliteJsonArr = null;
                if (!psJsonObj.isNull("highlights")) {
                    hiliteJsonArr = (JSONArray)psJsonObj.get("highlights");
                } else {
                    hiliteJsonArr = new JSONArray();
                }

                // add to the first existing highlight list of this url
                boolean oldHilt = false;
                // The first element holding the urlId key gets the new entry. For an element
                // without that key, get throws and the inner catch moves on, so a urlId seen for
                // the first time falls through to the block below.
                for (int i = 0; i < hiliteJsonArr.length(); i++) {
                    try {
                        JSONObject urlSegment = (JSONObject) hiliteJsonArr.get(i);
                        JSONArray hilitedTextArr = (JSONArray) urlSegment.get(urlId);
                        if (hilitedTextArr != null) {
                            hilitedTextArr.put(hiliteJson);
                            // JSONArray.put appends in place, so putting the same array back under
                            // urlId only stores the same reference again.
                            urlSegment.put(urlId, hilitedTextArr);
                            oldHilt = true;
                            break;
                        }

                    } catch (Exception ex) {
                        //skip to next highlight
                    }
                }


                // did not find old highlights, add new ones
                if (!oldHilt) {
                    // A urlId with no earlier highlights gets a new single-key element at the end
                    // of the array.
                    JSONObject newUrlSegment = new JSONObject();
                    JSONArray newHiltArr = new JSONArray();
                    newHiltArr.put(hiliteJson);
                    newUrlSegment.put(urlId, newHiltArr);
                    hiliteJsonArr.put(newUrlSegment);
                }

                psJsonObj.put("highlights", hiliteJsonArr);

                SharedPreferences.Editor editor = sessionPrefs.edit();
                // The whole document is serialized and committed, so every other section of psjson
                // is written back as it was just read.
                editor.putString("psjson", psJsonObj.toString());
                editor.commit();

            } catch (Exception ex) {
                // A parse or write failure only shows a long toast, and the stored document stays
                // unchanged.
                Toast.makeText(context, context.getString(R.string.highlight_save_problem), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static String getImageExtension(String imageUrl) {
        // The extension is picked by a substring search over the whole URL, in the order jpg,
        // jpeg, png, gif, with ".png" when none is found. "a.jpeg" does not contain ".jpg", so it
        // gives ".jpeg". A URL containing both ".png" and ".gif" gives ".png". Query text counts
        // too, so "x.webp?f=.jpg" gives ".jpg".
        String ext = ".png";

        if (imageUrl.contains(".jpg")) {
            ext = ".jpg";
        } else if (imageUrl.contains(".jpeg")) {
            ext = ".jpeg";
        } else if (imageUrl.contains(".png")) {
            ext = ".png";
        } else if (imageUrl.contains(".gif")) {
            ext = ".gif";
        }

        return ext;
    }

    public static void addDownloadedUrl(String urlId, Context context, int mode) {

        // The list is stored as {"downloadedurls":[{"urlid":...}]} under the key "downloadedurls"
        // in the "downloadedurlprefs" file opened with the given mode.
        SharedPreferences prefs =
                context.getSharedPreferences("downloadedurlprefs", mode);
        String json = prefs.getString("downloadedurls", null);

        try {
            JSONObject jsonObj;

            if (json != null) {
                jsonObj = new JSONObject(json);
                JSONArray downloadUrlArr = (JSONArray)jsonObj.get("downloadedurls");
                // isDownloaded reads the same committed string again, not the parsed jsonObj.
                // Nothing is written in between, so both agree, and an id already present is not
                // added twice.
                if (!isDownloaded(urlId, context, mode)) {
                    JSONObject urlEntry  = new JSONObject();
                    urlEntry.put("urlid", urlId);
                    downloadUrlArr.put(urlEntry);
                }

                jsonObj.put("downloadedurls", downloadUrlArr);

            } else {
                // On first use the wrapper is created holding just this id.
                jsonObj = new JSONObject();
                JSONArray downloadUrlArr   = new JSONArray();
                JSONObject urlEntry  = new JSONObject();
                urlEntry.put("urlid", urlId);
                downloadUrlArr.put(urlEntry);
                jsonObj.put("downloadedurls", downloadUrlArr);
            }

            SharedPreferences.Editor edPs = prefs.edit();
            edPs.putString("downloadedurls", jsonObj.toString());
            // Any JSONException skips this commit, so the stored list stays as it was.
            edPs.commit();

        } catch (JSONException ex) {
        }
    }

    /**
     * This is a linear, case-sensitive search for an exact urlid match. A missing preference gives
     * false. A JSON error stops the search for good, because the catch wraps the whole loop, and
     * the result is then false unless a match came first.
     */
    public static boolean isDownloaded(String urlId, Context context, int mode) {
        boolean isDownloaded = false;
        SharedPreferences prefs =
                context.getSharedPreferences("downloadedurlprefs", mode);

        String json = prefs.getString("downloadedurls", null);

        if (json != null) {
            try {
                JSONObject jsonObj = new JSONObject(json);
                JSONArray downloadUrlArr = (JSONArray)jsonObj.get("downloadedurls");
                for (int i=0; i < downloadUrlArr.length(); i++) {
                    JSONObject downloadedSegment = (JSONObject)downloadUrlArr.get(i);
                    String downloadedId = downloadedSegment.getString("urlid");
                    if (urlId.equals(downloadedId)) {
                        isDownloaded = true;
                        break;
                    }
                }
            } catch (JSONException ex) {

            }
        }

        return isDownloaded;
    }

    public static boolean isUrlSaved(String url, Context context) {
        // A page counts as saved when an entry's "url" equals the argument, ignoring case. Only
        // folders named in psjson's "folders" object are searched, through their lists under
        // "userurls". An empty url gives false, and so does any exception, including the one
        // thrown when a missing psjson is parsed.
        if (!StringUtils.isEmpty(url)) {
            try {
                SharedPreferences prefs =
                        context.getSharedPreferences("response", Context.MODE_PRIVATE);
                JSONObject jsonObj = new JSONObject(prefs.getString("psjson", null));
                JSONObject userUrlsObj = (JSONObject)jsonObj.get("userurls");
                Iterator<String> folderIds = ((JSONObject)jsonObj.get("folders")).keys();

                while (folderIds.hasNext()) {
                    String folderId = folderIds.next();
                    // A folder with no url list is skipped rather than ending the search.
                    if (userUrlsObj.isNull(folderId)) {
                        continue;
                    }

                    JSONArray fldrUaArr = (JSONArray)userUrlsObj.get(folderId);
                    int folderSize = fldrUaArr.length();

                    for (int i=0; i < folderSize; i++) {
                        try {
                            Object item = fldrUaArr.get(i);
                            // Entries that are not JSON objects are ignored. An object without
                            // "url" throws a JSONException that only skips that entry.
                            if (item != null && item instanceof JSONObject
                                    && url.equalsIgnoreCase((String)((JSONObject)item).get("url"))) {
                                return true;
                            }
                        } catch (JSONException ex) {
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        return false;
    }

    public static List<String> extractUrlIds(List<UrlDisplayActivity.PageItem> pages) {
        List<String> urlIds = new ArrayList<String>();
        // Ids come out in page order, one per page, duplicates included.
        for(UrlDisplayActivity.PageItem p:pages) {
            urlIds.add(p.urlId);
        }

        return urlIds;
    }

    public static InputStream openUrlStream(String urlStr) {
        // Opens a GET connection and returns the response stream, or null for an empty URL or any
        // failure. The caller owns the stream and has to close it.
        if (StringUtils.isEmpty(urlStr)) {
            return null;
        }

        InputStream input = null;

        try {

            java.net.URL url;
            url  = new java.net.URL(urlStr);
            URLConnection urlConn;
            urlConn = url.openConnection();

            // The User-Agent is the system "http.agent" property, and connect and read each time
            // out after 4000 ms.
            urlConn.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            urlConn.setReadTimeout(4000);
            urlConn.setConnectTimeout(4000);

            // Both branches call getInputStream on the same connection; the cast is only taken
            // when the URL text contains "https" and the connection really is an HTTPS one.
            if (urlStr.contains("https") && (urlConn instanceof HttpsURLConnection)) {
                input = ((HttpsURLConnection)urlConn).getInputStream();
            } else {
                input = urlConn.getInputStream();
            }
        } catch (Exception ex) {

        }

        return input;
    }

    public static String postForText(String strUrl, Map<String, String> params) {
        // Only an empty URL gives null. A non-200 status or any failure leaves the empty string,
        // so callers cannot tell those two cases apart.
        if (StringUtils.isEmpty(strUrl)) {
            return null;
        }

        String response = "";

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body has to be written and its stream closed before getResponseCode, which sends
            // the request and waits for the reply.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQueryString(params));
            writer.flush();
            writer.close();
            os.close();

            if (conn.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                // Lines are joined with no separator, so the line breaks of the body are dropped.
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
                reader.close();
            }
            conn.disconnect();
        } catch (Exception ex) {

        }

        return response;
    }

    public static void queueSendToKindleSync(List<String> urls, List<String> emails,
                                              String kindleContentTitle,
                                              String readTime, Context context) {
        // Appends a task to the offline queue stored as {"syncTasks":[...]} under "syncJobJson" in
        // "syncPreferences", and creates the wrapper when nothing is stored. The four queue
        // methods share this layout, and each new task starts with "times" set to "0".
        SharedPreferences prefs =
                context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE);
        String json = prefs.getString("syncJobJson", null);

        try {
            JSONObject jsonObj;

            if (json == null) {
                jsonObj = new JSONObject();
                JSONArray syncJobArr = new JSONArray();
                jsonObj.put("syncTasks", syncJobArr);
            } else {
                jsonObj = new JSONObject(json);
            }

            // get throws if the stored JSON has no "syncTasks". The catch below then drops this
            // task without any other sign.
            JSONArray topLevelJsonArr = (JSONArray)jsonObj.get("syncTasks");
            JSONObject syncJson = new JSONObject();
            syncJson.put("operation", "sendtokindle");
            // Urls are joined with the literal "PSSEP" and email addresses with commas, so one
            // task carries the whole batch.
            syncJson.put("urls", TextUtils.join("PSSEP", urls));
            syncJson.put("email", TextUtils.join(",", emails));
            syncJson.put("title", kindleContentTitle);
            syncJson.put("time", readTime);
            syncJson.put("times", "0");
            topLevelJsonArr.put(syncJson);
            jsonObj.put("syncTasks", topLevelJsonArr);

            SharedPreferences.Editor edPs = prefs.edit();
            edPs.putString("syncJobJson", jsonObj.toString());
            edPs.commit();

        } catch (Exception ex) {
        }

        // The toast is shown after the attempt, whether or not the task was stored.
        Toast.makeText(context,
                context.getString(R.string.kindle_send_offline_message),
                Toast.LENGTH_LONG).show();
    }

public static void queueStatusReadSync(String urlId, String requestUrl,
                                       String readTime, Context context) {
    // Queues a "statusread" task holding the urlId, the request URL and the read time. Unlike the
    // other queue methods it gives no feedback on failure.
    SharedPreferences prefs =
            context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE);
    String json = prefs.getString("syncJobJson", null);

    try {
        JSONObject jsonObj;

        if (json == null) {
            jsonObj = new JSONObject();
            JSONArray syncJobArr = new JSONArray();
            jsonObj.put("syncTasks", syncJobArr);
        } else {
            jsonObj = new JSONObject(json);
        }

        JSONArray topLevelJsonArr = (JSONArray)jsonObj.get("syncTasks");
        JSONObject syncJson = new JSONObject();
        syncJson.put("operation", "statusread");
        syncJson.put("urlid", urlId);
        syncJson.put("requestUrl", requestUrl);
        syncJson.put("time", readTime);
        syncJson.put("times", "0");
        topLevelJsonArr.put(syncJson);

        jsonObj.put("syncTasks", topLevelJsonArr);

        SharedPreferences.Editor edPs = prefs.edit();
        edPs.putString("syncJobJson", jsonObj.toString());
        edPs.commit();

    } catch (Exception ex) {
    }
}

    public static void queueHighlightRemoveSync(String urlId, String hiliteText,
                                                 Context context) {
        // Queues a "highlightremove" task carrying the urlId and the highlight text. A failure
        // shows a short toast through the application context.
        SharedPreferences prefs =
                context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE);
        String json = prefs.getString("syncJobJson", null);

        try {
            JSONObject jsonObj;

            if (json == null) {
                jsonObj = new JSONObject();
                JSONArray syncJobArr = new JSONArray();
                jsonObj.put("syncTasks", syncJobArr);
            } else {
                jsonObj = new JSONObject(json);
            }

            JSONArray topLevelJsonArr = (JSONArray)jsonObj.get("syncTasks");
            JSONObject syncJson = new JSONObject();
            syncJson.put("operation", "highlightremove");
            syncJson.put("urlid", urlId);
            syncJson.put("hiliteText", hiliteText);
            syncJson.put("times", "0");
            topLevelJsonArr.put(syncJson);
            jsonObj.put("syncTasks", topLevelJsonArr);

            SharedPreferences.Editor edPs = prefs.edit();
            edPs.putString("syncJobJson", jsonObj.toString());
            edPs.commit();

        } catch (Exception ex) {
            Toast.makeText(context.getApplicationContext(),
                    context.getString(R.string.highlight_sync_problem),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void queueAddNotesSync(String urlId, String noteString,
                                           Context context) {
        // Queues an "addnotes" task carrying the whole note text. A failure shows a short toast.
        SharedPreferences prefs =
                context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE);
        String json = prefs.getString("syncJobJson", null);

        try {
            JSONObject jsonObj;

            if (json == null) {
                jsonObj = new JSONObject();
                JSONArray syncJobArr = new JSONArray();
                jsonObj.put("syncTasks", syncJobArr);
            } else {
                jsonObj = new JSONObject(json);
            }

            JSONArray topLevelJsonArr = (JSONArray)jsonObj.get("syncTasks");
            JSONObject syncJson = new JSONObject();
            syncJson.put("operation", "addnotes");
            syncJson.put("urlid", urlId);
            syncJson.put("notestring", noteString);
            syncJson.put("times", "0");
            topLevelJsonArr.put(syncJson);
            jsonObj.put("syncTasks", topLevelJsonArr);

            SharedPreferences.Editor edPs = prefs.edit();
            edPs.putString("syncJobJson", jsonObj.toString());
            edPs.commit();

        } catch (Exception ex) {
            Toast.makeText(context,
                    context.getString(R.string.note_sync_problem),
                    Toast.LENGTH_SHORT).show();
        }
    }


    public static void addToPlaylist(String url, String domain,
                                     String title, String urlId, String userId, String date,
                                     String imageUrl, int read, String readTime, String folderId, Context context) {
        // The keys used here are the ones loadPlaylist reads back when it builds ArticleRef
        // entries.
        JSONObject playLst = new JSONObject();

        try {
            playLst.put("url", url);
            playLst.put("domain", domain);
            playLst.put("title", title);
            playLst.put("urlid", urlId);
            playLst.put("userid", userId);
            playLst.put("date", date);
            playLst.put("imageUrl", imageUrl);
            playLst.put("read", read);
            playLst.put("readTime", readTime);
            playLst.put("folderId", folderId);
        } catch (Exception ex) {

        }

        // The playlist is the array "playlistjson" inside the string "playlistpref" of the
        // "readingpagesps" file, a file that also holds the reading position and speech progress.
        SharedPreferences prefs =
                context.getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);
        String json = prefs.getString("playlistpref", null);

        try {
            JSONObject jsonObj;

            if (json != null) {
                jsonObj = new JSONObject(json);
                JSONArray playLstArr;

                if (!jsonObj.isNull("playlistjson")) {
                    playLstArr = (JSONArray)jsonObj.get("playlistjson");
                } else {
                    playLstArr = new JSONArray();
                }
                // check for duplicate urls
                for (int i=0; i < playLstArr.length(); i++) {
                    // getString throws for an entry without "urlid", and that ends the whole add
                    // through the outer catch, with nothing written.
                    JSONObject plObj = playLstArr.getJSONObject(i);
                    String urlIdInListStr = plObj.getString("urlid");
                    // Only non-empty ids are compared, so entries with an empty urlId are never
                    // treated as duplicates and can be added many times.
                    if (! StringUtils.isEmpty(urlIdInListStr) && !StringUtils.isEmpty(urlId)) {
                        if (urlIdInListStr.equals(urlId)) {
                            // Returning here skips the commit, so a duplicate leaves the stored
                            // playlist untouched.
                            return; // do not add duplicates
                        }
                    }

                }
                playLstArr.put(playLst);
                jsonObj.put("playlistjson", playLstArr);
            } else {
                jsonObj = new JSONObject();
                JSONArray playLstArr = new JSONArray();
                playLstArr.put(playLst);
                jsonObj.put("playlistjson", playLstArr);
            }

            SharedPreferences.Editor edPs = prefs.edit();
            edPs.putString("playlistpref", jsonObj.toString());
            edPs.commit();

        } catch (JSONException ex) {
        }
    }

    public static String readFileText(File article) {

        String fileLines = "";

        try {
            InputStream readInputStream = new FileInputStream(article);

            // read the file in chunks
            char[] readChars = new char[100];

            InputStreamReader reader = new InputStreamReader(readInputStream);
            int charRead = reader.read(readChars);

            fileLines = "";

            // read returns -1 at the end of the stream. Any count of 0 or less ends the loop.
            while (charRead > 0) {
                String readString = String.copyValueOf(readChars, 0, charRead);
                fileLines += readString;
                readChars = new char[100];
                charRead = reader.read(readChars);
            }

            reader.close();

        } catch (Exception ex) {
        }

        if (StringUtils.isEmpty(fileLines)) {
            return "";
        } else {
            String justBodyText = "";
            try {
                Document readDoc = Jsoup.parse(fileLines);
                Element body = readDoc.body();
                justBodyText = body.text();
            } catch (Exception ex) {
                justBodyText = fileLines;
            }

            return justBodyText;
        }
    }

    public static void saveUserUrl(String url, String urlTitle, String urlId, String folderId, Context context) {
        // Puts a new page at the head of one folder's list and keeps the existing entries after it
        // in their old order. Nothing is written when psjson is missing. A folder with no list
        // under "userurls" makes get throw, and the page is then not saved.
        SharedPreferences prefs =
                context.getSharedPreferences("response", Context.MODE_PRIVATE);
        try {
            String json = prefs.getString("psjson", null);
            if (json != null) {
                JSONObject    jsonObj = new JSONObject(json);
                JSONObject userUrlsObj = (JSONObject)jsonObj.get("userurls");
                JSONArray  fldrUaArr = (JSONArray)userUrlsObj.get(folderId); // one folder
                JSONArray newUAArr = new JSONArray();

                JSONObject newUA = new JSONObject();
                newUA.put("urlId", urlId);
                newUA.put("url", url);
                newUA.put("urlTitle", urlTitle);
                // The added date, under the key and in the format the list reads.
                newUA.put("dateTime", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ENGLISH).format(new Date()));
                // A new page is unread; the unread filter skips pages without "read".
                newUA.put("read", 0);
                newUAArr.put(newUA); // add new one to top

                for (int i=0; i < fldrUaArr.length(); i++) {
                    newUAArr.put((JSONObject)fldrUaArr.get(i)); // then the existing ones
                }

                userUrlsObj.put(folderId, newUAArr);
                jsonObj.put("userurls", userUrlsObj);

                SharedPreferences.Editor edPs = prefs.edit();
                edPs.putString("psjson", jsonObj.toString());
                edPs.commit();
            }
        } catch (JSONException ex) {

        }

    }

    /**
     * Posts through postForm, reads the whole body as UTF-8 in 20000-character chunks, and parses
     * it as one JSON object. The result is null when no stream comes back, when the body is empty,
     * or when the body is not an object; a top-level array fails the cast and is caught.
     */
    public static JSONObject postFormForJson(String serviceUrl, List<NameValuePair> authnParams) {
        InputStream serviceResponse = postForm(serviceUrl, authnParams);

        JSONObject responseObj = null;

        boolean noResponse = false;
        String responseText = "";

        if (serviceResponse != null) {
            Reader reader;
            try {
                reader = new InputStreamReader(serviceResponse, "UTF-8");

                char[] readChars = new char[20000];

                int charRead = reader.read(readChars);
                while (charRead > 0) {
                    String readString = String.copyValueOf(readChars, 0, charRead);
                    responseText += readString;
                    readChars = new char[20000];
                    charRead = reader.read(readChars);
                }
                reader.close();

            } catch (Exception ex) {
            }
        } else {
            noResponse = true; // could not create response object
        }

        if (!noResponse) {
            // A failed read leaves responseText empty, so it also ends here with null.
            if (StringUtils.isEmpty(responseText)) {
                return null;
            }

            try {
                responseObj  = (JSONObject) new JSONTokener(responseText).nextValue();
            } catch (Exception ex) {
            }
        }

        return responseObj;
    }



    /**
     * Clip history is one string of urls joined by ";" under "clipItems". Each item, or the whole
     * string when it holds a single url, is compared with the url ignoring case.
     */
    public static boolean isInClipItems(Context context, String url) {
        SharedPreferences clipPrefs =
                context.getSharedPreferences("clipPrefs", Context.MODE_PRIVATE);
        String      clipItems = clipPrefs.getString("clipItems", null);
        if (StringUtils.isEmpty(clipItems)) {
            return false;
        } else if (clipItems.contains(";")) {
            List<String> itemList = Arrays.asList(clipItems.split(";"));

            for (String item : itemList) {
                if (item.equalsIgnoreCase(url)) {
                    return true;
                }
            }
        } else {
            if (clipItems.equalsIgnoreCase(url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the newest url first and at most two earlier ones, so the history never holds more
     * than three. A stored "b;c;d" plus "a" gives "a;b;c". A url already present is added again
     * rather than moved to the front.
     */
    public static void addClipItem(String url, Context context) {
        SharedPreferences clipPrefs =
                context.getSharedPreferences("clipPrefs", Context.MODE_PRIVATE);
        String      clipItems = clipPrefs.getString("clipItems", null);
        if (!StringUtils.isEmpty(clipItems)) {
            List<String> itemList = Arrays.asList(clipItems.split(";"));
            List<String> newList = new ArrayList<String>(); // fill this up
            for (int i=0; i < itemList.size(); i++) {
                if (i < 2) {
                    newList.add(itemList.get(i));
                }
            }
            newList.add(0, url);
            String[] itemArr = new String[newList.size()];
            newList.toArray(itemArr);
            // reconstruct
            StringBuffer stringBuf = new StringBuffer();
            for (int i=0; i < itemArr.length; i++) {
                if (i > 0) {
                    stringBuf.append(";");
                }
                stringBuf.append(itemArr[i]);
            }

            clipItems = stringBuf.toString();
        }

        // On first use nothing is stored, so the url alone becomes the list.
        if (StringUtils.isEmpty(clipItems)) clipItems = url;
        SharedPreferences.Editor edPs = clipPrefs.edit();
        edPs.putString("clipItems", clipItems);
        edPs.commit();
    }

    /**
     * Same check as isInClipItems, but against the separate "clipItemsShown" list in the same
     * preference file.
     */
    public static boolean isInClipItemsShown(Context context, String url) {
        SharedPreferences clipPrefs =
                context.getSharedPreferences("clipPrefs", Context.MODE_PRIVATE);
        String      clipItems = clipPrefs.getString("clipItemsShown", null);
        if (StringUtils.isEmpty(clipItems)) {
            return false;
        } else if (clipItems.contains(";")) {
            List<String> itemList = Arrays.asList(clipItems.split(";"));

            for (String item : itemList) {
                if (item.equalsIgnoreCase(url)) {
                    return true;
                }
            }
        } else {
            if (clipItems.equalsIgnoreCase(url)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same three-entry, newest-first update as addClipItem, applied to "clipItemsShown". For
     * example, stored "x;y" plus "z" gives "z;x;y".
     */
    public static void addClipItemShown(String url, Context context) {
        SharedPreferences clipPrefs =
                context.getSharedPreferences("clipPrefs", Context.MODE_PRIVATE);
        String      clipItems = clipPrefs.getString("clipItemsShown", null);
        if (!StringUtils.isEmpty(clipItems)) {
            List<String> itemList = Arrays.asList(clipItems.split(";"));
            List<String> newList = new ArrayList<String>(); // fill this up
            for (int i=0; i < itemList.size(); i++) {
                if (i < 2) {
                    newList.add(itemList.get(i));
                }
            }
            newList.add(0, url);
            String[] itemArr = new String[newList.size()];
            newList.toArray(itemArr);
            // reconstruct
            StringBuffer stringBuf = new StringBuffer();
            for (int i=0; i < itemArr.length; i++) {
                if (i > 0) {
                    stringBuf.append(";");
                }
                stringBuf.append(itemArr[i]);
            }

            clipItems = stringBuf.toString();
        }

        if (StringUtils.isEmpty(clipItems)) clipItems = url;
        SharedPreferences.Editor edPs = clipPrefs.edit();
        edPs.putString("clipItemsShown", clipItems);
        edPs.commit();
    }


    private static void applyFooterLinks(Element templateRoot, String url, String domain, String author) {
        if (url != null) {
            // Every anchor with id ps_footer_original_url gets the article URL as its href and the
            // domain as its text. Nothing changes when url is null.
            AbstractCollection<Element> footerLinks = templateRoot.select("a#ps_footer_original_url");

            if (footerLinks != null) {
                Iterator<Element> linksItera  =footerLinks.iterator();

                while (linksItera.hasNext()) {
                    Element footerLink            = linksItera.next();
                    footerLink.attr("href", url);
                    footerLink.text(domain);
                }
            }
        }
    }

    public static String urlShareSubject(List<UrlDisplayActivity.PageItem> pages, Context context) {
        // One page uses its own title as the subject, and two or more use the localized multi-page
        // subject. A null or empty list gives "".
        if (pages == null || pages.isEmpty()) {
            return "";
        }

        if (pages.size() == 1) {
            return pages.get(0).title;
        }

        return context.getResources().getText(R.string.share_email_multisubject).toString();
    }

    public static String formatUrlListForShare(List<UrlDisplayActivity.PageItem> pages, Context context) {
        // Each page contributes its title and url on two lines, pages are separated by one blank
        // line, and nothing follows the last page. An empty list gives "".
        StringBuffer buffer = new StringBuffer();

        for (int i=0; i < pages.size() ; i++) {
            buffer.append(pages.get(i).title);
            buffer.append("\n");
            buffer.append(pages.get(i).url);
            if (i < pages.size() - 1) {
                buffer.append("\n\n");
            }
        }

        return buffer.toString();
    }

    public static boolean isBlockedSite(String strUrl) {

        String domain = ArticleUtils.getLastDomainSegment(ArticleUtils.extractHost(strUrl));
        if (StringUtils.isEmpty(domain)) {
            return false;
        }

        // The checks ignore case and trim the domain. Video sites are tested first, then stock
        // photo sites, and either list alone is enough to give true.
        for (String videoSite :  SiteLists.videoSites) {
            if (domain.trim().equalsIgnoreCase(videoSite)) {
                return true;
            }
        }

        for (String stockSite :  SiteLists.stockPhotoSites) {
            if (domain.trim().equalsIgnoreCase(stockSite)) {
                return true;
            }
        }

        return false;
    }

    public static void saveKindleEmail(Context context, String emailStr) {
        SharedPreferences kindlePrefs =
                context.getSharedPreferences("kindleprefs", Context.MODE_PRIVATE);
        // commit writes at once; getKindleEmail reads the same key back from the same file.
        SharedPreferences.Editor edPs = kindlePrefs.edit();
        edPs.putString("kindle", emailStr);
        edPs.commit();
    }

    public static String getKindleEmail(Context context) {
        SharedPreferences kindlePrefs =
                context.getSharedPreferences("kindleprefs", Context.MODE_PRIVATE);

        // Returns null when no address has been saved.
        return kindlePrefs.getString("kindle", null);
    }


    /**
     * Same layout as formatNotesForShare, except there is a blank line after each quoted title and
     * only one blank line between highlights.
     */
    public static String formatHighlightsForShare(List<HighlightsActivity.Highlight> highlights, Context context) {
        if (highlights == null || highlights.isEmpty()) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();

        for (int i=0; i < highlights.size() ; i++) {
            buffer.append("\"" + highlights.get(i).title + "\"");
            buffer.append("\n\n");
            buffer.append(highlights.get(i).url);
            buffer.append("\n");
            buffer.append(highlights.get(i).text);
            if (i < highlights.size() - 1) {
                buffer.append("\n\n");
            }
        }

        return buffer.toString();
    }

    /**
     * Like shareNotesSubject, a non-empty list always gets the same localized subject.
     */
    public static String highlightShareSubject(List<HighlightsActivity.Highlight> highlights, Context context) {
        if (highlights == null || highlights.isEmpty()) {
            return "";
        }

        return context.getResources().getText(R.string.share_highlight_subject).toString();
    }

    public static String buildDateTitle() {
         // The pattern has no locale argument, so the full weekday and the abbreviated month
         // follow the device language. The day has no leading zero, and a fixed prefix comes
         // first.
         SimpleDateFormat fmtr = new SimpleDateFormat("EEEE, MMM. d");
         return "CyraTix: " + fmtr.format(new Date());


    }

    public static JSONArray getHighlightsFor(Context context, int mode, String urlId) {
        SharedPreferences sessionPrefs =
                context.getSharedPreferences("response", mode);
        // Returns the stored highlight array for the first element with a non-null urlId entry, in
        // the layout saveHighlight writes. The result is null when psjson is empty, when there are
        // no highlights, when no element holds the urlId, or when parsing fails. The array comes
        // from a fresh parse, so changing it does not touch stored data.
        String psJson = sessionPrefs.getString("psjson", null);

        if (!StringUtils.isEmpty(psJson)) {

            try {

                JSONObject  psJsonObj = new JSONObject(psJson);
                // [{"urlid":[{"hitext": some text, "hicolor": 1}]}]
                if (psJsonObj.isNull("highlights")) {
                    return null;
                } else {
                    JSONArray hiliteJsonArr = (JSONArray)psJsonObj.get("highlights");
                    for (int i=0; i < hiliteJsonArr.length(); i++) {
                        try {
                            JSONObject hilitesForUrl = (JSONObject) hiliteJsonArr.get(i);
                            if (!(hilitesForUrl.isNull(urlId))) {
                                JSONArray highlights = (JSONArray) hilitesForUrl.get(urlId);
                                if (highlights != null) {
                                    return highlights;
                                }
                            }
                        } catch (Exception ex) {
                            continue;
                        }
                    }
                }

            } catch (JSONException ex) {
            }
        }

        return null;
    }

    public static Map<String, String> loadNotes(Context context, int mode) {
        // Returns every note as a map from urlId to text, taken from psjson's "notes" object. A
        // value that is not a string skips only that entry. Missing data or a parse failure gives
        // an empty map, never null.
        Map<String, String> notes = new HashMap<String, String>();

        SharedPreferences sessionPrefs =
                context.getSharedPreferences("response", mode);
        try {
            String json = sessionPrefs.getString("psjson", null);

            if (!StringUtils.isEmpty(json)) {
                JSONObject psObj = new JSONObject(json);

                if (!psObj.isNull("notes")) {
                    JSONObject    noteJsonObj = (JSONObject )psObj.get("notes");

                    for(Iterator iter = noteJsonObj.keys(); iter.hasNext();) {
                        try {
                            String notesUrlId = (String)iter.next();
                            String notesString = (String)noteJsonObj.get(notesUrlId);
                            notes.put(notesUrlId, notesString);
                        } catch (Exception ex) {

                        }
                    }
                }
            }

        } catch (Exception ex) {
        }

        return notes;
    }

    public static void saveNote(Context context, int mode, String urlId, String noteText) {
        SharedPreferences sessionPrefs =
                context.getSharedPreferences("response", mode);
        // Notes live inside psjson, so nothing is stored when psjson is missing.
        String psJson = sessionPrefs.getString("psjson", null);

        if (!StringUtils.isEmpty(psJson)) {
            try {
                JSONObject  psJsonObj = new JSONObject(psJson);

                JSONObject  noteJsonObj = null;
                if (psJsonObj.isNull("notes")) {
                    noteJsonObj = new JSONObject();
                } else {
                    noteJsonObj = (JSONObject )psJsonObj.get("notes");
                }

                // Sets or replaces the note for this urlId; notes for other ids are kept. A
                // failure shows a long toast.
                noteJsonObj.put(urlId, noteText);
                psJsonObj.put("notes", noteJsonObj);

                SharedPreferences.Editor editor = sessionPrefs.edit();
                editor.putString("psjson", psJsonObj.toString());
                editor.commit();
            } catch (Exception ex) {
                Toast.makeText(context, context.getString(R.string.note_save_problem), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static String getNote(Context context, int mode, String urlId) {
        SharedPreferences sessionPrefs =
                context.getSharedPreferences("response", mode);
        // Every absent or failing case returns "", so callers can show the result directly without
        // a null check.
        String psJson = sessionPrefs.getString("psjson", null);

        if (!StringUtils.isEmpty(psJson)) {
            try {
                JSONObject psJsonObj = new JSONObject(psJson);

                // there may be notes in the JSON but no entry for this url
                if (psJsonObj.isNull("notes")) {
                    return "";
                }

                JSONObject noteJsonObj = (JSONObject) psJsonObj.get("notes");


                if (noteJsonObj.isNull(urlId)) {
                    return "";
                } else {
                    return (String)noteJsonObj.get(urlId);
                }
            } catch (Exception ex) {
            }
        }
        return "";
    }

    public static String getNightModeJson(Context context, int mode) {
        // The night-mode value is a JSON string under "nightmodejson", nested in the JSON stored
        // under "readingposition" in "readingpagesps". The result is null when nothing is stored,
        // when the key is absent or when parsing fails.
        SharedPreferences prefs =
                context.getSharedPreferences("readingpagesps", mode);
        String json = prefs.getString("readingposition", null);

        if (json != null) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(json);
                String nightMode = null;

                if (!jsonObj.isNull("nightmodejson")) {
                    nightMode = jsonObj.getString("nightmodejson");
                    return nightMode;
                }

            } catch (Exception ex) {

            }
        }
        return null;
    }

    public static void saveSpeechProgress(Context context, Integer speechPosition, String urlId) {
        SharedPreferences prefs =
                context.getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);
        SharedPreferences.Editor edPs = prefs.edit();
        // Progress is kept per article under "speechprogress" plus the urlId. The readers below
        // treat 1000 as finished.
        edPs.putInt("speechprogress"+urlId, speechPosition);
        edPs.commit();
    }

    public static Integer getSpeechProgress(Context context, String urlId, boolean abandoned) {
        SharedPreferences prefs =
                context.getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);
        // A key that was never set reads as 0.
        Integer progress = prefs.getInt("speechprogress"+urlId, 0);

        // Values from 1 to 999 are returned as a resume point. A stored 1000 comes back as 0 when
        // abandoned is true and as 1000 otherwise. 0 and any other value come back unchanged.
        if (progress > 0 && progress < 1000) {
            return progress;
        } else if (abandoned && progress == 1000) {
            return Integer.valueOf(0);
        }
        return progress;

    }

    public static boolean isSpeechComplete(Context context, String urlId) {
        SharedPreferences prefs =
                context.getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);
        // True only for exactly 1000, the finished value used by getSpeechProgress.
        return 1000 == prefs.getInt("speechprogress"+urlId, 0) ;
    }

    /**
     * Marks the url with the given id as read in the stored folder list.
     */
    public static void markUrlRead(String urlId, String folderId, Context context) {
        // Rebuilds the folder's list entry by entry, in the same order, and sets "read" to 2 on
        // each entry whose "urlId" matches ignoring case. New pages from saveUserUrl start at 0.
        // Errors are only printed, so nothing is written unless the whole pass succeeds.
        SharedPreferences pagePrefs =
                context.getSharedPreferences("response", Context.MODE_PRIVATE);
        String userSummaryJson = pagePrefs.getString("psjson", null);

        try {
            if (userSummaryJson != null) {
                JSONObject    jsonObj = new JSONObject(userSummaryJson);
                JSONObject userUrlsObj = (JSONObject)jsonObj.get("userurls");
                JSONArray  fldrUaArr = (JSONArray)userUrlsObj.get(folderId); // one folder

                JSONArray newUAArr = new JSONArray();

                for (int i=0; i < fldrUaArr.length(); i++) {
                    JSONObject segObj = (JSONObject)fldrUaArr.get(i);
                    String segUrlId = (String)segObj.get("urlId");

                    if (!StringUtils.isEmpty(segUrlId)  & segUrlId.equalsIgnoreCase(urlId) ) {
                        segObj.put("read", 2);
                    }

                    newUAArr.put(segObj);
                }

                userUrlsObj.put(folderId, newUAArr);
                jsonObj.put("userurls", userUrlsObj);

                SharedPreferences.Editor editor = pagePrefs.edit();
                editor.putString("psjson", jsonObj.toString());
                editor.commit();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    public static String roundToMinutes(String readTime) {
        // readTime is read as minutes:seconds and rounded to whole minutes, with 30 seconds
        // rounding up: "4:29" gives "4" and "4:30" gives "5". Input without a colon, or with
        // non-numeric parts, is returned unchanged, and an empty or null input gives null. Parts
        // after the second are ignored, so "1:20:59" gives "1".
        if (StringUtils.isEmpty(readTime)) {
            return null;
        }
        String[] timeParts = readTime.split(":");

        if (timeParts.length == 1) {
            return readTime;
        }

        try {
            Integer minutes = Integer.valueOf(timeParts[0]);

            if (Integer.valueOf(timeParts[1]).intValue() < 30) {
                return String.valueOf(minutes);
            } else {
                return String.valueOf(minutes + 1);
            }

        } catch (NumberFormatException nfe) {
        }

        return readTime;
    }

    public static boolean isValidUrl(String urlStr) {
            // matches needs the whole string to fit the platform's WEB_URL pattern, so text that
            // only contains a URL gives false.
            Pattern p = Patterns.WEB_URL;
            Matcher m = p.matcher(urlStr);
            if(m.matches()) {
                return true;
            }
        return false;
    }

    /*
     * Prepares the parsed article for display: makes text paragraphs clickable, sets image
     * classes and merges the article into the page template.
     */
    public static String buildArticleDocument(Element articleDoc,
                                           String articleUrl, String title, Context context, String byTagText,
                                           String addDateText) {
        // articleDoc is changed in place: paragraph classes, click handlers, removed empty blocks
        // and image classes all land on the caller's element before it is serialized. A null
        // articleDoc gives null.
        String byLine = null;

        if (articleDoc == null) {
            return null; // something wrong
        }

        Element articleBody = articleDoc.select("body")
                .first();

        if (articleBody != null) {
            // HTML's dir="auto" takes the text direction from the content, so right-to-left
            // articles are laid out that way.
            articleBody.attr("dir", "auto");
        }

        // Candidates come in document order, so paragraph indices follow reading order.
        AbstractCollection<Element> bodyParas = articleDoc.select("h2,h3,h4,p,li,div,blockquote");


        int articleParaIndex = 0;

        for (Iterator<Element> i = bodyParas.iterator(); i
                .hasNext();) {
            Element htmlTag = i.next();
            htmlTag.removeAttr("style");

            String pAttrId = htmlTag.id();
            AbstractCollection<Element> children = htmlTag.children()
                    .select("h2,h3,h4,p,li,div,blockquote");

            // only innermost paragraphs that are not containers or date lines
            if ( (children == null || children.isEmpty())
                    && !htmlTag.hasAttr("paperspandiv")
                    && !htmlTag.hasAttr("readabilitycontentscore")
                    && (StringUtils.isEmpty(pAttrId) || !pAttrId.equals("main-content"))
                    && ! htmlTag.hasClass("sitedate") ) {
                // Each non-empty leaf gets the class articlepara and an onclick that calls
                // HTMLOUT.getParagraph with its text and a running index. Only marked paragraphs
                // are counted, so the third non-empty leaf gets 2.
                if (!StringUtils.isEmpty(htmlTag.text())) {
                    htmlTag.addClass("articlepara").attr("onclick", "HTMLOUT.getParagraph(this.innerText, " + articleParaIndex + ");");
                    articleParaIndex++;

                } else if (htmlTag.select("img").isEmpty() && htmlTag.parent() != null) {
                    // Empty leaves without images are removed from the tree, except a root without
                    // a parent. select already returned a separate list, so removing nodes does
                    // not disturb this loop.
                    htmlTag.remove();
                }
            }

        }


        // mark images as hero images or full width
        AbstractCollection<Element> allImages = articleDoc.select("img");

        for (Element ele : allImages) {
            String imgClasses = ele.attr("class");

            // This is a plain substring check on the class attribute, so any class name containing
            // the marker text also counts.
            if (imgClasses.contains(imageMarkerClass))  {
                ele.attr("class",
                        imgClasses + " " + "hero-image" + " download");
            } else {
                ele.attr("class",
                        imgClasses + " " + fullWidthClass);
            }

            ele.removeAttr("height"); // forces auto height
            ele.removeAttr("width"); // forces auto width
        }

        String articleText = articleDoc.toString();
        String sitedate = extractHost(articleUrl);

        // The template is read from the assets and parsed again on every call.
        Element pageTemplateDoc = Jsoup.parse(readArticleTemplate(context.getAssets()));
        String extraTopMargin = "82px";

        // The title's top margin is 82px, or 88px on tablets. It is set only when the template has
        // a pstxttitle element.
        if (context.getResources().getBoolean(R.bool.isTablet)) {
            extraTopMargin = "88px";
        }

            if (pageTemplateDoc.getElementById("pstxttitle") != null) {
                pageTemplateDoc.getElementById("pstxttitle").attr("style", "margin-top: " + extraTopMargin);
            }

        if (!StringUtils.isEmpty(byTagText)) {
            // All three loaders in this class pass null for byTagText, so pages they build have no
            // byline.
            byLine = context.getString(R.string.article_author_pretext) + " <strong>" + byTagText + "</strong>";
        }

        applyFooterLinks(pageTemplateDoc, articleUrl, sitedate, byLine);
        String templateHtml = pageTemplateDoc.toString();

        // The title goes into the title placeholder; the callers in this class pass the article
        // title here. Null becomes "".
        templateHtml = templateHtml.replace("[TEXT_TITLE_CYRATIX]", title == null ? "" : title);
        // The article HTML goes in after the title, so a title placeholder string inside the
        // article text is left as it is.
        templateHtml = templateHtml.replace("[ALL_ARTICLE_TEXT_CYRATIX]", articleText);

        if (!StringUtils.isEmpty(sitedate)) {
            if (!StringUtils.isEmpty(byLine)) {
                templateHtml = templateHtml.replace("SITE_DATE",
                        sitedate + " | " + byLine);
            } else {
                templateHtml = templateHtml.replace("SITE_DATE", sitedate);
            }

        } else {
            if (!StringUtils.isEmpty(byLine)) {
                templateHtml = templateHtml.replace("SITE_DATE",
                        byLine);
            } else {
                templateHtml = templateHtml.replace("SITE_DATE", "");
            }
        }

        return templateHtml;
    }


    public static String extractHost(String url) {

        // Null or empty input gives "".
        if (url == null || url.length() == 0)
        {
            return "";
        }
        // The host starts right after the first "//", or at index 0 when there is none.
        int          doubleslash = url.indexOf("//");
        if  (doubleslash == -1) {
            doubleslash = 0;
        } else {
            doubleslash += 2;
        }

        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();

        int port = url.indexOf(':', doubleslash);
        end = (port > 0 && port < end) ? port : end;

        return url.substring(doubleslash, end);
    }


    public static InputStream postForm(String strUrl, List<org.apache.http.NameValuePair> authnParams) {
        // Posts the pairs as a UTF-8 form with Apache HttpClient, with the timeouts set on the
        // request.
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter("http.protocol.content-charset", "UTF-8");

        InputStream is = null;

        try {
            HttpPost httppost = new HttpPost(strUrl);

            BasicHttpParams httpParameters = new BasicHttpParams();
            // The connect timeout is 6000 ms and the socket read timeout is 9000 ms.
            int timeoutConnection = 6000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 9000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            httppost.setEntity(new UrlEncodedFormEntity(authnParams, "UTF-8"));
            httppost.setParams(httpParameters);
            HttpResponse response = httpclient.execute(httppost);

            // The body stream is returned for any status code, and null on failure. The caller
            // reads and closes it, as postFormForJson does.
            HttpEntity entity = response.getEntity();
            is = entity.getContent();

        } catch (Exception e) {

        }

        return is;
    }

    /**
     * Any failure gives a null result.
     */
    public static InputStream postFormSecure(String strUrl, List<NameValuePair> authnParams) {
        // Sends an application/x-www-form-urlencoded body through HttpURLConnection, with a 15000
        // ms connect timeout and an 18000 ms read timeout.
        InputStream is = null;

        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(18000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream os = conn.getOutputStream();

            // Values are URL-encoded but names are sent as given, so names must already be valid
            // in a form body.
            String queryString = buildQueryStringFromPairs(authnParams, true);

            // getInputStream throws for a status of 400 or above, so only a successful reply
            // yields a stream.
            os.write(queryString.getBytes("UTF-8"));
            os.close();
            is =    conn.getInputStream();
        } catch (Exception ex) {

        }
        return is;
    }



    // 0 = none, 1 = cellular, 2 = wifi, 3 = vpn
    public static int getNetworkType(Context context) {
        // Wi-Fi is checked first, so a network that reports both Wi-Fi and VPN transports gives 2,
        // not 3. Only a network without Wi-Fi or cellular transport is reported as 3. No active
        // network, no capabilities, or any other transport gives 0.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int networkType = 0; // none

        if(connectivityManager != null) {
            NetworkCapabilities capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if(capabilities != null) {
                if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    networkType = 2;
                } else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkType = 1;
                } else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    networkType = 3;
                }
            }
        }

        return networkType;
    }

    public static boolean isNetworkAvailable(Context context) {
        // A network whose transport is none of Wi-Fi, cellular or VPN counts as unavailable here,
        // because getNetworkType returns 0 for it.
        return getNetworkType(context) != 0;
    }

    public static Vector<ArticleRef> loadPlaylist(Context context) {
        // Rebuilds ArticleRef entries, in stored order, from the array addToPlaylist writes. A
        // missing or unreadable playlist gives an empty vector.
        Vector<ArticleRef> playlist = new Vector<ArticleRef>();

        SharedPreferences prefs =
                context.getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);
        String json = prefs.getString("playlistpref", null);

        if (json != null) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(json);

                JSONArray playlistUrls = (JSONArray)jsonObj.get("playlistjson");
                int totalPlaylistSize = playlistUrls.length();

                for (int i=0; i < totalPlaylistSize; i++) {
                    try {
                        JSONObject itemObj = (JSONObject)playlistUrls.get(i);
                        // read, readTime and folderId fall back to 0, "" and "" when absent. An
                        // entry missing any other field, or whose "read" is not an Integer, is
                        // skipped on its own.
                        Integer readInt = 0;
                        if (!itemObj.isNull("read")) {
                            readInt = (Integer)itemObj.get("read");
                        }
                        String readTime = "";
                        if (!itemObj.isNull("readTime")) {
                            readTime = (String)itemObj.get("readTime");
                        }

                        String folderId = "";

                        if (!itemObj.isNull("folderId")) {
                            folderId = (String)itemObj.get("folderId");
                        }

                        ArticleRef itemUrl = new ArticleRef(itemObj.getString("url"),
                                itemObj.getString("domain"), itemObj.getString("title"),
                                itemObj.getString("urlid"), itemObj.getString("userid"), itemObj.getString("date"),
                                itemObj.getString("imageUrl"), readInt, readTime, folderId);
                        playlist.add(itemUrl);
                    } catch (Exception ex) {

                    }
                }


            } catch (Exception ex) {

            }
        }

        return playlist;
    }



    public static String readArticleTemplate(AssetManager am) {
        // Loads Text/article.html from the app assets and joins its lines with no newline between
        // them. The template must therefore not rely on line breaks, for example inside pre blocks
        // or script line comments. An IO error gives "".
        StringBuilder lines = new StringBuilder();
        try {
            BufferedReader reader;

            InputStream is
                    = am.open("Text/article.html");
            reader = new BufferedReader(
                    new InputStreamReader(is));

            String line = null;

            while ((line = reader.readLine()) != null) {
                lines.append(line);
            }

            reader.close();
        } catch (IOException e) {
            return "";
        }

        return lines.toString();
    }

    /**
     * Puts charToEscape in front of every occurrence of either character. With '\\' and '"', the
     * text a"b\c becomes a\"b\\c. Null input gives null.
     */
    public static String escapeChars(String myString, char charToEscape, char charToEscapeToo) {
        if (myString == null) {
            return null;
        }
        StringBuilder myEscapedString = new StringBuilder();
        for (int i = 0; i < myString.length(); i++) {
            final char nextChar = myString.charAt(i);
            if (nextChar == charToEscape  || nextChar == charToEscapeToo) {
                myEscapedString.append(charToEscape+"");
            }
            myEscapedString.append(nextChar+"");
        }
        return myEscapedString.toString();
    }

    public static int getPendingIntentFlags() {
        int flags;
        // From Android S on, a PendingIntent must state its mutability explicitly, and this
        // returns FLAG_IMMUTABLE there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below S the mutable flag is returned instead.
            flags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_MUTABLE;
        }

        return flags;
    }

    public static void resetStorageLocation(Context context) {
        // Falls back to internal storage when the saved choice is external but external storage is
        // not mounted. Later storage lookups then use the internal location.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // A missing setting reads as the string "1".
        String storageLoc = prefs.getString("storage_location", "1");
        if (storageLoc.equals(StorageLocation.EXTERNAL.getValue())) {
            if (!StorageFiles.isStorageMounted()) {
                // apply writes in the background, unlike the commit calls used elsewhere here.
                prefs.edit().putString("storage_location", StorageLocation.INTERNAL.getValue()).apply();
            }
        }
    }

    public static void indexDownloadedFile(Context context, String urlIdStr) {
        // Adds the downloaded article's body text to the search index under its trimmed urlId.
        // Nothing happens when the index or its database is unavailable, when no article file is
        // found, or when the text is empty.
        ArticleIndex searchIndex =
                ArticleIndex.getInstance(context,true);
        if (searchIndex == null || searchIndex.getDatabase() == null) {
            return;
        }

        File article = StorageFiles.findArticleFile(urlIdStr, context);

        if (article != null) {
            String articleText = ArticleUtils.readFileText(article);
            if (!StringUtils.isEmpty(articleText)) {
                searchIndex.put(urlIdStr.trim(), articleText.trim());
            }
        }
    }

    public static void clearAllPreferences(Context context) {
        // Clears the download list, the sync queue, the psjson document and the "authe" file, each
        // with a synchronous commit. The playlist, reading positions, speech progress, clip
        // history, the kindleprefs file and the default preferences are kept.
        SharedPreferences downloadPreferences = context.getSharedPreferences("downloadedurlprefs", Context.MODE_PRIVATE);
        if (downloadPreferences != null) {
            downloadPreferences.edit().clear().commit();
        }
        SharedPreferences syncPreferences = context.getSharedPreferences("syncPreferences", Context.MODE_PRIVATE);
        if (syncPreferences != null) {
            syncPreferences.edit().clear().commit();
        }

        SharedPreferences responsePreferences = context.getSharedPreferences("response", Context.MODE_PRIVATE);
        if (responsePreferences != null) {

            responsePreferences.edit().clear().commit();
        }

        SharedPreferences authePreferences = context.getSharedPreferences("authe", Context.MODE_PRIVATE);
        if (authePreferences != null) {
            authePreferences.edit().clear().commit();
        }
    }

    public static void removeFromPlaylist(String idUrlStr, Context context) {
        // A null id, or a playlist that was never stored, changes nothing.
        if (idUrlStr == null) {
            return;
        }

        SharedPreferences prefs =
                context.getSharedPreferences("readingpagesps", Context.MODE_PRIVATE);
        String json = prefs.getString("playlistpref", null);
        if (json != null) {
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(json);

                JSONArray playLstArr = (JSONArray)jsonObj.get("playlistjson");

                JSONArray newArray = new JSONArray();
                int playlistSize = playLstArr.length();

                // Every entry whose urlid differs is copied into a new array, so all entries with
                // that id go and the rest keep their order. An entry without "urlid" makes
                // getString throw, and the catch then skips the whole removal.
                for (int i=0; i < playlistSize; i++) {
                /* do not copy the url matched with url id str */
                    JSONObject plObj = (JSONObject)playLstArr.get(i);
                    String urlIdInListStr = plObj.getString("urlid");
                    if (!idUrlStr.equals(urlIdInListStr)) {
                        newArray.put(plObj);
                    }
                }

                jsonObj.put("playlistjson", newArray);
                SharedPreferences.Editor edPs = prefs.edit();
                edPs.putString("playlistpref", jsonObj.toString());
                edPs.commit();

            } catch (Exception ex) {
            }
        }
    }
}
