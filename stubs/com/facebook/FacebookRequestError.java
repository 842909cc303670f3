/*
 * Stand-in for the Facebook SDK's FacebookRequestError, which is not available here: the error of
 * a failed graph request, with the message meant for the user.
 */
package com.facebook;

public final class FacebookRequestError {
    private final String userMessage;

    public FacebookRequestError(String userMessage) {
        this.userMessage = userMessage;
    }

    public String getErrorUserMessage() {
        return userMessage;
    }

    /** The stand-in sets no separate title. */
    public String getErrorUserTitle() {
        return null;
    }

    /** The stand-in suggests no recovery. */
    public String getErrorRecoveryMessage() {
        return null;
    }
}
