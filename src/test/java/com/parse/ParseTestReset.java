package com.parse;

/** Lets each Robolectric test start Parse afresh, as each app process does. */
public class ParseTestReset {
    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException err) {
            // The command cache never got its connectivity notifier; the rest still resets
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
