/*
 * Stand-in for the Facebook SDK's GraphRequest, which is not available here (Facebook's graph
 * service cannot be reached): the path "me" answers with the signed-in user's object, any other
 * path with an error. The answer comes on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    /**
     * The parameters are kept but never read, so "me" gives only the id; the SDK sends them, e.g.
     * to ask for fields.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response;
            if ("me".equals(graphPath) && accessToken != null) {
                try {
                    response = new GraphResponse(new JSONObject().put("id", accessToken.getUserId()), null);
                } catch (JSONException e) {
                    response = new GraphResponse(null, new FacebookRequestError(e.getMessage()));
                }
            } else {
                response = new GraphResponse(null, new FacebookRequestError("Unknown path components: /" + graphPath));
            }
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }
}
