/*
 * Models a stored addon whose fields Gson serializes under the SerializedName keys, so toString
 * produces JSON. An instance is filled from a Map, such as parsed JSON, by set. Download entries
 * go through addDownloadItem, which drops duplicates. commit and delete hand the object to Helper
 * for saving or removal.
 */
package com.taldarel.mcpeaddons;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StoredAddon {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("updated")
    private double updated;

    @SerializedName("type")
    private String type;

    @SerializedName("download_items")
    private List<DownloadItem> downloadItems;

    /**
     * Defaults are empty strings, and the Map path uses String.valueOf, which turns a null value
     * into the text "null", so these fields stay non-null on that path.
     */
    public class DownloadItem {

        @SerializedName("title")
        public String title;

        @SerializedName("url")
        public String url;

        @SerializedName("md5")
        public String md5;

        @SerializedName("length")
        public long length;

        DownloadItem() {
            this.title = "";
            this.url = "";
            this.md5 = "";
            this.length = 0;
        }

        /**
         * The key is the MD5 of the URL, so two items with the same URL share a key whatever their
         * md5 or title.
         */
        public String getDownloadKey() {
            if (this.url != null)
                return Helper.md5(this.url);
            return null;
        }
    }

    /**
     * Keys missing from the map keep the empty defaults.
     */
    public void addDownloadItem(final Map item) {
        if (item == null)
            return;

        DownloadItem row = new DownloadItem();
        if (item.containsKey("title"))
            row.title = String.valueOf(item.get("title"));
        if (item.containsKey("url"))
            row.url = String.valueOf(item.get("url"));
        if (item.containsKey("md5"))
            row.md5 = String.valueOf(item.get("md5"));
        // Parsing through double accepts both 1024 and "1024.0"; a fraction is truncated, so
        // "12.9" gives 12, and non-numeric text throws NumberFormatException.
        if (item.containsKey("length"))
            row.length = (long)Double.parseDouble(String.valueOf(item.get("length")));

        addDownloadItem(row);
    }

    /**
     * Builds a new list and replaces the field rather than adding in place, so a list returned
     * earlier by getDownloadItems is not changed. An item whose url and md5 both match an existing
     * row, ignoring case, is skipped.
     */
    public void addDownloadItem(final DownloadItem item) {
        ArrayList<DownloadItem> rows = new ArrayList<>();


        if (this.downloadItems != null) {
            rows.addAll(this.downloadItems);
            for (DownloadItem row : rows) {
                if (row.url.equalsIgnoreCase(item.url) && row.md5.equalsIgnoreCase(item.md5)) {
                    Logger.W(Logger.getTag(), "Same item exist..");
                    return;
                }
            }
        }

        rows.add(item);

        this.downloadItems = rows;
    }

    public List<DownloadItem> getDownloadItems() {
        return downloadItems;
    }

    StoredAddon() {

    }

    StoredAddon(final Map data) {
        set(data);
    }

    public void setDownloadItemStart(final String start) {

    }

    /**
     * Keys not listed are ignored, and fields missing from data keep their values. download_items
     * are merged through addDownloadItem rather than replaced, so calling set twice accumulates
     * items. That value must be an ArrayList of Maps, or the casts throw ClassCastException.
     */
    public void set(final Map data) {
        for (Object entry : data.entrySet()) {
            String itemKey = String.valueOf(((Map.Entry) entry).getKey());
            Object value = ((Map.Entry) entry).getValue();
            switch (itemKey) {
                case "id":
                    this.id = String.valueOf(value);
                    break;
                case "title":
                    this.title = String.valueOf(value);
                    break;
                case "updated":
                    this.updated = Double.parseDouble(String.valueOf(value));
                    break;
                case "type":
                    this.type = String.valueOf(value);
                    break;
                case "download_items":
                        for(Object item : (ArrayList)value) {
                            Logger.W(Logger.getTag(), "DOWNLOAD_ITEMS " + item.getClass());
                            addDownloadItem((Map)item);
                        }
                    break;
            }
        }
    }

    @Override
    public String toString() {
        // Uses a fresh Gson each call, which writes the fields under their SerializedName keys.
        return new Gson().toJson(this);
    }

    public String getId() {
        return this.id;
    }

    public String getTitle() { return this.title; }

    public double getUpdated() { return this.updated; }

    /**
     * Throws NumberFormatException if the text is not a number.
     */
    public void setUpdated(final String updated) {
        setUpdated(Double.parseDouble(updated));
    }

    public void setUpdated(final double updated) {
        this.updated = updated;
    }

    public void commit(final Context context) {
        Helper.addStoredAddon(context, this);
    }

    public void delete(final Context context) {
        Helper.removeStoredAddon(context, this);
    }
}
