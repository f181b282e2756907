// Stand-in for the LINE SDK's API client (com.linecorp.linesdk, not served here). Signing in
// and sharing go through the LINE app or LINE's login page, neither of which exists here, so
// they answer with that error, and logout answers that nobody is signed in.
package com.linecorp.linesdk.api;

import android.app.Activity;

import com.linecorp.linesdk.LineApiResponse;

public class LineApiClient {
    private final String channelId;

    public LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    /** The answer's data is the access token. */
    public LineApiResponse<String> login(Activity activity) {
        return LineApiResponse.createAsError("No LINE app or login page for channel " + channelId);
    }

    public LineApiResponse<Boolean> logout() {
        return LineApiResponse.createAsError("No account of channel " + channelId + " is signed in");
    }

    public LineApiResponse<Boolean> share(Activity activity, String text) {
        return LineApiResponse.createAsError("No LINE app to share " + text);
    }
}
