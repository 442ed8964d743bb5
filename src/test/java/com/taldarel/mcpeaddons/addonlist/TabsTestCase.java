package com.taldarel.mcpeaddons.addonlist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.taldarel.mcpeaddons.AppTestCase;
import com.taldarel.mcpeaddons.LoginActivity;
import com.taldarel.mcpeaddons.MainActivity;
import com.taldarel.mcpeaddons.R;
import com.taldarel.mcpeaddons.SplashActivity;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app started from its launcher, its tabs switched and its lists read as a user sees them. */
abstract class TabsTestCase extends AppTestCase {
    protected MainActivity main;

    protected void startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Taps the tab (0 Category, 1 Bookmarks, 2 Search, 3 More) and returns its page. */
    protected View openTab(int index) {
        ((SmartTabLayout) main.findViewById(R.id.viewpagertab)).getTabAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.viewpager);
        return ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(index).getView();
    }

    protected static AddonListAdapter adapter(View tab) {
        return (AddonListAdapter) ((RecyclerView) tab.findViewById(R.id.gv_list)).getAdapter();
    }

    /** The ids of the first n add-on rows of the tab's list, ad rows left out. */
    protected static String ids(View tab, int n) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter(tab).getItemCount() && n > 0; i++) {
            Map row = adapter(tab).getItem(i);
            if (!row.containsKey("ADS")) {
                ids.append(ids.length() == 0 ? "" : ",").append(row.get("id"));
                n--;
            }
        }
        return ids.toString();
    }

    protected static int addonRows(View tab) {
        return ids(tab, 100).isEmpty() ? 0 : ids(tab, 100).split(",").length;
    }

    /** Scrolls the list to its last row, which binds it as a user's scrolling does. */
    protected static void scrollToEnd(View tab) {
        ((RecyclerView) tab.findViewById(R.id.gv_list)).scrollToPosition(adapter(tab).getItemCount() - 1);
    }

    /** The pull-down gesture's end: the layout's refresh listener, then the second the tab waits. */
    protected static void pullToRefresh(View tab) {
        SwipeRefreshLayout refresh = tab.findViewById(R.id.refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * The login screen `from` started for a result: Google, privacy agreed, the sign-in
     * stand-in answering with this account; the screen's result is handed back to `from`.
     */
    protected static void signInWithGoogle(Activity from, String googleId) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        login.findViewById(R.id.google_login_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("id", googleId).putExtra("name", "Player " + googleId));
        waitFor("login to finish", login::isFinishing);
        shadowOf(from).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
    }
}
