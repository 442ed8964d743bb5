/*
 * Turns the ads on through a remote config file and checks that the Category and Search lists
 * still fill and page around ad rows. Since no ad fills, only the extra item count shows that the
 * ad rows are there. ids() and addonRows() skip the rows that carry an "ADS" key, so the add-on
 * counts stay 10 and 13, and 10 and 12, as they are without ads.
 */
package com.taldarel.mcpeaddons.addonlist;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.taldarel.mcpeaddons.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** With ads on and their ratios above 0, the lists show and page while no ad ever fills. */
public class TabAdsTest extends TabsTestCase {

    @Test
    public void listsShowAndPageAroundAdRowsThatNeverFill() throws Exception {
        File config = File.createTempFile("remoteconfig", ".json");
        Files.write(config.toPath(), ("{\"ad_native_ratio_main\": 1, \"ad_native_ratio_search\": 1,"
                + " \"ad_native_ratio_count\": 0.2, \"ad_fullscreen_ratio_search\": 1}").getBytes(StandardCharsets.UTF_8));
        // The property is set before startApp so the app reads this config when it starts.
        System.setProperty("remoteconfig.file", config.getPath());
        startApp();

        View category = openTab(0);
        waitFor("the first page", () -> addonRows(category) == 10);
        // Ten add-on rows but more items in the adapter means ad rows sit among them.
        assertTrue(adapter(category).getItemCount() > 10);
        scrollToEnd(category);
        waitFor("the second page", () -> addonRows(category) == 13);

        View search = openTab(2);
        ((EditText) search.findViewById(R.id.etxt_search)).setText("e");
        ((EditText) search.findViewById(R.id.etxt_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "e" matches twelve add-ons, so the results page as 10 and then 12, as they do without
        // ads.
        waitFor("the search results", () -> addonRows(search) == 10);
        assertTrue(adapter(search).getItemCount() > 10);
        scrollToEnd(search);
        waitFor("their second page", () -> addonRows(search) == 12);
    }
}
