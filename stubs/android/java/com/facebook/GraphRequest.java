// Stand-in for the Facebook Graph API (a service that can't be had here): the "me" request answers from the
// access token's user id and the profile extras ("name", "email", "picture_url") its login result carried, with
// the fields asked for ("fields" parameter; id and name when none is given). No token, an error answer.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers later on the main thread, as the SDK does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", accessToken.getUserId());
            String fields = parameters.getString("fields", "id,name");
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("name") || field.equals("email")) {
                    if (accessToken.profile.getString(field) != null) {
                        me.put(field, accessToken.profile.getString(field));
                    }
                } else if (field.equals("picture")) {
                    String url = accessToken.profile.getString("picture_url");
                    JSONObject data = new JSONObject();
                    if (url != null) {
                        data.put("url", url);
                        data.put("is_silhouette", false);
                    } else {
                        data.put("is_silhouette", true);
                    }
                    me.put("picture", new JSONObject().put("data", data));
                }
            }
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }
}
