package com.taldarel.mcpeaddons;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.taldarel.mcpeaddons.addonlist.AddonListAdapter;
import com.taldarel.mcpeaddons.addonlist.BookmarkFragment;
import com.taldarel.mcpeaddons.addonlist.CategoryFragment;
import com.taldarel.mcpeaddons.addonlist.MoreFragment;
import com.taldarel.mcpeaddons.addonlist.SearchFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.ConsentManager;
import utils.DynamicLinkHelper;
import utils.NotificationScheduler;

/**
 * The main screen: the four add-on tabs in a pager, in the order the tabs ask for with
 * getCurrentTabIndex (0 Category, 1 Bookmarks, 2 Search, 3 More).
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    // More asks for the messages on each refresh (its view and its resume come together): one
    // fetch at a time, so a message is shown once before it is marked read.
    private volatile boolean fetchingMessages;

    public static int dpToPx(int dp) {
        return AddonListAdapter.dpToPx(dp);
    }

    public int getCurrentTabIndex() {
        return viewPager.getCurrentItem();
    }

    /**
     * Shows each message of the signed-in user in a dialog and marks it read. The requests run off
     * the main thread; showDialog posts the dialogs back to it.
     */
    public void fetchUserMessage() {
        if (fetchingMessages) {
            return;
        }
        fetchingMessages = true;
        new Thread() {
            @Override
            public void run() {
                AddonsApiClient.getInstance().getMessages(new AddonsApiClient.ResponseCallback() {
                    @Override
                    public void onResult(boolean success, String cursor, Object result) {
                        if (!success || !(result instanceof JSONArray)) {
                            return;
                        }
                        JSONArray messages = (JSONArray) result;
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.optJSONObject(i);
                            if (message == null) {
                                continue;
                            }
                            UiMessages.showDialog(MainActivity.this, message.optString("message"));
                            AddonsApiClient.getInstance().markMessageRead(message.optString("id", null), new AddonsApiClient.ResponseCallback() {
                                @Override
                                public void onResult(boolean success, String cursor, Object result) {
                                    DebugLog.logWarn(DebugLog.callerTag(), "Message read.. " + success);
                                }
                            });
                        }
                    }
                });
                fetchingMessages = false;
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerItemAdapter(getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add("Category", CategoryFragment.class)
                .add("Bookmarks", BookmarkFragment.class)
                .add("Search", SearchFragment.class)
                .add("More", MoreFragment.class)
                .create()));
        // All four tabs stay alive, so switching tabs keeps each list where it was.
        viewPager.setOffscreenPageLimit(3);
        ((SmartTabLayout) findViewById(R.id.viewpagertab)).setViewPager(viewPager);

        // The list rows, the detail page and this activity's interstitials draw on these pools.
        if (Constants.USE_AD) {
            AdsManager ads = AdsManager.getInstance();
            ads.initAds(this);
            ads.LoadAds(this, null);
            ads.LoadAdsForDetail(this, null);
            ads.InitUnityAds(this);
            ads.LoadAppLovinAds(this);
        }
        ConsentManager.getInstance().init(this);

        // The recommendation notification's term (in days) and default texts come from remote
        // config; a missing term reads as 0, which setTermDay ignores.
        if (AdsManager.getInstance().isPlayServicesAvailable(this)) {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            NotificationScheduler scheduler = NotificationScheduler.getInstance();
            scheduler.setTermDay(this, (int) config.getValue("local_noti_term_day").asLong());
            String title = config.getString("local_noti_title");
            if (!title.isEmpty())
                scheduler.setDefaultTitle(this, title);
            String body = config.getString("local_noti_body");
            if (!body.isEmpty())
                scheduler.setDefaultBody(this, body);
        }

        DynamicLinkHelper.getInstance().handleDynamicLink(this, getIntent());
    }

    @Override
    protected void onDestroy() {
        AdsManager.getInstance().releaseAds(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The tabs' adapters open detail (500) and reviews (600), and the bookmark tab opens login
        // (700), through this activity: every tab gets the result and takes the codes it handles.
        if (requestCode == 500 || requestCode == 600 || requestCode == 700) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
