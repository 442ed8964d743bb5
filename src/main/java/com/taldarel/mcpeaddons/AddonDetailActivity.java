/*
 * Shows the detail screen for one addon and lets the user download, install, bookmark, review,
 * share and translate it. Addon data comes either as a map in the launch intent or from
 * AddonsApiClient by addon id or title id, and loadAddonInfo fills every section of the screen
 * from that map. refreshDownloadList builds download rows and keeps them in downloadViews, keyed
 * by AddonUtils.md5Hex of each URL, so DownloadManager callbacks posted onto mainHandler can
 * update each row's progress bar and its download or install look. A storage-permission request
 * parks its work in a pending field until onRequestPermissionsResult resumes it. Bookmark and
 * review changes go back to the caller as an UPDATE_INFO result when the screen finishes.
 */
package com.taldarel.mcpeaddons;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.NativeAdLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.taldarel.mcpeaddons.addonlist.AddonListAdapter;
import com.nex3z.flowlayout.FlowLayout;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AnalyticsTracker;
import utils.ValueConverter;

/**
 * Request codes tie outgoing requests to their handlers: 600 is the review screen, 998 the storage
 * permission for installing and 999 the storage permission for saving a skin. onCreate sets
 * context, mainHandler, prefs and remoteConfig before any view or network work starts, and most
 * callbacks below dereference them without checks.
 */
