/*
 * Checks AddonUtils and ValueConverter helpers with worked values. It covers numeric version
 * comparison and range building, number parsing with fallbacks, compact and grouped counts, file
 * sizes, and the stored add-on list kept in app storage. The Robolectric runner supplies the
 * Context that the stored-list test needs. That list is cleared first and last, so the test does
 * not depend on earlier runs.
 */
package com.taldarel.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.ValueConverter;

@RunWith(RobolectricTestRunner.class)
public class AddonUtilsTest {

    @Test
    public void versionsCompareByNumericParts() {
        // Version parts compare as numbers. 1.2 is not newer than 1.10 because 2 < 10, and 1.16.0
        // counts as equal to 1.16, so a trailing zero part makes nothing newer.
        assertTrue(AddonUtils.isVersionNewer("1.16.2", "1.16"));
        assertFalse(AddonUtils.isVersionNewer("1.16", "1.16.5"));
        assertFalse(AddonUtils.isVersionNewer("1.2", "1.10"));
        assertTrue(AddonUtils.isVersionNewer("1.10", "1.9"));
        assertFalse(AddonUtils.isVersionNewer("1.16.0", "1.16"));
        // Min and max follow the same numeric order, not list position.
        Map range = AddonUtils.buildVersionRange(Arrays.asList("1.14", "1.16.1", "1.13"));
        assertEquals("1.13", range.get("min"));
        assertEquals("1.16.1", range.get("max"));
    }

    @Test
    public void valueConverterReadsNumbersExactlyAndFallsBack() {
        // 1734567890123 is beyond int range and must come back as a Long. 16777217 has no exact
        // float value, and 1e39 exceeds the float range, so each exact result shows the value was
        // not narrowed.
        assertEquals(Long.valueOf(1734567890123L), ValueConverter.convert("1734567890123", Long.class));
        assertEquals(Integer.valueOf(16777217), ValueConverter.convert("16777217", Integer.class));
        assertEquals(Double.valueOf(1e39), ValueConverter.convert("1e39", Double.class));
        // Converting a fractional string to int truncates, so 2.9 gives 2. An unreadable boolean
        // gives null, and convertOrDefault returns the default for null input.
        assertEquals(Integer.valueOf(2), ValueConverter.convert("2.9", int.class));
        assertEquals(null, ValueConverter.convert("yes", Boolean.class));
        assertEquals(Long.valueOf(0), ValueConverter.convertOrDefault(null, long.class, 0L));
    }

    @Test
    public void countsAndSizesAreFormatted() {
        assertEquals("999", AddonUtils.formatCountCompact(999, true));
        // 1599 gives 1.5K, not 1.6K, so the decimal is cut rather than rounded. 15999 gives 15K,
        // with no decimal.
        assertEquals("1.5K", AddonUtils.formatCountCompact(1599, true));
        assertEquals("15K", AddonUtils.formatCountCompact(15999, true));
        assertEquals("2.3M", AddonUtils.formatCountCompact(2_345_678, true));
        assertEquals("1,234,567", AddonUtils.formatCount(1_234_567, false));
        assertEquals("999 B", AddonUtils.formatFileSize(999, false));
        // With false the size is divided by 1024 (1536 / 1024 = 1.5 KiB). With true it is divided
        // by 1000 (1536 / 1000 = 1.536, shown as 1.5 kB).
        assertEquals("1.5 KiB", AddonUtils.formatFileSize(1536, false));
        assertEquals("1.5 kB", AddonUtils.formatFileSize(1536, true));
    }

    @Test
    public void storedAddonListKeepsOrderAndDownloadItems() {
        Context context = RuntimeEnvironment.getApplication();
        AddonUtils.clearStoredAddons(context);
        addon("a", "one.mcpack").download(context);
        addon("b", "two.mcworld").download(context);
        // Downloading a again moves it behind b rather than adding a second entry.
        addon("a", "one.mcpack").download(context);

        List<Addon> stored = AddonUtils.loadStoredAddons(context);
        assertEquals(2, stored.size());
        assertEquals("b", stored.get(0).getId());
        assertEquals("a", stored.get(1).getId());
        Addon.DownloadItem item = stored.get(1).getDownloadItems().get(0);
        assertEquals("http://files/one.mcpack", item.url);
        assertEquals(2048, item.length);

        // The upper-case id still removes b, so ids match ignoring case.
        AddonUtils.removeStoredAddon(context, "B");
        assertEquals(1, AddonUtils.loadStoredAddons(context).size());
        AddonUtils.clearStoredAddons(context);
        assertTrue(AddonUtils.loadStoredAddons(context).isEmpty());
    }

    private static Addon addon(String id, String file) {
        Map<String, Object> item = new HashMap<>();
        item.put("title", file);
        item.put("url", "http://files/" + file);
        item.put("md5", "PASS");
        item.put("length", 2048);
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("title", "Addon " + id);
        map.put("download_items", new java.util.ArrayList<>(Arrays.asList(item)));
        return new Addon(map);
    }
}
