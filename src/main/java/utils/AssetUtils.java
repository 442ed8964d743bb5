/*
 * Reads a file from the app's assets and can parse it as a JSON object. readAssetAsString appends
 * each line without its line break, so JSON still parses but the line structure is lost. On any
 * read failure it returns whatever it has read so far, possibly an empty string, and it never
 * returns null. loadJsonFromAsset returns null when that text is not valid JSON.
 */
package utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetUtils {
    public static JSONObject loadJsonFromAsset(
            final Context context,
            final String asset
    ) {
        JSONObject json = null;
        final String jsonString = readAssetAsString(context, asset);

        // Because readAssetAsString never returns null, a missing asset reaches this point as "".
        // The JSONObject constructor rejects "", the exception is printed, and json stays null.
        if (jsonString != null) {
            try {
                json = new JSONObject(jsonString);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

    /**
     * Read an asset as a string
     *
     * @param context
     *  the context to use
     * @param asset
     *  the asset name
     *
     * @return the lines read from the asset, joined without line breaks.
     */
    public static String readAssetAsString(
            final Context context,
            final String asset
    ) {
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader reader = null;
        StringBuilder sBuffer = new StringBuilder();

        // read the file
        try {
            // ACCESS_RANDOM is an access-mode hint to the AssetManager. If the asset does not
            // exist, open throws, and the catch below swallows the error.
            input = context.getResources().getAssets().open(asset, AssetManager.ACCESS_RANDOM);

            inputReader = new InputStreamReader(input);
            reader = new BufferedReader(inputReader);

            String line;

            while ((line = reader.readLine()) != null) {
                sBuffer.append(line);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        finally {
            // close the reader only if the opening is successful
            try {
                // Each close runs only for an object that was actually created. If one close
                // throws, the shared catch skips the closes after it.
                if (null != inputReader) {
                    inputReader.close();
                }

                if (null != input) {
                    input.close();
                }

                if (null != reader) {
                    reader.close();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        return sBuffer.toString();
    }
}