public class AddonDetailActivity extends FragmentActivity {
    private ProgressDialog progressDialog;
    Context context;
    private TextView titleText;
    private TextView titleSubText;
    private SimpleDraweeView thumbnail;
    private TextView refText;
    private FlowLayout typesLayout;
    private TextView descText;
    private FlowLayout thumbnailLayout;
    private View bookmarkButton;
    private ImageView newBadge;
    private View reviewImages;
    private TextView reviewCountText;
    private View reviewForm;
    /**
     * Typed copy of the addon, built with Gson from the same map as the views. startDownload calls
     * its download(context) only when a download starts from a row that has a progress bar, and
     * skips it while it is still null.
     */
    private Addon downloadData;
    private TextView downloadCountText;
    private String[] moreOptionItems;
    /**
     * Tells finish whether to return UPDATE_INFO to the caller. ResponseRunnable flips it on each
     * bookmark toggle, onActivityResult sets it after a rating update, and finish clears it when
     * this activity is the task root.
     */
    private boolean bookmarkChanged;
    private String thumbnailUrl;
    private LinearLayout historyLayout;
    private LinearLayout checkedVersionsLayout;
    private int screenWidth;
    private int screenHeight;
    private View topBarContainer;
    private View scrollMain;
    private View scrollRight;
    private LinearLayout mainSuggestionContainer;
    private LinearLayout subSuggestionContainer;
    private View downloadLayoutMain;
    private View downloadLayoutSub;
    private static boolean isTablet;
    private View layoutMain;
    /**
     * Raw change-log entries from the addon map. showVersionHistory renders them, and the history
     * title's click passes the whole list to HistoryActivity.
     */
    private ArrayList changeLogs;
    private HashMap shareInfo; //share info
    /**
     * Skin item whose save had to wait for the storage permission (request 999). It is replayed
     * through showSkinDialog once the permission is granted, then cleared.
     */
    private Map pendingSkinMap = null;
    /**
     * Download path whose install had to wait for the storage permission (request 998).
     * installAddon is called with it once the permission is granted.
     */
    private String pendingInstallPath = null;
    private SharedPreferences prefs;
    private LinearLayout adLayout;
    /**
     * Shared by reviewForm and reviewImages. Both carry the addon map as their tag, which
     * loadAddonInfo sets, so a tap before the data has loaded does nothing.
     */
    private View.OnClickListener reviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) {
                return;
            }

            // The map's "id" goes through String.valueOf, so a missing id becomes the text "null"
            // rather than an exception. "creators" is passed on only when present.
            Map info = (Map) v.getTag();
            String aid = String.valueOf( info.get("id") );
            Intent intent = new Intent(context, ReviewActivity.class);
            intent.putExtra("EXTRA_ADDON_ID", aid);
            if (info.containsKey("creators")) {
                intent.putExtra("EXTRA_CREATOR", (Serializable)info.get("creators"));
            }

            // Request code 600 makes onActivityResult pick up a changed rating from
            // ReviewActivity.
            startActivityForResult(intent, 600);
            utils.AnalyticsTracker.getInstance().logCustomEventSafe("Open Review", new Gson().fromJson("{'from':'addon detail view'}", Map.class));
        }
    };

    /**
     * Kept as a static nested class that holds this activity explicitly. The tap sends the
     * bookmark change through BookmarkThread, BookmarkResponseCallback and ResponseRunnable in
     * turn.
     */
    private View.OnClickListener bookmarkListener = new BookmarkClickListener(this);
    private LinearLayout contentDownloadLayout;
    /**
     * Read only by showVersionHistory. While false, just the first change-log entry is rendered.
     */
    private Boolean keepLooping = false;
    /**
     * Set by setMinecraftVersionInfo when the installed game version is unknown or older than the
     * addon's minimum. installAddon reads it to ask for confirmation before launching the install
     * intent.
     */
    private boolean isOutdated  = false;
    private FirebaseRemoteConfig remoteConfig;
    private String addonId;
    private String addonTitle;
    /**
     * Copy of the addon's "downloads" list, made in loadAddonInfo. refreshDownloadList does
     * nothing while it is null.
     */
    private ArrayList downloadItems;
    /**
     * Views that updateLayoutForScreen moves between the main and side suggestion containers on
     * tablets. Its values must be Views, because they are cast without a check.
     */
    private HashMap extraViews = new HashMap();
    /**
     * Maps AddonUtils.md5Hex(url) to the inflated download row. refreshDownloadList fills it, and
     * the progress and state updaters use it to find the row for a URL reported by
     * DownloadManager.
     */
    private HashMap downloadViews = new HashMap();
    /**
     * Created from the main looper in onCreate. Every background callback in this class posts
     * through it before touching views.
     */
    Handler mainHandler;
    /**
     * Registered with DownloadManager through setListener in loadAddonInfo and passed to each
     * startDownload. Both callbacks re-post onto mainHandler so the row updates run on the main
     * thread whatever thread reports them.
     */
    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onDownloadResult(final boolean success, final String url, String target, final String filePath) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A failure shows a toast and resets the row to its download look. A success
                    // goes through updateDownloadState, which shows install, or download again for
                    // .png files.
                    if (!success) {
                        Toast.makeText(context, "Failed to download", Toast.LENGTH_SHORT).show();
                        updateDownloadState(url, false);

                    } else {
                        updateDownloadState(url, success);
                    }
                }
            });
        }

        @Override
        public void onDownloadProgress(final String url, final String fileLength, final Integer count) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    updateDownloadProgress(url, count);
                }
            });
        }
    };

    /**
     * Fills adLayout with an AdMob unified native ad taken from AdsManager.getNativeAdInfo. It
     * returns without changing the layout when no ad info is available, so adLayout keeps its XML
     * visibility.
     */
    private void loadAdmobNativeAd() {
        Map adInfo = AdsManager.getInstance().getNativeAdInfo(context, -1);
        DebugLog.logWarn(DebugLog.callerTag(), "ADMOB ADVANCED : " + adInfo);
        if (adInfo == null) {
            return;
        }

        adLayout.removeAllViews();
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        adLayout.setVisibility(View.VISIBLE);
        adLayout.removeAllViews();

        // The ad object is read from the "ADMOB_ITEM" key of the info map and bound into a freshly
        // inflated NativeAdView.
        NativeAd item = (NativeAd) adInfo.get("ADMOB_ITEM");
        NativeAdView container = (NativeAdView) inflater.inflate(R.layout.item_admob_native_unified, adLayout, false);
        DebugLog.logWarn(DebugLog.callerTag(),"DBG NATIVE ADS (Unified Ad)" + item + " :: " + container);

        if (container != null){
            AdsManager.getInstance().bindAdMobNativeAd(item, container);
            adLayout.addView(container);
        }
    }

    /**
     * Tries the ad sources in a fixed order and stops at the first one that takes over. Ads must
     * be enabled by Constants.USE_AD, then a cached FAN native ad is used, then the AppLovin
     * loader, then a randomly picked AdMob detail ad.
     */
    private void loadNativeAds() {
        if (!Constants.USE_AD) {
            return;
        }

        // Returns early unless shouldShowNativeDetail() enables the detail ad.
        if (!AdsManager.getInstance().shouldShowNativeDetail()) {
            DebugLog.logWarn(DebugLog.callerTag(),"[NATIVE_LANDING] no show..");
            return;
        }

        // A FAN ad goes into the separate native_ad_container and ends the method. An inflate or
        // bind exception is only printed, and no other source is tried after it.
        com.facebook.ads.NativeAd fanAd;
        fanAd = AdsManager.getInstance().getFanNativeAd(context);
        DebugLog.logWarn(DebugLog.callerTag(),"FAN] fan exists ? " + fanAd);
        if (fanAd != null) {
            try {
                NativeAdLayout adContainer = findViewById(R.id.native_ad_container);
                // Adds 15dp of bottom padding so the ad sits apart from the content below it. The
                // same padding is used on each ad path.
                adContainer.setPadding(0, 0, 0, AddonListAdapter.dpToPx(15));
                LinearLayout adView = (LinearLayout) getLayoutInflater().inflate(R.layout.fan_native_view, adContainer, false);
                adContainer.addView(adView);
                AdsManager.getInstance().bindFanNativeAd(context, fanAd, adContainer, adView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // detail_native_ad serves both the AppLovin callback and the direct AdMob fallback below.
        final RelativeLayout adContainer = findViewById(R.id.detail_native_ad);

        // A true return means the AppLovin loader took the container. When its callback reports a
        // non-AppLovin result, a random AdMob detail ad is bound instead.
        if (AdsManager.getInstance().loadApplovinNativeAd(context, adContainer, new AdsManager.AdLoadListener() {
            @Override
            public void onLoaded(boolean isAlb, Object adItem, List items) {
                if (isAlb) {
                    return;
                }
                NativeAd item;
                int index = AdsManager.getInstance().pickRandomDetailAdIndex();
                item = AdsManager.getInstance().getDetailNativeAd(index);

                adContainer.setPadding(0, 0, 0, AddonListAdapter.dpToPx(15));
                NativeAdView container = (NativeAdView) getLayoutInflater().inflate(R.layout.item_admob_native_unified, adContainer, false);

                DebugLog.logWarn(DebugLog.callerTag(),"DBG NATIVE ADS (Unified Ad)" + item + " :: " + container);
                if (container != null){
                    AdsManager.getInstance().bindAdMobNativeAd(item, container);
                    adContainer.addView(container);
                }
            }
        })) {
            return;
        }

        // A negative index from pickRandomDetailAdIndex means no detail ad is available, and the
        // container stays empty.
        int index = AdsManager.getInstance().pickRandomDetailAdIndex();
        DebugLog.logWarn(DebugLog.callerTag(),"Native Ad for detail " + index);
        //shown nothing
        if (index < 0) {
            return;
        }
        NativeAd item;
        item = AdsManager.getInstance().getDetailNativeAd(index);
        adContainer.setPadding(0, 0, 0, AddonListAdapter.dpToPx(15));
        NativeAdView container = (NativeAdView) getLayoutInflater().inflate(R.layout.item_admob_native_unified, adContainer, false);

        DebugLog.logWarn(DebugLog.callerTag(),"DBG NATIVE ADS (Unified Ad)" + item + " :: " + container);
        if (container != null){
            AdsManager.getInstance().bindAdMobNativeAd(item, container);
            adContainer.addView(container);
        }
    }

    /**
     * Returns true only when the item's ad type appears in the comma-separated remote-config list
     * "disabled_download_ad_formats". A missing config, missing "ad" key, empty or "null" type, or
     * a malformed ad entry all return false, so the ad path stays enabled.
     */
    private boolean isDownloadAdDisabled(HashMap itemInfo) {

        //no remote config
        if (remoteConfig == null) {
            return false;
        }

        // The config value is read before the "ad" check. asString on a missing key is left to the
        // remote config library.
        String disabledFormats = remoteConfig.getValue("disabled_download_ad_formats").asString();
        if (!itemInfo.containsKey("ad")) {
            return false;
        }

        try {
            String adFormat = String.valueOf( ((Map)itemInfo.get("ad")).get("type") );
            // String.valueOf turns a missing "type" into the literal "null", which is why that
            // text is treated like an empty type.
            if (adFormat.length() <= 0 || adFormat.equalsIgnoreCase("null")) {
                return false;
            }

            // Comparison ignores case and the spaces around each entry. For example, a config of
            // "video, banner" and an ad type "Banner" match on the second entry and return true.
            for (String disabledFormat : disabledFormats.split(",")) {
                if (adFormat.toLowerCase().contentEquals(disabledFormat.trim().toLowerCase())) {
                    return true;
                }
            }
        } catch (ClassCastException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }

        return false;
    }

    /**
     * Finds the row for url in downloadViews and shows count on its progress bar. URLs without a
     * row, for example rows dropped when the list was rebuilt, are ignored.
     */
    private void updateDownloadProgress(String url, Integer count) {
        String key = AddonUtils.md5Hex(url);
        if (!downloadViews.containsKey(key)) {
            return;
        }
        if (! (downloadViews.get(key) instanceof View )) {
            return;
        }

        View container = (View) downloadViews.get(key);
        ProgressBar progressBar = container.findViewById(R.id.progress);
        // A negative count hides the bar without changing its progress value.
        if (count < 0) {
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // Logs only when the value actually changes, so repeated reports of the same percentage do
        // not flood the log.
        if (progressBar.getProgress() != count) {
            DebugLog.logWarn(DebugLog.callerTag(),"Download Manager : " + count + " percent.." + url + " :: " + context.toString());
        }

        progressBar.setProgress(count);
    }

    /**
     * Handles download entries whose URL ends in ".png" as skins, offering to save the image or to
     * open the import tutorial. It returns true whenever the URL is a .png, even if the dialog
     * fails to build, which tells the row's click handler to stop. Other URLs return false at
     * once.
     */
    private boolean showSkinDialog(HashMap itemInfo) {
        if (!itemInfo.containsKey("url")) {
            return false;
        }

        String fileUrl = String.valueOf( itemInfo.get("url") );
        if (!fileUrl.endsWith(".png")) {
            return false;
        }

        // The md5 is optional here, but startDownload refuses a null hash with the invalid-hash
        // toast.
        String hash = null;
        if (itemInfo.containsKey("md5")) {
            hash = itemInfo.get("md5").toString();
        }

        final String md5 = hash;

        String [] items = new String[] {getString(R.string.dialog_skin_option_save_photo), getString(R.string.dialog_skin_option_how_to)};
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .items(items).itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence content) {
                            String genericurl = "https://app.example/skinimport";
                            // Position 0 is the save option and position 1 the tutorial, matching
                            // the order of the items array.
                            if (position == 0) {
                                // When the write-storage permission is missing, the request is
                                // sent with code 999 and the item is parked in pendingSkinMap. The
                                // save is replayed after the grant, and this dialog stays open.
                                boolean requested = requestStoragePermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 999);
                                if (requested) {
                                    DebugLog.logWarn(DebugLog.callerTag(),"Permission Requested...");
                                    pendingSkinMap = itemInfo;
                                    return;
                                }

                                // No progress bar is passed, so startDownload starts the transfer
                                // but skips the download report, the downloadData counter and the
                                // start analytics event.
                                startDownload(addonId, fileUrl, md5, null, null);

                            } else if (position == 1) {
                                Intent intent = new Intent(context, HelpActivity.class);
                                intent.putExtra("WEBVIEW_TITLE", content.toString());
                                try {
                                    DebugLog.logWarn(DebugLog.callerTag(),"Fetch..... " + remoteConfig.getValue("skin_import_tutorial_url").asString());
                                    // Replaces the fallback tutorial URL with the remote-config
                                    // value. With no remote config, the NullPointerException is
                                    // caught and the fallback stays.
                                    genericurl = remoteConfig.getValue("skin_import_tutorial_url").asString();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (ClassCastException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                intent.putExtra("WEBVIEW_URL", genericurl);
                                startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (MaterialDialog.DialogException ex) {
            ex.printStackTrace();
        }
        // True means the tap was consumed as a skin item, whatever option the user later picks.
        return true;
    }

    /**
     * Resets the row for url after a download ends. It hides the progress bar and shows either the
     * install look or the download look.
     */
    private void updateDownloadState(String url, boolean success) {
        String key = AddonUtils.md5Hex(url);
        if (!downloadViews.containsKey(key)) {
            return;
        }
        if (! (downloadViews.get(key) instanceof View )) {
            return;
        }

        View container = (View) downloadViews.get(key);
        ImageView icon = container.findViewById(R.id.img_icon);
        TextView title = container.findViewById(R.id.txt_ref_type);
        final ProgressBar progressBar = container.findViewById(R.id.progress);

        progressBar.setVisibility(View.INVISIBLE);

        // Failed downloads and .png skins go back to the download look, because a saved skin image
        // has nothing to install. Every other successful download switches the row to install.
        if (!success || url.toLowerCase().endsWith(".png")) {
            container.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
            icon.setImageResource(R.drawable.ic_download);
            title.setText(getString(R.string.download));
        } else {
            container.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
            icon.setImageResource(R.drawable.ic_install);
            title.setText(getString(R.string.install));
        }

        DebugLog.logWarn(DebugLog.callerTag(),"Download Manager : downloaded [" + success + "] url : " + url + " :: " + context.toString());
    }

    /**
     * Builds the target path and hands the transfer to DownloadManager. A null hash or null URL
     * stops with the invalid-hash toast before anything is queued. Reporting and analytics happen
     * only when a progress bar is supplied, which is the case for the row taps and not for the
     * skin save.
     */
    private void startDownload(String addonId, String url, String hash, ProgressBar progressBar, String alternativeName) {
        if (hash == null) {
            Toast.makeText(context, getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }
        if (url == null) {
            Toast.makeText(context, getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
            return;
        }

        String destinationDir = DownloadManager.getInstance().getFilesSubdir(context, "Download");
        // Takes the last path segment of the URL. For example, ".../files/pack.mcaddon" gives
        // "/pack.mcaddon" and then "pack.mcaddon" once the slash is removed. A non-null
        // alternativeName overrides it.
        String filename  = url.substring(url.lastIndexOf("/"));
        filename = filename.replace("/", "");
        if (alternativeName != null) {
            filename = alternativeName;
        }

        String saveDir = destinationDir;
        if (!saveDir.endsWith("/")) {
            saveDir += "/";
        }

        // Files go into a subfolder named after the addon id inside the app's Download files
        // directory, so different addons never share a folder.
        destinationDir = saveDir + "/" + addonId + "/";
        String file = destinationDir + filename;

        // A false result means DownloadManager did not accept the download. The dialog below
        // reports it as too many downloads in progress.
        boolean res = DownloadManager.getInstance().startDownload(url, file, hash, addonId, downloadListener );

        if (!res) {
            UiMessages.showDialog(context, getString(R.string.error_too_many_downloads_exist));
            utils.AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'Too many downloads are already in progress..'}", Map.class));

        } else if (progressBar != null) {
            // The download report, the downloadData count and the progress reset all run only on
            // an accepted start from a row tap.
            AddonsApiClient.getInstance().reportDownload(context, addonId);
            if (downloadData != null) {
                downloadData.download(context);
            }
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);

            try {
                utils.AnalyticsTracker.getInstance().logCustomEvent("Download Start", new Gson().fromJson("{'addonid':'" + this.addonId + "', 'url':'" + url + "', 'md5':'" + hash + "'}", Map.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to mainHandler, so it can be called from background callbacks such as
     * translateDescription. It builds the dialog first if none exists, so dismissing works even
     * before showProgress has ever run.
     */
    final void dismissProgress() {
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view field and wires the close and more buttons. It must run after context,
     * remoteConfig and the screen size are set in onCreate, because it reads remoteConfig for the
     * content native ad and passes screenWidth and screenHeight to updateLayoutForScreen.
     */
    private void initViews() {
        topBarContainer = findViewById(R.id.top_bar_container);
        titleText = findViewById(R.id.txt_title);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing returns RESULT_OK. finish may then replace that result with the bookmark
                // update.
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double ratio;
                // The ratio comes from "ad_fullscreen_ratio_more", or 0 without remote config. An
                // interstitial request is made before the options dialog opens.
                ratio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble() : 0;
                AdsManager.getInstance().showInterstitial(context, ratio, null);
                showMoreOptions();
            }
        });
        scrollMain = findViewById(R.id.scroll_main);
        scrollRight = findViewById(R.id.scroll_right);
        mainSuggestionContainer = findViewById(R.id.main_suggestion_container);
        subSuggestionContainer = findViewById(R.id.sub_suggestion_container);
        layoutMain = findViewById(R.id.layout_main);
        downloadLayoutMain = findViewById(R.id.download_layout_main);
        downloadLayoutSub = findViewById(R.id.download_layout_sub);

        thumbnail = findViewById(R.id.img_thumbnail);
        contentDownloadLayout = findViewById(R.id.layout_content_download);
        adLayout = findViewById(R.id.ad_layout);
        titleSubText = findViewById(R.id.txt_title_sub);
        refText = findViewById(R.id.txt_ref);
        typesLayout = findViewById(R.id.layout_types);
        descText = findViewById(R.id.txt_desc);
        thumbnailLayout = findViewById(R.id.layout_thumbnails);

        bookmarkButton = findViewById(R.id.btn_bookmark);
        newBadge = findViewById(R.id.badge_new);
        reviewImages = findViewById(R.id.review_images);
        reviewCountText = findViewById(R.id.txt_review_count);
        reviewForm = findViewById(R.id.review_form);

        downloadCountText  = findViewById(R.id.txt_download_count);
        historyLayout = findViewById(R.id.layout_history);
        checkedVersionsLayout = findViewById(R.id.layout_checked_versions);

        // AddonListAdapter.shouldShowNativeAd decides from "ad_native_ratio_content", using 0
        // without remote config, whether adLayout gets an AdMob native ad.
        double ratio;
        ratio = remoteConfig != null ? remoteConfig.getValue("ad_native_ratio_content").asDouble() : 0;
        if (AddonListAdapter.shouldShowNativeAd(ratio)) {
            DebugLog.logWarn(DebugLog.callerTag(),":::::: " + ratio);
            loadAdmobNativeAd();
        }

        // Uses the size measured in onCreate. Later rotations go through onConfigurationChanged
        // instead.
        updateLayoutForScreen(screenWidth, screenHeight);
    }

    /**
     * Copies a finished download to public storage and opens it with an ACTION_VIEW intent. It
     * returns false when the copy cannot be found or no app handles the intent, and true
     * otherwise, including when the outdated-version dialog is only shown and the user may still
     * cancel.
     */
    private boolean installAddon(String downloadPath) {
        showProgress();
        // The returned path is what gets opened, not downloadPath itself. Its existence is checked
        // before a URI is built from it.
        String full = DownloadManager.getInstance().copyToPublicStorage(downloadPath);
        File file = new File(full);
        if (!file.exists()) {
            Toast.makeText(context, getString(R.string.error_install_not_found), Toast.LENGTH_SHORT).show();
            dismissProgress();
            utils.AnalyticsTracker.getInstance().logCustomEvent("Install Re-download", new Gson().fromJson("{'error':'not found addon'}", Map.class));
            return false;
        }

        String ext = full.substring(full.lastIndexOf("."));
        // The FileProvider authority string has to match the provider declared for the app, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(AddonDetailActivity.this, "com.taldarel.mcpeaddons.provider", file);

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The read grant lets the receiving app open the content URI without storage permission of
        // its own.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (Constants.USE_AD) {
            double ratio;
            ratio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_launch").asDouble() : 0;
            AdsManager.getInstance().showInterstitial(context, ratio, null);
        }

        dismissProgress();

        // An outdated or unknown game version turns the launch into a confirm dialog. Continue
        // runs the same launch and analytics as the direct path, and cancel just dismisses.
        if (isOutdated) {
            try {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                        .content(getString(R.string.warnning_installed_version_low))
                        .positiveText(getString(R.string.warnning_installed_version_low_continue))
                        .positiveColorRes(R.color.slate)
                        .negativeText(getString(R.string.warnning_installed_version_low_cancel))
                        .negativeColorRes(R.color.warm_pink)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                try {
                                    startActivity(intent);
                                    utils.AnalyticsTracker.getInstance().logCustomEvent("Install Addon", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
                                    utils.AnalyticsTracker.getInstance().logCustomEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
                                }
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } catch (MaterialDialog.DialogException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                startActivity(intent);
                utils.AnalyticsTracker.getInstance().logCustomEvent("Install Addon", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));

            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, getString(R.string.error_not_found_mcpe_dir), Toast.LENGTH_LONG).show();
                utils.AnalyticsTracker.getInstance().logCustomEvent("Install Failed", new Gson().fromJson("{'error':'not found minecraft'}", Map.class));
                return false;
            }
        }

        return true;
    }

    /**
     * Installs a downloaded file for url. It shows a toast while the file is still downloading,
     * and rebuilds the rows when the file is not on disk. It asks for storage permission with code
     * 998 and parks the path in pendingInstallPath. Otherwise it runs installAddon after a short
     * delay.
     */
    private void startInstall(final String url) {
        DebugLog.logWarn(DebugLog.callerTag(),"Check Download " + url  + " :: " + DownloadManager.getInstance().isDownloading(url)+ " :: " + DownloadManager.getInstance().isDownloaded(context, addonId, url));
        if (DownloadManager.getInstance().isDownloading(url)) {
            Toast.makeText(context, "Download in progress..", Toast.LENGTH_SHORT).show();
            return;
        }

        // Rebuilding the list turns the row back into its download look, since isDownloaded is
        // false for it now.
        if (!DownloadManager.getInstance().isDownloaded(context, addonId, url)) {
            refreshDownloadList();
            return;
        }

        final String downloadPath = DownloadManager.getInstance().buildDownloadPath(context, addonId, url);

        // A true return means the request dialog is up. onRequestPermissionsResult continues with
        // pendingInstallPath after the grant.
        boolean requested = requestStoragePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 998);
        if (requested) {
            DebugLog.logWarn(DebugLog.callerTag(),"Permission Requested...");

            pendingInstallPath = downloadPath;
            return;
        }

        showProgress();
        // The 500 ms delay gives the posted progress dialog time to appear before the file copy. A
        // failed install rebuilds the rows so the entry can be downloaded again.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean res = installAddon(downloadPath);
                if (!res ) {
                    refreshDownloadList();
                }
                dismissProgress();
            }
        }, 500);
    }

    /**
     * Fetches one addon by id on a new thread and loads it into the views on the main thread. The
     * progress dialog is dismissed on every path of the callback.
     */
    private void loadAddonById(String id) {
        this.addonId = id;
        showProgress();

        new Thread() {
            @Override
            public void run() {
                HashMap params = new HashMap<>();
                params.put("addonid", addonId);

                AddonsApiClient.getInstance().getAddons(params, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, final String cursor, final Object data) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                // On failure, data is cast to JSONObject for the error message. On
                                // success, it is read as a JSONArray.
                                if (!success) {
                                    UiMessages.showErrorResponse(context, (JSONObject) data);
                                    return;
                                }
                                try {
                                    List values = JsonUtils.jsonArrayToList((JSONArray) data);
                                    // Only the first result is used. An empty array throws here,
                                    // and the catch shows the failed-to-load toast and closes the
                                    // screen.
                                    Map info = (Map) values.get(0);
                                    loadAddonInfo(info);

                                    utils.AnalyticsTracker.getInstance().logCustomEventSafe("Open Detail Addon", new Gson().fromJson("{'from':'addon id'}", Map.class));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Same flow as loadAddonById but with a "titleid" query parameter. It does not set addonId
     * first, so addonId comes from the returned map in loadAddonInfo.
     */
    private void loadAddonByTitleId(String id) {
        showProgress();

        new Thread() {
            @Override
            public void run() {
                HashMap params = new HashMap<>();
                params.put("titleid", id);

                AddonsApiClient.getInstance().getAddons(params, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final boolean success, final String cursor, final Object data) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();

                                if (!success) {
                                    UiMessages.showErrorResponse(context, (JSONObject) data);
                                    return;
                                }

                                try {
                                    List values = JsonUtils.jsonArrayToList((JSONArray) data);
                                    Map info = (Map) values.get(0);
                                    loadAddonInfo(info);


                                    utils.AnalyticsTracker.getInstance().logCustomEventSafe("Open Detail Addon", new Gson().fromJson("{'from':'title id'}", Map.class));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Resizes the content column for tablets and returns at once on other devices. With the
     * isTablet flag set, it also moves the download rows, version notes and suggestion views
     * between the main column and the right-hand column. Without the flag, only layoutMain's width
     * changes.
     */
    private void updateLayoutForScreen(int width, int height) {

        // Non-tablets are locked to portrait in onCreate, so their layout never needs resizing.
        if (!Application.isTablet(context)) {
            return;
        }

        int newWidth = width;

        // Each moved view is detached from its current parent first, because a view with a parent
        // cannot be added to another container.
        if (isTablet) {
            ViewGroup downloadPlaceHolder = (ViewGroup) contentDownloadLayout.getParent();
            downloadPlaceHolder.removeView(contentDownloadLayout);
            ViewGroup versionsPlaceHolder = (ViewGroup) checkedVersionsLayout.getParent();
            versionsPlaceHolder.removeView(checkedVersionsLayout);

            ArrayList extraViewList = new ArrayList();
            if (extraViews.size() > 0) {
                Iterator values = extraViews.entrySet().iterator();
                while (values.hasNext()) {
                    Map.Entry pair = (Map.Entry) values.next();
                    View extraView = (View) pair.getValue();

                    extraViewList.add(extraView);
                    if (extraView.getParent() != null) {
                        ViewGroup place = (ViewGroup) extraView.getParent();
                        place.removeView(extraView);
                    }
                }
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollMain.getLayoutParams();
            // Wide landscape (1024 px or more) uses a split layout. For example, a width of 1280
            // gives a main column of round(1280 × 0.6) = 768 px, with downloads and suggestions on
            // the right. Narrower screens get a centred column at 90% of the width, and the right
            // column is hidden.
            if (Application.isLandscape(context) && width >= 1024) {
                newWidth = Math.round(width * 0.6f);
                params.removeRule((RelativeLayout.CENTER_HORIZONTAL));
                ((LinearLayout)downloadLayoutSub).addView(checkedVersionsLayout);
                ((LinearLayout)downloadLayoutSub).addView(contentDownloadLayout);
                scrollRight.setVisibility(View.VISIBLE);

                Iterator<View> it = extraViewList.iterator();
                while(it.hasNext()){
                    View next = it.next();
                    subSuggestionContainer.addView(next);
                }
                params.setMargins(AddonListAdapter.dpToPx(16), 0, 0, 0);

            } else {
                newWidth = Math.round(width * 0.9f);
                params.addRule((RelativeLayout.CENTER_HORIZONTAL));
                ((LinearLayout)downloadLayoutMain).addView(checkedVersionsLayout);
                ((LinearLayout)downloadLayoutMain).addView(contentDownloadLayout);
                scrollRight.setVisibility(View.GONE);

                Iterator<View> it = extraViewList.iterator();
                while(it.hasNext()){
                    View next = it.next();
                    mainSuggestionContainer.addView(next);
                }
                params.setMargins(0, 0, 0, 0);
            }

            // The new width goes through setLayoutParams so the parent lays the column out again.
            params.width = newWidth;
            scrollMain.setLayoutParams(params);
            scrollMain.invalidate();
        } else {
            // Without the isTablet flag, the single column takes 70% of the width in wide
            // landscape and 90% otherwise. For example, 1280 px in landscape gives 896 px.
            ViewGroup.LayoutParams params = layoutMain.getLayoutParams();
            if (Application.isLandscape(context) && width >= 1024) {
                newWidth = Math.round(width * 0.7f);
            } else {
                newWidth = Math.round(width * 0.9f);
            }

            params.width = newWidth;
            layoutMain.setLayoutParams(params);
            layoutMain.invalidate();
        }

        DebugLog.logWarn(DebugLog.callerTag(),"Screen Orientation " + width + ", " + height + " :: " + newWidth);
    }


    /**
     * Fills the description and turns each "links" entry into clickable ActionLinkSpans over every
     * occurrence of its target text. With no usable link entry, the plain "text" is shown. A
     * missing "text" key throws NullPointerException, which loadAddonInfo's callers catch.
     */
    private void setDescription(Map info) {
        boolean isDescSet = false;
        if (info.containsKey("links")) {
            DebugLog.logWarn(DebugLog.callerTag(),"Info :: " + info);
            DebugLog.logWarn(DebugLog.callerTag(),"Links :: " + info.get("links"));

            if (info.get("links") instanceof ArrayList) {
                ArrayList links = (ArrayList) info.get("links");
                // Spans are set by character index into this exact string, so the content and the
                // SpannableString must stay the same text.
                String content = info.get("text").toString();
                SpannableString spannableString = new SpannableString(content);

                Iterator<HashMap> it = links.iterator();
                while (it.hasNext()) {
                    Object raw = it.next();
                    if (!(raw instanceof HashMap)) {
                        continue;
                    }

                    String title = null;
                    HashMap item = (HashMap) raw;
                    if (!item.containsKey("type") || !item.containsKey("target") || !item.containsKey("value")) {
                        continue;
                    }

                    String srcStr = String.valueOf(item.get("target"));
                    String type = String.valueOf(item.get("type"));
                    String value = String.valueOf(item.get("value"));

                    // the resolved link is carried over to the following matches of the same target
                    String link = value;
                    int startIndex = -1;
                    // Finds each occurrence in turn, starting one past the previous match. For
                    // example, the target "[img]" in "a [img] b [img]" is found at 2 and then at
                    // 10. Each match gets its own span over target.length() characters.
                    while ((startIndex = content.indexOf(srcStr, startIndex + 1)) != -1) {

                        title = null;
                        if (type.equalsIgnoreCase("image")) {
                            // An image value starting with "http" is resolved directly. Otherwise
                            // the value is matched as the ending of an entry's URL in the addon's
                            // "images" list, which also supplies that image's title.
                            if (link.toLowerCase().startsWith("http")) {
                                link = Native.getInstance().resolveUrl(link);
                            } else {
                                //search title from images
                                Object imageEntry = info.get("images");
                                if (imageEntry instanceof ArrayList) {
                                    ArrayList images = (ArrayList) imageEntry;
                                    Iterator<HashMap> imageIt = images.iterator();

                                    while (imageIt.hasNext()) {
                                        Object rawImage = imageIt.next();
                                        if (!(rawImage instanceof HashMap)) {
                                            continue;
                                        }
                                        HashMap eachentry = (HashMap) rawImage;
                                        String itemUrl = String.valueOf(eachentry.get("url"));
                                        // If several image URLs end with the value, the last one
                                        // wins, because the loop does not stop at the first match.
                                        if (itemUrl.endsWith(link)) {
                                            link = Native.getInstance().resolveUrl(itemUrl);
                                            if (eachentry.containsKey("title")) {
                                                title = ValueConverter.convertOrDefault(eachentry.get("title"), String.class, null);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A title on the link entry itself takes precedence over one found in the
                        // images list.
                        if (item.containsKey("title")) {
                            title = ValueConverter.convertOrDefault(item.get("title"), String.class, null);
                        }

                        Object clickableSpan = title == null ?  new utils.ActionLinkSpan(type,link, context) :  new utils.ActionLinkSpan(type, link, context, title);
                        spannableString.setSpan(clickableSpan, startIndex, startIndex + srcStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Set for every link entry that has type, target and value, even when its
                    // target never occurs in the text.
                    isDescSet = true;
                }
                descText.setText(spannableString);
                descText.setMovementMethod(utils.HtmlTextView.ClickableLinkMovementMethod.getInstance());
            }
        }

        // The plain-text fallback also runs when "links" is present but not an ArrayList.
        if (!isDescSet) {
            descText.setText(info.get("text").toString());
        }
    }

    /**
     * Rebuilds the tag chips. A "tags" list adds one chip per map entry. Otherwise a single grey
     * chip is made from "type", labelled mcpack for "mcpack" and mcworld for any other value. With
     * neither key, the row is hidden.
     */
    private void setTags(Map info) {
        typesLayout.removeAllViewsInLayout();
        typesLayout.setVisibility(View.VISIBLE);
        if (info.containsKey("tags")) {
            DebugLog.logWarn(DebugLog.callerTag(),"Tag Make " + info.get("tags"));
            if (info.get("tags") instanceof ArrayList) {
                Iterator<HashMap> it = ((ArrayList) info.get("tags")).iterator();
                while (it.hasNext()) {
                    Object raw = it.next();
                    if (!(raw instanceof HashMap)) {
                        continue;
                    }
                    HashMap tag = (HashMap) raw;
                    AddonUtils.addTagView(context, tag, typesLayout);
                }
            }
        } else if (info.containsKey("type")) {
            // A missing "tags" key is the only way to reach the single-type chip. A "tags" value
            // that is not a list leaves the row empty but visible.
            View itemTag = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
            TextView titleView = itemTag.findViewById(R.id.txt_type);
            titleView.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#9b9b9b"), PorterDuff.Mode.SRC_ATOP));
            if (info.get("type").toString().contentEquals("mcpack")) {
                titleView.setText( getString(R.string.mcpack) );
            } else {
                titleView.setText( getString(R.string.mcworld) );
            }

            typesLayout.addView(itemTag);
        } else {
            typesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shares the "url" from the addon's "share" map through shareText. Callers reach it only when
     * shareInfo is non-null, since the Share option is added just in that case.
     */
    private void shareAddon() {
        if (!shareInfo.containsKey("url")) {
            return;
        }

        String url = String.valueOf( shareInfo.get("url") );
        shareText(url);
    }

    /**
     * Lists the version notes under the download rows and sets isOutdated. An unknown installed
     * game version adds a not-found note. A "required" version adds a minimum-version note,
     * replaced by a supported-range note when "dedicated" versions exist, or by a clickable
     * warning when the installed version is older.
     */
    private void setMinecraftVersionInfo(Map info) {
        checkedVersionsLayout.removeAllViewsInLayout();
        if (info == null) {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        //move to sub if needed
        if (isTablet) {
            // With the isTablet flag set, the notes are moved to the top (index 0) of the side or
            // main download column, depending on orientation.
            ViewGroup parent = (ViewGroup) checkedVersionsLayout.getParent();
            parent.removeView(checkedVersionsLayout);

            if (Application.isTablet(context)) {
                if (Application.isLandscape(context)) {
                    ((LinearLayout) downloadLayoutSub).addView(checkedVersionsLayout, 0);

                } else {
                    ((LinearLayout) downloadLayoutMain).addView(checkedVersionsLayout, 0);
                }
            } else {
                ((LinearLayout) downloadLayoutMain).addView(checkedVersionsLayout, 0);
            }
        }

        // Null means no installed game was found. That disables the dedicated-range check and
        // makes the screen treat the addon as outdated.
        String mcversion = AddonUtils.getInstalledMcVersion(context);
        // String.valueOf on a missing key gives the text "null", which is why later checks compare
        // against "null" instead of testing for null.
        String minimumRequired = String.valueOf( info.get("required") );
        String tested = String.valueOf( info.get("tested") );

        String newestSupported = null;

        // The version range from AddonUtils.buildVersionRange supplies the text of the
        // supported-range note. A non-list "dedicated" value is caught as ClassCastException and
        // leaves newestSupported null.
        if (mcversion != null && info.containsKey("dedicated")) {
            try {
                Map versions = AddonUtils.buildVersionRange( (List) info.get("dedicated") );
                if (versions != null) {

                    String min = String.valueOf( versions.get("min") );
                    String max = String.valueOf(  versions.get("max") );
                    //check dedicated versions
                    boolean shouldWarn = false;

                    String newest = AddonUtils.maxVersion(mcversion, max);
                    if (!newest.equalsIgnoreCase(mcversion)) {
                        shouldWarn = true;
                    }
                    if (!shouldWarn) {
                        String oldest = AddonUtils.minVersion(mcversion, min);
                        if (!oldest.equalsIgnoreCase(mcversion)) {
                            shouldWarn = true;
                        }
                    }

                    DebugLog.logWarn(DebugLog.callerTag(),"MCVERSION : dedicated check " + info + " : " + mcversion + " : " + min + " : " + max+ " : " + shouldWarn);
                    // Equal bounds show a single version, and different bounds show "min - max".
                    // For example, min "1.16" and max "1.18" give "1.16 - 1.18".
                    if (max.equalsIgnoreCase(min)) {
                        newestSupported = min;
                    } else {
                        newestSupported = min +" - " + max;
                    }
                }

            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        DebugLog.logWarn(DebugLog.callerTag(),"MCVERSION : " + info);
        DebugLog.logWarn(DebugLog.callerTag(),"MCVERSION : " + mcversion + " : " + minimumRequired + " : " + tested + " : " + false);

        // Reset before the checks, so reloading the same screen, for example after a rating
        // update, does not keep an old outdated state.
        isOutdated = false;

        // This note is added even when "required" is absent, and it marks the addon as outdated on
        // its own.
        if (mcversion == null) {
            TextView warnningView = new TextView(context);
            warnningView.setTextSize(9);
            warnningView.setText(getString(R.string.error_not_found_mcpe_dir));
            warnningView.setTextColor(Color.parseColor("#6d6d6d"));
            warnningView.setPadding(AddonListAdapter.dpToPx(3), 2, AddonListAdapter.dpToPx(3), 2);
            warnningView.setMaxLines(2);
            checkedVersionsLayout.addView(warnningView);
            isOutdated = true;

        }

        // Without a minimum version there is no version note, apart from the not-found note above.
        if (!minimumRequired.equalsIgnoreCase("null")) {

            TextView warnningView = new TextView(context);
            warnningView.setTextSize(12);
            warnningView.setPadding(AddonListAdapter.dpToPx(3), 2, AddonListAdapter.dpToPx(3), 2);

            Spanned spanned = Html.fromHtml(String.format(context.getString(R.string.warning_version_check_format), minimumRequired));

            // A supported range takes priority: the older-version check is skipped and isOutdated
            // is not set by this branch.
            if (newestSupported != null) {
                spanned = Html.fromHtml(String.format(context.getString(R.string.warning_version_check_format_only), newestSupported));

            } else if (AddonUtils.isVersionNewer(minimumRequired, mcversion)) {
                // AddonUtils.isVersionNewer receives mcversion even when it is null. That case
                // already set isOutdated above.
                isOutdated = true;
                spanned = Html.fromHtml(String.format(context.getString(R.string.warning_version_check_format_warn), minimumRequired));
                if (!tested.equalsIgnoreCase("null")) {
                    final Spanned testedMessage = Html.fromHtml(String.format(context.getString(R.string.warning_version_tested_format), minimumRequired, tested));
                    // The tap-to-explain dialog is attached only when a "tested" version is known.
                    // It shows the required and tested versions, plus a button to update the game.
                    warnningView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            final Dialog dialog = new Dialog(context);
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_popup_text_update, null));

                            ((TextView) dialog.findViewById(R.id.textView)).setText(testedMessage);
                            dialog.findViewById(R.id.dialog_popup_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.findViewById(R.id.dialog_popup_update).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        try {
                                            // Opens the game's store listing through the market:
                                            // scheme, and falls back to the Play Store web page
                                            // when no app handles that scheme. If both fail, a
                                            // toast is shown.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mojang.minecraftpe")));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe")));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "Please download or upgrade 'Minecraft' from Google Play.", Toast.LENGTH_SHORT).show();
                                    }
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                    });
                }
            }

            warnningView.setText(spanned);
            warnningView.setMaxLines(2);
            checkedVersionsLayout.addView(warnningView);
        }
    }

    /**
     * Sets the star images from an average rating by counting it down one step per ImageView
     * child. A remainder of 1 or more gives disabled and selected, a fractional remainder between
     * 0 and 1 gives enabled and selected, and 0 or less gives disabled and unselected. For
     * example, 3.5 over five stars gives three full, one fractional and one empty. Non-image
     * children do not use up any of the count.
     */
    private void setRatingStars(RelativeLayout container, float avg) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View entry = container.getChildAt(i);
            if (entry instanceof ImageView) {
                ImageView image = (ImageView) container.getChildAt(i);
                if (avg > 0 && avg < 1) {
                    image.setEnabled(true);
                    image.setSelected(true);
                } else {
                    image.setEnabled(false);
                    image.setSelected(avg > 0);
                }

                avg--;
            }
        }
    }

    /**
     * Fills every section of the screen from one addon map and registers the download listener. It
     * runs on the main thread, from onCreate, the fetch callbacks, and again in onActivityResult
     * after a rating change. It needs "images" with at least one map entry and a "ref" map;
     * otherwise the cast or get throws for the caller to catch.
     */
    private void loadAddonInfo(final Map info) {
        DebugLog.logWarn(DebugLog.callerTag(),"Load Info ::: " + info);
        // The map's id replaces any id from the intent. The bookmark, download, analytics and
        // translate calls all use it.
        if (info.containsKey("id")) {
            addonId = info.get("id").toString();
        }
        if (info.containsKey("title")) {
            addonTitle = String.valueOf( info.get("title") );
        }

        if (info.containsKey("share")) {
            shareInfo = (HashMap) info.get("share");
        }

        utils.AnalyticsTracker.getInstance().logCustomEvent("Open Addon Detail", new Gson().fromJson("{'addonid':'" + addonId + "'}", Map.class));

        // Records the addon in the recent items before the view work, so a later exception in this
        // method does not undo it.
        AddonUtils.saveRecentItem(context, info);

        // ValueConverter.convertOrDefault is given an empty map as the default for a non-map
        // "mcversion". Without the key, the version notes are hidden.
        if (info.containsKey("mcversion")) {
            setMinecraftVersionInfo(ValueConverter.convertOrDefault( info.get("mcversion"), HashMap.class, new HashMap()  ) );

        } else {
            checkedVersionsLayout.setVisibility(View.GONE);
        }

        titleText.setText( ValueConverter.convertOrDefault( info.get("title"), String.class, ""));
        ArrayList images = new ArrayList();
        // Copies the list because the first entry is removed below, and the caller's map must keep
        // all its images.
        images.addAll( (ArrayList) info.get("images") );

        // The first image becomes the header thumbnail. The rest of the list becomes the gallery.
        Map firstItem = (HashMap) images.get(0);
        thumbnailUrl = String.valueOf(  firstItem.get("url") );
        String url = Native.getInstance().resolveUrl(thumbnailUrl);
        thumbnail.setImageURI(url);

        if (firstItem.containsKey("width") && firstItem.containsKey("height")) {
            int width = ValueConverter.convertOrDefault( firstItem.get("width"), Integer.class, 0);
            int height = ValueConverter.convertOrDefault( firstItem.get("height"), Integer.class, 0);
            if (width > 0 && height > 0) {
                // The header keeps the image's own shape. For example, 1280 × 720 gives an aspect
                // ratio of about 1.78. Zero or missing sizes leave the view's own setting.
                thumbnail.setAspectRatio((float) width / (float) height);
            }
        }

        // Rows are rebuilt from this copy. A missing "downloads" key makes addAll throw, which
        // ends the load for the caller to handle.
        downloadItems = new ArrayList();
        downloadItems.addAll((ArrayList) info.get("downloads"));
        refreshDownloadList();

        try {
            // downloadData is built from a JSON copy of the whole map, and then each download map
            // is added to it. A failure here is printed and leaves downloadData as it was.
            String json = String.valueOf(JsonUtils.wrapJsonValue(info));
            downloadData = new Gson().fromJson( json, Addon.class);
            if (info.containsKey("downloads")) {
                Iterator it = ((List) info.get("downloads")).iterator();
                while (it.hasNext()) {
                    Object item = it.next();
                    if (item instanceof HashMap) {
                        downloadData.addItemFromMap((Map) item);
                    }
                }

                DebugLog.logWarn(DebugLog.callerTag(),"Download Items.." + downloadData.getDownloadItems());
                if (downloadData.getDownloadItems() != null) {
                    DebugLog.logWarn(DebugLog.callerTag(),"Download Items.. count : " + downloadData.getDownloadItems().size());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (info.containsKey("changelogs")) {
            changeLogs = ValueConverter.convertOrDefault(info.get("changelogs"), ArrayList.class, null);
        }
        // Called even without "changelogs". It clears the history views and then renders nothing
        // while changeLogs is null.
        showVersionHistory();

        // Drops the header image so the gallery starts at the second entry.
        images.remove(0);

        thumbnailLayout.removeAllViewsInLayout();
        thumbnailLayout.setRowSpacing(AddonListAdapter.dpToPx(4));
        //other images
        Iterator<HashMap> it = images.iterator();
        while (it.hasNext()) {
            Object raw = it.next();
            if (!(raw instanceof HashMap)) {
                continue;
            }

            HashMap thumbItem = (HashMap) raw;
            if (thumbItem.get("url") == null) {
                continue;
            }
            final String imageUrl = String.valueOf(  thumbItem.get("url") );
            int thumbWidth =  ValueConverter.convertOrDefault( thumbItem.get("width"), Integer.class, -1);
            // An image with no height gets WRAP_CONTENT as its height, which lets the
            // layout size the video item by content.
            final int thumbHeight =  ValueConverter.convertOrDefault( thumbItem.get("height"), Integer.class, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Either key marks a media item. A "video" URL is preferred over a "youtube" id, and
            // an item with neither gets a null mediaUrl and no play button.
            if (thumbItem.containsKey("video") || thumbItem.containsKey("youtube")) {
                final String mediaUrl;
                if (thumbItem.containsKey("video") && ((Map)thumbItem.get("video")).get("url") != null) {
                    mediaUrl = ((Map)thumbItem.get("video")).get("url").toString();

                } else if (thumbItem.containsKey("youtube") && ((Map)thumbItem.get("youtube")).get("id") != null) {
                    mediaUrl = "https://www.youtube.com/watch?v=" + ((Map)thumbItem.get("youtube")).get("id").toString();
                } else {
                    mediaUrl = null;
                }

                final boolean isYoutube = mediaUrl != null && mediaUrl.contains("www.youtube.com");
                DebugLog.logWarn(DebugLog.callerTag(),"Video " + isYoutube + " : "  + mediaUrl);
                try {
                    if (isYoutube) {
                        String videoId = ((Map)thumbItem.get("youtube")).get("id").toString();
                        LayoutInflater inflater = getLayoutInflater();
                        View convertView = inflater.inflate(R.layout.item_imageview_with_youtube, null);
                        convertView.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));

                        YouTubePlayerView youTubePlayerView;
                        youTubePlayerView = convertView.findViewById(R.id.item_youtube);
                        // The player takes the image's height. Without a height this is
                        // WRAP_CONTENT, as noted above.
                        youTubePlayerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, thumbHeight));
                        youTubePlayerView.getPlayerUIController().showFullscreenButton(false);
                        youTubePlayerView .getPlayerUIController().enableLiveVideoUI(false);
                        youTubePlayerView.getPlayerUIController().showBufferingProgress(true);
                        // Observing the activity lifecycle lets the player view follow this
                        // screen's pause and destroy events.
                        getLifecycle().addObserver(youTubePlayerView);

                        youTubePlayerView.initialize( new YouTubePlayerInitListener() {
                            @Override
                            public void onInitSuccess(final YouTubePlayer youTubePlayer) {
                                youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                                    @Override
                                    public void onReady() {
                                        // The video is only cued, not started, so nothing plays
                                        // until the user presses play in the player.
                                        youTubePlayer.cueVideo(videoId, 0);
                                    }
                                });
                            }
                        }, true);

                        thumbnailLayout.addView(convertView);

                        continue;

                    }

                    // Items with a direct video URL get a poster image with a play button over an
                    // inline VideoView.
                    View convertView = getLayoutInflater().inflate(R.layout.item_imageview_with_video, null);
                    convertView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            thumbHeight));

                    SimpleDraweeView imageView = convertView.findViewById(R.id.item_image);
                    final VideoView videoView = convertView.findViewById(R.id.item_video);
                    final ImageButton playButton = convertView.findViewById(R.id.item_btn_play);
                    final ProgressBar progressBar = convertView.findViewById(R.id.item_progress);
                    RelativeLayout.LayoutParams imgViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, thumbHeight);
                    imageView.setLayoutParams(imgViewParams);
                    imageView.setImageResource(R.drawable.bg_rect_stroke_placeholder);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    String imgurl = Native.getInstance().resolveUrl(imageUrl);

                    imageView.setImageURI(imgurl);

                    imageView.setMinimumHeight(AddonListAdapter.dpToPx(40));

                    // WRAP_CONTENT is -2, so an item with no height fails the check and falls back
                    // to a 1.33 ratio. For example, 800 × 600 gives the same 1.33 ratio.
                    if (thumbWidth > 0 && thumbHeight > 0) {
                        imageView.setAspectRatio((float) thumbWidth / (float) thumbHeight);
                    } else {
                        imageView.setAspectRatio(1.33f);
                    }

                    TextView titleView = convertView.findViewById(R.id.tv_title);
                    if (titleView != null) {
                        titleView.setVisibility(View.INVISIBLE);
                        if (thumbItem.containsKey("title")) {
                            String title = ValueConverter.convertOrDefault( thumbItem.get("title"), String.class, null);

                            if (title.length() > 0) {
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setText(title);
                            }
                        }
                    }

                    progressBar.setVisibility(View.GONE);
                    // An entry with no video url or youtube id has nothing to play.
                    playButton.setVisibility(mediaUrl != null ? View.VISIBLE : View.GONE);

                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isYoutube) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaUrl)));
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                videoView.setVisibility(View.VISIBLE);
                                // The tag stays empty until the first playback is prepared. Later
                                // taps just call start instead of setting the source again.
                                if (videoView.getTag() == null) {
                                    MediaController mediacontroller = new MediaController(context);
                                    mediacontroller.setAnchorView(videoView);
                                    Uri video = Uri.parse(mediaUrl);
                                    videoView.setMediaController(mediacontroller);
                                    videoView.setVideoURI(video);
                                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mediaPlayer) {
                                            videoView.start();
                                            // Storing the controller as the tag marks this
                                            // VideoView as prepared for the check above.
                                            videoView.setTag(mediacontroller);
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });

                                    // Restarting on completion makes the inline video loop until
                                    // the screen goes away.
                                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            videoView.start();
                                        }
                                    });
                                } else {
                                    videoView.start();
                                }
                            }
                        }
                    });

                    thumbnailLayout.addView(convertView);

                } catch (InflateException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A plain image opens PhotoViewActivity on tap, with the resolved URL and, when
                // present, its title.
                SimpleDraweeView imageView = new SimpleDraweeView(context);
                RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageView.setLayoutParams(imageLayout);
                imageView.setBackgroundResource(R.drawable.bg_rect_stroke_placeholder);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                String imgurl = Native.getInstance().resolveUrl(imageUrl);
                imageView.setImageURI(imgurl);
                imageView.setMinimumHeight(AddonListAdapter.dpToPx(40));
                if (thumbWidth > 0 && thumbHeight > 0) {
                    imageView.setAspectRatio((float) thumbWidth / (float) thumbHeight);
                } else {
                    imageView.setAspectRatio(1.33f);
                }

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, PhotoViewActivity.class);
                        intent.putExtra("URL", Native.getInstance().resolveUrl(imageUrl));

                        if (thumbItem.containsKey("title")) {
                            String title = ValueConverter.convertOrDefault( thumbItem.get("title"), String.class, null);

                            if (title != null) {
                                intent.putExtra("TITLE", title);
                            }
                        }

                        startActivity(intent);
                    }
                });

                // The RelativeLayout wrapper lets the title TextView sit over the top of the
                // image.
                RelativeLayout parent = new RelativeLayout(context);
                ViewGroup.LayoutParams parentLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                parent.setLayoutParams(parentLayout);
                parent.addView(imageView);
                thumbnailLayout.addView(parent);

                TextView title = new TextView(context);
                title.setVisibility(View.INVISIBLE);
                if (thumbItem.containsKey("title")) {
                    String text = ValueConverter.convertOrDefault( thumbItem.get("title"), String.class, null);

                    if (text.length() > 0) {
                        title.setVisibility(View.VISIBLE);
                        title.setText(text);
                        title.setPadding(8, 4, 0, 0);
                        title.setTextColor(Color.WHITE);
                        title.setShadowLayer(1, 1, 1, Color.DKGRAY);
                        title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                        parent.addView(title);
                    }
                }
            }
        }

        titleSubText.setText( ValueConverter.convertOrDefault( info.get("title"), String.class, ""));

        // The ref map is required here. Its url, title and type default to empty strings one by
        // one.
        final String refUrl = ValueConverter.convertOrDefault( ((HashMap) info.get("ref")).get("url"), String.class, "");
        final String refTitle = ValueConverter.convertOrDefault( ((HashMap) info.get("ref")).get("title"), String.class, "");
        final String refType = ValueConverter.convertOrDefault( ((HashMap) info.get("ref")).get("type"), String.class, "");
        refText.setClickable(true);
        refText.setPaintFlags(refText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        refText.setText(refTitle);
        refText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map refEvent = new HashMap();
                refEvent.put("link", refUrl);
                refEvent.put("title", refTitle);
                utils.AnalyticsTracker.getInstance().logCustomEvent("Open Reference", refEvent);
                DebugLog.logWarn(DebugLog.callerTag(),"refType : " + refType);
                // An empty or "default" type opens the link inside AdflyActivity. Any other type
                // hands the URL to an outside app through ACTION_VIEW.
                if (refType.length() == 0 || refType.equalsIgnoreCase("default")) {
                    Intent intent = new Intent(context, AdflyActivity.class);
                    intent.putExtra("WEBVIEW_TITLE", refTitle);
                    intent.putExtra("WEBVIEW_URL", refUrl);
                    startActivity(intent);
                } else {
                    Intent intentlink = new Intent(Intent.ACTION_VIEW, Uri.parse(refUrl));
                    startActivity(intentlink);
                }
            }
        });

        setTags(info);
        setDescription(info);

        // The review views carry the whole addon map, so reviewListener can read both id and
        // creators.
        reviewForm.setTag(info);
        reviewForm.setOnClickListener(reviewListener);

        // The addon id goes into the button tag because BookmarkClickListener reads it from there.
        // Without an id, the bookmark button is hidden.
        if (addonId != null) {
            bookmarkButton.setTag(addonId);
            if (info.containsKey("bookmarked")) {
                setBookmarkState(bookmarkButton, (Boolean) info.get("bookmarked"));
            }
            bookmarkButton.setOnClickListener(bookmarkListener);
        } else {
            bookmarkButton.setVisibility(View.INVISIBLE);
        }

        // All counts default to 0 when "stat" or any of its parts is missing, so the stars show
        // empty and the counters show zero.
        int review_count = 0, download_count = 0;
        float avg = 0;
        if (info.containsKey("stat")) {
            Map stat = (Map) info.get("stat");

            if (stat.containsKey("rate")) {
                Map rate = (Map) stat.get("rate");

                if (rate.containsKey("count")) {
                    int rate_count = ValueConverter.convert( rate.get("count"), Integer.class);

                }
                if (rate.containsKey("sum")) {
                    double rate_sum = ValueConverter.convert( rate.get("sum"), Double.class);
                }
                if (rate.containsKey("avg")) {
                    avg = ValueConverter.convert( rate.get("avg"), Float.class);
                }
            }

            if (stat.containsKey("review")) {
                Map review = (Map) stat.get("review");
                if (review.containsKey("count")) {
                    review_count = ValueConverter.convert( review.get("count"), Integer.class);
                }
            }

            if (stat.containsKey("download")) {
                Map download = (Map) stat.get("download");
                if (download.containsKey("count")) {
                    download_count = ValueConverter.convert( download.get("count"), Integer.class);
                }
            }
        }

        // Stars are set from the "avg" value only.
        setRatingStars((RelativeLayout) reviewImages, avg);
        reviewImages.setTag(info);
        reviewImages.setClickable(true);
        reviewImages.setOnClickListener(reviewListener);

        reviewCountText.setText(AddonUtils.formatCount(review_count, true));
        downloadCountText.setText( AddonUtils.formatCount(download_count ,true));

        // Any "badge" entry shows the badge. A "dark" type selects its alternate look, and a
        // missing type is printed and ignored.
        if (info.containsKey("badge")) {
            newBadge.setVisibility(View.VISIBLE);
            try {
                String type = ((Map) info.get("badge")).get("type").toString();
                newBadge.setSelected(type.equalsIgnoreCase("dark"));

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        } else {
            newBadge.setVisibility(View.INVISIBLE);
        }

        // Clears DownloadManager's state for the previous addon before registering this addon's
        // URLs. onDestroy resets it the same way.
        DownloadManager.getInstance().reset();

        if (downloadItems != null && downloadItems.size() > 0) {
            ArrayList urls = new ArrayList();

            Iterator<Map> downloadIt = downloadItems.iterator();
            while (downloadIt.hasNext()) {
                Object raw = downloadIt.next();
                if (!(raw instanceof HashMap)) {
                    continue;
                }
                HashMap item = (HashMap) raw;
                if (item == null) {
                    continue;
                }

                if (item.containsKey("url")) {
                    urls.add(String.valueOf(item.get("url")));
                }
            }

            DebugLog.logWarn(DebugLog.callerTag(),"DownloadManager set keys " + urls);
            // Only download items that have a "url" are registered, so callbacks for other URLs
            // cannot reach this screen.
            DownloadManager.getInstance().setListener(urls, downloadListener);
        }
    }

    /**
     * Shows the bookmark state on the button and its children. A TextView child gets the
     * bookmarked or bookmark label, and an ImageView child gets the highlight or white tint. The
     * view must be a LinearLayout, or the cast throws.
     */
    final void setBookmarkState(View view, boolean newState) {
        view.setSelected(newState);

        LinearLayout parent = (LinearLayout) view;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View entry = parent.getChildAt(i);

            entry.setSelected(newState);

            if (entry instanceof TextView) {
                TextView text = (TextView) entry;
                if (newState) {
                    text.setText(getString(R.string.bookmarked));
                } else {
                    text.setText(getString(R.string.bookmark));
                }
            } else if (entry instanceof ImageView) {
                ImageView image = (ImageView) entry;
                if (newState) {
                    image.setColorFilter(ContextCompat.getColor(context, R.color.text_trend));
                } else {
                    image.setColorFilter(ContextCompat.getColor(context, R.color.white));
                }
            }
        }
    }

    /**
     * Asks before stopping a running download. Only the positive button calls
     * DownloadManager.cancelDownload. The row's reset is left to the listener callbacks.
     */
    private void showStopDownloadDialog(final String url) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                    .title(R.string.stop_download_title)
                    .positiveColorRes(R.color.warm_pink)
                    .positiveText(R.string.stop_download)
                    .negativeColorRes(R.color.slate)
                    .negativeText(R.string.continue_download)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            DownloadManager.getInstance().cancelDownload(url);
                        }
                    });
            builder.show();
        } catch (MaterialDialog.DialogException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one ACTION_SEND text/plain intent per app that can receive text and shows them in a
     * chooser. A few specific package names also get a subject line, and every app gets url as its
     * text. Nothing happens when no app can receive text.
     */
    private void shareText(final String url) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Querying with a plain text intent returns the installed apps that accept shared text.
        // Each one gets its own intent so that app can receive its own extras.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {

            List targetedShareIntents = new ArrayList();
            for (ResolveInfo info : resInfo) {

                String packageName = info.activityInfo.packageName;

                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                targetedShare.setType("text/plain");

                // Package-name matches only add a subject; the URL text is the same in every
                // branch.
                if ("com.facebook.android".equals(packageName)) {
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                    targetedShare.putExtra(Intent.EXTRA_TEXT, url);

                } else if ("com.twitter.android".equals(packageName)) {
                    targetedShare.putExtra(Intent.EXTRA_TEXT, url);

                } else if ("com.google.android.gm".equals(packageName)) {
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                    targetedShare.putExtra(Intent.EXTRA_TEXT, url);

                } else if ("com.android.email".equals(packageName)) {
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Addons for Minecraft");
                    targetedShare.putExtra(Intent.EXTRA_TEXT, url);

                } else {
                    targetedShare.putExtra(Intent.EXTRA_TEXT, url);
                }

                targetedShare.setPackage(packageName);
                targetedShareIntents.add(targetedShare);
            }

            Intent chooserIntent;
            // The first targeted intent becomes the chooser's main entry, and the rest are passed
            // as extra initial intents. Each app therefore shows up once.
            chooserIntent = Intent.createChooser((Intent) targetedShareIntents.remove(0), "Share..");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) targetedShareIntents.toArray(new Parcelable[] {}));

            startActivity(chooserIntent);
        }
    }

    /**
     * Shows a list dialog with Report always, Share when shareInfo exists, and Translate when the
     * PREF_TRANSLATE_ENABLE preference is set and the device language is not English. A tapped
     * item is recognised by its label text.
     */
    private void showMoreOptions() {
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_more_option, null));

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The array is rebuilt on every open, so options follow the current share info and
        // preferences.
        moreOptionItems = new String[]{getString(R.string.report)};

        if (shareInfo != null) {
            ArrayList newLists = new ArrayList();
            newLists.addAll(Arrays.asList(moreOptionItems));
            newLists.add(getString(R.string.share));
            moreOptionItems = (String[]) newLists.toArray(new String[newLists.size()]);
        }
        if (prefs != null) {
            ArrayList newLists = new ArrayList();
            newLists.addAll(Arrays.asList(moreOptionItems));

            // The translate label adds the device's display language, for example "Translate to
            // Deutsch". That is why the click handler matches it with startsWith rather than an
            // exact compare.
            if (prefs.getBoolean("PREF_TRANSLATE_ENABLE", false) && !Locale.getDefault().getLanguage().equalsIgnoreCase("en")) {
                newLists.add(getString(R.string.translate) + " to " + Locale.getDefault().getDisplayLanguage());
                moreOptionItems = (String[]) newLists.toArray(new String[newLists.size()]);
            }
        }

        final ListView list = dialog.findViewById(R.id.list);
        final ArrayAdapter adapter = new ArrayAdapter(context, R.layout.item_more_text, moreOptionItems);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Report and Share do nothing without an addon id, but the dialog still closes.
                final String item = (String) adapter.getItem(position);
                utils.DebugLog.logWarning(utils.DebugLog.getCallerTag(), " Option clicked ... ::::" + item);
                if (item.contentEquals(getString(R.string.report))) {
                    if (addonId != null) {
                        Intent intent = new Intent(context, ReportActivity.class);
                        intent.putExtra("ADDON_ID", addonId);
                        startActivity(intent);
                    }
                } else if (item.contentEquals(getString(R.string.share))) {
                    if (addonId != null) {

                        shareAddon();

                    }
                } else if (item.startsWith(getString(R.string.translate))) {
                    // The device language code is sent as is, except that "zh" becomes "zh-cn".
                    String targetLang = Locale.getDefault().getLanguage().toLowerCase();
                    if (targetLang.equalsIgnoreCase("zh")) {
                        targetLang = "zh-cn";
                    }
                    DebugLog.logWarn(DebugLog.callerTag(),"Translate to.. " + Locale.getDefault().getDisplayLanguage() + " : " + Locale.getDefault().getLanguage() + " :: " + targetLang);

                    translateDescription(targetLang);
                }

                dialog.dismiss();
            }
        });

        // A WRAP_CONTENT width lets the dialog fit its list instead of using the default dialog
        // width.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.show();
    }

    /**
     * Posts to mainHandler, so background callers can use it. It creates the non-cancellable
     * progress dialog on first use and reuses it afterwards.
     */
    final void showProgress() {
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds all download rows on the main thread from downloadItems. Each row shows download or
     * install according to DownloadManager, shows progress if the file is still downloading, and
     * is registered in downloadViews for the listener callbacks.
     */
    private void refreshDownloadList() {
        if (downloadItems == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Old rows are removed but their downloadViews entries are not. Each key is
                // overwritten when its row is rebuilt below.
                contentDownloadLayout.removeAllViewsInLayout();

                Iterator<Map> it = downloadItems.iterator();
                int size = 0;
                while (it.hasNext()) {
                    Object raw = it.next();
                    if (!(raw instanceof HashMap)) {
                        continue;
                    }

                    final HashMap item = (HashMap) raw;
                    LayoutInflater inflater = getLayoutInflater();
                    View convertView = inflater.inflate(R.layout.item_download, null, false);
                    final String url = ValueConverter.convertOrDefault(item.get("url"), String.class, "");
                    // Items without a URL get no row.
                    if (url.length() == 0) {
                        continue;
                    }
                    String key = AddonUtils.md5Hex(url);

                    String filelength = null;
                    // The label is the title in brackets, followed by the formatted size when
                    // "length" exists. For example, a title "Pack" and length 2048 give "(Pack) -
                    // " plus AddonUtils.formatFileSize(2048, true). The length is parsed as a
                    // double first, so values such as "2048.0" are accepted.
                    String title = "(" +  ValueConverter.convertOrDefault( item.get("title"), String.class, "") + ")";
                    if (item.containsKey("length")) {
                        filelength = " - " + AddonUtils.formatFileSize(
                                (long) Double.parseDouble(
                                        String.valueOf(item.get("length"))), true);
                        title += filelength;
                    }
                    // The state is read once for the row's look. The click handler reads it again,
                    // because a download can finish between the build and the tap.
                    final boolean isDownloaded = DownloadManager.getInstance().isDownloaded(context, addonId, url);
                    ImageView icon = convertView.findViewById(R.id.img_icon);
                    TextView typeText = convertView.findViewById(R.id.txt_ref_type);
                    TextView titleText = convertView.findViewById(R.id.txt_ref_title);

                    if (isDownloaded) {
                        convertView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_install);
                        icon.setImageResource(R.drawable.ic_install);
                        typeText.setText( getString(R.string.install) );
                    } else {
                        convertView.findViewById(R.id.bg).setBackgroundResource(R.drawable.bg_rect_downlaod);
                        icon.setImageResource(R.drawable.ic_download);
                        typeText.setText( getString(R.string.download) );
                    }

                    final boolean isDownloading = DownloadManager.getInstance().isDownloading(url);
                    final ProgressBar progressBar = convertView.findViewById(R.id.progress);
                    progressBar.setVisibility(View.INVISIBLE);
                    // The URL is also stored in the progress bar's tag.
                    progressBar.setTag(url);

                    if (isDownloading) {
                        DebugLog.logWarn(DebugLog.callerTag(),"Downloading ::: " + url);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(0);
                    }

                    // Only the size part is drawn at 70% text size, found by searching for it in
                    // the full label.
                    if (filelength != null) {
                        Spannable span = new SpannableString(title);
                        int start = title.indexOf(filelength);
                        int end = start + filelength.length();
                        span.setSpan(new RelativeSizeSpan(0.70f), start, end, 0);
                        titleText.setText(span, TextView.BufferType.SPANNABLE);
                    } else {
                        titleText.setText(title);
                    }


                    convertView.findViewById(R.id.btn_content).setTag(item);
                    convertView.findViewById(R.id.btn_content).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Decides the tap from the current state. A running download asks to
                            // stop, a .png opens the skin dialog, a file that is not downloaded
                            // goes through the ad checks before downloading, and a downloaded file
                            // goes to install.
                            boolean downloadingNow = DownloadManager.getInstance().isDownloading(url);
                            boolean downloadedNow = DownloadManager.getInstance().isDownloaded(context, addonId, url);

                            DebugLog.logWarn(DebugLog.callerTag(),"Download ::: " + view.getTag() + " ::: " + downloadedNow);
                            // A running download always takes this branch.
                            if (downloadingNow ) {

                                showStopDownloadDialog(url);

                            } else if (downloadingNow && !downloadedNow) {
                                /* still downloading */

                            } else {
                                HashMap info = (HashMap) view.getTag();

                                // Skins are handled before any ad or download logic, so they never
                                // trigger the download interstitial.
                                if (showSkinDialog(info)) {
                                    return;
                                }

                                if (!downloadedNow) {
                                    boolean disabled = isDownloadAdDisabled(info);
                                    // An item with an enabled "ad" entry only opens the ad URL in
                                    // AdflyActivity. No download starts on this tap, and a
                                    // malformed entry is printed and ignored.
                                    if (info.containsKey("ad") && !disabled) {

                                        try {
                                            Intent intent = new Intent(context, AdflyActivity.class);
                                            intent.putExtra("WEBVIEW_TITLE", "");
                                            intent.putExtra("WEBVIEW_URL", ((HashMap) info.get("ad")).get("url").toString());
                                            startActivity(intent);
                                        } catch (ClassCastException e) {
                                            e.printStackTrace();
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }

                                    } else if (Constants.USE_AD) {
                                        double ratio;
                                        // Unlike the other interstitial ratios, this one defaults
                                        // to 1 when there is no remote config. An item marked
                                        // "interruptable": false forces 0.
                                        ratio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_download").asDouble() : 1;

                                        if (info.containsKey("interruptable") && !((Boolean) info.get("interruptable"))) {
                                            ratio = 0;//not interrupt..
                                        }
                                        // The listener starts the download in onAccepted and, in
                                        // onDismiss, cancels a running download or deletes a
                                        // finished one for this item. Which callbacks fire is up
                                        // to AdsManager.
                                        boolean shown = AdsManager.getInstance().showInterstitial(context, ratio, new AdsManager.RewardAdListener() {
                                            @Override
                                            public void onAccepted() {
                                                DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads Accepted.. start download");
                                                String hash = null;
                                                if (info.containsKey("md5")) {
                                                    hash = info.get("md5").toString();
                                                }
                                                String url = null;
                                                if (info.containsKey("url")) {
                                                    url = String.valueOf(info.get("url"));
                                                }
                                                startDownload(addonId, url, hash, progressBar, null);
                                            }

                                            @Override
                                            public void onRewarded() {
                                                DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads Rewarded..");

                                            }

                                            @Override
                                            public void onCancel() {
                                                DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads Canceled.. cancel download");

                                            }

                                            @Override
                                            public void onDismiss() {
                                                DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads dismissed..");
                                                String target = null;
                                                if (info.containsKey("url")) {
                                                    target = String.valueOf(info.get("url"));
                                                }
                                                if (DownloadManager.getInstance().isDownloading(target)) {
                                                    DownloadManager.getInstance().cancelDownload(target);
                                                    DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads.. cancel downloadin..");
                                                } else if (DownloadManager.getInstance().isDownloaded(context, addonId, target)) {
                                                    boolean deleted = DownloadManager.getInstance().deleteDownload(context, addonId, target);
                                                    if (deleted) {
                                                        DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads.. removed downloaded..");
                                                        refreshDownloadList();
                                                    }
                                                }
                                            }

                                        });

                                        // When the interstitial is shown, the tap ends here and
                                        // onAccepted starts the download.
                                        if (shown) {
                                            DebugLog.logWarn(DebugLog.callerTag(), "Interstitial Ads shown... download waits for it..");

                                            return;
                                        }
                                    }

                                    // Reached when ads are disabled or no interstitial was shown.
                                    // The download starts at once with this row's progress bar.
                                    String hash = null;
                                    if (info.containsKey("md5")) {
                                        hash = info.get("md5").toString();
                                    }
                                    String url = null;
                                    if (info.containsKey("url")) {
                                        url = String.valueOf(info.get("url"));
                                    }
                                    startDownload(addonId, url, hash, progressBar, null);

                                } else {

                                    String url = null;
                                    if (info.containsKey("url")) {
                                        url = String.valueOf(info.get("url"));
                                    }

                                    // The information dialog shows until the user picks its
                                    // do-not-show-again button. After that, taps go straight to
                                    // startInstall.
                                    if (prefs.getBoolean("DO_NOT_SHOW_AGAIN", false)) {
                                        startInstall(url);
                                    } else {
                                        try {
                                            final String dialogUrl = url;
                                            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                                    .content(R.string.dialg_black_out_content)
                                                    .positiveText(R.string.dialg_black_out_btn_ok)
                                                    .positiveColorRes(R.color.slate)
                                                    .negativeText(R.string.dialg_black_out_btn_do_not_show_again)
                                                    .negativeColorRes(R.color.warm_pink)
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                                            dialog.dismiss();
                                                            startInstall(dialogUrl);
                                                        }
                                                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                                            dialog.dismiss();
                                                            // commit writes the flag synchronously before the
                                                            // install starts, so the next tap already sees it.
                                                            prefs.edit().putBoolean("DO_NOT_SHOW_AGAIN", true).commit();
                                                            startInstall(dialogUrl);
                                                        }
                                                    });
                                            builder.show();
                                        } catch (MaterialDialog.DialogException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    });

                    // The row is stored under the same key the progress and state updaters compute
                    // from the URL.
                    downloadViews.put(key, convertView);

                    contentDownloadLayout.addView(convertView);
                    size++;

                    // size counts the rows added so far and is compared with the full item count.
                    // For example, three valid items get a 16dp transparent spacer after the first
                    // and second rows only.
                    if (size < downloadItems.size()) {
                        View divider = new View(context);
                        divider.setBackgroundColor(Color.TRANSPARENT);
                        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.dpToPx(16)));

                        contentDownloadLayout.addView(divider);
                    }
                }

            }
        });

    }

    /**
     * Requests a translation of the description from AddonsApiClient on a background thread. It
     * swaps the returned text pieces into the current description on the main thread. Failures
     * only dismiss the progress dialog.
     */
    private void translateDescription(String targetLang) {
        showProgress();

        new Thread() {
            @Override
            public void run() {

                AddonsApiClient.getInstance().translateAddon(addonId, targetLang, new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(boolean success, String cursor, Object data) {
                        DebugLog.logWarn(DebugLog.callerTag(),"TEST " + success + " ] " + data);
                        // Called from the API callback thread, which works because dismissProgress
                        // posts to mainHandler itself.
                        dismissProgress();
                        if (!success) {
                            return;
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Starts from the text currently shown, so a translation works on
                                // whatever is displayed now. Setting it back as plain text drops
                                // the clickable link spans.
                                String text = String.valueOf( descText.getText() );
                                try {
                                    Map values = JsonUtils.jsonObjectToMap( (JSONObject) data );
                                    Iterator keys = values.keySet().iterator();
                                    while (keys.hasNext()) {
                                        Object raw = keys.next();
                                        String key = String.valueOf(raw);
                                        String value = String.valueOf( values.get(key) );
                                        // Every key in the response is replaced by its value
                                        // throughout the text. For example, {"Hello": "Hallo"}
                                        // turns "Hello world" into "Hallo world".
                                        text = text.replace(key, value);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                descText.setText(text);
                            }
                        });
                    }
                });

            }
        }.start();
    }

    /**
     * Returns true when the permission is missing and a request with code ref was just sent.
     * Returns false when it is already granted. Callers treat true as "stop and wait for
     * onRequestPermissionsResult".
     */
    public static boolean requestStoragePermission( Activity activity, String permission ,  int ref) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[1];
            permissions[0] = permission;
            ActivityCompat.requestPermissions(activity, permissions, ref);

            DebugLog.logWarn(DebugLog.callerTag(),"Permission] requested [" + permission + "]"+  ContextCompat.checkSelfPermission(activity, permission));
            return true;

        } else {
            DebugLog.logWarn(DebugLog.callerTag(),"Permission] granted");
            return false;
        }
    }

    /**
     * Renders the change-log entries as item_history views. With keepLooping false, the loop stops
     * after the first entry. The first view's title opens HistoryActivity with the full list.
     */
    private void showVersionHistory() {
        if (historyLayout == null) {
            return;
        }

        historyLayout.removeAllViewsInLayout();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The history layout is emptied before this check, so an addon without change logs shows
        // no stale history from an earlier load.
        if (changeLogs == null) {
            return;
        }
        Iterator it = changeLogs.iterator();
        while (it.hasNext()) {
            Object entryObject = it.next();
            View convertView = inflater.inflate(R.layout.item_history, null, false);

            TextView titleText = convertView.findViewById(R.id.tv_version_history);
            TextView versionText = convertView.findViewById(R.id.tv_version);
            TextView subTextVersion = convertView.findViewById(R.id.tv_version_string);
            TextView updateTextVersion = convertView.findViewById(R.id.tv_version_date);
            TextView descTextVersion = convertView.findViewById(R.id.tv_version_desc);

            DebugLog.logWarn(DebugLog.callerTag(),"ChangeLogs " + entryObject);
            if (entryObject instanceof HashMap ) {
                HashMap item = (HashMap) entryObject;

                if (item.containsKey("version")) {
                    subTextVersion.setText( ValueConverter.convertOrDefault( item.get("version"),String.class, "Unknown" ));
                }
                if (item.containsKey("updated")) {
                    long time;
                    // "updated" may come from JSON parsing as Double, Float, Long or Integer. Each
                    // is narrowed to a long number of seconds, and any other type counts as 0.
                    if (item.get("updated") instanceof Double) {
                        time = (long) ((Double) item.get("updated")).doubleValue();

                    } else if (item.get("updated") instanceof Float) {
                        time = (long) ((Float) item.get("updated")).floatValue();
                    } else if (item.get("updated") instanceof Long) {
                        time = (Long) item.get("updated");
                    } else if (item.get("updated") instanceof Integer) {
                        time = (Integer) item.get("updated");
                    } else {
                        time = 0L;
                    }

                    // Timestamps are in seconds and become milliseconds. For example, 1000 becomes
                    // 1,000,000 ms. A zero timestamp shows the current time instead.
                    if (time == 0) {
                        time = System.currentTimeMillis();
                    } else {
                        time = time * 1000;
                    }

                    if (time == 0) {
                        updateTextVersion.setVisibility(View.GONE);

                    } else {
                        updateTextVersion.setVisibility(View.VISIBLE);
                        updateTextVersion.setText("(" + AddonUtils.formatRecentTime(context, time, 7) + ")");
                    }
                }

                if (item.containsKey("text")) {
                    descTextVersion.setText(ValueConverter.convertOrDefault( item.get("text"),String.class, "Minor bug fixes" ));
                }
            }

            if (versionText != null) {
                versionText.setVisibility(View.VISIBLE);
            }

            if (titleText != null) {
                titleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(context, HistoryActivity.class);
                        // The title passes the whole change-log list, not just the entry shown.
                        intent.putExtra("EXTRA_HISTORY", changeLogs);
                        startActivity(intent);
                    }
                });
            }

            // Only the first rendered entry keeps its section title.
            if (historyLayout.getChildCount() > 0) {
                titleText.setVisibility(View.GONE);
            }

            historyLayout.addView(convertView);

            // only the newest entry is shown unless keepLooping is set
            if (keepLooping) {
                continue;
            }

            break;
        }
    }

    /**
     * Runs for the close button and for load failures. It may open MainActivity, return bookmark
     * changes to the caller, remove fragments, and slide the screen out.
     */
    @Override
    public void finish() {
        // When this screen is the only one in the task, for example when opened from outside the
        // app, MainActivity is started so closing lands inside the app. No update result is sent
        // in that case.
        if (isTaskRoot()) {
            DebugLog.logWarn(DebugLog.callerTag(),"Need to start new..");
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);

            bookmarkChanged = false;
        }

        // The caller gets its own EXTRA_INFO map back as UPDATE_INFO, with "bookmarked" set from
        // the button's current state. It only does so when the screen was opened with a map.
        if (bookmarkChanged) {
            Intent intent = getIntent();
            if (intent.getSerializableExtra("EXTRA_INFO") != null) {
                if (intent.getSerializableExtra("EXTRA_INFO") instanceof HashMap) {
                    HashMap info = (HashMap) intent.getSerializableExtra("EXTRA_INFO");
                    info.put("bookmarked", bookmarkButton.isSelected());
                    intent.putExtra("UPDATE_INFO", info);
                    setResult(Activity.RESULT_OK, intent);
                }
            }
        }

        // Each fragment is removed in its own transaction before super.finish.
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }

        super.finish();
        // The reverse of the entry animation set in onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        utils.DebugLog.logWarning(utils.DebugLog.getCallerTag(), "Activity Result..." + intent + ", " + requestCode);
        if (resultCode == RESULT_OK){
            switch (requestCode) {
                case 600: /* Review Updated */
                    if (intent == null) {
                        return;
                    }
                    String addonId = null;
                    if (intent.hasExtra("EXTRA_ADDON_ID")) {
                        addonId = intent.getStringExtra("EXTRA_ADDON_ID");
                    }

                    if (addonId == null || addonId.length() == 0) {
                        DebugLog.logWarn(DebugLog.callerTag(),"Update falied... empty addonId " + addonId);
                        return;
                    }

                    // A rating update is applied only when the screen was opened with a map that
                    // has "stat". Screens loaded by id ignore it.
                    if (intent.hasExtra("RATE")) {
                        HashMap newRate = (HashMap) intent.getSerializableExtra("RATE");

                        HashMap info = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");
                        if (info != null && info.containsKey("stat")) {
                            HashMap stat = (HashMap) info.get("stat");
                            stat.put("rate", newRate);
                            info.put("stat", stat);
                            info.put("bookmarked", bookmarkButton.isSelected());
                            getIntent().putExtra("EXTRA_INFO", info);
                            loadAddonInfo(info);
                            // Marks the map as changed so finish returns UPDATE_INFO, even if the
                            // bookmark was never touched.
                            bookmarkChanged = true;
                        }
                    }

                    break;
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point newSize = new Point();
        display.getSize(newSize);
        int newWidth = newSize.x;
        int newHeight= newSize.y;

        DebugLog.logWarn(DebugLog.callerTag(),"Screen Orientation " + newWidth + ", " + newHeight);

        updateLayoutForScreen(newWidth, newHeight);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_addon_detail);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // context must be set before initViews and every listener that uses it.
        context = this;
        // Phones are kept in portrait, so only tablets rotate and reach the tablet layout code.
        if (!Application.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Without Google Play services, remoteConfig stays null and every ratio lookup uses its
        // default.
        if (AdsManager.getInstance().isPlayServicesAvailable(this)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();

        }

        // Created before initViews, which may post work through showProgress and the ad loaders.
        mainHandler = new Handler(getMainLooper());
        prefs = getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

        // The initial size is passed to updateLayoutForScreen through initViews.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point newSize = new Point();
        display.getSize(newSize);
        screenWidth = newSize.x;
        screenHeight= newSize.y;

        initViews();

        try {
            // An EXTRA_INFO map is shown at once. Otherwise ADDONID is used before TITLEID, and
            // with neither the screen closes with a toast.
            Map info = (Map) getIntent().getSerializableExtra("EXTRA_INFO");
            if (info == null) {
                addonId = getIntent().getStringExtra("ADDONID");
                String titleId = getIntent().getStringExtra("TITLEID");
                if (addonId != null) {
                    loadAddonById(addonId);
                } else if (titleId != null){
                    loadAddonByTitleId(titleId);
                } else {
                    Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }
            loadAddonInfo( info);
        } catch (ClassCastException e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        } catch (NullPointerException e) {
            Toast.makeText(context, "Failed to load data.. Please try again..", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Ad setup is skipped whenever the intent had no map, because that path returned above.
        if (Constants.USE_AD) {
            AdsManager.getInstance().initAds(context);
        }

        // Called last, after the views exist and AdsManager has been initialised.
        loadNativeAds();
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        // Matches the reset in loadAddonInfo, so no listener for this screen stays registered
        // after it is destroyed.
        DownloadManager.getInstance().reset();
        DebugLog.logWarn(DebugLog.callerTag(),"Download Manager reset " + context.toString());
        AdsManager.getInstance().releaseAds(context);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {

            switch (requestCode) {

                case 999:
                    // Only the first result is checked, since each request asks for a single
                    // permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();

                        if (pendingSkinMap != null) {

                            // The parked map is copied into a fresh HashMap before the dialog is
                            // shown again, and the field is cleared afterwards.
                            Map pending = new HashMap();
                            pending.putAll(pendingSkinMap);
                            showSkinDialog((HashMap) pending);
                            pendingSkinMap = null;
                        }

                    } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case  998:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();

                        if (pendingInstallPath != null) {
                            // pendingInstallPath is not cleared, so a later grant for code 998
                            // would install the same path again.
                            installAddon(pendingInstallPath);
                        }

                    } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, getString(R.string.error_not_exist_permission), Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (Constants.USE_AD) {
            double ratio;
            ratio = remoteConfig != null ? remoteConfig.getValue("ad_fullscreen_ratio_resume").asDouble() : 0;
            AdsManager.getInstance().showInterstitial(context, ratio, null);
        }
    }

    /**
     * Toggles the bookmark for the addon id stored in the button's tag. Without a valid session it
     * opens LoginActivity with a toast and changes nothing.
     */
    static class BookmarkClickListener implements View.OnClickListener {
      final AddonDetailActivity activity;

      BookmarkClickListener(AddonDetailActivity activity) {
        this.activity = activity;
      }

      @Override
      public void onClick(View view) {
        DebugLog.logWarn(DebugLog.callerTag(), "Bookmark... " + view.getTag());
        if(!AddonsApiClient.getInstance().hasValidSession()) {
          Intent intent = new Intent(activity.context, LoginActivity.class);
          AnalyticsTracker.getInstance().logCustomEventSafe("Open Login View", new Gson().fromJson("{'from':'detail set bookmark'}", Map.class));
          activity.startActivity(intent);
          Toast.makeText(activity.context, activity.getString(R.string.bookmark_not_sign_in), Toast.LENGTH_SHORT).show();
          return;
        }
        activity.showProgress();
        // The tag is set only when loadAddonInfo had an addon id. Otherwise the button is hidden.
        String addonId = view.getTag().toString();
        // The new state is the opposite of what the button currently shows. The button changes
        // only after the server call succeeds.
        boolean bookmarked = !view.isSelected();
        new BookmarkThread(this, addonId, bookmarked, view).start();
      }
    }

    /**
     * Sends the bookmark change on a background thread. It keeps the listener and view so the
     * response can reach the activity and the button.
     */
    static class BookmarkThread extends Thread {
      String addonId;
      boolean bookmarked;
      View view;
      BookmarkClickListener listener;

      BookmarkThread(BookmarkClickListener listener, String addonId, boolean bookmarked, View view) {
            this.listener = listener;
            this.addonId = addonId;
          this.bookmarked=bookmarked;
          this.view=view;
          }

      @Override
      public void run() {
        AddonsApiClient.getInstance().setBookmark(this.addonId, this.bookmarked, new BookmarkResponseCallback(this));
      }
    }

    /**
     * Receives the API result on whatever thread AddonsApiClient uses, and hands it to the main
     * thread through the activity's mainHandler.
     */
    static class BookmarkResponseCallback implements AddonsApiClient.ResponseCallback {
      BookmarkThread thread;

      BookmarkResponseCallback(BookmarkThread thread) {
        this.thread = thread;
      }

      @Override
      public void onResult(final boolean success, String cursor, final Object response) {
        thread.listener.activity.mainHandler.post(new ResponseRunnable(this, success, response));
      }
    }

    /**
     * Applies the bookmark result on the main thread. It dismisses the progress dialog, shows the
     * error on failure, and otherwise updates the button and flips bookmarkChanged.
     */
    static class ResponseRunnable implements Runnable {
      Object response;
      boolean success;
      BookmarkResponseCallback callback;

      ResponseRunnable(BookmarkResponseCallback callback, boolean success, Object response) {
            this.callback=callback;
          this.success=success;
          this.response=response;
          }

      @Override
      public void run() {
        // The progress dialog from BookmarkClickListener is closed on both success and failure.
        callback.thread.listener.activity.dismissProgress();
        if(!success) {
          UiMessages.showErrorResponse(callback.thread.listener.activity.context, (JSONObject) response);
          return;
        }
        callback.thread.listener.activity.setBookmarkState(callback.thread.view, callback.thread.bookmarked);
        // Each toggle flips the flag, so bookmarking and then unbookmarking hands back no update.
        callback.thread.listener.activity.bookmarkChanged = !callback.thread.listener.activity.bookmarkChanged;
      }
    }
}
