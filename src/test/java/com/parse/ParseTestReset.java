package com.parse;

/** Lets each Robolectric test start Parse afresh, as each app process does. */
public class ParseTestReset {
    public static void reset() {
        Parse.destroy();
    }
}
