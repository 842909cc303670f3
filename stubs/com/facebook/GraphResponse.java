/*
 * Stand-in for the Facebook SDK's GraphResponse, which is not available here: a graph request's
 * object, or its error.
 */
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject object;
    private final FacebookRequestError error;

    GraphResponse(JSONObject object, FacebookRequestError error) {
        this.object = object;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    /** The stand-in answers no path with an array. */
    public JSONArray getJSONArray() {
        return null;
    }
}
