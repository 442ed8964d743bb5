/*
 * Binds a RecyclerView of addon rows, each a HashMap built from server data, mixed with native ad
 * rows marked by an "ADS" key, and handles taps on a row, its action button and its rating stars.
 * When the remote config flag for direct download is on and a row has exactly one download, the
 * action button becomes Get or Open. Get may open an activity for the download's ad link or show
 * an interstitial, and then asks DownloadManager for the file; Open copies the file out and
 * launches a viewer for it. Progress comes back through a DownloadManager listener registered in
 * the constructor: each callback is posted to the main-thread handler, recorded in
 * downloadProgress by addon id, and either pushed into the visible donut or, at 100, used to
 * rebind the row. On-screen progress needs setLayoutManager, and the context must be an Activity,
 * since it is cast to one for the display size and for starting activities for results.
 */
package com.taldarel.mcpeaddons.addonlist;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.AddonDetailActivity;
import com.taldarel.mcpeaddons.AddonUtils;
import com.taldarel.mcpeaddons.AddonsApiClient;
import com.taldarel.mcpeaddons.AdflyActivity;
import com.taldarel.mcpeaddons.AdsManager;
import com.taldarel.mcpeaddons.Constants;
import com.taldarel.mcpeaddons.DebugLog;
import com.taldarel.mcpeaddons.DownloadManager;
import com.taldarel.mcpeaddons.Native;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.ReviewActivity;
import com.taldarel.mcpeaddons.UiMessages;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import utils.AnalyticsTracker;
import utils.ValueConverter;

public class AddonListAdapter extends RecyclerView.Adapter<AddonListAdapter.AddonViewHolder> {

    /**
     * Fraction of rows meant to carry a native ad, where 0.1 means roughly one in ten; the
     * constructor and refreshNativeAdRatio start from it before any remote value is read.
     */
    private static final double DEFAULT_NATIVE_AD_RATIO = 0.1;
    /**
     * Remote config keys. Each is read only when remoteConfig is non-null; otherwise callers fall
     * back to the default native ratio, a ratio of 0, "not disabled" or "direct download off".
     */
    private static final String KEY_NATIVE_RATIO_COUNT = "ad_native_ratio_count";
    private static final String KEY_AD_FULLSCREEN_RATIO_DOWNLOAD = "ad_fullscreen_ratio_download";
    private static final String KEY_DISABLED_DOWNLOAD_AD_FORMATS = "disabled_download_ad_formats";
    private static final String KEY_AD_FULLSCREEN_RATIO_LAUNCH = "ad_fullscreen_ratio_launch";
    private static final String KEY_ENABLE_DIRECT_DOWNLOAD = "enable_direct_download_button_in_list";
    private final LayoutInflater inflater;
    /**
     * Rows the adapter shows. addItems and clearItems keep originalItems in step with it; both
     * lists hold the same map objects, so field changes made by the update methods are visible
     * through either list.
     */
    private final ArrayList<HashMap> items;
    private final ArrayList<HashMap> originalItems;
    /**
     * Set only by the constructor and only when a listener is given; notifyLastItemViewed checks
     * it for null.
     */
    LastItemListener lastItemListener;
    /**
     * Used by updateDownloadProgress to reach the on-screen row view; while it is null, progress
     * is recorded but no view is touched.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Number of grid columns. It divides the usable width when the thumbnail height is worked out,
     * and together with isLargeScreen it decides whether rows and ads get margins on all four
     * sides.
     */
    private int columns;
    /**
     * Screen size in pixels, read once in the constructor from the Activity's default display.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Horizontal margin dimension, read in pixels and then converted to dp by pxToDp.
     */
    private int marginDp;
    /**
     * Static, so it is shared by every adapter instance. It is assigned only when Play Services
     * are available, so it can stay null, and every reader in this class checks for null first.
     */
    private static FirebaseRemoteConfig remoteConfig;
    private final Context context;
    /**
     * Static ratio reset to the default by each new adapter and replaced by refreshNativeAdRatio.
     */
    private static double nativeAdRatio;
    /**
     * Created lazily on the main thread by showProgressDialog or dismissProgressDialog, whichever
     * runs first, and reused afterwards.
     */
    private ProgressDialog progressDialog;


    /**
     * Returns a value in [0, 100), using a new Random seeded from System.nanoTime on each call.
     */
    public static double randomPercent() {
        return new Random(System.nanoTime()).nextDouble() * 100;
    }

    /**
     * The product lies in [0, max) for a positive max, and the int cast truncates it. For example,
     * max 5 and a nextDouble of 0.93 give 4.65, which becomes index 4.
     */
    public static int randomIndex(int max){
        double r = new Random(System.nanoTime()).nextDouble() * max;
        int idx = (int) r;
        DebugLog.logWarn(DebugLog.callerTag(), "Idx " + max + ", " + idx);
        return idx;
    }

    /**
     * Resets the static ratio to the default, then replaces it with the remote value, so the
     * default survives only when remoteConfig is null. Both the return value and the static field
     * carry the result.
     */
    public static double refreshNativeAdRatio(){
        nativeAdRatio = DEFAULT_NATIVE_AD_RATIO;
        if(remoteConfig != null){
            DebugLog.logWarn(DebugLog.callerTag(), "Native Ads 111 ... get Ratio Count :: " + KEY_NATIVE_RATIO_COUNT + " :: " + remoteConfig.getDouble(KEY_NATIVE_RATIO_COUNT));
            nativeAdRatio = remoteConfig.getValue(KEY_NATIVE_RATIO_COUNT).asDouble();
        }
        DebugLog.logWarn(DebugLog.callerTag(), "Native Ads ... get Ratio Count :: " + nativeAdRatio);
        return nativeAdRatio;
    }

