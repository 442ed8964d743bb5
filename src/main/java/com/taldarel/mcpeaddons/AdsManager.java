/*
 * Runs advertising for the app through one shared AdsManager. It fills pools of AdMob native ads
 * for list rows and detail pages, keeps AdMob and Amazon interstitials for each screen, and caches
 * fullscreen native, rewarded, Facebook Audience Network and AppLovin ads for later display.
 * Tuning values come from Firebase Remote Config when Google Play services are present; without it
 * each value keeps the default written in the code, or the chance check is skipped. SDK callbacks
 * append arriving ads to lists, and the get and show methods read, remove or reuse entries and
 * start refills when a pool runs out. showInterstitial and showSearchInterstitial first try Unity,
 * Vungle and AppLovin by configured chance, then fall back to the cached AdMob and Amazon ads;
 * showInterstitial needs initAds to have registered the same Context first.
 */
package com.taldarel.mcpeaddons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.DefaultAdListener;
import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.taldarel.mcpeaddons.addonlist.AddonListAdapter;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleNativeAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import utils.ConsentManager;

public class AdsManager {
    /**
     * Created lazily by getInstance; callers that go through it share one set of pools across all
     * screens.
     */
    private static AdsManager fSingleton;
    // AdMob
    private ArrayList<UnifiedNativeAd> admobNativeAds;
    /**
     * The single search interstitial, shared by all screens, unlike the per-context interstitials
     * in mInterstitialAds; initSearchInterstitial replaces it unless the current one is already
     * loaded.
     */
    private InterstitialAd interstitialAdForSearch;
    /**
     * Null when Google Play services were not available at construction. Every read is guarded,
     * and the guarded code then keeps its hard-coded default, for example 3 list ads per batch and
     * a 0.5 chance for search interstitials.
     */
    private FirebaseRemoteConfig mConfig;

    /**
     * Creation is synchronized, so two threads calling this first at the same moment get the same
     * instance.
     */
    public static synchronized AdsManager getInstance() {
        if ( fSingleton == null ) {
            fSingleton = new AdsManager();
        }

        return fSingleton;
    }

    /**
     * Initializes the AdMob SDK with the app id for the store chosen by Constants.AMAZON_FEATURE;
     * an exception there is printed and construction goes on. Remote Config is fetched only if
     * Play services report SUCCESS, and mConfig stays null otherwise.
     */
    public AdsManager() {
        try {
            Logger.W(Logger.getTag(), "AdMob Init for " + (Constants.AMAZON_FEATURE ? "AMAZON" : "Google Play"));
            if (Constants.AMAZON_FEATURE) {
                MobileAds.initialize(Application.getAppContext(), "YOUR_ADMOB_AMAZON_APP_ID");
            }
            else {
                MobileAds.initialize(Application.getAppContext(), "YOUR_ADMOB_APP_ID");
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        // Instance field initializers run before the constructor body, so FACEBOOK_TEST_DEVICE
        // already holds its value when it is registered with the Facebook ads SDK here.
        AdSettings.addTestDevice( FACEBOOK_TEST_DEVICE );

        Logger.W(Logger.getTag(), "NativeAds Admob Native Ad Initinalized Ads manager");

        sp = Application.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

        int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Application.getAppContext());
        if ( res == ConnectionResult.SUCCESS ) {
            mConfig = FirebaseRemoteConfig.getInstance();
        }
        Logger.W(Logger.getTag(), "Firebase check.. " + res + " :: " + mConfig);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error and any other error
     * both give false, so callers cannot tell them apart. initAds uses this result to decide
     * whether to start rewarded and fullscreen native loading.
     */
    public boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if(status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                return false;
            }
            return false;
        }

        return true;
    }

    private final String TEST_DEVICE = "4C4A79076355247C7C3D4D113DED5F0C";
    /**
     * Registered with AdSettings.addTestDevice in the constructor.
     */
    private final String FACEBOOK_TEST_DEVICE = "487db78e3f4019ae84635d8c5d913e16";

    /**
     * Counts failed native loads since reloadIfNeeded last reset it. The list loader and the
     * detail loader both increment it, and only reloadIfNeeded sets it back to 0.
     */
    private int failedCount = 0;
    /**
     * adsIdx is the next slot an arriving list native ad overwrites. Only resetAdsManager and
     * reloadPendingAds set it back to 0.
     */
    private int adsIdx = 0;
    /**
     * The next slot of the detail pool an arriving detail native ad overwrites; it wraps at the
     * detail batch size of 3.
     */
    private int detailAdsIdx = 0;
    /**
     * Batch size of the last LoadAds request: Remote Config's ad_native_multiple_ads or 3, capped
     * at 5. getNativeAdInfo uses it to space the Amazon slots, and reloadIfNeeded compares the
     * failure count against it. It stays 0 until LoadAds runs.
     */
    private int loadAdsCount = 0;

    // Native ads Manager
    public void resetAdsManager() {
        // Replaces the list pool with an empty list and restarts slot writes at 0, and drops any
        // pending refresh. failedCount and loadAdsCount keep their values.
        admobNativeAds = null;
        admobNativeAds = new ArrayList<>();
        adsIdx = 0;
        isNeedRefresh = false;
    }

    /**
     * True only when the list pool exists and holds at least one ad; requests still in flight
     * don't count.
     */
    public boolean isLoadedAds() {
        if ( admobNativeAds == null ) {
            return false;
        }
        if ( admobNativeAds.size() == 0 ) {
            return false;
        }

        return true;
    }

    /**
     * The first ad to arrive lands in slot 0 because resetAdsManager cleared adsIdx. If a batch is
     * already loading, LoadAds returns early, and the new empty pool fills only as that batch's
     * ads arrive.
     */
    public void resetAndReload(Context context) {
        resetAdsManager();

        LoadAds(context, null);
    }

    /**
     * Epoch second after which getNativeAdInfo marks the pool for refresh. LoadAds sets it and
     * getNativeAdInfo moves it forward, both only when Remote Config is present.
     */
    private long refreshTime;
    /**
     * Set by getNativeAdInfo, consumed by reloadPendingAds and cleared by resetAdsManager.
     */
    private boolean isNeedRefresh = false;

    /**
     * Does nothing unless getNativeAdInfo found the refresh deadline passed. The flag and adsIdx
     * are cleared so the new batch overwrites the pool from slot 0 instead of appending.
     */
    public void reloadPendingAds(Context context) {
        if ( !isNeedRefresh ) {
            return;
        }

        isNeedRefresh = false;
        adsIdx = 0;
        Logger.W(Logger.getTag(), "NativeAds Admob Native Ad Reload Ads");
        LoadAds(context, null);
    }

    private boolean mEnableAppInstallAds = true;
    private boolean mEnableContentAds = true;

    // If every requested ad failed, reload ads
    public void reloadIfNeeded(Context context) {
        // Reloads only when no list ad has arrived since the last reset (adsIdx still 0) and the
        // failure count equals the batch size. Example: with loadAdsCount 3, three failures give 3
        // == 3, so failedCount drops to 0 and a new batch starts. Two failures with one request
        // still pending do not trigger a reload.
        if ( adsIdx == 0 && failedCount == loadAdsCount ) {
            failedCount = 0;
            LoadAds(context, null);
        }
    }

    /**
     * Callback used by the native loaders and by several show methods. result reports success, ad
     * is the arrived ad (showVungleAds passes its placement id instead), and allItems is the pool
     * the ad joined, or null.
     */
    public interface AdLoadListener {
        void onLoaded( boolean result, Object ad, List allItems ) ;
    }
    // Load Native Ads
    private AdLoader listNativeAdLoader;

