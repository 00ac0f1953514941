/*
 * Downloads saved pages for offline reading on a worker thread, in two forms: a readable article
 * built from an extraction service's JSON, and a full copy of the page whose stylesheets, scripts
 * and images are rewritten to point at local files. processInBackground picks the batch: either
 * the folders of the cached page list, each capped, or the pages in a JSON text passed by the
 * caller. Each page id serves as a directory and file-name prefix, so ids holding separators or
 * dot names are skipped. Markers in SharedPreferences keep two runs from fetching the same page at
 * once and record which ids are done.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.cyratix.ArticleUtils;

import org.jsoup.Jsoup;

import app.storage.ArticleImages;
import app.storage.StorageFiles;

import app.ui.UrlResolver;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import org.jsoup.select.Elements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class PageSaver extends BackgroundTask<String> {

    /**
     * Appended to a page id to form the marker key for full-page saves, so a full save and an
     * article extraction of the same id hold separate in-progress markers.
     */
    static String originalSuffix="original";
    public PageSaver(Context base) {
        super(base);

    }

    /**
     * Saves one page as a readable article. It returns early without a network connection, for ids
     * unusable as file names, when text exists and the request is not forced, or when another run
     * holds the marker. Otherwise it asks the extraction service for the content, and when that
     * gives nothing usable it falls back to StorageFiles.saveArticle.
     */
    private void extractArticle(DownloadRequest request)
    {
        Context context;

        context = getApplicationContext();
        SharedPreferences sharedprefs;
        sharedprefs = PreferenceManager.getDefaultSharedPreferences(context);
        String default_storage=sharedprefs.getString("storage_location", "1");
        // A non-numeric preference value throws NumberFormatException here; every caller runs this
        // inside a per-entry catch, so only that page is skipped.
        Integer storageLocationNo=Integer.valueOf(default_storage);


        String urlId = request.getId();
        // The id becomes a directory and file-name prefix, so ids such as ".." or "a/b" are
        // refused before anything is stored.
        if (isNestedPath(urlId)) return;

        String url=request.getUrl();
        String title=request.getTitle();
        boolean isNetworkAvailable = ArticleUtils.isNetworkAvailable(context);
        if (!isNetworkAvailable) return;
        boolean downloading_in_progress = isDownloading(urlId);
        boolean hasText = StorageFiles.hasText2(urlId,storageLocationNo, context);
        if (request.isForced() || !hasText) {

            // Checked only once a download would happen; a marker younger than two days means
            // another run is fetching this id.
            if (downloading_in_progress) return;
            // The marker is cleared once the extraction or the direct save below has ended.
            markDownloading(urlId);
            String author = null;
            String og_image = null;
            String image_domain = "";
            String date = null;
            Integer word_count = 0;

            String show_article = null;

            List<NameValuePair> formFields = new ArrayList<NameValuePair>();
            formFields.add(new BasicNameValuePair("accept", "html"));
            formFields.add(new BasicNameValuePair("url", url));

            // The endpoint can be replaced through a system property. The service receives the
            // page URL together with the form field accept=html.
            String url_text = System.getProperty("cyratix.extract.url", "https://service.example/text/extract.php");
            JSONObject jsonResponseExtract=ArticleUtils.postFormForJson(url_text, formFields);


            if (jsonResponseExtract!=null)
            {
                // Fields are read one by one, so a failure part way keeps those already read and
                // leaves the rest at their defaults. A missing or null field also keeps its
                // default.
                try {

                    if (!jsonResponseExtract.isNull("content")) {
                        show_article = jsonResponseExtract.getString("content");
                    }
                    if (!jsonResponseExtract.isNull("title")) {
                        title = jsonResponseExtract.getString("title");
                    }
                    if (!jsonResponseExtract.isNull("og_image")) {
                        og_image = jsonResponseExtract.getString("og_image");
                    }
                    if (!jsonResponseExtract.isNull("author")) {
                        author = jsonResponseExtract.getString("author");
                    }
                    if (!jsonResponseExtract.isNull("date")) {
                        date = jsonResponseExtract.getString("date");
                    }
                    if (!jsonResponseExtract.isNull("domain")) {
                        image_domain = jsonResponseExtract.getString("domain");
                    }
                    if (!jsonResponseExtract.isNull("word_count")) {
                        word_count = jsonResponseExtract.getInt("word_count");
                    }
                }
                catch (Exception e)
                {

                }

            }


            if (jsonResponseExtract!=null) {

                // Accepts the extraction only when content exists, is not the literal FAILED, and
                // the word count is above ten. A count of 10 falls through to the direct save
                // below, while 11 builds the article.
                if (!(show_article==null) && !("FAILED".equals(show_article)) && word_count>10) {
                    org.jsoup.nodes.Document main_doc = Jsoup.parse("<div paperspandiv=\"1\" id=\"main-content\">" + show_article + "</div>");
                    // An empty title from the service is replaced by the one in the request; a
                    // non-empty one keeps the service's value.
                    if (!StringUtils.isEmpty(title)) {

                    } else {
                        title = request.getTitle();
                    }
                    // The content is wrapped in a div first, then buildArticleDocument adds URL,
                    // title, author and date. The result goes through ArticleImages.processImages,
                    // with the preview image and domain from the service, before it is written.
                    String article_formatted = ArticleUtils.buildArticleDocument(main_doc, url, title, context, author, date);

                    org.jsoup.nodes.Document document = Jsoup.parse(article_formatted);
                    ArticleImages articleImages = new ArticleImages();
                    org.jsoup.nodes.Document processedDocument = articleImages.processImages(document, og_image, image_domain, urlId, true, storageLocationNo, context);
                    boolean textSaved = StorageFiles.writeText(processedDocument.toString(),urlId,".html",2,storageLocationNo,context);
                    // Only a successful write is indexed. The id is recorded as downloaded and its
                    // marker cleared either way, and the fallback below is skipped.
                    if (textSaved) ArticleUtils.indexDownloadedFile(context,urlId);
                    markDownloaded(urlId);
                    clearDownloading(request.getId());
                    return;
                }
            }

            // Fallback for a missing response or rejected content. The direct save runs only when
            // no extract exists, and only its success records and indexes the id.
            boolean hasExtract = StorageFiles.hasText1(urlId,storageLocationNo, context);

            if ((!hasExtract) && StorageFiles.saveArticle(url,urlId,storageLocationNo,context))
            {
                ArticleUtils.addDownloadedUrl(urlId,context,0);
                ArticleUtils.indexDownloadedFile(context,urlId);
            }
            clearDownloading(urlId);
        }
    }

    /**
     * Saves the full page and its assets. Stylesheets, scripts and images are fetched and written
     * under the page's directory with names built from the id. The page's links are pointed at
     * those copies before the page itself is written.
     */
    private void savePageWithAssets(DownloadRequest request) {
        Context context;

        context = getApplicationContext();

        SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(context);

        int default_storagecode = Integer.valueOf(sharedprefs.getString("storage_location", "1"));
        Boolean image_download = sharedprefs.getBoolean("image_download", false);
        String url=request.getUrl();
        String urlId=request.getId();
        if (isNestedPath(urlId)) return;
        request.getTitle();


        boolean isNetworkAvailable = ArticleUtils.isNetworkAvailable(context);
        if (!isNetworkAvailable) return;
        boolean downloading = false;
        // An empty id gets no marker, so such pages are never treated as in progress.
        if (!StringUtils.isEmpty(urlId)) downloading = isDownloading(urlId+originalSuffix);

        boolean hasHTML= StorageFiles.hasHtml(urlId, default_storagecode, context);
        // Existing HTML is only replaced on a forced request.
        if ((!hasHTML) || request.isForced()) {
            org.jsoup.nodes.Element headdoc = null;
            if (downloading) return;
            if (!StringUtils.isEmpty(urlId)) markDownloading(urlId+originalSuffix);

            /**
             * Connect to the website and get the html
             */
            try {

                // A fetch failure of any kind leaves headdoc null, so nothing below runs. The
                // marker set above then stays in place until isDownloading drops it after two
                // days.
                headdoc=Jsoup.connect(url).
                        data("query", "Java").
                        userAgent(System.getProperty("http.agent", "")).
                        cookie("auth", "token").
                        timeout(8 * 1000).
                                get();
            }
            catch(IOException ex) {
                if (ex.getMessage()==null) {

                }
                else {

                    ex.getMessage();
                }

            }
            catch (Exception e) {

                if (e.getMessage()==null) {

                }
                else {

                    e.getMessage();
                }
            }

            if (headdoc != null) {

                // Creates the page's directory ahead of the asset writes.
                StorageFiles.getOrCreateDir(urlId, default_storagecode, getApplicationContext());


                ArrayList<Elements> elementslist = new ArrayList<Elements>();

                // Elements are gathered into separate lists, and the index i below restarts at
                // zero for each list, so it numbers files within one list only.
                Elements linkelements = headdoc.select("link[href]");
                elementslist.add(linkelements);
                if (linkelements != null) linkelements.size();


                Elements jselements = headdoc.select("script[src]");
                elementslist.add(jselements);
                if (jselements != null) jselements.size();

                // Check for img elements
                if (!image_download) {
                    // These lists are gathered only when the image_download preference is false,
                    // selected by a src containing .png, .jpg or .gif.
                    Elements pngelements = headdoc.select("img[src*=.png]");
                    elementslist.add(pngelements);
                    if (pngelements != null) pngelements.size();

                    Elements jpegelements = headdoc.select("img[src*=.jpg]");
                    elementslist.add(jpegelements);
                    if (jpegelements != null) jpegelements.size();

                    Elements gifelements = headdoc.select("img[src*=.gif]");
                    elementslist.add(gifelements);
                    if (gifelements != null) gifelements.size();
                }

                DecimalFormat sdf = new DecimalFormat("#");
                int cssImageNumber=1;
                boolean hasFailedCSS=false;
                boolean hasFailedJS=false;
                for (Elements elements : elementslist) {

                    for (int i = 0; i < elements.size(); i++) {
                        String link;
                        String linkurl;
                        org.jsoup.nodes.Element element = elements.get(i);
                        String extension;
                        boolean succeeded;
                        // Link elements are handled only when their URL contains css. Absolute
                        // hrefs are used as written; other hrefs are resolved against the page
                        // through jsoup's abs: prefix.
                        if (element.tagName().equalsIgnoreCase("link")) {
                            link = element.attr("href");
                            if (link == null) continue;
                            if (link.contains("http://") || link.contains("https://"))
                                linkurl = link;
                            else linkurl = element.attr("abs:href");
                            if (linkurl.contains("css")) {
                                String response = readUrlText(linkurl);
                                if (response == null) continue;

                                /*
                                  Find the url(...) references in the stylesheet, save the images
                                  and point the references to the saved copies
                                */
                                Pattern urlPattern = Pattern.compile("url\\(\\s*(['\"]?+)(.*?)\\1\\s*\\)");
                                // Group 2 holds the address with any surrounding quote stripped:
                                // url("a/b.png") and url(a/b.png) both yield a/b.png, because the
                                // backreference makes the closing quote match the opening one.
                                Matcher urlMatcher = urlPattern.matcher(response);
                                while (urlMatcher.find()) {
                                    String reference = urlMatcher.group(2);
                                    if (!(reference == null)) {
                                        String img_url;
                                        String filetype = reference.toLowerCase();
                                        // The extension comes from the raw reference. Relative
                                        // references are resolved against the stylesheet's own
                                        // URL, not the page's.
                                        extension = ArticleUtils.getImageExtension(filetype);
                                        if (reference.contains("http://") || reference.contains("https://"))
                                            img_url = reference;
                                        else img_url = UrlResolver.resolve(reference, linkurl);


                                        Bitmap imgbitmap = downloadBitmap(img_url);
                                        if (!(imgbitmap == null)) {
                                            // Post-increment, so the first image is IMG<id>c1; for
                                            // id "42" that is IMG42c1, apart from the <img> names.
                                            String imgName = "IMG" + urlId + "c" + String.valueOf(cssImageNumber++);
                                            succeeded = saveImage(imgbitmap, imgName, urlId, extension);
                                            // urlMatcher still scans the original text, so rewriting
                                            // response does not disturb the search. replace
                                            // changes every occurrence of reference, not just this match.
                                            if (succeeded)
                                                response = response.replace(reference, imgName + extension);
                                        }
                                    }
                                }

                                // The stylesheet is named by id plus list index, so for id 42 the
                                // link at index 3 becomes 423.css and its href is pointed there. A
                                // failed write leaves the original href.
                                succeeded = writeTextFile(response, urlId, ".css", i, default_storagecode, context);
                                if (!succeeded) {
                                    if (!hasFailedCSS)
                                        hasFailedCSS = true;
                                    continue;
                                }
                                element.attr("href", urlId + String.valueOf(i) + ".css");
                            }

                        } else if (element.tagName().equalsIgnoreCase("img")) {
                            boolean downloaded;
                            link = element.attr("src");
                            if (link == null) continue;
                            String imgExtension = ArticleUtils.getImageExtension(link.toLowerCase());
                            Bitmap imgbitmap;
                            if (link.contains("http://") || link.contains("https://"))
                                imgbitmap = downloadBitmap(link);
                            else imgbitmap = downloadBitmap(element.attr("abs:src"));
                            if (imgbitmap == null) continue;
                            // Named by list index, so for id 42 the image at index 3 of its list
                            // becomes IMG423 plus its extension. The src changes only when the
                            // save succeeds.
                            String imgName = "IMG" + urlId + String.valueOf(i);

                            downloaded = saveImage(imgbitmap, imgName, urlId, imgExtension);
                            if (!downloaded) continue;
                            element.attr("src", imgName + imgExtension);

                        } else if (element.tagName().equalsIgnoreCase("script")) {
                            link = element.attr("src");
                            if (link == null) continue;
                            if (link.contains("http://") || link.contains("https://"))
                                linkurl = link;
                            else linkurl = element.attr("abs:src");
                            // Scripts are saved only when the resolved URL contains .js, and they
                            // are named like stylesheets, for example 425.js for index 5 of id 42.
                            if (linkurl.contains(".js")) {
                                String response = readUrlText(linkurl);
                                if (response == null) continue;

                                succeeded = writeTextFile(response, urlId, ".js", i, default_storagecode, context);

                                if (!succeeded) {
                                    if (!hasFailedJS)
                                        hasFailedJS = true;
                                    continue;
                                }
                                element.attr("src", urlId + String.valueOf(i) + ".js");

                            }
                        }
                    }
                }

                // The page is serialized after all rewrites, so the saved HTML points at the local
                // copies. It is written as the id followed by 1, so id 42 gives 421.html.
                String html = headdoc.html();
                boolean htmlfilesaved = writeTextFile(html, urlId, ".html", 1, default_storagecode, context);
                if (htmlfilesaved) {
                    // When no article exists yet, one is built from the saved page and stored as
                    // well. The id is marked downloaded only if the HTML write succeeded.
                    if (!StorageFiles.hasArticle(urlId, default_storagecode, context)) {
                        String article_string = ArticleUtils.loadSavedArticle(urlId, url, context);
                        StorageFiles.writeText(article_string, urlId, ".html", 1, default_storagecode, context);
                    }
                    markDownloaded(urlId);
                }
                // Cleared whether or not the HTML write succeeded.
                if (!StringUtils.isEmpty(urlId)) clearDownloading(urlId+originalSuffix);

            }
        }
    }

    /**
     * Returns the whole response as text, read in 20000-character chunks with the platform default
     * charset. Null comes back only when opening or reading throws; a null stream falls through to
     * the last return without reading anything.
     */
    private String readUrlText(String url) {
        String htmltext="";
        Reader reader = null;
        try
        {
            InputStream inputStream = null;
            String response = null;

            inputStream = ArticleUtils.openUrlStream(url);
            if (!(inputStream==null)) {
                reader = new InputStreamReader(inputStream);
                char[] buffer = new char[20000];
                int count = 0;

                while ((count = reader.read(buffer)) > 0) {
                    response = String.copyValueOf(buffer, 0, count);
                    htmltext = htmltext + response;
                    buffer = new char[20000];
                }
                return htmltext;
            }
        }

        catch (Exception e)
        {
          return null;
        }
        finally
        {
            // Closing the reader closes the network stream under it.
            IOUtils.closeQuietly(reader);
        }

        return htmltext;

    }


    /**
     * Returns null when the stream cannot be opened, when BitmapFactory cannot decode the data, or
     * when even the reduced decode runs out of memory.
     */
    private Bitmap downloadBitmap(String url) {

        Bitmap bitmap = null;
        InputStream inputStream=null;
        try {
            inputStream = ArticleUtils.openUrlStream(url);
        }
        catch (Exception e)
        {
            return null;
        }
        try {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (OutOfMemoryError e) {
            try {

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // A sample size of 2 halves both dimensions, so a 4000 by 3000 image decodes as
                // 2000 by 1500, a quarter of the pixels.
                bitmapOptions.inSampleSize = 2;
                // The first decode consumed the stream, so the image is fetched again.
                IOUtils.closeQuietly(inputStream);
                inputStream = ArticleUtils.openUrlStream(url);
                bitmap=BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
            } catch (OutOfMemoryError e2) { }

        }
        IOUtils.closeQuietly(inputStream);
        return bitmap;
    }

    /**
     * True only while a marker exists with a timestamp. A marker without a timestamp counts as not
     * downloading but is left as it is.
     */
    private boolean isDownloading(String urlId) {
        Context ctx=getApplicationContext();
        boolean isDownloading=false;
        SharedPreferences prefs = ctx.getSharedPreferences("downloading_indicator", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        isDownloading = prefs.getBoolean(urlId, false);

        if (isDownloading)
        {
            Long lastmilliseconds = 0L;

            lastmilliseconds=prefs.getLong(urlId+"time",0);
            if (!(lastmilliseconds>0)) return false;
            Date last_date=new Date(lastmilliseconds);
            DateTime last_datevalue=new DateTime(last_date);
            int last_diffdays=0;
            DateTime current_datevalue=DateTime.now();
            // Counts whole days between the stored time and now. A marker set two or more days ago
            // is treated as stale, removed and reported as not downloading, so a run that never
            // cleared it does not block the page forever.
            last_diffdays = Days.daysBetween(last_datevalue, current_datevalue).getDays();
            if (last_diffdays >= 2)
            {
                clearDownloading(urlId);
                isDownloading = false;
            }
        }
        return isDownloading;
    }

    /**
     * Looks the id up in the JSON kept under downloadedurls, an object holding an array of objects
     * with a urlid field. A missing store or malformed JSON counts as not downloaded.
     */
    private boolean isDownloaded(String urlId) {
        Context ctx = getApplicationContext();
        SharedPreferences urlprefs = ctx.getSharedPreferences("downloadedurlprefs", Context.MODE_PRIVATE);
        String jsonstring = urlprefs.getString("downloadedurls", null);
        if (jsonstring == null) return false;
        JSONArray downloadedurls = null;
        try {
            JSONObject json = new JSONObject(jsonstring);
            downloadedurls = (JSONArray) json.get("downloadedurls");
            int l = downloadedurls.length();
            for (int i = 0; i < l; i++) {
                JSONObject dlobject = (JSONObject) downloadedurls.get(i);
                if (urlId.equals(dlobject.getString("urlid"))) {
                    return true;
                }
            }
        } catch (JSONException e) {
           
        }
        return false;
    }

    /**
     * Downloads are allowed unless the wifionly_download preference is set, in which case a Wi-Fi
     * connection is required.
     */
    private boolean isDownloadAllowed() {
        boolean allow=true;
        Boolean connected_required=false;
        Context context;

        context = getApplicationContext();

        SharedPreferences sharedprefs;
        sharedprefs = PreferenceManager.getDefaultSharedPreferences(context);

        connected_required=sharedprefs.getBoolean("wifionly_download", false);
        if (connected_required)
        {
            allow = isWifiConnected();
        }
        return allow;
    }

    private boolean isWifiConnected() {
        boolean wifiConnected=false;
        ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            wifiConnected = true;
        }
        return wifiConnected;
    }
    /**
     * Runs a non-forced full-page save for each entry, but only when the webview_download
     * preference is false. Entries lacking urlId, url or urlTitle throw and are skipped.
     */
    private void downloadUrls(JSONArray downloadedurls)
    {
        Context context = getApplicationContext();
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean webview_download = sharedpref.getBoolean("webview_download", true);

        int l = downloadedurls.length();
        for (int i = 0; i < l; i++) {
            JSONObject pageEntry = null;
            try {
                pageEntry = (JSONObject) downloadedurls.get(i);
                String urlId = (String) pageEntry.get("urlId");
                String urlUrl = (String) pageEntry.get("url");
                String urlTitle = pageEntry.getString("urlTitle");

                if (!webview_download)
                {
                    savePageWithAssets(new DownloadRequest(urlId, urlUrl,urlTitle, false));
                }
            } catch (Exception e) {
               
                continue;
            }
        }
    }

    /**
     * Appends the id to the downloaded list unless isDownloaded already finds it, and creates the
     * store on first use. commit writes synchronously; a JSON error drops the update silently.
     */
    private void markDownloaded(String urlId) {

        Context ctx = getApplicationContext();
        SharedPreferences urlprefs = ctx.getSharedPreferences("downloadedurlprefs", Context.MODE_PRIVATE);
        String jsonstring = urlprefs.getString("downloadedurls", null);
        JSONObject json = null;
        JSONArray downloadedurls=null;
        JSONObject dlobject = null;
        try {
            if (jsonstring != null) {
                json = new JSONObject(jsonstring);
                downloadedurls = (JSONArray) json.get("downloadedurls");
                if (!isDownloaded(urlId)) {
                    dlobject = new JSONObject().put("urlid", urlId);
                    downloadedurls.put(dlobject);
                }
            } else {
                json = new JSONObject();
                downloadedurls = new JSONArray();
                dlobject = new JSONObject().put("urlid", urlId);
                downloadedurls.put(dlobject);
            }
            json.put("downloadedurls", downloadedurls);
            Editor urleditor = urlprefs.edit();
            urleditor.putString("downloadedurls", json.toString());
            urleditor.commit();        

        } catch (JSONException e) {
            
        }
    }

    /**
     * Removes both the flag and the timestamp written by markDownloading, which frees the id for
     * the next run.
     */
    private void clearDownloading(String urlId)  {
        Context ctx=getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("downloading_indicator", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.remove(urlId);
        editor.remove(urlId+"time");
        editor.commit();
    }



    /**
     * Writes the bitmap to the id's directory as name plus extension, under the storage root from
     * StorageFiles, and creates the directory as needed. A .png is written as PNG, while .jpg,
     * .jpeg and .gif are written as JPEG. Quality 90 only affects JPEG, since PNG is lossless.
     */
    private boolean saveBitmap(Bitmap finalBitmap,String imgName,String urlId,String extension) {
        File file = null;

        boolean success = false;
        if (isNestedPath(urlId) || isNestedPath(imgName + extension)) return false;
        File root= StorageFiles.getStorageRoot(StorageFiles.getStorageLocation(getApplicationContext()),getApplicationContext());
        File dir = new File(root,urlId);
        dir.mkdirs();

        file = new File(dir, imgName + extension);
        OutputStream outputstream = null;
        try {

            outputstream =new FileOutputStream(file);
            if (extension.equals(".png")) finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputstream);
            else if (extension.equals(".jpeg") || extension.equals(".jpg") || extension.equals(".gif")) finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputstream);
            outputstream.flush();
            outputstream.close();
            success = true;
        } catch (Exception e) {
            // A failed write still closes the file.
            IOUtils.closeQuietly(outputstream);
            success = false;
        }
        return success;
    }

    /**
     * File names join id, count and extension: id 42, count 3 and .css give 423.css in the id's
     * directory. FileWriter replaces any existing file and uses the platform default charset.
     */
    private boolean writeTextFile(String content, String urlId,String extension, Integer filecount, int storagecode,Context context) {
        boolean success = false;
        File file = null;
        FileWriter fw = null;
        if (isNestedPath(urlId)) return false;
        file= StorageFiles.getOrCreateDir(urlId,storagecode,context);

        file = new File (file, urlId + String.valueOf(filecount) + extension);
        try {
            fw = new FileWriter(file);
            fw.append(content);
            success = true;
        }
        catch(IOException e) {
            success=false;
        }
        catch(Exception e) {
            success=false;
        }
        finally {
            if (fw !=null) {
                try {
                    fw.flush();
                } catch (IOException e) {
                    // A flush or close failure turns a successful write into false. The writer is
                    // closed all the same, so no file handle stays open.
                    IOUtils.closeQuietly(fw);
                    return false;
                }
            }
            if (fw !=null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    return false;
                }
            }

        }
        return success;

    }

    /**
     * True for dot names and for any name that is not a single path element, such as a/b, whose
     * last element b differs from the whole name; null gives false.
     */
    private static boolean isNestedPath(String name) {
        return name != null && (".".equals(name) || "..".equals(name) || !new File(name).getName().equals(name));
    }

    /**
     * Stores the flag under the id and the current time in milliseconds under the id plus time,
     * which isDownloading uses to expire stale markers.
     */
    private void markDownloading(String urlId) {

        Context ctx=getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("downloading_indicator", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(urlId, true);
        Date today = new Date(System.currentTimeMillis());
        editor.putLong(urlId + "time", today.getTime());
        editor.commit();
    }

    /**
     * Completion callbacks run on the main thread and need no work here.
     */
    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onSuccess() {

    }

    /**
     * Batch download of the cached page list, gated on the auto_download preference, a network
     * connection and the Wi-Fi rule. The parse of number_autodownload sits outside the try, so a
     * non-numeric value propagates to runTask and ends the task through onCancelled.
     */
    public void downloadAll() {
        Boolean auto_download = false;
        Boolean webview_download = true;
        Boolean isNetworkAvailable=false;
        Context context = getApplicationContext();
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(context);
        String numberAutodownload = sharedpref.getString("number_autodownload", "200");
        webview_download=sharedpref.getBoolean("webview_download", true);
        Integer task_num=Integer.valueOf(numberAutodownload);
        auto_download = sharedpref.getBoolean("auto_download", false);
        if (!auto_download) return;
        isNetworkAvailable = ArticleUtils.isNetworkAvailable(context);
        if  (!isNetworkAvailable) return;
        if (!isDownloadAllowed()) return;
        try {
            // The cache maps folder ids to page arrays under userurls and lists folder ids as keys
            // of folders. A missing or malformed cache ends the whole batch in the outer catch.
            SharedPreferences responsePrefs = context.getSharedPreferences("response", Context.MODE_PRIVATE);
            String jsonstring = responsePrefs.getString("psjson", null);
            JSONObject json = new JSONObject(jsonstring);
            JSONObject userurls = null;
            JSONObject folders = null;
            JSONArray unsortedurls=new JSONArray();
            JSONArray savedPages=new JSONArray();
            userurls = (JSONObject) json.get("userurls");
            folders = (JSONObject) json.get("folders");
            unsortedurls = (JSONArray) userurls.get("1");
            int l = unsortedurls.length();
            // The unsorted folder, key 1, is capped by number_autodownload: with the default 200
            // and 250 entries, only the first 200 are extracted.
            if (l > task_num) l = task_num;
            for (int i = 0; i < l; i++) {
                JSONObject pageEntry = null;
                try {
                    Object entry=unsortedurls.get(i);
                    if (!(entry==null) && entry instanceof JSONObject)
                    {
                        pageEntry = (JSONObject) entry;
                        String urlId = (String) pageEntry.get("urlId");
                        String urlUrl = (String) pageEntry.get("url");
                        String urlTitle = pageEntry.getString("urlTitle");
                        extractArticle(new DownloadRequest(urlId, urlUrl, urlTitle,false));
                        // Only entries whose extraction call returned normally are collected for
                        // the full-page pass.
                        savedPages.put(pageEntry);
                    }
                } catch (Exception e) {
                   
                    continue;
                }
            }

            Iterator<?> keys = folders.keys();
            String key=null;
            JSONArray pagesurl=new JSONArray();
            JSONObject pageEntry = null;
            while (keys.hasNext()) {
                key = (String) keys.next();
                // Other folders are visited only when userurls has a non-null entry for them, and
                // each one is capped at its first 20 pages.
                if ((!userurls.isNull(key)) && (!key.equals("1"))) {
                    pagesurl = (JSONArray) userurls.get(key);

                    l = pagesurl.length();
                    if (l > 20) l = 20;
                    for (int i = 0; i < l; i++) {
                        try {
                            Object entry=pagesurl.get(i);
                            if (!(entry==null) && entry instanceof JSONObject)
                            {
                                pageEntry = (JSONObject) entry;
                                String urlId = (String) pageEntry.get("urlId");
                                String urlUrl = (String) pageEntry.get("url");
                                String urlTitle = pageEntry.getString("urlTitle");
                                extractArticle(new DownloadRequest(urlId, urlUrl, urlTitle,false));
                                savedPages.put(pageEntry);
                            }
                        } catch (Exception e) {
                            
                            continue;
                        }
                    }
                }
            }
            // Full-page saves for the same capped pages of every folder.
            if (!webview_download)
            {
                downloadUrls(savedPages);
            }
        } catch (Exception e) {
           
        }
    }
    /**
     * The first parameter, read as a boolean, picks batch mode. Any other value requires a second
     * parameter holding JSON with a userurls array, whose pages are force-extracted and then
     * passed to downloadUrls.
     */
    @Override
    protected Void processInBackground(String... params) {
        Context context = getApplicationContext();
        Boolean download_all=Boolean.valueOf(params[0]);
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(context);
        String default_storage=sharedpref.getString("storage_location","1");

        // When external storage is chosen but not mounted, the preference is switched to internal
        // before any download, so later reads of it see the internal code.
        if (default_storage.equals(StorageLocation.EXTERNAL.getValue())) {
            if (!StorageFiles.isStorageMounted()) {
                sharedpref.edit().putString("storage_location", StorageLocation.INTERNAL.getValue()).commit();
            }
        }

        if (download_all) downloadAll();
        else {
            String json_text=params[1];
            if (!StringUtils.isEmpty(json_text)) {
                JSONObject json = null;
                JSONArray downloadedurls = null;
                try {
                    json = new JSONObject(json_text);
                    // Each entry is extracted inside its own catch, so one bad entry is skipped
                    // without stopping the rest.
                    downloadedurls = (JSONArray) json.get("userurls");

                    int l = downloadedurls.length();
                    for (int i = 0; i < l; i++) {
                        JSONObject pageEntry = null;
                        try {
                            pageEntry = (JSONObject) downloadedurls.get(i);
                            String urlId = (String) pageEntry.get("urlId");
                            String urlUrl = (String) pageEntry.get("url");
                            String urlTitle = pageEntry.getString("urlTitle");
                            extractArticle(new DownloadRequest(urlId, urlUrl, urlTitle,true));
                        } catch (Exception e) {
                          
                            continue;
                        }
                    }
                    // Full-page saves for these entries are not forced, unlike the extractions
                    // above.
                    downloadUrls(downloadedurls);
                } catch (Exception e) {
                   
                }
            }
        }
        return null;
    }


    /**
     * Saves only when external storage is mounted writable; a read-only or any other state returns
     * false without writing.
     */
    public boolean saveImage(Bitmap bitmap, String imgName,String urlId,String extension) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (saveBitmap(bitmap,imgName,urlId,extension)) return true;
            return false;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        } else {
            return false;
        }

    }
}