    // Rolls a random percentage and compares it against the given ratio (0..1)
    public static boolean shouldShowNativeAd(double ratio) {
        // With ads turned off in Constants, the roll is skipped and no native ad is ever chosen.
        if (!Constants.USE_AD) {
            return false;
        }
        // The ratio is scaled to percent. For ratio 0.1 the threshold is 10, so a roll of 7.3
        // passes and 42.0 fails. Because nextDouble stays below 1, a ratio of 0 never passes and a
        // ratio of 1 always does.
        double threshold = ratio * 100.0;
        double roll = new Random(System.nanoTime()).nextDouble() * 100.0;
        DebugLog.logWarn(DebugLog.callerTag(), "DEBUG NATIVE :: Check " + roll + ", " + threshold);
        return roll < threshold;
    }

    /**
     * The context must be an Activity: it is cast to one here for the display size and again in
     * the click handlers to start activities for results.
     */
    public AddonListAdapter(Context context, int columns, LastItemListener listener) {
        if (listener != null) {
            this.lastItemListener = listener;
        }
        this.context = context;
        // Remote config is fetched only when Play Services are present. Otherwise the static field
        // keeps whatever an earlier instance set, possibly null.
        if(AdsManager.getInstance().isPlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        originalItems = new ArrayList<>();
        this.columns = columns;
        // The display size gives screenWidth, which later sizes the thumbnails.
        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point outputPoint = new Point();
        display.getSize(outputPoint);
        screenWidth = outputPoint.x;
        screenHeight = outputPoint.y;
        // getDimension returns pixels, so the value is converted to dp. For example, 32 px at
        // density 2 gives 16.
        marginDp = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        marginDp = pxToDp(marginDp);
        // Every new adapter starts again from the default native ratio.
        nativeAdRatio = DEFAULT_NATIVE_AD_RATIO;

        // The download listener is registered only here, at construction, and only if the remote
        // flag is on at that moment.
        if(isDirectDownloadEnabled()){
            DownloadManager.getInstance().addAdapterListener(this, this.downloadCallback);
        }
    }

    /**
     * Uses the system display density and truncates the result. For example, 46 px at density 3
     * gives 15.33, stored as 15.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * Truncates like pxToDp. For example, 4 dp at density 2.75 gives 11 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Posted to the main-thread handler, so it runs after any show posted earlier. The dialog is
     * created if missing so that dismiss never meets null, and IllegalArgumentException, which
     * dismissing can throw once its window is gone, is only logged.
     */
    private void dismissProgressDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The row tag must be the addon map set in onBindViewHolder. The detail screen opens for
     * result with request code 500, which the hosting Activity receives.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap item = (HashMap) v.getTag();
            Intent intent = new Intent(context, AddonDetailActivity.class);
            intent.putExtra("EXTRA_INFO", item);
            ((Activity)context).startActivityForResult(intent, 500);
            // Gson reads the single-quoted JSON into a one-entry map for the analytics event.
            AnalyticsTracker.getInstance().logCustomEventSafe("Open Detail Addon", new Gson().fromJson("{'from':'item click more'}", Map.class));
        }
    };

    /**
     * Action-button tap. With direct download off, or without exactly one download entry, it opens
     * the detail screen. A downloaded addon is installed. Otherwise the single download is
     * started, possibly after an ad. Any exception in that path falls through to the detail
     * screen.
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final HashMap item = (HashMap) v.getTag();
            boolean proceedDownload = true;
            if(isDirectDownloadEnabled()){
                // String.valueOf turns a missing id into the text "null" instead of failing.
                final String addonId = String.valueOf(item.get("id"));
                boolean singleDownload = false;
                // An existing file turns the button into Open, so the tap installs instead of
                // downloading again.
                if(isAddonDownloaded(item)){
                    installDownloadedAddon(item);
                    return;
                }
                // Only a downloads list with exactly one entry counts; with several, the user
                // picks one in the detail screen.
                if(item.containsKey("downloads") && item.get("downloads") instanceof ArrayList){
                    if(((List) item.get("downloads")).size() == 1){
                        singleDownload = true;
                    }
                }
                if(singleDownload){
                    try {
                        final Map dmap = (Map) ((List) item.get("downloads")).get(0);
                        boolean willOpenAdf = false;
                        // An ad link on the download opens its own activity unless its type is
                        // listed in the remote disabled formats.
                        if(dmap.containsKey("ad") && !isAdFormatDisabled(dmap)) {
                            willOpenAdf = true;
                            try {
                                Intent adlauncher = new Intent(context, AdflyActivity.class);
                                adlauncher.putExtra("WEBVIEW_TITLE", "");
                                // The ad map must be a HashMap holding a url. A failed cast or a
                                // missing value resets willOpenAdf, so the normal interstitial
                                // path runs instead.
                                adlauncher.putExtra("WEBVIEW_URL", ((HashMap)dmap.get("ad")).get("url").toString());
                                context.startActivity(adlauncher);

                            }catch (ClassCastException e){
                                e.printStackTrace();
                                willOpenAdf = false;
                            }catch (NullPointerException e){
                                e.printStackTrace();
                                willOpenAdf = false;
                            }
                        }
                        // Opening the ad link only skips the interstitial below; the download is
                        // still queued at the end of this block.
                        if(willOpenAdf){
                            proceedDownload = false;
                        }
                        if(proceedDownload){
                            double showRatio = 0;
                            if(remoteConfig != null) {
                                showRatio = remoteConfig.getValue(KEY_AD_FULLSCREEN_RATIO_DOWNLOAD).asDouble();
                            }
                            DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads For Download, ratio : " + showRatio);
                            // A true result means the interstitial is showing and the download
                            // waits for onShown. A false result means nothing was shown, so the
                            // download is queued just below.
                            boolean isShow = AdsManager.getInstance().showInterstitial(context, showRatio, new AdsManager.RewardAdListener() {
                                @Override
                                public void onShown() {
                                    DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads In Item accepted.. ");
                                    // The download starts once the interstitial is shown, and the
                                    // rebind turns on the progress donut.
                                    queueDownload(addonId, dmap);
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onRewarded() {
                                    DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads In Item rewarded.. ");
                                }

                                @Override
                                public void onCancel() {
                                    DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads In Item cancel.. ");
                                }

                                @Override
                                public void onDismiss() {
                                    DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads In Item dismiss.. ");
                                    String downUrl = String.valueOf(dmap.get("url"));
                                    if(DownloadManager.getInstance().isDownloading(downUrl)){
                                        DownloadManager.getInstance().cancelDownload(downUrl);
                                        DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads.. cancel downloadin..");
                                    }else if(DownloadManager.getInstance().isDownloaded(context, addonId, downUrl)){
                                        boolean removeSuccess = DownloadManager.getInstance().deleteDownload(context, addonId, downUrl);
                                        if(removeSuccess) {
                                            DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads.. removed downloaded..");
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            });

                            // Returning here stops the download from being queued twice, once now
                            // and once from onShown.
                            if(isShow){
                                return;
                            }
                        }
                        // Reached when the ad link was opened or no interstitial was shown.
                        queueDownload(addonId, dmap);
                        notifyDataSetChanged();
                        // Returning keeps the detail screen from opening on top of a started
                        // download.
                        return;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
            // Same detail-screen launch as a row tap, with request code 500.
            Intent intent = new Intent(context, AddonDetailActivity.class);
            intent.putExtra("EXTRA_INFO", item);
            ((Activity)context).startActivityForResult(intent, 500);
            AnalyticsTracker.getInstance().logCustomEventSafe("Open Detail Addon", new Gson().fromJson("{'from':'item click more'}", Map.class));
        }
    };

    /**
     * Returns true when the download's ad type appears in the comma-separated remote list,
     * compared case-insensitively after trimming each entry. For example, the list "banner, Link"
     * with ad type "link" gives true. Without remote config or an ad entry it returns false.
     */
    private boolean isAdFormatDisabled(Map downloadInfo){
        boolean returnValue = false;
        if(remoteConfig != null) {
            String disabledFormat = remoteConfig.getValue(KEY_DISABLED_DOWNLOAD_AD_FORMATS).asString();
            if(downloadInfo.containsKey("ad")){
                try {
                    // A missing type becomes the text "null", which is why that value is rejected
                    // along with the empty string.
                    String type = String.valueOf(((Map) downloadInfo.get("ad")).get("type"));
                    if(type.length() > 0 && !type.equalsIgnoreCase("null")){

                        String[] forms = disabledFormat.split(",");
                        for(String frm : forms){

                            if(type.toLowerCase().contentEquals(frm.trim().toLowerCase())){
                                returnValue = true;
                                break;
                            }
                        }

                    }
                }catch (ClassCastException ignored){
                }catch (NullPointerException ignored){
                }
            }
        }
        DebugLog.logWarn(DebugLog.callerTag(), " DEBUG] Direct check ads pass type" + returnValue);
        DebugLog.logWarn(DebugLog.callerTag(), " DEBUG] Direct " + downloadInfo);

        return returnValue;
    }

    /**
     * Passes no progress bar and no file-name override, so the file name is taken from the URL.
     */
    private void queueDownload(String addonId, Map chosenDownload){
        // A missing value stays null, so startDirectDownload refuses it.
        startDirectDownload(addonId, Objects.toString(chosenDownload.get("url"), null), Objects.toString(chosenDownload.get("md5"), null), null, null);
    }

    /**
     * Builds root + "/" + addonId + "/" + file name. A URL ending in "/pack.mcaddon" gives the
     * name "pack.mcaddon". When fileNameOverride is non-null, it replaces the whole file name.
     */
    private void startDirectDownload(final String addonId, final String url, final String md5, final ProgressBar progressbar, String fileNameOverride){

        DebugLog.logWarn(DebugLog.callerTag(), "Direct Download] start " + addonId + " : " + url + " : " + md5);
        // A missing hash and a missing URL show the same message and start nothing.
        if(md5 == null){
            Toast.makeText(context, context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }
        if(url == null){
            Toast.makeText(context, context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }
        // Only one download per URL at a time; a second tap while it runs only shows a toast.
        if(DownloadManager.getInstance().isDownloading(url)){
            Toast.makeText(context, "Download in progress..", Toast.LENGTH_SHORT).show();
            return;
        }
        String downloadRoot = DownloadManager.getInstance().getFilesSubdir(context, "Download");
        // The file name is the part after the last slash, with the slash removed.
        int lastIdx = url.lastIndexOf("/");
        String filename = url.substring(lastIdx);
        filename = filename.replace("/", "");
        if(fileNameOverride != null){
            filename = fileNameOverride;
        }
        // The root gets a trailing slash and then another slash before the id. A root ending in
        // "Download", id 42 and a URL ending in /pack.mcaddon give
        // ".../Download//42/pack.mcaddon".
        if(!downloadRoot.endsWith("/")){
            downloadRoot += "/";
        }
        downloadRoot += ( "/" + addonId + "/");
        String outputPath = downloadRoot + filename;

        // A false result is reported to the user as too many downloads in progress.
        boolean downloadStarted = DownloadManager.getInstance().startDownload(url, outputPath, md5, addonId, null );
        DebugLog.logWarn(DebugLog.callerTag(), "Direct Download] started ? " + addonId + " : " + downloadStarted);
        if(!downloadStarted){
            UiMessages.showDialog(context, context.getString(R.string.error_too_many_downloads_exist));
            AnalyticsTracker.getInstance().logCustomEvent("Download Failed In List", new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));
        }else{
            // The download is reported to the API only after DownloadManager accepts it.
            AddonsApiClient.getInstance().reportDownload(context, addonId);
            if(progressbar != null){
                progressbar.setVisibility(View.VISIBLE);
                progressbar.setProgress(0);
            }
            // Recording 0 makes getDownloadProgress return a value, so the next bind shows the
            // donut for this row.
            downloadProgress.put(addonId, 0);
            Map<String, Object> startInfo = new HashMap<>();
            startInfo.put("addonid", addonId);
            startInfo.put("url", url);
            startInfo.put("md5", md5);
            AnalyticsTracker.getInstance().logCustomEvent("Download Start In List", startInfo);
        }
    }

    /**
     * Copies the file to public storage, shares it through the FileProvider and starts a viewer
     * for it. Returns true only when that activity starts; a missing copy or no app for the file
     * gives false with a toast.
     */
    private boolean installAddon(String path, String addonId) {
        String filePath = DownloadManager.getInstance().copyToPublicStorage(path);
        File inFile = new File(filePath);

        if(!inFile.exists()){
            Toast.makeText(context, context.getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            AnalyticsTracker.getInstance().logCustomEvent("Install Re-download", new Gson().fromJson("{'error':'not found addon'}", Map.class));
            return false;
        }

        filePath.substring(filePath.lastIndexOf("."));

        DebugLog.logWarn(DebugLog.callerTag(), "Path " + inFile.getAbsolutePath());

        // The authority string must match the provider declared in the app manifest, or
        // getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(context, "com.taldarel.mcpeaddons.provider", inFile);
        Intent extractToMcpeIntent = new Intent(Intent.ACTION_VIEW, fileUri);
        // setFlags replaces any other flags and grants the receiving app read access to the
        // content URI.
        extractToMcpeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The interstitial is requested before the viewer starts, using the launch ratio, or 0
        // without remote config, and no listener.
        if(Constants.USE_AD) {
            double ratio = 0;
            if(remoteConfig != null) {
                ratio = remoteConfig.getValue(KEY_AD_FULLSCREEN_RATIO_LAUNCH).asDouble();
            }
            AdsManager.getInstance().showInterstitial(context, ratio, null);
        }

        try {
            context.startActivity(extractToMcpeIntent);
            Map<String, Object> installInfo = new HashMap<>();
            installInfo.put("addonid", addonId);
            AnalyticsTracker.getInstance().logCustomEvent("Install Addon in List", installInfo);
            return true;
        } catch (ActivityNotFoundException ane) {
            Toast.makeText(context, context.getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
            AnalyticsTracker.getInstance().logCustomEvent("Install Failed in List", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
        }

        return false;
    }

    /**
     * Installs an already downloaded file. A URL that is still downloading only shows a toast.
     */
    private void installDownloadedAddon(Map addon) {
        final String id = String.valueOf(addon.get("id"));
        // Stays null unless there is exactly one download entry with a url, and is then passed on
        // to DownloadManager as is.
        String addonUrl = null;
        if(addon.containsKey("downloads") && addon.get("downloads") instanceof ArrayList){
            if(((List) addon.get("downloads")).size() == 1){
                try {
                    Map chosenDownload = (Map) ((List) addon.get("downloads")).get(0);
                    if(chosenDownload.containsKey("url")){
                        addonUrl = String.valueOf(chosenDownload.get("url"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        if(DownloadManager.getInstance().isDownloading(addonUrl)){
            Toast.makeText(context, "Download in progress..", Toast.LENGTH_SHORT).show();
            return;
        }
        final String outPath = DownloadManager.getInstance().buildDownloadPath(context, id, addonUrl);

        // A true result means a permission request was made, so nothing is installed and the user
        // must tap again once the permission is granted.
        if (AddonDetailActivity.requestStoragePermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 998)) {
            DebugLog.logWarn(DebugLog.callerTag(),"Permission Requested...");
            Toast.makeText(context, "Please retry after permission granted", Toast.LENGTH_SHORT).show();
        }else{
            // show and the delayed install are posted to the same main handler, so the dialog
            // appears before the install runs 500 ms later and is dismissed right after it.
            showProgressDialog();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    installAddon(outPath, id);
                    dismissProgressDialog();
                }
            }, 500);
        }
    }

    /**
     * Walks the ImageView children in order, taking one point off the rating per star. For rate
     * 3.5, stars one to three see 3.5, 2.5 and 1.5 and are disabled but selected, star four sees
     * 0.5 and is enabled and selected, and star five sees -0.5 and is disabled and unselected.
     * Other child views don't use up a point.
     */
    private void updateRatingStars(AddonViewHolder holder, float rateValue){
        RelativeLayout stars_container = holder.getView("form_review", RelativeLayout.class);
        for(int i = 0; i < stars_container.getChildCount(); i++) {
            if (stars_container.getChildAt(i) instanceof ImageView) {
                ImageView star = (ImageView) stars_container.getChildAt(i);
                if (rateValue > 0.0f && rateValue < 1.0f) {
                    star.setEnabled(true);
                    star.setSelected(true);
                } else {
                    star.setEnabled(false);
                    star.setSelected(rateValue > 0);
                }
                rateValue--;
            }
        }
    }

    /**
     * Replaces the container's contents with a freshly inflated unified native ad view bound to
     * the NativeAd stored under "ADMOB_ITEM".
     */
    private void fillNativeAd(ViewGroup adsContainer, Map adMap){
        adsContainer.setVisibility(View.VISIBLE);
        adsContainer.removeAllViews();
        NativeAd nativeAd = (NativeAd) adMap.get("ADMOB_ITEM");
        NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified, null);

        DebugLog.logWarn(DebugLog.callerTag(), "DBG NATIVE ADS (Unified Ad)" + nativeAd +" :: " + adView);
        if (adView != null) {
            AdsManager.getInstance().bindAdMobNativeAd(nativeAd, adView);
            adsContainer.addView(adView);
        }
        // On large screens with more than one column, the ad gets 4 dp margins like the addon
        // rows. This assumes FrameLayout params, and any failure is only logged.
        if(isLargeScreen(context) && this.columns > 1){
            try {
                int dp = dpToPx(4);
                DebugLog.logWarn(DebugLog.callerTag(), "Ads Params " + adsContainer.getChildAt(0).getLayoutParams());
                ((FrameLayout.LayoutParams) adsContainer.getChildAt(0).getLayoutParams()).setMargins(dp, dp, dp, dp);
            }catch (ClassCastException e){
                e.printStackTrace();
            }catch (NullPointerException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Fills the flow layout in one of three ways: one view per map in a "tags" list, or a single
     * grey chip for "type" with localized labels for mcpack and mcworld and the raw value
     * otherwise, or the layout is hidden when neither key exists. A "tags" value that is not a
     * list leaves the layout visible and empty.
     */
    private void bindTags(Map item, FlowLayout layout) {
        // Clears the chips left by the row this recycled view showed before.
        layout.removeAllViewsInLayout();
        layout.setVisibility(View.VISIBLE);
        if (item.containsKey("tags")) {
            DebugLog.logWarn(DebugLog.callerTag(), "Tag Make " + item.get("tags"));
            if (!(item.get("tags") instanceof ArrayList)) {
                return;
            }

            for (Object tag : (ArrayList) item.get("tags")) {
                if (tag instanceof HashMap) {
                    HashMap tagItem = (HashMap) tag;
                    AddonUtils.addTagView(context, tagItem, layout);
                }
            }
        } else if (item.containsKey("type")) {
            View tagView = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);

            TextView txtType = tagView.findViewById(R.id.txt_type);
            txtType.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));

            if (item.get("type").toString().contentEquals("mcpack")) {
                txtType.setText(context.getString(R.string.mcpack));
            } else if (item.get("type").toString().contentEquals("mcworld")) {
                txtType.setText(context.getString(R.string.mcworld));
            } else {
                txtType.setText(String.valueOf(item.get("type")));
            }

            layout.addView(tagView);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Masks the screen-size bits of the configuration, so both large and extra-large screens
     * count.
     */
    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * View types 1 and 2 inflate ad layouts that expose only ads_container; any other type
     * inflates the addon row and registers its views by key for onBindViewHolder.
     */
    @Override
    public AddonViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        AddonViewHolder holder = null;
        switch (viewType) {
            case 1:
                View adContainer = inflater.inflate(R.layout.item_admob_native_express, parent, false);
                holder = new AddonViewHolder(adContainer);
                holder.putView("ads_container", adContainer.findViewById(R.id.ads_container));
                break;
            case 2:
                View admobContainer = inflater.inflate(R.layout.item_admob_native_advanced, parent, false);
                holder = new AddonViewHolder(admobContainer);
                holder.putView("ads_container", admobContainer.findViewById(R.id.ads_container));
                break;
            case 0:
            default:
                View v = inflater.inflate(R.layout.item_addon, parent, false);
                holder = new AddonViewHolder(v);
                holder.putView("img_thumbnail", v.findViewById(R.id.img_thumbnail));
                holder.putView("txt_title", v.findViewById(R.id.txt_title));
                holder.putView("layout_types", v.findViewById(R.id.layout_types));
                holder.putView("btn_more", v.findViewById(R.id.btn_more));
                holder.putView("btn_more_icon", v.findViewById(R.id.btn_more_icon));
                holder.putView("btn_more_bg", v.findViewById(R.id.btn_more_bg));
                holder.putView("progress_download", v.findViewById(R.id.progress_download));
                holder.putView("form_review", v.findViewById(R.id.review_images));
                holder.putView("txt_review_count", v.findViewById(R.id.txt_review_count));
                holder.putView("txt_download_count", v.findViewById(R.id.txt_download_count));
                holder.putView("img_badge", v.findViewById(R.id.badge_new));
                SimpleDraweeView img = holder.getView("img_thumbnail", SimpleDraweeView.class);

                // The row tap listener is set here and set again on every bind together with the
                // addon tag.
                if (img != null) {
                    ((RelativeLayout) img.getParent()).setOnClickListener(itemClickListener);
                }
                break;
        }

        return holder;
    }

    /**
     * Caches row views in a Hashtable by string key. Hashtable refuses null values, so every id
     * looked up in onCreateViewHolder must exist in the inflated layout.
     */
    public static class AddonViewHolder extends RecyclerView.ViewHolder {
        private Hashtable<String, View> views = new Hashtable<>();

        public AddonViewHolder(View itemView) {
            super(itemView);
        }


        /**
         * Returns null for a key that was never registered, which the bind code uses to skip
         * optional views.
         */
        public View findOptionalView(String key) {
            return views.get(key);
        }

        /**
         * clazz.cast lets null through and throws ClassCastException if the stored view is of
         * another type.
         */
        public <T> T getView(String key, Class<T> clazz) {
            return clazz.cast(findOptionalView(key));
        }

        public void putView(String key, View v) {
            views.put(key, v);
        }
    }

    /**
     * Posted to the main handler and creating the dialog on first use, like dismissProgressDialog;
     * the dialog can't be cancelled by the user.
     */
    private void showProgressDialog(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Rows carrying an "ADS" key bind as native ads (type 2); every other row binds as an addon
     * (type 0).
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).containsKey(("ADS"))) {
            return 2;
        }
        return 0;
    }

    /**
     * Neither method notifies observers, so the caller must call a notify method afterwards.
     */
    public void addItems(List<HashMap> items) {
        this.items.addAll(items);
        this.originalItems.addAll(items);
    }

    public void clearItems() {
        this.items.clear();
        this.originalItems.clear();
    }

    public HashMap getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids equal positions, so an id changes whenever rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Finds the first row whose id text equals the given item's, copies over only "bookmarked" and
     * "stat" when present, and rebinds everything. A row without an id throws
     * NullPointerException, which is logged before the loop moves on.
     */
    public void updateItem(HashMap item) {
        // The parameter is already a HashMap, so this only turns away null.
        if (!(item instanceof HashMap)) {
            return;
        }

        DebugLog.logWarn(DebugLog.callerTag(), "UPDATE..." + items.contains(item) + " :: " + items.indexOf(item));

        for (HashMap row : items) {

            try {
                if (row.get("id").toString().contentEquals(item.get("id").toString())) {
                    if(item.containsKey("bookmarked")) {
                        row.put("bookmarked", item.get("bookmarked"));
                    }
                    if(item.containsKey("stat")) {
                        row.put("stat", item.get("stat"));
                    }

                    DebugLog.logWarn(DebugLog.callerTag(), "UPDATE...INFO :: " + row);
                    notifyDataSetChanged();
                    return;
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the "rate" entry inside the matching row's stat map with info and rebinds
     * everything. The row is expected to hold a stat map already. Rows without an id are only
     * logged.
     */
    public void updateReviewRate(String addonId, HashMap info) {
        if(addonId == null) {
            return;
        }
        if (!(info instanceof HashMap)) {
            return;
        }
        for (HashMap row : items) {
            if(row.containsKey("id")){
                if (row.get("id").toString().contentEquals(addonId)) {
                    HashMap statInfo = (HashMap) row.get("stat");
                    statInfo.put("rate", info);
                    row.put("stat", statInfo);
                    DebugLog.logWarn(DebugLog.callerTag(), "Update Raview Form...INFO :: " + row + " :: " + row.containsKey("stat"));

                    notifyDataSetChanged();
                    return;
                }
            }else {
                DebugLog.logWarn(DebugLog.callerTag(), "ITEM ::: " + row);
            }

        }
    }

    @Override
    public void onBindViewHolder(AddonViewHolder holder, int position) {
        // True only for the last position. For example, with 20 rows, position 19 gives 20 <= 20.
        // The listener fires on every bind of that row, not just the first one.
        if (getItemCount() <= position + 1) {
            DebugLog.logWarn(DebugLog.callerTag(), "Last Item viewd......" );
            notifyLastItemViewed();
        }
        final Map addon = getItem(position);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 2:
                // IDX selects which native ad AdsManager returns for this row, defaulting to 0.
                int idx = addon.containsKey("IDX") ? (Integer) addon.get("IDX") : 0;
                FrameLayout adsContainer = null;
                HashMap adMap = AdsManager.getInstance().getNativeAdInfo(context, idx);
                DebugLog.logWarn(DebugLog.callerTag(), position + "] Item viewd......" +adMap);
                // With no ad ready, the container is hidden and retryBindAd keeps checking until
                // one arrives.
                if(adMap == null) {
                    adsContainer = holder.getView("ads_container", FrameLayout.class);
                    adsContainer.setVisibility(View.GONE);
                    retryBindAd(adsContainer, idx);
                    return;
                }
                adsContainer = holder.getView("ads_container", FrameLayout.class);
                fillNativeAd(adsContainer, adMap);
                break;
            default:
                // Image setup sits in its own try, so missing images or an unexpected view tree
                // skip only the thumbnail and the text below is still bound.
                try {
                    SimpleDraweeView img = holder.getView("img_thumbnail", SimpleDraweeView.class);
                    img.setClickable(false);
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int marginPx = dpToPx(4);
                    if(isLargeScreen(context) && this.columns > 1) {
                        itemParams.setMargins(marginPx, marginPx, marginPx, marginPx);
                    }else{
                        itemParams.setMargins(0, marginPx, 0, marginPx);
                    }
                    ((LinearLayout) img.getParent().getParent().getParent()).setLayoutParams(itemParams);
                    img.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((RelativeLayout) img.getParent()).setClickable(true);
                    ((RelativeLayout) img.getParent()).setTag(addon);
                    ((RelativeLayout) img.getParent()).setOnClickListener(itemClickListener);

                    // These defaults are replaced by the first image's stored size when it has
                    // one.
                    int previewWidth = screenWidth;
                    int previewHeight = screenWidth / 3;
                    // The thumbnail's minimum height keeps the image's aspect ratio at the column
                    // width. A 1280x720 image on a 1080 px screen at density 2.75 with 2 columns
                    // gives (1080 - 88) / 2 - 22 = 474, and 474 / 1.778 ≈ 266.6, rounded to 267.
                    if(((ArrayList)addon.get("images")).size() > 0){
                        Map img_meta = (Map) ((ArrayList)addon.get("images")).get(0);
                        previewWidth = ValueConverter.convertOrDefault(img_meta.get("width"), Integer.class, previewWidth);
                        previewHeight = ValueConverter.convertOrDefault(img_meta.get("height"), Integer.class, previewHeight);
                        float ratio = (float)previewWidth / previewHeight;
                        float containerWidth = screenWidth;
                        containerWidth = containerWidth - dpToPx(32);
                        float itemWidth = containerWidth / this.columns;
                        itemWidth -= dpToPx(8);
                        float itemHeight = itemWidth / ratio;
                        int minHeight = Math.round(itemHeight);
                        img.setMinimumHeight(minHeight);
                        DebugLog.logWarn(DebugLog.callerTag(), "Item.. " + itemWidth + ", " + minHeight);
                    }



                    // An empty image list throws IndexOutOfBoundsException here, which the catch
                    // below handles.
                    String imageUrl = ((Map)((ArrayList)addon.get("images")).get(0)).get("url").toString();
                    DebugLog.logWarn(DebugLog.callerTag(), "Load Image URL (AFTER): " + imageUrl);

                    img.setImageURI(Native.getInstance().resolveUrl(imageUrl));
                } catch (NullPointerException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                holder.getView("txt_title", TextView.class).setText(String.valueOf(addon.get("title")));
                // onCreateViewHolder registers no view under txt_kind, so rows built by this
                // adapter take the layout_types branch.
                if(holder.findOptionalView("txt_kind") != null){
                    holder.getView("txt_kind", TextView.class).setText(AddonUtils.toAddonTypeLabel(String.valueOf(addon.get("type"))));
                }else if(holder.findOptionalView("layout_types") != null) {
                    bindTags(addon, holder.getView("layout_types", FlowLayout.class));
                }

                // "More" stays when direct download is off or the addon lacks exactly one
                // download.
                String buttonText = "More";
                // The tag carries the addon map to downloadClickListener.
                holder.getView("btn_more", Button.class).setOnClickListener(downloadClickListener);
                holder.getView("btn_more", Button.class).setTag(addon);

                // Icon, background and donut are reset to their default state first, because the
                // view may be recycled from a row that showed Get or Open.
                if(holder.findOptionalView("btn_more_icon") != null){
                    holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_more);
                }
                if(holder.findOptionalView("btn_more_bg") != null){
                    holder.findOptionalView("btn_more_bg").setBackgroundResource(R.drawable.bg_rect);
                }
                if(holder.findOptionalView("progress_download") != null){
                    holder.findOptionalView("progress_download").setVisibility(View.GONE);
                }

                if(isDirectDownloadEnabled()) {
                    boolean hasDownloadList = addon.containsKey("downloads") && addon.get("downloads") instanceof ArrayList;
                    boolean downloadExist = false;
                    if(hasDownloadList){
                        if(((List) addon.get("downloads")).size() == 1){
                            downloadExist = true;
                        }
                    }
                    if(downloadExist){
                        if (holder.findOptionalView("progress_download") != null) {
                            DonutProgress progressDonut = holder.getView("progress_download", DonutProgress.class);
                            int progressPercent = getDownloadProgress(addon);
                            // -1 means no recorded progress. 100 is also hidden, though
                            // updateDownloadProgress removes that entry anyway. A value of 37
                            // shows the donut at 37 unless DownloadManager reports that the URL is
                            // no longer downloading.
                            if (progressPercent < 0 || progressPercent == 100) {
                                progressDonut.setVisibility(View.GONE);
                                progressDonut.setProgress(-1);
                            } else {
                                progressDonut.setProgress(progressPercent);
                                progressDonut.setVisibility(View.VISIBLE);
                                if (((List) addon.get("downloads")).get(0) != null) {
                                    try {

                                        Map downloadInfo = (Map) ((List) addon.get("downloads")).get(0);
                                        if (downloadInfo.containsKey("url")) {
                                            String downloadUrl = String.valueOf(downloadInfo.get("url"));
                                            if (!DownloadManager.getInstance().isDownloading(downloadUrl)) {
                                                progressDonut.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // A single download shows Get, which becomes Open once the file exists
                        // locally.
                        buttonText = "Get";
                        Button btn = holder.getView("btn_more", Button.class);
                        boolean isDownloaded = isAddonDownloaded(addon);
                        if(isDownloaded){
                            buttonText = "Open";
                            if(holder.findOptionalView("btn_more_icon") != null){
                                holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_open);
                            }
                            if(holder.findOptionalView("btn_more_bg") != null){
                                holder.findOptionalView("btn_more_bg").setBackgroundResource(R.drawable.bg_open);
                            }
                            if(holder.findOptionalView("progress_download") != null){
                                holder.findOptionalView("progress_download").setVisibility(View.GONE);
                            }
                        }else {
                            if(holder.findOptionalView("btn_more_icon") != null){
                                holder.getView("btn_more_icon", ImageView.class).setImageResource(R.drawable.ic_download);
                            }
                            if(holder.findOptionalView("btn_more_bg") != null){
                                holder.findOptionalView("btn_more_bg").setBackgroundResource(R.drawable.bg_download);
                            }
                        }
                    }
                }
                holder.getView("btn_more", Button.class).setText(buttonText);

                int reviewCount = 0;
                int downloadCount = 0;
                float rateFloat = 0;
                // The stat, rate, review and download entries must be maps when present. The stars
                // use only the avg value, and the counts default to 0.
                if(addon.containsKey("stat")){
                    Map stat = (Map)addon.get("stat");
                    if(stat.containsKey("rate")){
                        Map rateInfo = (Map) stat.get("rate");
                        int rateCount = 0;
                        double rateSum = 0;
                        float rateAvg = 0;
                        if(rateInfo.containsKey("count")){
                            rateCount = ValueConverter.convert(rateInfo.get("count"), Integer.class);
                        }
                        if(rateInfo.containsKey("sum")){
                            rateSum = ValueConverter.convert(rateInfo.get("sum"), Double.class);
                        }
                        if(rateInfo.containsKey("avg")){
                            rateAvg = ValueConverter.convert(rateInfo.get("avg"), Float.class);
                        }

                        rateFloat = rateAvg;

                    }
                    if(stat.containsKey("review")){
                        Map reviewStat = (Map) stat.get("review");
                        if(reviewStat.containsKey("count")){
                            reviewCount = ValueConverter.convert(reviewStat.get("count"), Integer.class);
                        }


                    }
                    if(stat.containsKey("download")){
                        Map downloadStat = (Map) stat.get("download");
                        if(downloadStat.containsKey("count")){
                            downloadCount = ValueConverter.convert(downloadStat.get("count"), Integer.class);
                        }

                    }
                }
                // Stars are redrawn on every bind, so a recycled row never keeps the previous
                // rating.
                updateRatingStars(holder, rateFloat);
                RelativeLayout formReview = holder.getView("form_review", RelativeLayout.class);
                formReview.setClickable(true);
                // The review form carries the addon map for reviewClickListener.
                formReview.setOnClickListener(reviewClickListener);
                formReview.setTag(addon);

                holder.getView("txt_review_count", TextView.class).setText(AddonUtils.formatCount(reviewCount, true));
                holder.getView("txt_download_count", TextView.class).setText(AddonUtils.formatCount(downloadCount, true));

                // The badge is selected when its type is "dark", ignoring case; a missing type is
                // logged and leaves the badge visible.
                if(addon.containsKey("badge")){
                    holder.getView("img_badge", ImageView.class).setVisibility(View.VISIBLE);
                    try {
                        Map badgeMap = (Map) addon.get("badge");
                        String style = badgeMap.get("type").toString();
                        holder.findOptionalView("img_badge").setSelected(style.equalsIgnoreCase("dark"));
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }else{
                    // INVISIBLE rather than GONE keeps the badge's space, so row layout does not
                    // shift.
                    holder.getView("img_badge", ImageView.class).setVisibility(View.INVISIBLE);
                }
                break;
        }

    }

    /**
     * Opens the review screen for result with request code 600. "creators" must be Serializable
     * when present, since it is cast to Serializable for the intent extra.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() == null){
                return;
            }
            Map item = (Map) v.getTag();
            String addonId = String.valueOf(item.get("id"));
            Intent intent = new Intent(context, ReviewActivity.class);
            intent.putExtra("EXTRA_ADDON_ID", addonId);
            if(item.containsKey("creators")) {
                intent.putExtra("EXTRA_CREATOR", (Serializable) item.get("creators"));
            }
            ((Activity)context).startActivityForResult(intent, 600);
            AnalyticsTracker.getInstance().logCustomEventSafe("Open Review", new Gson().fromJson("{'from':'adodn item direct'}", Map.class));
        }
    };
    /**
     * Lets the owner load more rows; a missing listener is silently skipped.
     */
    private void notifyLastItemViewed(){
        if(this.lastItemListener != null){
            DebugLog.logWarn(DebugLog.callerTag(), "Last Item viewd...... listener called.." );
            lastItemListener.onLastItemViewed();
        }
    }

    /**
     * Needed for live progress updates in visible rows.
     */
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Checks once a second on the main looper until AdsManager has info for the index, then fills
     * the container it was given.
     */
    private void retryBindAd(final ViewGroup container, final int index) {
        HashMap adinfo = AdsManager.getInstance().getNativeAdInfo(context, index);
        if (adinfo == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryBindAd(container, index);
                }
            }, 1000);
        } else {
            fillNativeAd(container, adinfo);
        }
    }
    /**
     * The URL stays null unless there is exactly one download entry with a url. The answer comes
     * from DownloadManager for that id and URL.
     */
    private boolean isAddonDownloaded(Map addonInfo){
        String addonId = String.valueOf(addonInfo.get("id"));
        String downloadUrl = null;
        if (addonInfo.containsKey("downloads") && addonInfo.get("downloads") instanceof ArrayList) {
            if (((List) addonInfo.get("downloads")).size() == 1) {
                try {
                    Map chosenDownload = (Map) ((List) addonInfo.get("downloads")).get(0);
                    if (chosenDownload.containsKey("url")) {
                        downloadUrl = String.valueOf(chosenDownload.get("url"));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return DownloadManager.getInstance().isDownloaded(context, addonId, downloadUrl);
    }


    /**
     * Returns the position of the first row whose id text matches, or -1 for a null id or no
     * match. Rows without an id are skipped.
     */
    private int indexOfItem(String addonId){
        if(addonId == null){
            return -1;
        }
        int idx = 0;
        int resultIdx = -1;
        for(HashMap item : items){
            if(item.containsKey("id") && item.get("id").toString().contentEquals(addonId)){
                resultIdx = idx;
                break;
            }
            idx++;
        }
        return resultIdx;
    }

    /**
     * Addon id to percent. startDirectDownload seeds it with 0, the posted callbacks update or
     * remove it, and getDownloadProgress reads it while binding.
     */
    final HashMap<String, Integer> downloadProgress = new HashMap<>();
    /**
     * DownloadManager callbacks are posted through this main-looper handler, so toasts, view
     * updates and changes to downloadProgress run on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final DownloadManager.DownloadListener downloadCallback = new DownloadManager.DownloadListener() {
        @Override
        public void onDownloadResult(final boolean result, final String url, final String localPath, final String addonId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // On failure the entry is dropped, so the next bind sees -1 and hides the
                    // donut.
                    if(result != true){
                        Toast.makeText(context, "Direct Download] Failed to download", Toast.LENGTH_SHORT).show();
                        downloadProgress.remove(addonId);
                    }else{
                        DebugLog.logWarn(DebugLog.callerTag(), "Direct Download] complete " + url + " : " + localPath + " :: " + addonId);
                        // Success is treated as progress 100, which rebinds the row so the button
                        // can turn into Open.
                        updateDownloadProgress(addonId, 100);

                    }
                }
            });
        }

        @Override
        public void onDownloadProgress(final String url, final String addonId, final Integer progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logWarn(DebugLog.callerTag(), "Direct Download] in progress " + url + " : " + String.valueOf(progress) + " :: " + addonId);
                    updateDownloadProgress(addonId, progress);
                }
            });
        }
    };

    /**
     * Records the percent. At 100 it removes the entry and rebinds the row; otherwise it sets the
     * donut on the row's view directly, without a full rebind. An off-screen row has no view, and
     * the resulting exception is only logged.
     */
    private void updateDownloadProgress(final String addonId, final Integer progress){
        downloadProgress.put(addonId, progress);
        if(addonId != null && this.layoutManager != null){
            try {
                final int position = indexOfItem(addonId);
                if(progress.intValue() == 100){
                    downloadProgress.remove(addonId);
                    notifyItemChanged(position);
                }else {
                    View itemView = this.layoutManager.findViewByPosition(position);
                    if (itemView.findViewById(R.id.progress_download) != null) {
                        ((DonutProgress)itemView.findViewById(R.id.progress_download)).setProgress(progress);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Read from remote config on each call, so binding follows the current value; without remote
     * config the flag is off.
     */
    private boolean isDirectDownloadEnabled(){
        if(remoteConfig != null) {
            return remoteConfig.getBoolean(KEY_ENABLE_DIRECT_DOWNLOAD);
        }
        return false;
    }

    /**
     * Returns the recorded percent for the row's id, or -1 when the row has no id or no progress
     * is recorded for it.
     */
    private int getDownloadProgress(Map addon){
        String addonId = null;
        if(addon.containsKey("id")){
            addonId = String.valueOf(addon.get("id"));
        }

        DebugLog.logWarn(DebugLog.callerTag(), "INFO :: " + addon);

        String downloadUrl = null;
        boolean hasDownloadList = addon.containsKey("downloads") && addon.get("downloads") instanceof ArrayList;
        if(hasDownloadList){
            if(((List) addon.get("downloads")).size() == 1){
                try {
                    Map chosenDownload = (Map) ((List) addon.get("downloads")).get(0);
                    if(chosenDownload.containsKey("url")){
                        downloadUrl = String.valueOf(chosenDownload.get("url"));

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        if(addonId != null && downloadProgress.containsKey(addonId)){
            return downloadProgress.get(addonId);
        }
        return -1;

    }
    /**
     * Called from onBindViewHolder each time the last row is bound.
     */
    public interface LastItemListener {
        void onLastItemViewed();
    }
}