    /**
     * Requests a batch of list native ads and also rebuilds the Amazon banner used in list slots.
     * Arriving ads are written into admobNativeAds at adsIdx, either overwriting an existing slot
     * or appending.
     */
    public void LoadAds(Context context, final AdsManager.AdLoadListener completion) {

        Logger.W(Logger.getTag(), "Load Ads " + ( listNativeAdLoader == null ? "null" : listNativeAdLoader.isLoading() ) );

        // Stops overlapping batches. The Amazon rebuild at the end is skipped in that case too.
        if ( listNativeAdLoader != null && listNativeAdLoader.isLoading() ) {
            Logger.W(Logger.getTag(), "Admob Native Ad is loading....");
            return;
        }

        if ( admobNativeAds == null ) {
            admobNativeAds = new ArrayList<>();
        }
        // Create a native ad loader with the ad unit ID of the ad you created.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setMediaAspectRatio( NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE)
                .setVideoOptions( videoOptions )
                .build();

        // The loader is built only on the first call and keeps that call's context, unit id and
        // completion. On later calls these arguments only affect the Amazon rebuild.
        String unitId = context.getString(R.string.admob_native_advanced_unit_id);
        if ( Constants.AMAZON_FEATURE ) {
            unitId = "YOUR_ADMOB_AMAZON_NATIVE_UNIT_ID";
        }

        if ( listNativeAdLoader == null ) {
            listNativeAdLoader = new AdLoader.Builder(context,
                    unitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        // OnUnifiedNativeAdLoadedListener implementation.
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                            if ( admobNativeAds == null ) {
                                return;
                            }
                            // Overwrites the slot when it already exists, otherwise appends.
                            // Example: after reloadPendingAds with 3 pooled ads, the new ads
                            // replace slots 0, 1 and 2 in place, while an empty pool appends
                            // instead. adsIdx keeps growing here, so a batch larger than the pool
                            // extends it.
                            if ( admobNativeAds.size() > adsIdx ) {
                                admobNativeAds.remove( adsIdx );
                                admobNativeAds.add ( adsIdx, ad );
                            } else {
                                admobNativeAds.add ( ad );
                            }
                            adsIdx++;

                            Logger.W( Logger.getTag(), "NativeAds Admob Native Ad Unified " + ad + " : " + ad.getHeadline() + " :: " + admobNativeAds.size() + " : " + ad.getMediationAdapterClassName() + " IDX : " + adsIdx);
                            printBundle( ad );
                            // The completion receives the pool list itself, so ads that arrive
                            // later change what the caller holds.
                            if ( completion != null ) {
                                completion.onLoaded( true, ad, admobNativeAds );
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if ( admobNativeAds == null ) {
                                return;
                            }
                            // Counted for reloadIfNeeded. The completion gets false with no ad and
                            // no list.
                            failedCount++;
                            Logger.W(Logger.getTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad " + errorCode + " IDX : " + adsIdx + " Failed : " + failedCount);
                            if ( completion != null ) {
                                completion.onLoaded( false, null, null );
                            }
                        }
                    })
                    .withNativeAdOptions(adOptions)
                    .build();
        }

        // Start loading ads here...
        loadAdsCount = 3; // default

        // With Remote Config, the batch size and the refresh deadline come from it. Values are
        // truncated to int, so 2.9 gives 2, and 0 falls back to 3.
        if ( mConfig != null ) {
            loadAdsCount = (int) mConfig.getValue("ad_native_multiple_ads").asDouble();
            if ( loadAdsCount == 0 ) {
                loadAdsCount = 3;
            }

            // The refresh rate is in seconds and truncated to whole seconds; 0 becomes 60*60*24 =
            // 86400, one day. Example: a rate of 3600 at now = 1000 sets refreshTime to 4600.
            Double refreshRate = (double) ( (int) mConfig.getValue("ad_native_refresh_rate").asDouble() );
            if ( refreshRate == 0 ) {
                refreshRate = 60.0 * 60 * 24;
            }

            refreshTime = System.currentTimeMillis() / 1000 + refreshRate.longValue();
            Logger.W(Logger.getTag(), "REFRESH " + System.currentTimeMillis() / 1000 + ", " + refreshTime);
        }

        // The cap applies after the config value, so a configured 8 requests 5 ads. Without Remote
        // Config the count stays 3.
        if ( loadAdsCount > 5 ) {
            loadAdsCount = 5;
        }

        Logger.W(Logger.getTag(), "ADMOB Advanced load count = " + loadAdsCount);
        // A single request asks AdMob for several ads. Each ad arrives through
        // onUnifiedNativeAdLoaded, and each failure through onAdFailedToLoad.
        listNativeAdLoader.loadAds(getAdRequest(), loadAdsCount);

        // Each call destroys and rebuilds the Amazon view, so the view getNativeAdInfo handed out
        // earlier is replaced.
        loadAmazonNativeAds( context );
    }

    /**
     * A single Amazon 300x250 banner reused across list slots; every LoadAds and LoadAdsForDetail
     * call recreates it.
     */
    private AdLayout amazonNativeAdView = null;

