/*
 * Fetches images from the media service over HTTP, caches them as files in the images directory
 * under the app's files directory, and turns cached files into Drawables sampled down toward the
 * screen width. Each image kind has public wrappers that build a service URL and a file-name
 * prefix, then call a shared core. getImageDrawable downloads on a cache miss and then decodes,
 * getImageForLocalStorage only decodes what is already cached, and loadImageDrawable only fills
 * the cache. They all rely on one path rule, images/<prefix><id>.bmp, which the existence checks,
 * random pickers and GetXFile lookups use too. getDrawableAsync answers from the cache at once or
 * hands the download to a background task whose callback runs on the main thread.
 */
package com.evdeto.backend;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;

import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class MediaBackend {
    /**
     * Every service URL in this class starts with this base. The wrappers append an endpoint path
     * and key=value segments, and downloadImageFromServer then appends the id and a completion
     * suffix.
     */
    public static final String baseMediaServiceUrl = NetworkTools.baseUrl + "/MediaService";

    /**
     * Number of download attempts made on a cache miss by getImageDrawable and loadImageDrawable;
     * with the value 1 each loop makes a single attempt.
     */
    static final Integer maxOfTriesToGetImage = 1;
    /**
     * Sentinel returned by downloadImageFromServer when no usable file was produced. It is
     * negative, so it cannot be mistaken for a byte count of a kept file.
     */
    static final Integer UNABLE_TO_GET_FILE_ERROR = -2;

    /**
     * Result of getRandomItem: drawable is null when no cached file matches and no fallback
     * resource is given, and menuItemId stays null whenever the fallback branch is taken.
     */
    public static class RandomItem {
        public Drawable drawable;
        public String menuItemId;
    }

    /**
     * Bundles the arguments of one cached-image request so a single object can pass through
     * AsyncDrawableTask's varargs and still reach both the downloading loader and the cache-only
     * loader with identical values.
     */
    static class ArgsPack {
        public String id;           // the id of the file
        public String url;          // the url for the server
        public String urlCompletion;// suffix appended to the url after the id
        public String filePrefix;   // the prefix for the file
        public Integer altImageRes; // alternative image resource

        public ArgsPack(String id, String url, String urlCompletion, String filePrefix, Integer altImageRes) {
            this.id = id;
            this.url = url;
            this.urlCompletion = urlCompletion;
            this.filePrefix = filePrefix;
            this.altImageRes = altImageRes;
        }

        /**
         * Full load: downloads into the cache if the file is missing, then decodes; this is the
         * call AsyncDrawableTask makes off the main thread.
         */
        public Drawable getImageDrawable() throws ServerException{
            return MediaBackend.getImageDrawable(id, url, urlCompletion, filePrefix, altImageRes);
        }

        /**
         * Decodes only an already cached file or returns the fallback resource, with no network
         * access, which is why getDrawableAsync can call it on the caller's thread.
         */
        public Drawable getImageFromLocalStorage() {
            return MediaBackend.getImageForLocalStorage(id, url, urlCompletion, filePrefix, altImageRes);
        }
    }

    /**
     * Used by getDrawableAsync on a cache miss: doInBackground downloads and decodes on a pool
     * thread, and onPostExecute hands the result, possibly null, to the callback on the main
     * thread.
     */
    static class AsyncDrawableTask extends AsyncTask<ArgsPack, Void, Drawable> {
        private DataRunnable<Drawable> runnable;

        public AsyncDrawableTask(DataRunnable<Drawable> runnable) {
            this.runnable = runnable;
        }

        @Override
        protected Drawable doInBackground(ArgsPack... params) {
            Drawable drawable = null;
            // Background priority plus one step more favourable, 10 + (-1) = 9, so the download
            // runs just above ordinary background work and below the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND
                    + Process.THREAD_PRIORITY_MORE_FAVORABLE);

            // Any exception from the download or decode, ServerException included, is dropped and
            // the callback receives null, so callers must treat null as no image.
            try {
                // Exactly one ArgsPack is expected; zero or several arguments, or a null callback,
                // skip the load and return null.
                if (params != null && params.length == 1 && runnable != null) {
                    drawable = params[0].getImageDrawable();
                }
            }
            catch (Exception e){}
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // setData comes before run so the callback reads this result; a null drawable is still
            // delivered.
            if (this.runnable != null) {
                this.runnable.setData(drawable);
                this.runnable.run();
            }
        }
    }

    /**
     * Writes the bitmap as PNG bytes to images/<fileName>.bmp. The .bmp extension is only the
     * cache naming, and BitmapFactory detects the format from the content. PNG is lossless, so the
     * quality 85 has no effect. Open and write errors are printed and swallowed, so the caller
     * cannot tell whether the file was written.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String fileName){
        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        // FileOutputStream does not create missing parent directories, so the images directory
        // must exist first; mkdirs does nothing when it already does.
        imagesDir.mkdirs();

        File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + fileName + ".bmp");

        if (file.exists()) //delete previous file if exists
            file.delete();
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the bitmap at images/profile.bmp, writes it again through saveProfilePictureToDisk,
     * then uploads that same path. The order matters because uploadProfilePicture only uploads
     * when the file already exists.
     */
    public static void saveProfileImageToFile(Bitmap bitmap){
        saveBitmapToFile(bitmap, "profile");
        try{
            MediaBackend.saveProfilePictureToDisk(bitmap);
            MediaBackend.uploadProfilePicture(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/profile.bmp");
        }catch (ServerException se) {
            se.printStackTrace();
        }
    }

    /**
     * Used from finally blocks after the normal close in the try. Closing a stream that is already
     * closed has no effect, so the double close is harmless; a failing close is printed, not
     * thrown.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads any URL to images/<fileName>.bmp and decodes it. Unlike downloadImageFromServer it
     * does not check the cache first, is not synchronized and does not compare lengths, so every
     * call overwrites the file. If the request fails, an earlier file with that name is still
     * decoded. Null is returned when no file exists or decoding runs out of memory.
     */
    public static Drawable downloadImageFromUrl(String url, String fileName) {
        Drawable retDrawable = null;
        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();
        InputStream input = null;
        OutputStream output = null;
        try {
            URL src = new URL(url);
            // A malformed URL throws MalformedURLException, an IOException, which lands in the
            // catch below; the decode step still runs afterwards.
            URLConnection connection = src.openConnection();
            connection.connect();

            // download the file
            input = new BufferedInputStream(connection
                    .getInputStream());
            output = new FileOutputStream(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + fileName + ".bmp");
            // Copies in 1 KB chunks. read returns how many bytes it filled, which may be fewer
            // than 1024, so only count bytes are written each time, and -1 ends the loop.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                output.flush();
            }
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(output);
            closeQuietly(input);
        }

        File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + fileName + ".bmp");

        if (file.exists()){
            // decode size of image only
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the header: with inJustDecodeBounds no pixels are allocated
            // and outWidth is filled in, or set to -1 when the file cannot be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // Get orig size of image
            int imageWidth = options.outWidth;
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            // The division is done on ints before the float conversion: a 3000 px image on a 1080
            // px screen gives 2, and a 1000 px image gives 0.
            float sizeRatio = (imageWidth / screenWidth);
            //Decode image to bitmap
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel and drops alpha, half the memory of ARGB_8888.
            ops.inPreferredConfig = Bitmap.Config.RGB_565;
            ops.inSampleSize = 1;
            // All three densities get the same truncated value, e.g. 2.75 becomes 2. Equal source
            // and target densities mean inScaled causes no density rescaling.
            ops.inDensity = (int) Resources.getSystem().getDisplayMetrics().density;
            ops.inScreenDensity = (int) Resources.getSystem().getDisplayMetrics().density;
            ops.inTargetDensity = (int) Resources.getSystem().getDisplayMetrics().density;
            ops.inScaled = true;
            // A ratio of 1 or more becomes the sample size: the 3000 px example gives inSampleSize
            // 2 and decodes about 1500 px wide, while smaller images keep 1 and decode at full
            // size.
            if (!(sizeRatio < 1.0)) ops.inSampleSize = Math.round(sizeRatio);
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), ops);
                // Create drawable from bitmap
                retDrawable = (Drawable) new BitmapDrawable(AppWrapper.getAppWrapper().getResources(), bitmap);
            }
            catch (OutOfMemoryError oe){
                // Catching the error lets one oversized image yield null instead of ending the
                // process.
                Tools.Log("getImageDrawable", "OutOfMemoryError! could not allocate bitmap!");
                retDrawable = null;
            }
        }

        return retDrawable;
    }

    /**
     * Synchronized on the class, so only one download runs at a time across all threads. Two
     * requests for the same id cannot write the same file at once. Returns the number of bytes
     * written (or the size of a file already cached), or UNABLE_TO_GET_FILE_ERROR when the file
     * is missing or was removed.
     */
    private synchronized static int downloadImageFromServer(String id, String url, String urlCompletion, String filePrefix){
        // The cache check comes first, so a file already present costs no request. Its size stands
        // in for the byte count, which is never the sentinel, so the callers' retry loops stop.
        File cached = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
        if (cached.exists()) return (int) cached.length();
        int fileLength = UNABLE_TO_GET_FILE_ERROR;
        long total = UNABLE_TO_GET_FILE_ERROR;
        // The id sits between the endpoint and urlCompletion, e.g. the charity URL plus "5" plus
        // "&businessId=7".
        String fullUrl = url + id + urlCompletion;
        // Any id containing "profile" is left out of the URL. getProfilePicture passes "profile"
        // with a URL that already names the user and business, so fullUrl is that URL unchanged.
        if (id.contains("profile")){
            fullUrl = url + urlCompletion;
        }
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection = (HttpURLConnection)new URL(fullUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            // getResponseCode sends the request and reads the status; only status 307 gets the
            // manual handling below, and any other status goes on to the body read.
            int responseCode = connection.getResponseCode();

            // if redirect
            if(responseCode == 307){
                // When a 307 carries a non-empty Location header, the connection is replaced by a
                // fresh one to that address; without one the original response is read.
                if (!Tools.isStringEmpty(connection.getHeaderField("Location"))){
                    connection.disconnect();
                    URL redirectUrl = new URL(connection.getHeaderField("Location"));
                    connection = (HttpURLConnection) redirectUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                }
            }

            // getContentLength is -1 when the server sends no length; the check after the copy
            // then sees a mismatch and deletes the file.
            fileLength = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
            byte data[] = new byte[1024];
            // total leaves the sentinel only once the output file is open. An IOException before
            // this point keeps it at -2, so a value of 0 or more implies the file was created.
            total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
                output.flush();
            }
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(output);
            closeQuietly(input);
            if (connection != null) connection.disconnect();
        }

        Tools.Log("downloadImageFromServer", String.format("%s (total: %s fileLength: %s)", fullUrl, total, fileLength));
        // Keeps the file only when the copied count equals the advertised length and that length
        // is non-zero. Example: 1024 advertised and 1024 copied returns 1024. If the stream fails
        // after 512 of 1024 bytes, the file is deleted and -2 returned. A failure before
        // connecting leaves both at -2, which passes this check and returns -2 with nothing
        // written.
        if ((fileLength != total) || (fileLength == 0)) {
            File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
            imagesDir.mkdirs();
            File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
            // With no file here, total was never reset from -2, so the sentinel is already in
            // place.
            if (file.exists()) {
                boolean isDel = file.delete();
                if (isDel){
                    if (fileLength == 0){
                        Tools.Log("downloadImageFromServer", "remove file because its length=0");
                    }
                    else{
                        Tools.Log("downloadImageFromServer", "remove file because of conflict length");
                    }
                }
                // The sentinel is returned whether or not the delete succeeded.
                total = UNABLE_TO_GET_FILE_ERROR;
            }
        }
        return (int)total;
    }

    /**
     * Fills the cache without decoding. On a miss it makes up to maxOfTriesToGetImage attempts and
     * stops at the first result that is not the sentinel. A cached file skips the network
     * entirely.
     */
    private static void loadImageDrawable(String id, String url, String urlCompletion, String filePrefix, Integer altImageRes) throws ServerException{

        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File imageFile = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
        Tools.Log("loadImageDrawable", AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
        if (!imageFile.exists()) {
            for (int ind = 0; ind < maxOfTriesToGetImage; ind++){
                Integer res = downloadImageFromServer(id, url, urlCompletion, filePrefix);
                // intValue compares the numbers; != between two Integer objects would compare
                // references.
                if (res.intValue() != UNABLE_TO_GET_FILE_ERROR.intValue()) break;
            }
        }
    }

    /**
     * Only tests for images/<filePrefix><id>.bmp; it neither downloads nor decodes, and it creates
     * the images directory as a side effect.
     */
    static boolean isImageForLocalStorageExist(String id, String filePrefix){
        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File imageFile = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
        return imageFile.exists();
    }

    /**
     * Cache-only counterpart of getImageDrawable: decodes images/<filePrefix><id>.bmp with the
     * same screen-width sampling. When no file exists it returns altImageRes as a drawable, or
     * null without one. Unlike getImageDrawable, a file that cannot be decoded is neither deleted
     * nor replaced by the fallback.
     */
    private static Drawable getImageForLocalStorage(String id, String url, String urlCompletion, String filePrefix, Integer altImageRes){

        Drawable retDrawable = null;

        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
        Tools.Log("getImageDrawable", AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
        if (file.exists()) {
            // decode size of image only
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // Get orig size of image
            int imageWidth = options.outWidth;
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            // For example, 2160 / 1080 gives 2 and sample size 2, while 1079 / 1080 gives 0 and
            // leaves sample size 1.
            float sizeRatio = (imageWidth / screenWidth);
            //Decode image to bitmap
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inPreferredConfig = Bitmap.Config.RGB_565;
            ops.inSampleSize = 1;
            ops.inDensity = (int) Resources.getSystem().getDisplayMetrics().density;
            ops.inScreenDensity = (int) Resources.getSystem().getDisplayMetrics().density;
            ops.inTargetDensity = (int) Resources.getSystem().getDisplayMetrics().density;
            ops.inScaled = true;
            if (!(sizeRatio < 1.0)) ops.inSampleSize = Math.round(sizeRatio);

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), ops);
                // Create drawable from bitmap
                retDrawable = (Drawable) new BitmapDrawable(AppWrapper.getAppWrapper().getResources(), bitmap);
            }
            catch (OutOfMemoryError oe){
                Tools.Log("getImageDrawable", "OutOfMemoryError! could not allocate bitmap!");
                retDrawable = null;
            }
        }
        else if (altImageRes!=null){
            if(android.os.Build.VERSION.SDK_INT >= 21) {
                retDrawable = AppWrapper.getAppWrapper().getResources().getDrawable(altImageRes, AppWrapper.getAppWrapper().getTheme());
            } else {
                retDrawable = AppWrapper.getAppWrapper().getResources().getDrawable(altImageRes);
            }
        }

        return retDrawable;
    }

    /**
     * Main loader: download on a cache miss, decode with sampling, and fall back to altImageRes
     * when no file is left. Returns null when there is no file and no fallback, or when decoding
     * runs out of memory.
     */
    private static Drawable getImageDrawable(String id, String url, String urlCompletion, String filePrefix, Integer altImageRes) throws ServerException{

        Drawable retDrawable = null;

        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
        Tools.Log("getImageDrawable", AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + id + ".bmp");
        // exists() is asked again on the same File further down, so a file written by this
        // download loop is seen by the decode step.
        if (!file.exists()) {
            for (int ind = 0; ind < maxOfTriesToGetImage; ind++){
                Integer res = downloadImageFromServer(id, url, urlCompletion, filePrefix);
                if (res.intValue() != UNABLE_TO_GET_FILE_ERROR.intValue()) break;
            }
        }

        if (file.exists()) {
            // decode size of image only
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            // Get orig size of image
            int imageWidth = options.outWidth;
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            float sizeRatio = (imageWidth / screenWidth);
            //Decode image to bitmap
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inPreferredConfig = Bitmap.Config.RGB_565;
            ops.inSampleSize = 1;
            ops.inDensity = (int) Resources.getSystem().getDisplayMetrics().density;
            ops.inScreenDensity = (int) Resources.getSystem().getDisplayMetrics().density;
            ops.inTargetDensity = (int) Resources.getSystem().getDisplayMetrics().density;
            ops.inScaled = true;
            if (!(sizeRatio < 1.0)) ops.inSampleSize = Math.round(sizeRatio);

            try {
                // A null bitmap means the cached bytes are not a decodable image. Deleting the
                // file lets the fallback below apply on this call and makes the next call download
                // again.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), ops);
                // Create drawable from bitmap
                if (bitmap != null)
                    retDrawable = (Drawable) new BitmapDrawable(AppWrapper.getAppWrapper().getResources(), bitmap);
                else
                    file.delete();
            }
            catch (OutOfMemoryError oe){
                Tools.Log("getImageDrawable", "OutOfMemoryError! could not allocate bitmap!");
                retDrawable = null;
            }
        }
        // Checked after decoding so it also covers a file just deleted as undecodable. When
        // decoding failed for memory, the file still exists and null is returned.
        if (!file.exists() && altImageRes!=null){
            if(android.os.Build.VERSION.SDK_INT >= 21) {
                retDrawable = AppWrapper.getAppWrapper().getResources().getDrawable(altImageRes, AppWrapper.getAppWrapper().getTheme());
            } else {
                retDrawable = AppWrapper.getAppWrapper().getResources().getDrawable(altImageRes);
            }
        }

        return retDrawable;
    }

    /**
     * Picks a cached file whose name starts with filePrefix, uniformly at random, and recovers the
     * id from its name, e.g. MI_42.bmp gives "42". replace removes every occurrence, so an id that
     * itself contains the prefix or ".bmp" comes back shortened.
     */
    private static RandomItem getRandomItem(final String filePrefix, final Integer altImageRes){
        RandomItem ret = new RandomItem();

        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        Tools.Log("getRandomImage", AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + "*.bmp");

        // listFiles returns null when the directory cannot be listed, and the next check covers
        // that as well as an empty match.
        final File[] listFiles = imagesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(filePrefix);
            }
        });

        if ((listFiles != null) && (listFiles.length > 0)) {
            Random rand = new Random();
            // nextInt(n) yields 0 to n-1, so the index is in range whenever the array is
            // non-empty.
            File randomFile = listFiles[rand.nextInt(listFiles.length)];
            ret.menuItemId = randomFile.getName().replace(filePrefix, "").replace(".bmp", "");

            // createFromPath decodes at full size, without the sampling and RGB_565 settings used
            // by getImageDrawable.
            ret.drawable = Drawable.createFromPath(randomFile.getPath());
        }
        else if (altImageRes != null){
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ret.drawable = AppWrapper.getAppWrapper().getResources().getDrawable(altImageRes, AppWrapper.getAppWrapper().getTheme());
            } else {
                ret.drawable = AppWrapper.getAppWrapper().getResources().getDrawable(altImageRes);
            }
        }

        return ret;
    }

    /**
     * Same random selection as getRandomItem, but it returns only the drawable, without the id.
     */
    private static Drawable getRandomImageDrawable(final String filePrefix, final Integer altImageRes){
        Drawable retDrawable = null;

        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        Tools.Log("getRandomImage", AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + filePrefix + "*.bmp");

        final File[] listFiles = imagesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(filePrefix);
            }
        });

        if ((listFiles != null) && (listFiles.length > 0)) {
            Random rand = new Random();
            File randomFile = listFiles[rand.nextInt(listFiles.length)];

            retDrawable = Drawable.createFromPath(randomFile.getPath());
        }
        else if (altImageRes != null){
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                retDrawable = AppWrapper.getAppWrapper().getResources().getDrawable(altImageRes, AppWrapper.getAppWrapper().getTheme());
            } else {
                retDrawable = AppWrapper.getAppWrapper().getResources().getDrawable(altImageRes);
            }
        }

        return retDrawable;
    }

    /**
     * Cache-only menu item image under prefix MI_. The file name holds only the prefix and id, so
     * the business id shapes a URL this path never requests. Any exception is printed and null
     * returned.
     */
    public static Drawable GetMenuItemDrawableLocal(String menuItemId, String businessId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageForLocalStorage(menuItemId,  baseMediaServiceUrl + "/getMenuItemImage/businessId=" + businessId + "&menuItemId=", "", "MI_", null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * For id "42" and business "7" a miss requests baseMediaServiceUrl +
     * "/getMenuItemImage/businessId=7&menuItemId=42" and caches images/MI_42.bmp. Exceptions are
     * caught inside, so null comes back rather than a ServerException.
     */
    public static Drawable GetMenuItemDrawable(String menuItemId, String businessId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageDrawable(menuItemId,  baseMediaServiceUrl + "/getMenuItemImage/businessId=" + businessId + "&menuItemId=", "", "MI_", null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * True when images/MI_<menuItemId>.bmp exists.
     */
    public static boolean isMenuItemDrawableLocalExist(String menuItemId){
        return isImageForLocalStorageExist(menuItemId, "MI_");
    }

    /**
     * Same as the two-argument cache-only form, with the business id taken from
     * Tools.getBusinessId().
     */
    public static Drawable GetMenuItemDrawableLocal(String menuItemId) {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageForLocalStorage(menuItemId,  baseMediaServiceUrl + "/getMenuItemImage/businessId=" + Tools.getBusinessId() + "&menuItemId=", "", "MI_", null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * Download-on-miss form using the current business id. A file already cached for this
     * menuItemId is returned whatever business it was fetched for.
     */
    public static Drawable GetMenuItemDrawable(String menuItemId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageDrawable(menuItemId,  baseMediaServiceUrl + "/getMenuItemImage/businessId=" + Tools.getBusinessId() + "&menuItemId=", "", "MI_", null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * Prefetch only: fills images/MI_<id>.bmp when it is missing and returns nothing. Callers
     * decode later through the cache-only or downloading getters.
     */
    public static void LoadMenuItemDrawable(String menuItemId, String businessId) throws ServerException {
        try {
            try {
                loadImageDrawable(menuItemId,  baseMediaServiceUrl + "/getMenuItemImage/businessId=" + businessId + "&menuItemId=", "", "MI_", null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
    }

    /**
     * A random cached menu item. No fallback resource is passed, so both fields stay null when
     * nothing is cached.
     */
    public static RandomItem GetRandomItem() {
        return getRandomItem("MI_", null);
    }

    /**
     * A random cached menu-item drawable, or null when nothing with prefix MI_ is cached.
     */
    public static Drawable GetRandomMenuItemDrawable(){
        return getRandomImageDrawable("MI_", null);
    }

    /**
     * Message images use an empty prefix, so they live at images/<messageId>.bmp, the same path
     * GetMessageFile checks. The launcher icon is the fallback, so a missing download still yields
     * a drawable.
     */
    public static Drawable GetMessageDrawable(String messageId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageDrawable(messageId, baseMediaServiceUrl +"/getMessagePicture/messageId=", "", "", R.drawable.ic_launcher);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * True when images/CP_<couponId>.bmp exists.
     */
    public static boolean isCouponDrawableLocalExist(String couponId){
        return isImageForLocalStorageExist(couponId, "CP_");
    }

    /**
     * Cache-only coupon image with coupon_bg as the fallback, so a non-null drawable comes back
     * when no file is cached.
     */
    public static Drawable getCouponDrawableLocal(String couponId) {
        Drawable imageForLocalStorage = null;
        try {
            try {
                imageForLocalStorage = getImageForLocalStorage(couponId, baseMediaServiceUrl + "/getCouponBackgroundImage/businessId=" + Tools.getBusinessId() + "&couponId=", "", "CP_", R.drawable.coupon_bg);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return imageForLocalStorage;

    }

    /**
     * Coupon image with a download on a miss, falling back to coupon_bg when no file results.
     */
    public static Drawable getCouponDrawable(String couponId) throws ServerException {
        Drawable imageDrawable = null;
        try {
            try {
                imageDrawable = getImageDrawable(couponId, baseMediaServiceUrl + "/getCouponBackgroundImage/businessId=" + Tools.getBusinessId() + "&couponId=", "", "CP_", R.drawable.coupon_bg);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return imageDrawable;
    }

    /**
     * When the coupon file is already cached, the callback runs before this method returns, on the
     * calling thread. Otherwise it runs later on the main thread.
     */
    public static void getCouponDrawableAsync(String couponId,  DataRunnable<Drawable> runnable){
        ArgsPack args = new ArgsPack(couponId, baseMediaServiceUrl + "/getCouponBackgroundImage/businessId=" + Tools.getBusinessId() + "&couponId=", "", "CP_", R.drawable.coupon_bg);
        getDrawableAsync(args, runnable);
    }

    /**
     * Cache-only branch image under prefix BR_, with the current business id in a URL this path
     * does not request.
     */
    public static Drawable GetBranchDrawableLocal(String branchId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageForLocalStorage(branchId, baseMediaServiceUrl + "/getBranchLocationImage/businessId=" + Tools.getBusinessId() + "&branchId=", "", "BR_", null);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * Branch image with a download on a miss and no fallback, so null is returned when the
     * download fails.
     */
    public static Drawable GetBranchDrawable(String branchId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageDrawable(branchId, baseMediaServiceUrl + "/getBranchLocationImage/businessId=" + Tools.getBusinessId() + "&branchId=", "", "BR_", null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * True when images/BR_<branchId>.bmp exists.
     */
    public static boolean isBranchDrawableLocalExist(String branchId){
        return isImageForLocalStorageExist(branchId, "BR_");
    }

    /**
     * Cache-only branch image; the business id affects only the URL, not the cache file name.
     */
    public static Drawable GetBranchDrawableLocal(String branchId, String businessId) {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageForLocalStorage(branchId, baseMediaServiceUrl + "/getBranchLocationImage/businessId=" + businessId + "&branchId=", "", "BR_", null);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * Same as the one-argument download form, but the request names the given business id.
     */
    public static Drawable GetBranchDrawable(String branchId, String businessId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageDrawable(branchId, baseMediaServiceUrl + "/getBranchLocationImage/businessId=" + businessId + "&branchId=", "", "BR_", null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * Cache-only category image under prefix MC_; any exception is printed and null returned.
     */
    public static Drawable GetCategoryDrawableLocal(String categoryId, String businessId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageForLocalStorage(categoryId,  baseMediaServiceUrl + "/getCategoryImage/businessId=" + businessId + "&categoryId=", "", "MC_", null);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * True when images/MC_<categoryId>.bmp exists.
     */
    public static boolean isCategoryDrawableLocalExist(String categoryId){
        return isImageForLocalStorageExist(categoryId, "MC_");
    }

    /**
     * Prefetch of a category image. Unlike the menu-item prefetch this has no catch, so runtime
     * exceptions from the download path reach the caller.
     */
    public static void loadCategoryDrawable(String categoryId, String businessId) throws ServerException {
        loadImageDrawable(categoryId,  baseMediaServiceUrl + "/getCategoryImage/businessId=" + businessId + "&categoryId=", "", "MC_", null);
    }

    /**
     * Category image with a download on a miss, e.g.
     * ".../getCategoryImage/businessId=7&categoryId=3", cached as MC_3.bmp.
     */
    public static Drawable GetCategoryDrawable(String categoryId, String businessId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageDrawable(categoryId,  baseMediaServiceUrl + "/getCategoryImage/businessId=" + businessId + "&categoryId=", "", "MC_", null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * Cache-only category image using the current business id.
     */
    public static Drawable GetCategoryDrawableLocal(String categoryId) {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageForLocalStorage(categoryId,  baseMediaServiceUrl + "/getCategoryImage/businessId=" + Tools.getBusinessId() + "&categoryId=", "", "MC_", null);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * Category image with a download on a miss, using the current business id.
     */
    public static Drawable GetCategoryDrawable(String categoryId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageDrawable(categoryId,  baseMediaServiceUrl + "/getCategoryImage/businessId=" + Tools.getBusinessId() + "&categoryId=", "", "MC_", null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

   /**
    * Here the id sits in the middle and the business id goes in urlCompletion:
    * "charityId=5&businessId=7", cached as images/CH_5.bmp.
    */
   public static Drawable GetCharityDrawable(String charityId) throws ServerException {
        Drawable drawable = null;
        try {
            try {
                drawable = getImageDrawable(charityId, baseMediaServiceUrl + "/getCharityImage/charityId=", "&businessId=" + Tools.getBusinessId(), "CH_", null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        finally {
        }
        return drawable;
    }

    /**
     * Writes PNG bytes to images/profile.bmp, the same file getProfilePicture reads and the
     * "profile" download path fills. Any failure is logged, not thrown.
     */
    public static void saveProfilePictureToDisk(Bitmap bitmap) throws ServerException {
        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File imageFile = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/profile.bmp");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Tools.Log(e);
        }
    }

    /**
     * Returns the cached profile file decoded at full size, or downloads it through
     * getImageDrawable with id "profile" and an empty prefix. The download therefore lands in that
     * same images/profile.bmp, and the result is null when it fails.
     */
    public static Drawable getProfilePicture() throws ServerException {
        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/profile.bmp");

        Drawable retDrawable = null;
        if (file.exists())
            retDrawable = Drawable.createFromPath(file.getPath());
        else
            retDrawable = getImageDrawable("profile", baseMediaServiceUrl + "/getUserProfileImage/userId=" + Tools.getUserId() + "&businessId=" + Tools.getBusinessId(), "", "", null);

        return retDrawable;
    }

    /**
     * Returns the cached message file, or null. It never downloads, so callers get null until a
     * getter has filled the cache.
     */
    public static File GetMessageFile(String messageId){
        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + messageId + ".bmp");
        Tools.Log("GetMessageFile", AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/" + messageId + ".bmp");
        if (!file.exists())
            file = null;

        return file;
    }
    /**
     * Same lookup as GetMessageFile for the BR_ prefix: the file when cached, otherwise null.
     */
    public static File GetBranchFile(String branchId){
        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/BR_" + branchId + ".bmp");
        Tools.Log("GetBranchFile", AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/BR_" + branchId + ".bmp");
        if (!file.exists())
            file = null;

        return file;
    }

    /**
     * Same lookup for the CP_ prefix: the file when cached, otherwise null.
     */
    public static File GetCouponFile(String couponId){
        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/CP_" + couponId + ".bmp");
        Tools.Log("GetCouponFile", AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/CP_" + couponId + ".bmp");
        if (!file.exists())
            file = null;

        return file;
    }
    /**
     * Same lookup for the MC_ prefix: the file when cached, otherwise null.
     */
    public static File GetCategoryFile(String categoryId){
        File imagesDir = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images");
        imagesDir.mkdirs();

        File file = new File(AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/MC_" + categoryId + ".bmp");
        Tools.Log("GetCategoryFile", AppWrapper.getAppWrapper().getFilesDir().getPath() + "/images/MC_" + categoryId + ".bmp");
        if (!file.exists())
            file = null;

        return file;
    }

    /**
     * Uploads the file as a multipart part named "file" to the user profile endpoint on a new
     * thread and returns at once. It does nothing when the path is missing or names a directory,
     * and upload errors are only logged, so the caller never learns the outcome.
     */
    public static void uploadProfilePicture(final String pathToFile) {
        final File fileToUpload = new File(pathToFile);
        if ((fileToUpload.exists()) && (fileToUpload.isFile())) {
            Runnable uploadTask = new Runnable() {
                @Override
                public void run() {
                    // The same priority as AsyncDrawableTask, 9, just above ordinary background
                    // work.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND
                            + Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    try {
                        NetworkTools.MultipartUtility util = new NetworkTools.MultipartUtility(baseMediaServiceUrl + "/uploadUserProfileImage/userId=" + Tools.getUserId() + "&businessId=" + Tools.getBusinessId(), "UTF-8");
                        util.addFilePart("file", fileToUpload);
                        util.finish();
                    } catch (Exception e) {
                        Tools.Log(e);
                    }
                }
            };
            new Thread(uploadTask).start();
        }
    }

    /**
     * Answers synchronously from the cache when images/<prefix><id>.bmp exists. Otherwise it runs
     * AsyncDrawableTask on the app's shared cached thread pool, where many tasks may wait but
     * downloadImageFromServer's class lock lets only one transfer proceed at a time. A null args
     * or callback makes it do nothing, so the callback is never called.
     */
    private static void getDrawableAsync(ArgsPack args, DataRunnable<Drawable> runnable){
        if ((args != null) && (runnable != null)) {
            if (isImageForLocalStorageExist(args.id, args.filePrefix)) {
                runnable.setData(args.getImageFromLocalStorage());
                runnable.run();
            } else {
                new AsyncDrawableTask(runnable).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), args);
            }
        }
    }
}
