/*
 * Downloads files over HTTP on AsyncTask worker threads and tracks each running task in a map
 * keyed by its request URL, so callers can ask whether a URL is downloading, cancel it, or cancel
 * everything. startDownload must register a task before running it, and the task's onPostExecute
 * or onCancelled removes it again. Targets ending in .png, .jpeg or .jpg are fetched whole into
 * memory, written straight to the target, and copied to the gallery and an app skins folder. Other
 * files stream into a cache temp file, are moved to the target, and are checked against an MD5
 * hash or the "PASS" marker. Progress and results go to one primary listener, filtered by
 * listenerKeys, and to every registered adapter listener.
 */
package com.taldarel.mcpeaddons;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;

import com.taldarel.mcpeaddons.event.EventManager;
import com.taldarel.mcpeaddons.addonlist.AddonListAdapter;
import utils.AnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class DownloadManager {
    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static DownloadManager instance;
    /**
     * Adapter listeners keyed by adapter reference. Add and remove build a new map and swap it in
     * rather than changing the current one in place.
     */
    private Map<Object,DownloadListener> adapterListeners = null;
    /**
     * Maps each download URL to a small map that holds its DownloadTask under the key "task".
     * Entries are added in startDownload and removed on cancel, completion or a failed start.
     */
    private HashMap tasks;
    /**
     * URLs for which the primary listener receives progress and success callbacks. Failure and
     * cancel callbacks reach the listener without this filter.
     */
    private ArrayList<String> listenerKeys = null;
    private Context context;
    /**
     * Single primary listener shared by all tasks. Each startDownload and setListener overwrites
     * it, and reset clears it. Tasks read it when they call back, not when they start.
     */
    private DownloadListener listener;
    private SharedPreferences prefs;


    /**
     * A step of -1 signals a failed or cancelled download. Other steps are percentages that only
     * increase for a given task.
     */
    public interface DownloadListener {
        void onDownloadResult(boolean isSuccess, String url, String url_local, String label);
        void onDownloadProgress(String url, String label, Integer step);
    }

    /**
     * Only getInstance calls this. The app context keeps the manager free of any Activity. The
     * StrictMode call installs an empty VM policy, replacing whatever policy was set before.
     */
    public DownloadManager(){

        context = Application.getAppContext();
        tasks = new HashMap();
        listenerKeys = new ArrayList<String>();

        prefs = context.getSharedPreferences(
                "PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

        // default VM policy without any detection
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
    }

    /**
     * From Honeycomb on, the task runs on the shared thread pool so several downloads can run at
     * once instead of queuing on the default serial executor. Returns false when the pool rejects
     * the task or execution throws for another reason, such as a task that was already started.
     * startDownload relies on this result.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T>  boolean executeTask(AsyncTask<T, ?, ?> task,
                                                   T... params) {

        try{

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            else
                task.execute(params);

        } catch (RejectedExecutionException rejectedExec) {
            rejectedExec.printStackTrace();
            return false;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

/**
 * Returns null when the entry has no "task" key or holds something other than a DownloadTask.
 */
private DownloadTask taskFromMap(Map map){

    if(map.containsKey("task") && (map.get("task") instanceof DownloadTask)){
        return (DownloadTask)map.get("task");
    }

    return null;
}

    /**
     * Returns null when the URL has no entry in tasks.
     */
    private DownloadTask getTask(String url){

       DebugLog.logWarn(DebugLog.callerTag(),"Check Download Get key " + url);

        DebugLog.logWarn(DebugLog.callerTag(),"Check Download Get " + tasks + ":::::" + tasks.get(url));

        if(tasks.get(url) != null){
            DebugLog.logWarn(DebugLog.callerTag(),"Check Download Exist " + tasks.get(url));

           return taskFromMap((Map)tasks.get(url));
        }

        return null;

    }

    /**
     * Cancels every registered task with interruption, deletes each task's target file, and
     * removes its entry through the iterator, which avoids a ConcurrentModificationException. Each
     * entry is handled in its own try, so one failure does not stop the loop.
     */
    public void cancelAll(){
        HashMap currentTasks = tasks;
        if(currentTasks != null){
            Iterator iterator = currentTasks.entrySet().iterator();
            while(iterator.hasNext()){
                try {
                    DownloadTask task = getTask(String.valueOf(((Map.Entry) iterator.next()).getKey()));
                    if(task != null){
                        task.cancel(true);
                        DebugLog.logWarn(DebugLog.callerTag(),"Destroy Activity Cancel Task");
                        File target = new File(task.targetPath);
                        if(target.exists()){
                            target.delete();
                        }
                    }
                    iterator.remove();
                }catch(Exception e){
                    e.printStackTrace();
                    DebugLog.logWarn(DebugLog.callerTag(),"CANCEL ALL");
                }
            }
        }
        // A fresh map drops any entry left behind because an exception came before
        // iterator.remove(). Later onCancelled calls remove their URL from this new map, which has
        // no effect.
        tasks = new HashMap();
    }



    /**
     * Uses mkdir, not mkdirs, because the parent is the app files directory. The path is returned
     * even if the directory could not be created.
     */
    public String getFilesSubdir(Context context,String subfolder) {
        File fileSubFolder = new File(context.getFilesDir(), subfolder);
        if (!fileSubFolder.exists()) {
            fileSubFolder.mkdir();
        }
        return fileSubFolder.getAbsolutePath();
    }

    /**
     * Synchronized so two threads calling at the same time cannot each create an instance.
     */
    public static synchronized DownloadManager getInstance(){
        if(instance == null){
            instance = new DownloadManager();
        }
        return  instance;
    }

    /**
     * Copies inputPath into outputPath + inputFile. Errors are only logged, so the caller cannot
     * tell whether the copy happened.
     */
    private static void copyFile(String inputPath, String inputFile, String outputPath) {

        try {
            //create output directory if it doesn't exist
            File dir = new File (outputPath);
            if (!dir.exists())
            {
                dir.mkdirs();
            }


            InputStream in = new FileInputStream(inputPath);

            File target = new File(outputPath, inputFile);
            if(target.exists()){
                target.delete();
            }
            // Built by plain string concatenation, so outputPath must end with a separator.
            // copyToPublicStorage passes folder + "/".
            OutputStream out =  new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;


        }  catch (FileNotFoundException fnfe1) {
            DebugLog.logError(DebugLog.callerTag(),fnfe1.getMessage());
        }  catch (Exception e) {
            DebugLog.logError(DebugLog.callerTag(),e.getMessage());
        }

    }


    /**
     * Moves by copying bytes and then deleting the source, not by renaming. Errors are logged and
     * not thrown, so doInBackground still returns null. onPostExecute's existence and hash checks
     * then decide the outcome.
     */
    private static void moveFile(File src, File dst) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            if(dst.exists()){
                dst.delete();
            }
            // The destination is deleted and recreated empty before copying, so a failed copy
            // leaves an empty or partial file rather than old contents.
            dst.createNewFile();
            inStream = new FileInputStream(src);

            outStream = new FileOutputStream(dst);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, read);
            }
            inStream.close();
            inStream = null;

            // write the output file
            outStream.flush();
            outStream.close();
            outStream = null;

            // The source is deleted only after the whole copy has been written and closed.
            src.delete();

        }  catch (FileNotFoundException fnfe1) {
            DebugLog.logError(DebugLog.callerTag(),fnfe1.getMessage());
        }  catch (Exception e) {
            DebugLog.logError(DebugLog.callerTag(),e.getMessage());
        }

    }



    /**
     * Copies into the app-private files subfolder "MCPEAddons", named after the last path segment.
     * For "/a/b/skin.png", lastIndexOf gives the last slash, substring yields "/skin.png", and
     * replace leaves "skin.png". A path with no slash makes substring(-1) throw.
     */
    public String copyToPublicStorage(String filePath){

        File fileSub = new File(Application.getAppContext().getFilesDir(), "MCPEAddons");
        if (!fileSub.exists()) {
            fileSub.mkdir();
        }

        int dirIdx = filePath.lastIndexOf("/");
        String imgName = filePath.substring(dirIdx).replace("/","");

        String folder = fileSub.getAbsolutePath();

        File copy = new File(folder,imgName);
        // An existing file of the same name is reused as is, so a changed source with the same
        // name is not copied again.
        if(copy.exists()){
            DebugLog.logWarn(DebugLog.callerTag(),"Copy To Public Storage : Exist : " + copy.getAbsolutePath());
            return copy.getAbsolutePath();
        }

        DownloadManager.copyFile(filePath,imgName,folder + "/");
        DebugLog.logWarn(DebugLog.callerTag(),"Copy To Public Storage : " + filePath + " :: " +folder + "/" + imgName);
        return folder + "/" + imgName;
    }

    public String buildDownloadPath(Context context,String key,String url){

        String path = getFilesSubdir(context,"Download");

        int dirIdx = url.lastIndexOf("/");
        String fileName = url.substring(dirIdx).replace("/","");
        if(!path.endsWith("/")){
            path += "/";
        }

        path += "/" + key + "/";

        File fd = new File(path);
        if(!fd.exists()){
            fd.mkdirs();
        }

        return  path  + fileName;
    }

    /**
     * Returns false for null input or while the URL's task is still downloading. Otherwise it
     * checks for a file directly in Download and then under the key folder. Only existence is
     * checked, not the hash. The call to buildDownloadPath creates the key folder even when
     * nothing was downloaded.
     */
    public  boolean isDownloaded(Context context,String key,String url){

        if(key == null){
            return false;
        }

        if(url == null){
            return  false;
        }

        if(isDownloading(url)){
            return false;
        }

        String path = getFilesSubdir(context,"Download");

        int dirIdx = url.lastIndexOf("/");
        String fileName = url.substring(dirIdx).replace("/","");

        DebugLog.logWarn(DebugLog.callerTag(),"DOWNLOADED] " + fileName);
        File f =new File(path,fileName);
        if(f.exists()){
            return true;
        }

        String dPath = buildDownloadPath(context,key,url);

        File f2 =new File(dPath);

        if(f2.exists()){
            return  true;
        }

        return  false;
    }

    /**
     * True only while a registered task has its downloading flag set. onPreExecute sets the flag,
     * and onPostExecute or onCancelled clears it.
     */
    public boolean isDownloading(String url){

        DownloadTask task = getTask(url);
        DebugLog.logWarn(DebugLog.callerTag(),"Check Downloading " + task + " [" + url);
        if(task != null){
            DebugLog.logWarn(DebugLog.callerTag(),"Check Downloading downloading " + task.downloading);
            return task.downloading;
        }
        return  false;
    }


    /**
     * Looks only at the keyed path from buildDownloadPath, not the flat Download location that
     * isDownloaded also accepts. Returns true whenever the file existed, whatever delete returns.
     */
    public boolean deleteDownload(Context context,String key,String url){


        String path = buildDownloadPath(context,key,url);

        if(path == null){
            return  false;
        }

        File f =new File(path);
        if(f.exists()){
            f.delete();
            return true;
        }

        return  false;
    }


    /**
     * Clears only the primary listener and its key filter. Adapter listeners stay registered.
     */
    public void reset(){
        listenerKeys =new ArrayList<String>();
        listener = null;
        DebugLog.logWarn(DebugLog.callerTag(),"Reset Download Listener " + listenerKeys);
    }

    /**
     * Copies the URL list, so later changes to the caller's list do not affect filtering. A null
     * list throws.
     */
    public void setListener(List<String> urls,DownloadListener listener){
        listenerKeys = new ArrayList<String>(urls);
        this.listener = listener;
        DebugLog.logWarn(DebugLog.callerTag(),"Set Download Listener + " + listenerKeys);
    }

    /**
     * A null listener is ignored. Registering the same adapter again replaces its earlier
     * listener.
     */
    public void addAdapterListener(AddonListAdapter reference,DownloadListener listener){

        if(listener == null)
            return;

        Map<Object,DownloadListener> tmpMap = new HashMap<Object,DownloadListener>();

        if(adapterListeners != null){
            tmpMap.putAll(adapterListeners);
        }

        tmpMap.put(reference,listener);

        adapterListeners  = tmpMap;

        DebugLog.logWarn(DebugLog.callerTag(),"Set Download Listener for adapter + " + reference);


    }

    /**
     * Has no effect when no adapter has ever registered or the reference is not present.
     */
    public void removeAdapterListener(AddonListAdapter reference){

        if(adapterListeners == null)
            return;

        Map<Object,DownloadListener> tmpMap = new HashMap<Object,DownloadListener>(adapterListeners);

        tmpMap.remove(reference);

        adapterListeners  = tmpMap;
    }

    // downloadUrl : url to fetch
    // targetPath : where the finished file is stored
    public boolean startDownload(String downloadUrl,String targetPath,String hash,String label,DownloadListener downloadListener){

        // The task constructor runs here on the calling thread: it resolves the URL and deletes
        // any stale temp file. The entry goes into tasks before execution so isDownloading and
        // cancelDownload can find it at once. Starting a second download replaces the primary
        // listener for every running task.
        DownloadTask downloadTask = new DownloadTask(context,targetPath,downloadUrl,hash,label);

        Map task = new HashMap();
        task.put("task",downloadTask);
        tasks.put(downloadUrl,task);
        listener = downloadListener;

        // executeOnExecutor runs onPreExecute before it returns, so downloading is already true
        // when this method returns true.
        boolean isSuccess = executeTask(downloadTask, downloadUrl);

        // On a failed start the entry is removed and the caller's listener gets a false result
        // with null URLs, not a -1 progress step.
        if(!isSuccess) {
            DebugLog.logWarn(DebugLog.callerTag(),"Downloading Failed to start..  " + tasks.size() + " : " + downloadUrl);
            tasks.remove(downloadUrl);
            DebugLog.logWarn(DebugLog.callerTag(),"Downloading Failed to start..  " + tasks.size() + " : " + downloadUrl);

            if (downloadListener != null)
                downloadListener.onDownloadResult(false, null, null, label);          // failed to start downloading
        }

        return  isSuccess;

    }

    /**
     * Returns true when nothing is registered for the URL. Otherwise it returns cancel's result,
     * which is false for a task that already finished. The entry and target file go at once.
     * onCancelled later releases the wake lock and reports -1.
     */
    public boolean cancelDownload(String downloadUrl){

        DownloadTask downloadTask = getTask(downloadUrl);

        if(downloadTask == null)
            return  true;

        boolean success = downloadTask.cancel(true);
        tasks.remove(downloadUrl);
        File target = new File(downloadTask.targetPath);
        if(target.exists()){
            target.delete();

        }

        return success;
    }


    /**
     * One task per download. The parameters are URLs, progress is an integer percentage, and the
     * result is null on success or an error message. As an inner class it reads the manager's
     * current listener, listenerKeys, adapterListeners and tasks when each callback runs.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private String url;
        private String tag;
        private String targetPath;
        /**
         * Cache-directory file that a streamed download writes into before it is moved to
         * targetPath.
         */
        private String tempPath;
        /**
         * Expected MD5 of the finished file. Null fails the download, and "PASS" in any case skips
         * the comparison.
         */
        private String md5Hash;
        /**
         * Replaces the requested URL only when it starts with that URL.
         */
        private String url_resolved;
        private PowerManager.WakeLock wakeLock;
        private boolean downloading;
        /**
         * Highest progress value already forwarded. It must be set in onPreExecute before any
         * progress arrives, because onProgressUpdate unboxes it.
         */
        private Integer lastProgress;

        public  DownloadTask (Context context,String target,String url,String hash,String downloadTag) {
            this.context = context;
            this.targetPath = target;
            this.tag = downloadTag;
            this.url = url;
            this.md5Hash = hash;
            this.url_resolved = Native.getInstance().resolveUrl(url);

            File myFile = new File(target);
            String fileName = myFile.getName();

            String cacheDir = context.getCacheDir().getAbsolutePath(); // /data/data/pkname/cache
            File cacheFolder = new File(cacheDir);
            if(!cacheFolder.exists()){
                cacheFolder.mkdirs();
            }

            if(downloadTag == null){
                downloadTag = "";
            }

            tempPath = cacheDir + File.separator + downloadTag + "_" + fileName;

            File temp = new File(tempPath);
            // A leftover temp file from an earlier run with the same tag and name is removed.
            if(temp.exists()){
                temp.delete();
            }

            DebugLog.logWarn(DebugLog.callerTag(),"DOWNLOAD] " + target + " : " + tempPath);
        }




        /**
         * Copies the downloaded image into the files subfolder "MCPE Addons", overwriting any file
         * with the same name. With a null name, a .png path keeps its own name and any other path
         * becomes "Skin.png", so a .jpg target is saved as "Skin.png". A given name "Steve"
         * becomes "Steve.png". Errors are logged and rethrown, so saveSkin reports failure.
         */
        private String copyToAddonsDir(String filePath,String skinName) throws  Exception
        {
            String fileSubpath = "MCPE Addons";
            File fileSub = new File(Application.getAppContext().getFilesDir().getAbsolutePath() + "/" + fileSubpath + "/");
            if (!fileSub.exists()) {
                fileSub.mkdirs();
            }

                File source = new File(filePath);

                if ((skinName == null)) {
                    if (filePath.endsWith(".png")) {
                        skinName = source.getName();
                    }
                    if((skinName == null) || (skinName.length() == 0)){
                        skinName = "Skin.png";
                    }

                }else {
                    if(!skinName.endsWith(".png")){
                        skinName += ".png";
                    }
                }

            File out =  new File(fileSub,skinName);
                try{
            InputStream in = new FileInputStream(source);
                    OutputStream outStream = new FileOutputStream(out);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    outStream.write(buffer, 0, read);
                }
                in.close();
                in = null;

                // write the output file
                outStream.flush();
                outStream.close();
                outStream = null;

            }  catch (FileNotFoundException fnfe1) {
                Log.e("tag", fnfe1.getMessage());
                throw fnfe1;
            }  catch (Exception e) {
                Log.e("tag", e.getMessage());
                throw  e;
            }

            return out.getAbsolutePath();

        }


        /**
         * Returns the lowercased text after the last dot. With no dot, the index is -1 + 1 = 0, so
         * the whole name comes back; "a.JPG" gives "jpg".
         */
        private String getFileExtension(File f) {
            int i = f.getName().lastIndexOf('.') + 1;
            return f.getName().substring(i).toLowerCase();
        }

        /**
         * Scans from the end down to index 1, so a name whose only dot is its first character,
         * such as ".png", gives "". A name with no dot also gives "". Case is kept, so "skin.PNG"
         * gives "PNG".
         */
        private String extensionOf(String name)
        {
            char[] eName=name.toCharArray();
            String ext="";
            for(int i=eName.length-1;i>0;i--)
            {
                if(eName[i] == '.')
                {
                    i++;
                    ext=name.substring(i, name.length());
                    return ext;
                }
            }
            return ext;
        }

        /**
         * Returns "" when MimeTypeMap does not know the extension. addToGallery then overrides the
         * result for jpg and jpeg.
         */
        private String getMimeType(File file) {

            String extension = extensionOf(file.getName());
            String mimeType = "";

            if (MimeTypeMap.getSingleton().hasExtension(extension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            return mimeType;
        }


        /**
         * Runs on the UI thread from onPostExecute for image targets. The primary listener gets
         * the "MCPE Addons" copy's path, not targetPath, and only if url is in listenerKeys.
         * Adapter listeners are not told about success. Any failure sends -1 to the primary
         * listener without the key filter.
         */
        private void saveSkin() {

            try {

                String fullPath =   copyToAddonsDir(targetPath,null);

                DebugLog.logWarn(DebugLog.callerTag(), "SKINS :: " + targetPath + " :: " + fullPath);

                addToGallery(fullPath);
                Toast.makeText(context, DownloadManager.this.context.getString(R.string.toast_save_to_photo_done), Toast.LENGTH_SHORT).show();

                boolean isExist = false;

                if (listenerKeys != null) {
                    if (listener != null) {
                        for (String key : listenerKeys) {
                            if (key.contentEquals(url)) {
                                DebugLog.logWarn(DebugLog.callerTag(), "Complete Exist Key " + url + " : " + key);
                                isExist = true;
                                break;
                            }
                        }
                        if (isExist) {
                            listener.onDownloadResult(true, url, fullPath, tag);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

                if (listener != null) {
                    listener.onDownloadProgress(url, tag, -1);
                }

            }


        }


        /**
         * Buffers the whole response in memory before writing it to filepath, then adds it to the
         * gallery from this worker thread. An IOException is only logged. filepath is returned
         * either way, and onPostExecute sends image targets to saveSkin regardless of the result.
         */
        public String downloadImage(String targetURL,String filepath) {

            try {
                URLConnection connection;

                connection = new URL(targetURL).openConnection();

                String userAgent = AddonsApiClient.resolveUserAgent(DownloadManager.this.context);
                connection.setRequestProperty("User-Agent", userAgent);

                InputStream in = new BufferedInputStream(connection.getInputStream());

                byte[] buffer = new byte[8192];
                int bytesRead = -1;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while ((bytesRead = in.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }


                 File f = new File(filepath);
                FileOutputStream fos = new FileOutputStream(f);
                     fos.write(output.toByteArray());
                    fos.close();
                    addToGallery(filepath);
            } catch (IOException e) {
                DebugLog.logWarn(DebugLog.callerTag(),"DownloadManager] Error: " + e);
            }
            return  filepath;

        }



        /**
         * Image targets take a single whole-file fetch. Other targets stream each URL into
         * tempPath and then move it to targetPath. The result is an error message on a non-200
         * status or an exception, and null on cancellation or success. startDownload passes one
         * URL.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            String tmpUrl = url_resolved;

            // The suffix test is case-sensitive, so ".PNG" takes the streamed path with hash
            // checking.
            if((targetPath != null) && (targetPath.endsWith(".png") || targetPath.endsWith(".jpeg") || targetPath.endsWith(".jpg"))){


               String targetURL = sUrl[0];

                // The resolved URL is used only when it extends the requested one, for example
                // when it adds a query to it.
                if(tmpUrl.startsWith(targetURL)){
                    targetURL = tmpUrl;
                }

                return downloadImage(targetURL,targetPath);

            }

            for(int t = 0;t < sUrl.length;t++) {

                try {
                    String targetURL = sUrl[t];

                    if(tmpUrl.startsWith(targetURL))
                        targetURL = tmpUrl;                 // use the resolved url

                    DebugLog.logWarn(DebugLog.callerTag(),"SECURE] checked ::  " + targetURL);

                    URL url = new URL(targetURL);
                    connection = (HttpURLConnection) url.openConnection();

                    String userAgent = AddonsApiClient.resolveUserAgent(DownloadManager.this.context);
                    connection.setRequestProperty("User-Agent", userAgent);

                    connection.connect();


                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // onPostExecute matches the prefix "Server returned HTTP 401" to show the
                        // sign-in error, so this wording must not change.
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();


                    // download the file
                    input = connection.getInputStream();


                    // targetPath이 아니고 tempPath에 저장이 되어야 함.
                    output = new FileOutputStream(tempPath);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // stop when the task is cancelled
                        if (isCancelled()) {
                            // Returning here skips the move to targetPath. AsyncTask then calls
                            // onCancelled instead of onPostExecute. The partial temp file stays
                            // until a later task with the same tag and name deletes it.
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0){
                            // The integer share 100/n is computed first. With one URL, 512 of 2048
                            // bytes gives 100*512/2048 = 25. With three URLs at t=1 and half the
                            // bytes, it gives 33 + 33*0.5 → 33 + 16 = 49. No progress is published
                            // when the length is -1.
                            int result = (int) ((100/sUrl.length)*t + (100/ sUrl.length * total / fileLength));

                            publishProgress(result);

                        }
                        output.write(data, 0, count);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception text becomes the result, which onPostExecute treats as a
                    // failed download.
                    return e.toString();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }


                    // Disconnecting in finally releases the connection on success, error and
                    // cancellation alike.
                    if (connection != null)
                        connection.disconnect();
                }

            }

                // Reached only when no URL returned early. Move errors are swallowed inside
                // moveFile, so success is judged later by the existence and hash checks.
                File temp = new File(tempPath);
                File dest = new File(targetPath);
                DownloadManager.moveFile(temp,dest);

            DebugLog.logWarn(DebugLog.callerTag(),"DOWNLOAD] done move from " + temp.getAbsolutePath() + " to "  + dest.getAbsolutePath());

            return null;
        }


        /**
         * Method used to add the file to the gallery
         *
         * */
        public void addToGallery(String fileName) {
            // Returns quietly when the file is missing or cannot be decoded as a bitmap. It writes
            // a re-encoded copy to a "Skinseed" folder on external storage and broadcasts a media
            // scan, then inserts a MediaStore image record and compresses the bitmap into it.
            // Every exception is caught here, so callers never see one.
            try {


                File imageFile = new File(fileName);
                if (!imageFile.exists()) {
                    return;
                }



                Bitmap bmp = BitmapFactory.decodeFile(fileName,null);

                if(bmp == null){
                    DebugLog.logWarn(DebugLog.callerTag(),"Add to gal failed bitmap null");
                    return;
                }

            String fname = imageFile.getName();

                // PNG is the default. Only jpg and jpeg switch to JPEG. Quality 100 matters only
                // for JPEG.
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;

                String mime_type = getMimeType(imageFile);


                if(getFileExtension(imageFile).equalsIgnoreCase("jpg") || getFileExtension(imageFile).equalsIgnoreCase("jpeg")) {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                    mime_type = "image/jpeg";
                }


                DebugLog.logWarn(DebugLog.callerTag(), "[DEBUG ] fileName " + fname + " : " + getFileExtension(imageFile) +  " :: " + getMimeType(imageFile));

                try {
                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");

                    // Kept in its own try so a failure here, such as missing storage access, does
                    // not stop the MediaStore insert below.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Skinseed";

                    File dirPath = new File(path);
                    if (!dirPath.exists()) {
                        dirPath.mkdirs();
                    }

                    File tmpFile = new File(dirPath, fname);
                    tmpFile.createNewFile();
                    try {
                        FileOutputStream fos = null;
                        fos = new FileOutputStream(tmpFile);
                        bmp.compress(compressFormat, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {


                        e.printStackTrace();
                    }
                    Uri contentUri = Uri.fromFile(tmpFile);
                    mediaScanIntent.setData(contentUri);
                    context.sendBroadcast(mediaScanIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }



                OutputStream fos = null;
                Uri imageUri = null;
                ContentResolver resolver = Application.getAppContext().getContentResolver();

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fname);
                contentValues.put(MediaStore.Images.Media.MIME_TYPE,mime_type);

                // RELATIVE_PATH exists only from Android Q on. Earlier versions leave the location
                // to MediaStore.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                }

                try {

                    try {

                        // On a SecurityException the user is prompted or told by toast. imageUri
                        // stays null, which leads to the IOException below, so no record is
                        // written.
                        imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    } catch (SecurityException se) {
                        se.printStackTrace();

                        if (Application.getCurrentActivity() != null) {
                            AddonUtils.ensureStoragePermission(Application.getCurrentActivity());
                        } else if (Application.getAppContext() != null) {
                            Toast.makeText(Application.getAppContext(), "Not exist storage permission. Please check your permissions.", Toast.LENGTH_LONG).show();
                        }
                    }


                    // Each failure becomes an IOException so one catch can remove a half-created
                    // record.
                    if (imageUri == null) {
                        throw new IOException("Failed to create new MediaStore record.");
                    }
                    fos = resolver.openOutputStream(imageUri);


                    if (fos == null) {
                        throw new IOException("Failed to get output stream.");
                    }

                    if (!bmp.compress(compressFormat, 100, fos)) {
                        throw new IOException("Failed to save bitmap.");
                    }

                } catch (IOException e) {

                    // Removes the record created by insert so no empty image entry is left in the
                    // gallery.
                    if (imageUri != null) {
                        resolver.delete(imageUri, null, null);
                    }


                    e.printStackTrace();

                } finally {

                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread. Values not above lastProgress are dropped, so listeners see
         * strictly increasing steps. The primary listener hears only if url is in listenerKeys.
         * Every adapter listener hears.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if(lastProgress >= progress[0]){

                return;
            }

            lastProgress = progress[0];

            boolean isExist = false;

            if(listenerKeys != null) {

                if (listener != null) {
                    for (String key : listenerKeys) {
                        if (key.contentEquals(url)) {
                            isExist = true;
                            break;
                        }
                    }
                    if(isExist){
                        listener.onDownloadProgress(url, tag, lastProgress);
                    }

                }
            }



            if(adapterListeners != null){

                for(Object key : adapterListeners.keySet()){
                    adapterListeners.get(key).onDownloadProgress(url, tag, lastProgress);
                }
            }


            DebugLog.logWarn(DebugLog.callerTag(), "Download onProgressUpdate " + lastProgress);


        }





        /**
         * Replaces onPostExecute for a cancelled task and releases the wake lock taken in
         * onPreExecute. The entry may already be gone if cancelDownload removed it. Only the
         * primary listener gets -1, without the key filter.
         */
        @Override
        protected void onCancelled() {
            wakeLock.release();
            lastProgress = 0;
            downloading = false;
            tasks.remove(url);
            DebugLog.logWarn(DebugLog.callerTag(),"Destroy Activity Download Canceled ::: " + targetPath);
            if(listener != null){
                if(url != null ) {
                    listener.onDownloadProgress(url,tag,-1);
                }
            }

        }

        /**
         * Checks run in order: image targets go to saveSkin; an error result fails with a sign-in
         * or generic toast; a null hash deletes the file and fails; a missing file fails; a hash
         * mismatch deletes the file and fails unless the hash is "PASS"; running out of memory
         * while hashing fails. Each failure sends -1 to the primary listener and every adapter
         * listener and logs an analytics event.
         */
        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            lastProgress = 100;
            downloading = false;
            tasks.remove(url);


            if(targetPath.endsWith(".png") || targetPath.endsWith(".jpeg") || targetPath.endsWith(".jpg")){

                saveSkin();
                return;
            }


            if (result != null) {

                DebugLog.logWarn(DebugLog.callerTag(),"SECURE] " + result);

                // Only a 401 answer asks for a new sign-in; any other failure is a failed download.
                boolean unauthorized = result.startsWith("Server returned HTTP " + HttpURLConnection.HTTP_UNAUTHORIZED);
                Toast.makeText(context, DownloadManager.this.context.getString(unauthorized ? R.string.error_unauthorized : R.string.error_download_reason), Toast.LENGTH_LONG).show();

                if(listener != null){

                    listener.onDownloadProgress(url, tag, -1);
                }

                if(adapterListeners != null){

                    for(Object key : adapterListeners.keySet()){
                        adapterListeners.get(key).onDownloadProgress(url, tag, -1);
                    }
                }

                AnalyticsTracker.getInstance().logCustomEvent("Download Failed Unauthorized", new Gson().fromJson("{'error':'unauthorized'}", Map.class));
                return;
            }

            // A null hash is treated as invalid, so even a complete file is deleted.
            if(md5Hash == null) {
                File unverified = new File(targetPath);
                if(unverified.exists()){
                    unverified.delete();
                }

                Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();

                if(listener != null){
                    listener.onDownloadProgress(url, tag, -1);
                }

                if(adapterListeners != null){

                    for(Object key : adapterListeners.keySet()){
                        adapterListeners.get(key).onDownloadProgress(url, tag, -1);
                    }
                }

                AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'md5 hash empty'}", Map.class));
                return ;

            }


            File downloaded = new File(targetPath);

            if(!downloaded.exists()){
                Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_not_found_file), Toast.LENGTH_LONG).show();

                if(listener != null){
                    listener.onDownloadProgress(url, tag, -1);
                }

                if(adapterListeners != null){

                    for(Object key : adapterListeners.keySet()){
                        adapterListeners.get(key).onDownloadProgress(url, tag, -1);
                    }
                }

                AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'make file failed'}", Map.class));
                return ;
            }



            try {

                String fileHash = AddonUtils.md5OfFile(targetPath);

                DebugLog.logWarn(DebugLog.callerTag(), "Hash " + md5Hash + " :: " + fileHash);
                // "PASS" in any case skips verification. Otherwise the expected and computed
                // hashes are compared without regard to case.
                if (!md5Hash.equalsIgnoreCase("PASS")) {

                    if (!md5Hash.equalsIgnoreCase(fileHash)) {

                        if(downloaded.exists()){
                            downloaded.delete();
                        }

                        Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();


                        if(listener != null){
                            listener.onDownloadProgress(url, tag, -1);
                        }

                        if(adapterListeners != null){

                            for(Object key : adapterListeners.keySet()){
                                adapterListeners.get(key).onDownloadProgress(url, tag, -1);
                            }
                        }

                        AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'md5 hash not matched'}", Map.class));
                        return;
                    }

                }
            }catch(OutOfMemoryError e){
                e.printStackTrace();
                Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_oom), Toast.LENGTH_LONG).show();

                if(listener != null){
                    listener.onDownloadProgress(url, tag, -1);
                }

                if(adapterListeners != null){

                    for(Object key : adapterListeners.keySet()){
                        adapterListeners.get(key).onDownloadProgress(url, tag, -1);
                    }
                }

                AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'Out of memory'}", Map.class));

                return;
            }

            if (result != null) {

                Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_reason), Toast.LENGTH_LONG).show();

                if(listener != null){
                    listener.onDownloadProgress(url, tag, -1);
                }

                if(adapterListeners != null){

                    for(Object key : adapterListeners.keySet()){
                        adapterListeners.get(key).onDownloadProgress(url, tag, -1);
                    }
                }

                AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'" + result + "'}", Map.class));

            }else{
                // Success path. The primary listener gets targetPath only if url is in
                // listenerKeys, and every adapter listener gets it unconditionally.
                boolean isExist = false;
                DebugLog.logWarn(DebugLog.callerTag(),"Complete Exist Key " + url + " : " + listenerKeys);

                if(listenerKeys != null) {

                    if (listener != null){
                        for (String key : listenerKeys){
                            if(key.contentEquals(url)){
                                DebugLog.logWarn(DebugLog.callerTag(),"Complete Exist Key " + url + " : " + key);

                                isExist = true;
                                break;
                            }
                        }
                        if(isExist) {
                            listener.onDownloadResult(true, url, targetPath, tag);
                        }
                    }
                }

                if(adapterListeners != null){

                    for(Object key : adapterListeners.keySet()){
                        adapterListeners.get(key).onDownloadResult(true, url, targetPath, tag);
                    }
                }

                try{

                    Gson gson = new Gson();

                    AnalyticsTracker.getInstance().logCustomEvent("Download Success", gson.fromJson("{'url':'" + url + "'}", Map.class));


                }catch(Exception e){
                    e.printStackTrace();
                  }


                // The event action is sent from its own thread, off the UI thread that runs
                // onPostExecute. Its result is only logged.
                new Thread(){
                    public void run(){
                        DebugLog.logWarn(DebugLog.callerTag(),"Event Action Download ");
                        Map param = new HashMap();
                        param.put("action_id", "download");
                        EventManager.getInstance().sendAction(param, new EventManager.ResponseCallback() {
                            @Override
                            public void onResult(boolean isSuccess, String api, Object result) {

                                DebugLog.logWarn(DebugLog.callerTag(), "Event Action Result :: " + isSuccess + " :: " + result);
                            }
                        });

                    }
                }.start();
            }
            DebugLog.logWarn(DebugLog.callerTag()," Download ::: " + targetPath);
        }


        /**
         * Runs on the thread that called execute, before doInBackground. Every path out releases
         * this wake lock in onPostExecute or onCancelled. lastProgress and downloading are set
         * here so progress filtering and isDownloading work from the first update.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    DownloadTask.class.getName());
            wakeLock.acquire();
            lastProgress = 0;
            this.downloading = true;
        }
    }
}