    /**
     * Sets the Amazon app key for the store chosen by Constants.AMAZON_FEATURE, destroys the
     * previous banner, then builds a new one with auto-show and starts loading it. The listener
     * only logs, so callers get no signal of success or failure.
     */
    private void loadAmazonNativeAds( Context context ) {
        if ( Constants.AMAZON_FEATURE ) {
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY_AMAZON");
        }
        else {
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        }

        // The old view is destroyed before the field is replaced, so its SDK resources are
        // released rather than left with an unreachable view.
        if ( amazonNativeAdView != null ) {
            amazonNativeAdView.destroy();
            amazonNativeAdView = null;
        }

        amazonNativeAdView = new AdLayout(context, AdSize.SIZE_300x250);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        amazonNativeAdView.setLayoutParams(lp);
        amazonNativeAdView.setListener(new com.amazon.device.ads.AdListener() {
            @Override
            public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties) {
                Logger.W(Logger.getTag(), "ADS] AmazonNativeAds onAdLoaded " + adProperties.getAdType().toString());
            }

            @Override
            public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, AdError adError) {
                Logger.W(Logger.getTag(), "ADS] AmazonNativeAds onAdFailedToLoad " + adError.getMessage());
            }

            @Override
            public void onAdExpanded(com.amazon.device.ads.Ad ad) {
                Logger.W(Logger.getTag(), "ADS] AmazonNativeAds onAdExpanded ");
            }

            @Override
            public void onAdCollapsed(com.amazon.device.ads.Ad ad) {
                Logger.W(Logger.getTag(), "ADS] AmazonNativeAds onAdCollapsed ");
            }

            @Override
            public void onAdDismissed(com.amazon.device.ads.Ad ad) {
                Logger.W(Logger.getTag(), "ADS] AmazonNativeAds onAdDismissed ");
            }
        });
        // With auto-show on, the banner displays itself once loaded; getNativeAdInfo can hand it
        // out before that happens.
        amazonNativeAdView.enableAutoShow();
        amazonNativeAdView.loadAd();
    }

    // Return Native Ads for in flow List
    public HashMap getNativeAdInfo(Context context, int position) {

        // Every (loadAdsCount+1)-th position goes to Amazon. With loadAdsCount 3, positions 3, 7
        // and 11 give the Amazon banner, since each leaves 3 when divided by 4. The method returns
        // a map with a single key, AMAZONADS_ITEM or ADMOB_ITEM, or null when no ad is available.
        if ( amazonNativeAdView != null && loadAdsCount == (position%(loadAdsCount+1)) ) {
            HashMap adsInfo = new HashMap();

            // A view can have only one parent, so the banner is detached from the row that last
            // showed it. removeAllViewsInLayout clears every child of that parent, not just the
            // banner.
            if ( amazonNativeAdView.getParent() != null ) {
                ViewGroup vg = (ViewGroup) amazonNativeAdView.getParent();
                vg.removeAllViewsInLayout();
            }

            adsInfo.put("AMAZONADS_ITEM", amazonNativeAdView);

            Logger.W(Logger.getTag(), "ADS] AmazonNativeAds GetNativeAdsInfo " + adsInfo + " :: " + amazonNativeAdView.getParent() + " :: " + position  );

            return adsInfo;
        }

        if ( admobNativeAds != null && ( admobNativeAds.isEmpty() != true ) ) {
            Logger.W( Logger.getTag(), "Exist Ads " + admobNativeAds.size() + ", " + position );
            // A negative position asks for a random pooled ad. The random index is below the pool
            // size, so the wrap and refresh check below are skipped for it.
            if ( position < 0 ) {
                Random random = new Random( System.nanoTime() );
                position = random.nextInt(admobNativeAds.size());
            }

            // Positions past the end of the pool wrap around: with 3 pooled ads, position 5 reads
            // slot 2. Only these wrapped reads check the refresh deadline.
            if ( admobNativeAds.size() <= position ) {
                position = position % admobNativeAds.size();

                // Here the deadline only moves forward and sets isNeedRefresh. The actual reload
                // happens when a caller runs reloadPendingAds.
                if ( mConfig != null && ( System.currentTimeMillis() / 1000 > refreshTime ) ) {
                    Double refreshRate = (double) ( (int) mConfig.getValue("ad_native_refresh_rate").asDouble() );
                    if ( refreshRate == 0 ) {
                        refreshRate = 60.0 * 60 * 24;
                    }

                    refreshTime = System.currentTimeMillis() / 1000 + refreshRate.longValue();
                    Logger.W(Logger.getTag(), "NEED REFRESH ADS " + System.currentTimeMillis() / 1000 + ", " + refreshTime);

                    isNeedRefresh = true;
                }
            }

            HashMap adsInfo = new HashMap();

            // The ad stays in the pool, so the same ad can back several rows at once.
            adsInfo.put("ADMOB_ITEM", admobNativeAds.get(position));

            Logger.W(Logger.getTag(), "NativeAds Admob GetNativeAdsInfo " + adsInfo + " :: " + admobNativeAds.size() + " :: " + position );

            return adsInfo;
        }

        return null;
    }

    private void printBundle( Object ad ) {
        if ( ad == null ) {
            return ;
        }

        Bundle adBundle = null;

        if ( ad instanceof NativeAppInstallAd ) {
            NativeAppInstallAd installad = (NativeAppInstallAd) ad;
            adBundle = installad.getExtras();
        } else if ( ad instanceof NativeContentAd ) {
            NativeContentAd contentad = (NativeContentAd) ad;
            adBundle = contentad.getExtras();
        } else if ( ad instanceof UnifiedNativeAd ) {
        }
    }

    // Set Native ad view - UnifiedNativeAdView is a template view for admob native ads
    public void bindAdMobNativeAd( com.google.android.gms.ads.nativead.NativeAd ad, com.google.android.gms.ads.nativead.NativeAdView unifiedView ) {

        // Does nothing when either the view or the ad is null. Otherwise it assigns the layout's
        // child views as asset views by id, fills each asset or hides its view when the asset is
        // missing, and registers the ad with the view last, after all asset views are set.
        if ( unifiedView == null ) {
            return;
        }
        if ( ad == null ) {
            return;
        }

        // The video callback only forwards onVideoEnd to the default; the end of a video changes
        // no state here.
        VideoController vc = ad.getVideoController();
        if ( vc != null ) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }

        // A layout without one of these ids yields null, and the null checks below then skip that
        // asset.
        unifiedView.setHeadlineView(unifiedView.findViewById(R.id.appinstall_headline));
        unifiedView.setBodyView(unifiedView.findViewById(R.id.appinstall_body));
        unifiedView.setCallToActionView(unifiedView.findViewById(R.id.appinstall_call_to_action));
        unifiedView.setIconView(unifiedView.findViewById(R.id.appinstall_app_icon));
        unifiedView.setPriceView(unifiedView.findViewById(R.id.appinstall_price));
        unifiedView.setStarRatingView(unifiedView.findViewById(R.id.appinstall_stars));
        unifiedView.setStoreView(unifiedView.findViewById(R.id.appinstall_store));

        // Set the media view. Media content will be automatically populated in the media view once
        // the ad is registered with the view.
        MediaView mediaView = unifiedView.findViewById(R.id.appinstall_media);
        // Center-crop keeps the media filling its frame whatever the creative's aspect ratio.
        if(mediaView != null) {
            unifiedView.setMediaView(mediaView);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // A missing headline clears the text, so a view reused for another ad shows no earlier
        // headline.
        if ( unifiedView.getHeadlineView() != null ) {
            if ( ad.getHeadline() != null ) {
                ((TextView) unifiedView.getHeadlineView()).setText(ad.getHeadline());
            } else {
                ((TextView) unifiedView.getHeadlineView()).setText("");
            }
        }

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if ( unifiedView.getBodyView() != null && ad.getBody() != null ) {
            ((TextView) unifiedView.getBodyView()).setText( ad.getBody() );
        }

        // When the ad has no call-to-action text, the button shows the label Go.
        if ( unifiedView.getCallToActionView() != null ) {
            if ( ad.getCallToAction() != null ) {
                ((Button) unifiedView.getCallToActionView()).setText( ad.getCallToAction() );
            } else {
                ((Button) unifiedView.getCallToActionView()).setText( "Go" );
            }
        }

        // The icon prefers a drawable, then a URI. If setting it throws, the icon view is hidden
        // and the bind continues.
        if ( unifiedView.getIconView() != null ) {
            if ( ad.getIcon() != null ) {
                unifiedView.getIconView().setVisibility(View.VISIBLE);
                try {
                    if (ad.getIcon().getDrawable() != null) {
                        ((ImageView) unifiedView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
                    } else if ( ad.getIcon().getUri() != null ) {
                        ((ImageView) unifiedView.getIconView()).setImageURI(ad.getIcon().getUri());
                    }
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                    unifiedView.getIconView().setVisibility(View.GONE);
                }
            }
            else {
                unifiedView.getIconView().setVisibility(View.GONE);
            }

        }

        // The price, store and rating views are shown only when the ad has that asset and hidden
        // otherwise, so reused views show no old values.
        if ( unifiedView.getPriceView() != null ) {
            if ( ad.getPrice() == null ) {
                unifiedView.getPriceView().setVisibility(View.GONE);
            } else {
                unifiedView.getPriceView().setVisibility(View.VISIBLE);
                ((TextView) unifiedView.getPriceView()).setText(ad.getPrice());
            }
        }

        if ( unifiedView.getStoreView() != null ) {
            if ( ad.getStore() == null ) {
                unifiedView.getStoreView().setVisibility(View.GONE);
            } else {
                unifiedView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) unifiedView.getStoreView()).setText(ad.getStore());
            }
        }

        if ( unifiedView.getStarRatingView() != null ) {
            if ( ad.getStarRating() == null ) {
                unifiedView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) unifiedView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
                unifiedView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        // Call the UnifiedNativeAdView's setNativeAd method to register the
        // NativeAdObject with the view.

        unifiedView.setNativeAd(ad);
    }

    /**
     * Builds the request used by every AdMob load in this class. When ConsentManager reports
     * non-personalized consent, the npa extra set to 1 asks AdMob for non-personalized ads.
     */
    public AdRequest getAdRequest() {
        Bundle extras = new Bundle();

        boolean isNonPersonalized = ConsentManager.getInstance().isNonPersonalized();
        if ( isNonPersonalized ) {
            extras.putString( "npa", "1" );
        }

        Logger.W(Logger.getTag(), "Ads Request " + isNonPersonalized );

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * A first-in, first-out cache: getLoadedNativeAd takes from index 0, and arriving ads are
     * appended at the end.
     */
    private ArrayList<UnifiedNativeAd> mFullscreenNativeAds;
    /**
     * Built on the first InitFullscreenNativeAd call and reused by getLoadedNativeAd for refills.
     */
    private AdLoader mFullscreenNativeAdLoader;

    /**
     * The list is created before loading because the loader's callback drops any ad that arrives
     * while the list is null.
     */
    public void InitFullscreenNativeAds( Context context ) {
        if ( mFullscreenNativeAds == null ) {
            mFullscreenNativeAds = new ArrayList<>();
        }
        InitFullscreenNativeAd( context );
    }

    // Fullscreen Native Ad
    private void InitFullscreenNativeAd( Context context ) {
        // Skips loading while at least one fullscreen ad is cached. Refills are triggered by
        // getLoadedNativeAd when the pool empties.
        if ( mFullscreenNativeAds != null && mFullscreenNativeAds.size() > 0 ) {
            Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad is exist...." + mFullscreenNativeAds.size());
            return ;
        }
        String unitId = context.getString(R.string.fullscreen_native_ad_unit_id);
        // A batch already in flight blocks a new one, so at most one request for 3 ads is
        // outstanding.
        if ( mFullscreenNativeAdLoader != null && mFullscreenNativeAdLoader.isLoading() ) {
            Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad is loading....");
            return ;
        }
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        // Accepts any media aspect ratio, unlike the list loader, which asks for landscape.
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .setMediaAspectRatio( NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY )
                .build();

        if ( mFullscreenNativeAdLoader == null ) {
            mFullscreenNativeAdLoader = new AdLoader.Builder(context, unitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                            if ( mFullscreenNativeAds == null ) {
                                return ;
                            }
                            // Ads are only appended here; getLoadedNativeAd removes them.
                            mFullscreenNativeAds.add( ad );
                            Logger.W( Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad Unified " + ad + " : " + ad.getHeadline() + " :: " + mFullscreenNativeAds.size() + " : " + ad.getMediationAdapterClassName() );
                            printBundle( ad );

                        }
                    })
                    .withAdListener( new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if ( mFullscreenNativeAds == null ) {
                                return ;
                            }
                            // Failures are only logged. After a batch where all 3 fail, the cache
                            // stays empty until InitFullscreenNativeAds runs again, because
                            // getLoadedNativeAd refills only after it takes the last ad.
                            Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad Error while loading Admob Native Ad " + errorCode);
                        }
                    })
                    .withNativeAdOptions(adOptions)
                    .build();
        }

        mFullscreenNativeAdLoader.loadAds( getAdRequest(), 3 );
    }

    /**
     * True when at least one fullscreen ad is cached.
     */
    private boolean existFullscreenNativeAds( Context context ) {
        if ( mFullscreenNativeAds == null ) {
            return false;
        }
        if ( mFullscreenNativeAds.size() > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Takes the next cached ad, which may start a refill, and shows it in a fullscreen dialog.
     * Back presses and outside touches can't cancel the dialog, so only the close button dismisses
     * it.
     */
    private void showFullscreenNativeAds( final Context context ) {
        UnifiedNativeAd nativeAd = getInstance().getLoadedNativeAd();
        if ( nativeAd == null ) {
            return ;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fullscreen dialog
        final Dialog adDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // requestFeature must run before setContentView, which comes a few lines below.
        adDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        adDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.dialog_fullscreen_native_ad, null);
        adDialog.setContentView(view);

        ImageButton closeButton = adDialog.findViewById(R.id.btn_close) ;
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adDialog.dismiss();
            }
        });

        final ViewGroup adsContainer = adDialog.findViewById(R.id.ads_container);
        // if Unified Ad
        final UnifiedNativeAdView unifiedAdView = (UnifiedNativeAdView) inflater.inflate(R.layout.item_admob_native_unified_fullscreen, adsContainer, false) ;
        Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native activity init (Unified Ad)" + nativeAd + " :: " + unifiedAdView );
        // The ad view was inflated without attaching it to the container, so it is added here once
        // binding is done.
        if ( unifiedAdView != null ) {
            getInstance().bindAdMobNativeAd( nativeAd, unifiedAdView );

            adsContainer.addView( unifiedAdView );
        }
        adDialog.setCanceledOnTouchOutside(false);
        adDialog.setCancelable(false);
        adDialog.show();
    }

    /**
     * Removes and returns the oldest cached ad. It returns null when nothing is cached or when
     * anything throws, for example if the cache was never created. Taking the last ad starts a new
     * batch of 3 in the background.
     */
    public UnifiedNativeAd getLoadedNativeAd() {
        try {
            if ( mFullscreenNativeAds.size() > 0 ) {
                UnifiedNativeAd ad = mFullscreenNativeAds.get(0);

                if ( mFullscreenNativeAds.size() > 0 ) {
                    mFullscreenNativeAds.remove(0);
                }

                Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad opened left " + mFullscreenNativeAds.size());
                if ( mFullscreenNativeAds.size() == 0 ) {
                    mFullscreenNativeAdLoader.loadAds( getAdRequest(), 3 );

                    Logger.W(Logger.getTag(), "Interstitial Debug] Fullscreen Native Ad opened reload ");
                }

                return ad;
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        return null;
    }
    //Fullscreen ad load end

    //Rewarded ads
    private ArrayList mRewardedAds;

    /**
     * The list must exist before loading, because the load callback appends to it.
     */
    public void InitRewardedAds(Context context) {
        if ( mRewardedAds == null ) {
            mRewardedAds = new ArrayList();
        }
        InitRewardedAd( context );
    }

    /**
     * Uses the rewarded instance MobileAds returns for this context. A loaded ad is added to
     * mRewardedAds, and on close it is removed and loaded again, so the list holds it only while
     * it can be shown. Load failures are only logged and not retried.
     */
    private void InitRewardedAd( Context context ) {
        final String unitId = context.getString(R.string.fullscreen_rewarded_ad_unit_id);
        RewardedVideoAd rewardedAd = MobileAds.getRewardedVideoAdInstance( context );
        rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            public void onRewardedVideoAdLoaded() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd loaded");
                mRewardedAds.add( rewardedAd );
            }
            public void onRewardedVideoAdOpened() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd opened");
            }

            public void onRewardedVideoStarted() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd started");
            }

            public void onRewardedVideoAdClosed() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd closed");
                mRewardedAds.remove( rewardedAd );
                rewardedAd.loadAd(unitId,
                        getAdRequest());
            }

            public void onRewarded(RewardItem reward) {
                // The reward is only logged; no RewardAdListener is called from here.
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd rewarded " + reward.getType() + " : " + reward.getAmount() );
            }

            public void onRewardedVideoAdLeftApplication() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd left application");
            }

            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd load failed " + errorCode);
            }

            public void onRewardedVideoCompleted() {
                Logger.W(Logger.getTag(), "Interstitial Debug] onRewardedVideoAd rewarded video completed");
            }
        });

        rewardedAd.loadAd(unitId,
                getAdRequest());
    }

    /**
     * True when at least one loaded rewarded ad is listed.
     */
    private boolean existRewardedAds( Context context ) {
        if ( mRewardedAds == null ) {
            return false;
        }

        if ( mRewardedAds.size() > 0 ) {
            return true;
        }

        return false;
    }

    /**
     * Shows the first listed rewarded ad. Its close callback then removes it and reloads it.
     */
    private void showRewardedAd( Context context ) {
        if ( mRewardedAds == null || mRewardedAds.size() == 0 ) {
            return ;
        }

        RewardedVideoAd rewardedAd = (RewardedVideoAd) mRewardedAds.get(0);
        rewardedAd.show();
    }

    //Rewarded ad load end

    private HashMap mInterstitialAds;

    /**
     * Registers one map per context with keys "admob" and "amazon"; "listener" is added later by
     * showInterstitial. Calling this again for the same context replaces the map and
     * drops any stored listener.
     */
    public void initAds(Context context) {
        if ( mInterstitialAds == null ) {
            mInterstitialAds = new HashMap();
        }

        HashMap datas = new HashMap();

        // Building the AdMob interstitial also prepares the shared search interstitial.
        InterstitialAd admobInterstitialAd = InitAdMobInterstitial( context );
        if ( admobInterstitialAd != null ) {
            datas.put("admob", admobInterstitialAd);
        }

        com.amazon.device.ads.InterstitialAd amazonInterstitialAd = InitAmazonInterstitial( context );
        if ( amazonInterstitialAd != null ) {
            datas.put("amazon", amazonInterstitialAd);
        }

        // The map holds a strong reference to the context until releaseAds removes it.
        mInterstitialAds.put(context, datas);

        // Rewarded and fullscreen native loading need Play services. The fullscreen loader skips
        // work when ads are cached or loading, while the rewarded loader requests again on every
        // call.
        if ( isPlayServicesAvailable(context) ) {
            // init rewarded ads
            InitRewardedAds( context );
            // init fullscreen native ads
            InitFullscreenNativeAds( context );
        }
    }

    /**
     * Drops the interstitials registered by initAds for this context, so a destroyed screen is not
     * kept.
     */
    public void releaseAds(Context context) {
        if ( mInterstitialAds != null ) {
            mInterstitialAds.remove(context);
        }
    }

    /**
     * Creates and starts loading a new AdMob interstitial on each call, using the unit id for the
     * store. The close handler reloads the same object so it is ready for the next
     * showInterstitial, and it does not call the stored RewardAdListener.
     */
    private InterstitialAd InitAdMobInterstitial( final Context context ) {
        initSearchInterstitial( context );

        InterstitialAd interstitialAd = new InterstitialAd(context);

        if ( Constants.AMAZON_FEATURE ) {
            interstitialAd.setAdUnitId("YOUR_ADMOB_AMAZON_INTERSTITIAL_UNIT_ID");
        }
        else {
            interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        }

        interstitialAd.setAdListener( new AdListener() {
            public void onAdClosed() {
                Log.w("AdMob Interstitial","ADS] [Interstitial] onAdClosed... ");
                interstitialAd.loadAd(getAdRequest());
            }
        });
        interstitialAd.loadAd( getAdRequest() );

        return interstitialAd;
    }

    /**
     * Creates and loads a new Amazon interstitial on each call. Its dismiss handler calls the
     * listener that showInterstitial stored for this context, then loads the next ad into the same
     * object.
     */
    private com.amazon.device.ads.InterstitialAd InitAmazonInterstitial(final Context context) {
        Logger.W(Logger.getTag(), "ADS] check config " + mConfig);

        if ( Constants.AMAZON_FEATURE ) {
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY_AMAZON");
        }
        else {
            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        }

        final com.amazon.device.ads.InterstitialAd interstitialAdForAmazon = new com.amazon.device.ads.InterstitialAd( context );
        interstitialAdForAmazon.setListener( new DefaultAdListener() {
            @Override
            public void onAdLoaded( com.amazon.device.ads.Ad ad, AdProperties adProperties )
            {
                Log.w("AmazonAds Interstitial","ADS] [Interstitial]onAdLoaded... " + adProperties.getAdType());
            }

            /**
             * DefaultAdListener triggers this when the ad fails to load.
             */
            @Override
            public void onAdFailedToLoad( com.amazon.device.ads.Ad ad, AdError error )
            {
                Log.w("AmazonAds Interstitial","ADS] [Interstitial]onAdFailedToLoad... " + error.getCode()+ " :: " + error.getMessage());
            }

            /**
             * DefaultAdListener triggers this when the interstitial ad performs a close action.
             */
            @Override
            public void onAdDismissed( com.amazon.device.ads.Ad ad )
            {
                Log.w( "AmazonAds Interstitial","ADS] [Interstitial]onAdDismissed... " );

                try {
                    // The captured context is the key initAds registered. After releaseAds removes
                    // it, a dismissal calls no listener but still reloads.
                    if ( mInterstitialAds.containsKey(context) ) {
                        HashMap datas = (HashMap) mInterstitialAds.get(context);
                        if ( datas == null ) {
                            return ;
                        }

                        RewardAdListener listener = (RewardAdListener) datas.get("listener");
                        if ( listener != null ) {
                            listener.onDismiss();
                        }
                    }
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                }


                // The reload runs even if the listener threw, since that exception is caught
                // above.
                interstitialAdForAmazon.loadAd();
            }
        } );
        interstitialAdForAmazon.loadAd();

        return interstitialAdForAmazon;
    }

    // Listener for interstitial and rewarded ads; callers implement onAccepted or onShown
    public interface RewardAdListener {
        /**
         * The default empty bodies let implementers override only the hooks they need.
         */
        public default void onAccepted() {}
        public default void onShown() {}
        public void onRewarded();
        public void onCancel();
        public void onDismiss();
    }

    // Show Interstitial Ad with exit listener
    public boolean showInterstitial( Context context, double appRatio, final RewardAdListener listener ) {
        // Check app ratio to display interstitial ads

        if ( AddonListAdapter.shouldShowNativeAd( appRatio ) == false ) {
            // Returns false at once when the app-level chance check fails. After that the order
            // is: Unity (Activity contexts only), Vungle and AppLovin, each behind its own
            // configured chance; then, when Remote Config allows the mixed mode, a single draw
            // across rewarded and fullscreen native; finally Amazon, then AdMob, from the map
            // initAds built for this context. The first network that shows returns true.
            return false;
        }

        try {
            // Unity needs an Activity to show, so other contexts go straight to Vungle. Any
            // exception in this chain is caught, and the method moves on to the later fallbacks.
            if ( context instanceof Activity ) {
                // if unity ads exist. show unity ads instead of others
                float appRatioUnityAds = 0;

                if ( mConfig != null ) {
                    appRatioUnityAds = (float) mConfig.getDouble("interstitial_unity_ads_ration");
                }

                Logger.W(Logger.getTag(), "Show Interstitial Unity Ads :: " + appRatioUnityAds);

                // showUnityAd runs only when the chance check passes. It returns false when the
                // download placement isn't ready, which lets Vungle try next.
                if ( AddonListAdapter.shouldShowNativeAd( appRatioUnityAds ) && showUnityAd( (Activity) context, "download" ) ) {
                    return true;
                }
            }

            float vungleRatio = 0;

            if ( mConfig != null ) {
                vungleRatio = (float) mConfig.getDouble("interstitial_vungle_ads_ratio");
            }

            Logger.W(Logger.getTag(), "Show Interstitial Vungle Ads :: " + vungleRatio);

            // When it can't play, showVungleAds starts a load of the download placement, so a
            // later call may succeed.
            if ( AddonListAdapter.shouldShowNativeAd( vungleRatio ) && showVungleAds( context, VUNGLE_INTERSTITIAL_DOWNLOAD_ID, null ) ) {
                return true;
            }

            float appLovinRatio = 0;

            if ( mConfig != null ) {
                appLovinRatio = (float) mConfig.getDouble("interstitial_applovin_ads_ratio");
            }

            if ( AddonListAdapter.shouldShowNativeAd( appLovinRatio ) && showAppLovinInterstitial( context ) ) {
                Logger.W(Logger.getTag(), "Show Interstitial SHOWN APPLOVIN");
                return true;
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        // Without Remote Config, showOnly stays true and the mixed block is skipped. Because that
        // block needs mConfig to set showOnly to false, sequence is always built before the loop
        // reads it.
        boolean showOnly = true;
        if ( mConfig != null ) {
            showOnly = mConfig.getBoolean("android_interstitial_show_only");
            Logger.W(Logger.getTag(), "Interstitial Only :: " + showOnly + " :: " + mConfig.getBoolean("android_interstitial_show_only") + " :: " + mConfig.getBoolean("android_interstitial_show_only"));
        }

        // The mixed block runs only when Constants.AMAZON_FEATURE is off and
        // android_interstitial_show_only is false.
        if ( !Constants.AMAZON_FEATURE && !showOnly ) {
            double interstitialRatio = 0;
            double nativeRatio = 0;
            double rewardedRatio = 0;

            List<String> sequence = null;
            if ( mConfig != null ) {
                nativeRatio = mConfig.getDouble("android_interstitial_native_ads_ratio_download");
                rewardedRatio = mConfig.getDouble("android_interstitial_rewarded_ads_ratio_download");
                String seq = mConfig.getString("android_interstitial_seq");
                // An empty config string falls back to the order rewarded, native, interstitial.
                // Tokens are split on commas and whitespace, so "r, n ,i" gives r, n and i.
                if ( seq.length() == 0 ) {
                    Logger.W(Logger.getTag(), "Interstitial Debug] sequence :: config is null");
                    seq = "r,n,i";
                }

                Logger.W(Logger.getTag(), "Interstitial Debug] sequence :: " + seq + " :: " + Arrays.asList(seq.split("[\\s,]+")));
                // get item ads sequence
                sequence = new ArrayList<>( Arrays.asList( seq.split("[\\s,]+") ) );
            }

            // The interstitial share is what remains: native 0.2 and rewarded 0.3 leave 0.5.
            interstitialRatio = 1.0 - nativeRatio - rewardedRatio;

            Logger.W(Logger.getTag(), "Interstitial Debug] ratios interstitial : [" + interstitialRatio + "] native : [" + nativeRatio + "] rewarded : [" + rewardedRatio + "]");

            // One draw is walked through the sequence, and each type uses up its share. Example
            // with rewarded 0.3, native 0.2 and a draw of 40: r checks 40 < 30, fails and leaves
            // 10; n checks 10 < 20 and shows the fullscreen native ad if one is cached. If none is
            // cached, 10 - 20 = -10, and i then breaks. Tokens match by their first letter, so a
            // token "rewarded" counts as r.
            double percent = AddonListAdapter.randomPercent();
            for ( String type : sequence ) {
                Logger.W(Logger.getTag(), "Interstitial Debug] sequence " + type + " : " + percent + " [" + type.startsWith("r") + "," + type.startsWith("n") + "," + type.startsWith("i") + "]");
                if ( type.startsWith("r") ) {
                    if ( percent < ( rewardedRatio * 100 ) ) {
                        Logger.W(Logger.getTag(), "Interstitial Debug] rewarded show " + percent + " loaded : " + existRewardedAds(context));

                        if ( existRewardedAds( context ) ) {
                            showRewardedAd(context);
                            return true;
                        }
                    }
                    percent -= ( rewardedRatio * 100 );
                }
                if ( type.startsWith("n") ) {
                    if ( percent < ( nativeRatio * 100 ) ) {
                        Logger.W(Logger.getTag(), "Interstitial Debug] none back native show " + percent + " loaded : " + existFullscreenNativeAds(context));

                        if ( existFullscreenNativeAds(context) ) {
                            showFullscreenNativeAds(context);
                            return true;
                        }
                    }
                    percent -= ( nativeRatio * 100 );
                }
                if ( type.startsWith("i") ) {
                    if ( percent < ( interstitialRatio * 100 ) ) {
                        // The break only ends the walk. Whether it breaks or the sequence runs
                        // out, the code below tries Amazon and then AdMob.
                        break;
                    }
                }

            }

            Logger.W(Logger.getTag(), "Interstitial Debug] interstitial show " + percent);
        }

        Logger.W(Logger.getTag(), "Interstitial Ads Show..");
        // Amazon / Admob interstitial
        if ( mInterstitialAds == null ) {
            // Without any prior initAds call there is nothing to show.
            return false;
        }

        // The context must be the same key registered in initAds. Otherwise nothing is
        // shown and no listener is called.
        if ( mInterstitialAds.containsKey(context) ) {
            HashMap datas = (HashMap) mInterstitialAds.get(context);
            if ( datas == null ) {
                return false;
            }

            try {
                // The new listener replaces the stored one; the Amazon dismiss callback calls it.
                datas.put("listener", listener);

                mInterstitialAds.put(context, datas);
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }

            // show amazon ads if exist
            try {
                com.amazon.device.ads.InterstitialAd amazonAd = (com.amazon.device.ads.InterstitialAd) datas.get("amazon");
                // Amazon is tried before AdMob. Either show returns true without waiting for the
                // ad to close.
                if ( amazonAd != null && amazonAd.isReady() ) {
                    Logger.W(Logger.getTag(), "Amazon Interstitial Show..");
                    amazonAd.showAd();
                    return true;
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }

            try {
                InterstitialAd admobInterstitialAd = (InterstitialAd) datas.get("admob");
                // isLoaded stays false until the AdMob load finishes, so a call made right after
                // initAds usually falls through to false.
                if ( admobInterstitialAd != null && admobInterstitialAd.isLoaded() ) {
                    Logger.W(Logger.getTag(), "Admob Interstitial Show..");
                    admobInterstitialAd.show();
                    return true;
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }

        }
        // Reached when the context isn't registered or when neither cached ad is ready.
        return false;
    }

    /**
     * Keeps the search interstitial if it is loaded. Otherwise it builds a new one, replacing any
     * that may still be loading, and starts loading. The close handler reloads it for the next
     * search.
     */
    private void initSearchInterstitial(final Context context) {
        if ( interstitialAdForSearch != null && interstitialAdForSearch.isLoaded() ) {
            return ;
        }
        interstitialAdForSearch = new InterstitialAd(context);
        interstitialAdForSearch.setAdUnitId( "YOUR_ADMOB_SEARCH_INTERSTITIAL_UNIT_ID" );

        interstitialAdForSearch.setAdListener( new AdListener() {
            public void onAdClosed() {
                Logger.W("AdMob Interstitial","ADS] [Interstitial For Search] onAdClosed... ");
                interstitialAdForSearch.loadAd(getAdRequest());
            }
        });
        interstitialAdForSearch.loadAd( getAdRequest() );
    }

    /**
     * Shows an ad when appRatio*100 exceeds the draw; the default 0.5 gives 50, so draws below 50
     * show one. The same Unity, Vungle and AppLovin chain as showInterstitial then runs with the
     * search placements, and the AdMob search interstitial is the last fallback. The method
     * reports nothing about whether an ad appeared.
     */
    public void showSearchInterstitial(Context context) {
        double appRatio = 0.5;
        if ( mConfig != null ) {
            appRatio = mConfig.getDouble("ad_fullscreen_ratio_search");
        }

        double percent = AddonListAdapter.randomPercent();
        Logger.W(Logger.getTag(), "Show Interstitial Search " + appRatio + " :: " + percent);
        // Check app ratio
        if ( ( appRatio * 100 ) > percent ) {
            try {
                if ( context instanceof Activity ) {
                    // if unity ads exist. show unity ads instead of others
                    float appRatioUnityAds = 0;

                    if ( mConfig != null ) {
                        appRatioUnityAds = (float) mConfig.getDouble("interstitial_unity_ads_ration");
                    }

                    Logger.W(Logger.getTag(), "Show Interstitial Unity Ads :: " + appRatioUnityAds);

                    if ( AddonListAdapter.shouldShowNativeAd( appRatioUnityAds ) && showUnityAd( (Activity) context, "search" ) ) {
                        Logger.W(Logger.getTag(), "Show Interstitial SHOWN UNITY");
                        return ;
                    }
                }

                float vungleRatio = 0;

                if ( mConfig != null ) {
                    vungleRatio = (float) mConfig.getDouble("interstitial_vungle_ads_ratio");
                }

                Logger.W(Logger.getTag(), "Show Interstitial Vungle Ads :: " + vungleRatio);

                if ( AddonListAdapter.shouldShowNativeAd( vungleRatio ) && showVungleAds( context, VUNGLE_INTERSTITIAL_SEARCH_ID, null ) ) {
                    Logger.W(Logger.getTag(), "Show Interstitial SHOWN VUNGLE");
                    return ;
                }

                float appLovinRatio = 0;

                if ( mConfig != null ) {
                    appLovinRatio = (float) mConfig.getDouble("interstitial_applovin_ads_ratio");
                }

                if ( AddonListAdapter.shouldShowNativeAd( appLovinRatio ) && showAppLovinInterstitial( context ) ) {
                    Logger.W(Logger.getTag(), "Show Interstitial SHOWN APPLOVIN");
                    return ;
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }

            if ( interstitialAdForSearch != null && interstitialAdForSearch.isLoaded() ) {
                interstitialAdForSearch.show();

                Logger.W(Logger.getTag(), "Show Interstitial SHOWN ADMOB");
            }
        }
    }

    /**
     * Returns false only when appRatio*100 is below the draw, so a draw equal to it still passes.
     * With the default 0.5, a draw of 70 gives false and a draw of 30 gives true.
     */
    public boolean shouldShowNativeDetail() {
        double appRatio = 0.5;
        if ( mConfig != null ) {
            appRatio = mConfig.getDouble("ad_native_ratio_addon_page");
        }

        double percent = AddonListAdapter.randomPercent();
        Logger.W(Logger.getTag(), "Native Ad for detail check ratio " + appRatio + " :: " + percent);

        if ( ( appRatio * 100 ) < percent ) {
            Logger.W(Logger.getTag(), "[NATIVE_LANDING] not enabled");
            return false;
        }

        return true;
    }

    /**
     * Returns -1 when the detail pool was never created or is empty, otherwise a random index
     * within it. Callers pass the result to getDetailNativeAd only when it is not -1.
     */
    public int pickRandomDetailAdIndex() {
        if ( mAdmobNativeAdsForDetail == null ) {
            Logger.W(Logger.getTag(), "ADMOB][NATIVE_LANDING] no show not init");
            return -1;
        }

        int cnt = mAdmobNativeAdsForDetail.size();
        if ( cnt == 0 ) {
            Logger.W(Logger.getTag(), "ADMOB][NATIVE_LANDING] no show not loaded ");
            return -1;
        }

        Logger.W(Logger.getTag(), "ADMOB][NATIVE_LANDING] show ");

        Random random = new Random( System.nanoTime() );
        return random.nextInt( cnt );
    }

    public UnifiedNativeAd getDetailNativeAd( int idx ) {
        // No bounds or null check. The index must come from pickRandomDetailAdIndex.
        return mAdmobNativeAdsForDetail.get( idx );
    }

    /**
     * The detail pool's loader. It is built on the first LoadAdsForDetail call and keeps that
     * call's completion for every later batch.
     */
    private AdLoader mAdmobNativeAdLoader = null;
    /**
     * Holds at most 3 ads because detailAdsIdx wraps at 3; newer ads overwrite the slots in turn.
     */
    private ArrayList<UnifiedNativeAd> mAdmobNativeAdsForDetail = null;

    /**
     * Requests 3 native ads for detail pages into mAdmobNativeAdsForDetail unless a detail batch
     * is already loading. It uses the same unit id as the list pool, but sets landscape image
     * orientation instead of a media aspect ratio.
     */
    public void LoadAdsForDetail(Context context, final AdsManager.AdLoadListener completion) {

        Logger.W(Logger.getTag(), "Load Ads " + ( mAdmobNativeAdLoader == null ? "null" : mAdmobNativeAdLoader.isLoading() ) );

        // A detail batch in flight blocks a new one, and the Amazon banner is not rebuilt either
        // in that case.
        if ( mAdmobNativeAdLoader != null && mAdmobNativeAdLoader.isLoading() ) {
            Logger.W(Logger.getTag(), "Admob Native Ad is loading....");
            return;
        }

        if ( mAdmobNativeAdsForDetail == null ) {
            mAdmobNativeAdsForDetail = new ArrayList<>();
        }
        // Create a native ad loader with the ad unit ID of the ad you created.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setImageOrientation( NativeAdOptions.ORIENTATION_LANDSCAPE)
                .setVideoOptions( videoOptions )
                .build();

        // Constants.AMAZON_FEATURE switches to its own unit id. As with the list loader, the id
        // matters only when the loader is first built.
        String unitId = context.getString(R.string.admob_native_advanced_unit_id);
        if ( Constants.AMAZON_FEATURE ) {
            unitId = "YOUR_ADMOB_AMAZON_NATIVE_UNIT_ID";
        }

        if ( mAdmobNativeAdLoader == null ) {
            mAdmobNativeAdLoader = new AdLoader.Builder(context,
                    unitId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        // OnUnifiedNativeAdLoadedListener implementation.
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                            if ( mAdmobNativeAdsForDetail == null ) {
                                return;
                            }
                            // The detail pool keeps its own slot, so it holds at most one batch.
                            if ( mAdmobNativeAdsForDetail.size() > detailAdsIdx ) {
                                mAdmobNativeAdsForDetail.remove( detailAdsIdx );
                                mAdmobNativeAdsForDetail.add ( detailAdsIdx, ad );
                            } else {
                                mAdmobNativeAdsForDetail.add ( ad );
                            }
                            // Example: after the third ad, (2 + 1) % 3 = 0, so the fourth ad
                            // replaces slot 0.
                            detailAdsIdx = ( detailAdsIdx + 1 ) % 3;


                            Logger.W( Logger.getTag(), "NativeAds Admob Native Ad Unified " + ad + " : " + ad.getHeadline() + " :: " + mAdmobNativeAdsForDetail.size() + " : " + ad.getMediationAdapterClassName() + " IDX : " + detailAdsIdx);
                            printBundle( ad );
                            if ( completion != null ) {
                                completion.onLoaded( true, ad, mAdmobNativeAdsForDetail );
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if ( mAdmobNativeAdsForDetail == null ) {
                                return;
                            }
                            // Shares failedCount with the list loader, so detail failures also
                            // count toward reloadIfNeeded's check.
                            failedCount++;
                            Logger.W(Logger.getTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad " + errorCode + " IDX : " + detailAdsIdx + " Failed : " + failedCount);
                            if ( completion != null ) {
                                completion.onLoaded( false, null, null );
                            }
                        }
                    })
                    .withNativeAdOptions(adOptions)
                    .build();
        }

        // Start loading ads here...
        int detailAdsLoadCount = 3;

        Logger.W(Logger.getTag(), "ADMOB Native Ad For Search load count = " + detailAdsLoadCount);
        // Always asks for 3 ads, whatever count Remote Config sets for the list pool.
        mAdmobNativeAdLoader.loadAds(getAdRequest(), detailAdsLoadCount);

        // This also recreates the Amazon banner, destroying the view getNativeAdInfo may have
        // handed out.
        loadAmazonNativeAds( context );
    }

    /**
     * Initializes Unity Ads once; later calls return early. The listener only logs events, so
     * showUnityAd checks readiness for each placement.
     */
    public void InitUnityAds(Activity activity) {
        if (UnityAds.isInitialized()) {
            Logger.W( Logger.getTag(), "UNITY ADS] Already initialized..");
            return ;
        }

        IUnityAdsListener adsListener = new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId) {
                Logger.W(Logger.getTag(), "UNITY ADS] [READY] " + placementId );

                if ( placementId.equalsIgnoreCase("banner_main") ) {

                }
            }

            @Override
            public void onUnityAdsStart(String placementId) {
                Logger.W(Logger.getTag(), "UNITY ADS] [START] " + placementId );
            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                // Any finish state other than the three listed leaves the label null in the log.
                String finish = null;

                if ( finishState == UnityAds.FinishState.COMPLETED ) {
                    finish = "Completed";
                }
                else if ( finishState == UnityAds.FinishState.SKIPPED ) {
                    finish = "Skipped";
                }
                else if ( finishState == UnityAds.FinishState.ERROR ) {
                    finish = "Error";
                }


                Logger.W(Logger.getTag(), "UNITY ADS] [FINISH] " + placementId  + " :: " + finish);
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
                Logger.W(Logger.getTag(), "UNITY ADS] [ERROR] " + message );
            }
        };
        UnityAds.initialize(activity, unityGameID, adsListener, testMode);
    }

    /**
     * Shows only a placement that Unity reports ready; otherwise it returns false so callers can
     * move on to the next network.
     */
    public boolean showUnityAd(Activity activity, String placementId) {
        if ( UnityAds.isReady(placementId) ) {
            UnityAds.show(activity, placementId);
            return true;
        }
        return false;
    }

    private String unityGameID = "YOUR_UNITY_GAME_ID";
    /**
     * Passed to UnityAds.initialize; false requests live ads rather than test ads.
     */
    private boolean testMode = false;

    private final String VUNGLE_NATIVE_AD_ID = "YOUR_VUNGLE_NATIVE_PLACEMENT_ID";

    /**
     * A single load callback shared by every Vungle placement. It only logs, so readiness is
     * checked with Vungle.canPlayAd at show time.
     */
    private LoadAdCallback mVungleAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String placementReferenceId) {
            //Successfully loaded ad
            Logger.W(Logger.getTag(), "VUNGLE] loaded " + placementReferenceId);
        }
        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            //Ad failed to load
            Logger.W(Logger.getTag(), "VUNGLE] error to load " + placementReferenceId + " :: " + throwable.getLocalizedMessage());
        }
    };

    /**
     * A single play callback shared by all placements. Results are logged and not passed to any
     * RewardAdListener.
     */
    private PlayAdCallback mVungleAdPlayCallback = new PlayAdCallback() {
        @Override
        public void onAdStart(String placementReferenceId) {
            //Ad shown
            Logger.W(Logger.getTag(), "VUNGLE] start " + placementReferenceId);
        }
        @Override
        public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            //Ad ended
            Logger.W(Logger.getTag(), "VUNGLE] completed " + placementReferenceId + " :: " + wasSuccessfulView + " :: " + wasCallToActionClicked);
        }
        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            //Ad failed to play
            Logger.W(Logger.getTag(), "VUNGLE] play error " + placementReferenceId + " :: " + throwable.getLocalizedMessage());
        }
    };

    /**
     * Starts one Facebook native ad load per call and appends the ad when it arrives. A clicked ad
     * is removed, and an impression removes the ad only when more than 3 are cached; both then
     * start another load. Example: with 2 cached, an impression keeps the ad and a third one
     * loads; with 4 cached, the count drops to 3 and the new load brings it back to 4.
     */
    public void LoadFANAds(final Context context) {
        if ( fanNativeAds == null ) {
            fanNativeAds = new ArrayList<>();
        }
        NativeAd nativeAd = new NativeAd(context, "YOUR_FAN_NATIVE_PLACEMENT_ID");

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Logger.W(Logger.getTag(), "FAN] native ad media downloaded");
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError error) {
                // Native ad failed to load
                Logger.W(Logger.getTag(), "FAN] native ad error [" + error.getErrorCode() + "] " + error.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Logger.W(Logger.getTag(), "FAN] native ad loaded " + ad);
                fanNativeAds.add( ad );
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Logger.W(Logger.getTag(), "FAN] native ad clicked");
                if ( fanNativeAds.contains(ad) ) {
                    Logger.W(Logger.getTag(), "FAN] clicked check contains ad");
                    fanNativeAds.remove( ad );
                }
                LoadFANAds( context );
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Logger.W(Logger.getTag(), "FAN] native ad logging impression");
                if ( fanNativeAds.size() > 3 && fanNativeAds.contains(ad) ) {
                    Logger.W(Logger.getTag(), "FAN] contains ad");
                    fanNativeAds.remove( ad );
                }
                LoadFANAds( context );
            }
        });

        // Request an ad
        nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
    }

    /**
     * Loaded Facebook native ads; getFanNativeAd hands them out without removing them.
     */
    private ArrayList<com.facebook.ads.Ad> fanNativeAds;

    /**
     * Returns null when the configured chance check fails (checked only with Remote Config) or
     * when nothing is cached; in the empty case it also starts a load. Otherwise it returns a
     * random cached ad, which stays cached.
     */
    public NativeAd getFanNativeAd( Context context ) {
        if ( mConfig != null ) {
            double appRatio = mConfig.getDouble("ad_native_ratio_addon_page_fan");
            if ( AddonListAdapter.shouldShowNativeAd( appRatio ) == false ) {
                Logger.W(Logger.getTag(), "FAN][NATIVE_LANDING] check ratio " + appRatio);
                return null;
            }
        }

        if ( fanNativeAds != null && ( fanNativeAds.isEmpty() != true ) ) {
            Random random = new Random( System.nanoTime() );
            int idx = random.nextInt( fanNativeAds.size() );
            Logger.W( Logger.getTag(), "FAN] Exist Ads " + fanNativeAds.size() + ", " + idx );
            if ( fanNativeAds.size() <= idx ) {
                idx = idx % fanNativeAds.size();
            }

            Logger.W( Logger.getTag(), "FAN] Exist Ads returned.. " + fanNativeAds.size() + ", " + idx );

            Logger.W(Logger.getTag(), "FAN][NATIVE_LANDING] show ");
            // The cast holds because LoadFANAds only ever stores NativeAd objects.
            return (NativeAd) fanNativeAds.get( idx );
        }
        else {
            LoadFANAds( context );
        }

        return null;
    }

    /**
     * Unregisters the ad first so it can be bound to this content view even if another view showed
     * it before. The AdOptionsView replaces whatever the choices container held. Only the title
     * and the call-to-action become clickable; the media and icon views are passed to the SDK
     * separately.
     */
    public void bindFanNativeAd( Context context, NativeAd fanAd, NativeAdLayout nativeAdLayout, View contentView ) {
        fanAd.unregisterView();

        // Add the Ad Choices icon
        LinearLayout adChoicesContainer = contentView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(context, fanAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = contentView.findViewById(R.id.native_ad_icon);
        // These views are used without null checks, so contentView must contain every one of these
        // ids.
        TextView nativeAdTitle = contentView.findViewById(R.id.native_ad_title);
        com.facebook.ads.MediaView nativeAdMedia = contentView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = contentView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = contentView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = contentView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = contentView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(fanAd.getAdvertiserName());
        nativeAdBody.setText(fanAd.getAdBodyText());
        nativeAdSocialContext.setText(fanAd.getAdSocialContext());
        nativeAdCallToAction.setVisibility(fanAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(fanAd.getAdCallToAction());
        sponsoredLabel.setText(fanAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        fanAd.registerViewForInteraction(contentView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Requests the Vungle native placement only once Vungle reports it is initialized; otherwise
     * nothing happens.
     */
    public void LoadVungleNativeAds(final Context context) {
        if ( Vungle.isInitialized() ) {
            Vungle.loadAd(VUNGLE_NATIVE_AD_ID, mVungleAdCallback);
        }
    }

    /**
     * Returns false when the configured chance check fails or Vungle has no native ad ready, and
     * true after adding the rendered view to relativeLayout.
     */
    public boolean populateVungleNative( Context context, RelativeLayout relativeLayout ) {
        if ( mConfig != null ) {
            double appRatio = mConfig.getDouble("ad_native_ratio_addon_page_vungle");
            if ( AddonListAdapter.shouldShowNativeAd( appRatio ) == false ) {
                Logger.W(Logger.getTag(), "VUNGLE][NATIVE_LANDING] No Display " + appRatio);
                return false;
            }
        }
        Logger.W(Logger.getTag(), "VUNGLE] populate native ads ");
        VungleNativeAd vungleNativeAd = Vungle.getNativeAd( VUNGLE_NATIVE_AD_ID, mVungleAdPlayCallback );

        if ( vungleNativeAd != null ) {
            relativeLayout.addView(vungleNativeAd.renderNativeView());

            Logger.W(Logger.getTag(), "VUNGLE][NATIVE_LANDING] show ");

            return true;
        }

        return false;
    }

    private final String VUNGLE_INTERSTITIAL_DOWNLOAD_ID = "YOUR_VUNGLE_INTERSTITIAL_DOWNLOAD_PLACEMENT_ID";
    private final String VUNGLE_INTERSTITIAL_SEARCH_ID = "YOUR_VUNGLE_INTERSTITIAL_SEARCH_PLACEMENT_ID";

    private AdConfig getVungleNativeConfig() {
        AdConfig adConfig = new AdConfig();
        adConfig.setAdSize(AdConfig.AdSize.VUNGLE_MREC);

        return adConfig;
    }

    /**
     * Play settings for full-screen ads: rotation follows the device, sound is on, and back is not
     * enabled at once.
     */
    private AdConfig getVungleConfig() {
        AdConfig adConfig = new AdConfig();
        adConfig.setAutoRotate(true);
        adConfig.setMuted(false);
        adConfig.setBackButtonImmediatelyEnabled(false);

        return adConfig;
    }

    /**
     * A null placement loads the native placement and both interstitial placements; otherwise only
     * the one given. Nothing is requested before Vungle is initialized.
     */
    public void LoadVungleAds( Context context, String placementID ) {
        if ( Vungle.isInitialized() ) {
            if ( placementID == null ) {
                LoadVungleNativeAds( context );
                Vungle.loadAd(VUNGLE_INTERSTITIAL_DOWNLOAD_ID, mVungleAdCallback);
                Vungle.loadAd(VUNGLE_INTERSTITIAL_SEARCH_ID, mVungleAdCallback);
            }
            else {
                Vungle.loadAd(placementID, mVungleAdCallback);
            }
        }
    }

    /**
     * Plays at once when the placement is ready and returns true. Otherwise it starts a load for
     * next time and reports false to completion, with the placement id passed as the ad argument.
     */
    public boolean showVungleAds( Context context, String placementID, AdLoadListener completion ) {
        if ( Vungle.canPlayAd( placementID ) ) {
            Vungle.playAd(placementID, getVungleConfig(), mVungleAdPlayCallback);
            return true;
        }
        else {
            LoadVungleAds( context, placementID );
            if ( completion != null ) {
                completion.onLoaded( false, placementID, null );
            }
        }

        return false;
    }

    /**
     * Returns true as soon as the MREC view is added and loading starts, not when an ad arrives;
     * the outcome comes through completion. When the chance check fails it returns false without
     * adding anything.
     */
    public boolean loadApplovinNativeAd( Context context, final RelativeLayout relativeLayout, final AdLoadListener completion ) {
        if ( mConfig != null ) {
            double appRatio = mConfig.getDouble("ad_native_ratio_addon_page_applovin");
            if ( AddonListAdapter.shouldShowNativeAd( appRatio ) == false ) {
                Logger.W(Logger.getTag(), "APPLOVIN][NATIVE_LANDING] No Display " + appRatio);
                return false;
            }
        }

        //Ad View
        final AppLovinAdView adView = new AppLovinAdView(AppLovinAdSize.MREC, context);

        //Align the view in RelativeLayout
        final RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );

        relativeLayout.addView(adView);
        adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adViewLayoutParams.setMargins(0, 0, 0, AddonListAdapter.dpToPx(15));
        adView.setLayoutParams(adViewLayoutParams);

        //Load the ad!
        adView.setAdLoadListener( new AppLovinAdLoadListener() {

            public void adReceived(AppLovinAd ad)
            {
                //Log message
                Logger.W(Logger.getTag(), "APPLOVIN][NATIVE_LANDING] show ");
                if ( completion != null ) {
                    completion.onLoaded( true, ad, null );
                }
            }

            public void failedToReceiveAd(int errorCode)
            {
                // On failure the view is removed and the layout's padding set to zero, so no empty
                // gap stays.
                relativeLayout.removeView( adView );
                relativeLayout.setPadding(0,0,0,0);
                Logger.W(Logger.getTag(), "APPLOVIN][NATIVE_LANDING] failed to load " + errorCode);
                if ( completion != null ) {
                    completion.onLoaded( false, null, null );
                }
            }

        });

        adView.loadNextAd();

        return true;
    }

    /**
     * Requests one AppLovin interstitial and appends it when received; failures are only logged.
     * showAppLovinInterstitial starts the next request after each display.
     */
    public void LoadAppLovinAds( Context context ) {
        if ( mAppLovinAds == null ) {
            mAppLovinAds = new ArrayList();
        }
        AppLovinSdk.getInstance( context ).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {

            public void adReceived(AppLovinAd ad)
            {
                //Log message
                Logger.W(Logger.getTag(), "APPLOVIN] received " + ad);
                mAppLovinAds.add( ad );
            }

            public void failedToReceiveAd(int errorCode)
            {
                Logger.W(Logger.getTag(), "APPLOVIN] failed to load " + errorCode);
            }

        } );
    }

    private ArrayList mAppLovinAds;

    /**
     * Shows the oldest cached AppLovin ad in a new dialog and returns true. It returns false when
     * nothing is cached or the first entry isn't an AppLovinAd. An ad leaves the cache only when
     * adDisplayed fires, which also requests a replacement, so an ad that never displays stays
     * first in line.
     */
    public boolean showAppLovinInterstitial(final Context context ) {
        if ( mAppLovinAds == null || mAppLovinAds.size() == 0 ) {
            return false;
        }

        AppLovinAd ad = null;

        try {
            ad = ( AppLovinAd ) mAppLovinAds.get(0);
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        if ( ad == null ) {
            Logger.W(Logger.getTag(), "APPLOVIN] no applovin ads stored " + ad);
            return false;
        }

        AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create( AppLovinSdk.getInstance(context), context );

        adDialog.setAdDisplayListener( new AppLovinAdDisplayListener() {

            @Override
            public void adDisplayed(AppLovinAd ad) {
                //Log message
                Logger.W(Logger.getTag(), "APPLOVIN] interstitial display displayed " + ad);
                // Only the displayed ad is removed; the cache may still hold others from earlier
                // requests.
                if ( mAppLovinAds.contains( ad ) ) {
                    mAppLovinAds.remove( ad );
                }
                LoadAppLovinAds( context );
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                Logger.W(Logger.getTag(), "APPLOVIN] interstitial display hidden " + ad);
            }

        } );
        adDialog.showAndRender( ad );

        return true;
    }

    private SharedPreferences sp;
}
