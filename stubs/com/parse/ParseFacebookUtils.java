package com.parse;

/**
 * Stand-in for Parse's Facebook sign-in utilities: a user is linked when its own auth data,
 * as the game server keeps it, holds a Facebook entry.
 */
public final class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked("facebook");
    }
}
