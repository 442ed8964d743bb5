package com.taldarel.mcpeaddons;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class, responsible for addon model.
 */
public class Addon {

    /**
     * Addon ID
     */
    @SerializedName("id") private String id;

    /**
     * Addon Title
     */
    @SerializedName("title") private String title;

    /**
     * Updated time stamp
     */
    @SerializedName("updated") private double updated;

    /**
     * Addon type
     */
    @SerializedName("type") private String type;

    /**
     * Addon download items list
     */
    @SerializedName("download_items") private List<DownloadItem> downloadItems;

    /**
     * DownloadItem class, used for download_items list
     */
    public class DownloadItem {
        @SerializedName("title") public String title = "";
        @SerializedName("url") public String url = "";
        @SerializedName("md5") public String md5 = "";
        @SerializedName("length") public long length = 0;

        DownloadItem() {}
    }

    /**
     * Addon Constructor
     */
    Addon() {}

    /**
     * Addon constructor from normal Map variable
     */
    Addon(Map map) {
        updateFromMap(map);
    }

    /**
     * Method to push new downloadItem to current addon,
     * skipped if an item with the same url and md5 already exists
     */
    public void addDownloadItem(DownloadItem newItem) {
        // A new list is built and swapped in, so a list returned earlier by getDownloadItems is
        // never changed by later additions.
        ArrayList<DownloadItem> arrayList = new ArrayList<DownloadItem>();
        if (null != this.downloadItems) {
            arrayList.addAll(this.downloadItems);
            for( DownloadItem item : arrayList ) {
                // A duplicate must match on both url and md5, ignoring case; a different title
                // alone does not make a new item.
                if (item.url.equalsIgnoreCase(newItem.url) && item.md5.equalsIgnoreCase(newItem.md5)) {
                    DebugLog.logWarn(DebugLog.callerTag(), "Same item exist..");
                    return;
                }
            }
        }

        arrayList.add(newItem);
        this.downloadItems = arrayList;
    }

    /**
     * Method builds a new DownloadItem from a Map instance and adds it to current addon
     */
    public void addItemFromMap(Map map) {
        if (null == map) {
            return;
        }

        DownloadItem newItem = new DownloadItem();

        // Absent keys keep the defaults of empty text and zero length.
        if (map.containsKey("title"))
            newItem.title = String.valueOf(map.get("title"));

        if (map.containsKey("url"))
            newItem.url = String.valueOf(map.get("url"));

        if (map.containsKey("md5"))
            newItem.md5 = String.valueOf(map.get("md5"));

        // The value is parsed as a double first so decimal text works: "1024.0" gives 1024, and
        // "12.9" truncates to 12. Non-numeric text throws NumberFormatException.
        if (map.containsKey("length"))
            newItem.length = (long)Double.parseDouble(String.valueOf(map.get("length")));

        this.addDownloadItem(newItem);
    }

    /**
     * Stores current addon
     *
     * @param context current activity context
     */
    public void download(Context context) {
        AddonUtils.saveStoredAddon(context, this);
    }


    /**
     * Getter, get addons download list
     */
    public List<DownloadItem> getDownloadItems() {
        return this.downloadItems;
    }

    /**
     * Getter, get addons id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Getter, get addons title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Getter, get addon updated timestamp
     */
    public double getUpdated() {
        return this.updated;
    }

    /**
     * Update addon fields from a Map
     *
     * @param map addon values
     */
    public void updateFromMap(Map map) {
        // The map must not be null. Keys are matched by their String.valueOf form, and unknown
        // keys are ignored.
        for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            switch (key) {
                case "id":
                    this.id = String.valueOf(value);
                    break;
                case "title":
                   this.title = String.valueOf(value);
                    break;
                case "updated":
                    // Accepts a number or numeric text; for example, "1234.5" becomes 1234.5.
                    this.updated = Double.parseDouble(String.valueOf(value));
                    break;
                case "type":
                    this.type = String.valueOf(value);
                    break;
                case "download_items":
                    // The value must be an ArrayList of Maps, or a ClassCastException is thrown.
                    // Items are appended, so repeated updates skip entries with the same url and
                    // md5.
                    for (Object object : (ArrayList)value) {
                        DebugLog.logWarn(DebugLog.callerTag(), "DOWNLOAD_ITEMS " + String.valueOf(object.getClass()));
                        this.addItemFromMap((Map)object);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stringify current Addon as JSON
     *
     * @return String
     */
    @Override
    public String toString() {
        // The JSON keys follow the SerializedName values, which are the same keys updateFromMap
        // reads.
        return new Gson().toJson(this);
    }
}
