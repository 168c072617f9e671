// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here: answers "me/ids_for_business" for
// its token with one entry, the token's user id for the requested app, later on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(execute()));
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError());
        }
        if (!"me/ids_for_business".equals(graphPath)) {
            return new GraphResponse(null, new FacebookRequestError());
        }
        try {
            JSONObject app = new JSONObject().put("id", parameters.getString("app"));
            JSONObject entry = new JSONObject().put("id", accessToken.getUserId()).put("app", app);
            return new GraphResponse(new JSONObject().put("data", new JSONArray().put(entry)), null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError());
        }
    }
}
