/*
 * Starts the app, waits until the server has seen a StoreImage request, drains the main looper,
 * then prints one line for the packs-in-play list, one for each of the four store rows and one for
 * the player's coins. items builds each line from the laid-out children of one RecyclerView, and
 * label reads one TextView of an item.
 */
package com.zalrilor.onehundredpicsquiz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program as it runs here: MainActivity under Robolectric with the game-server stand-in and
 * the storage folder from stubs/, through the first launch into the store; it prints the store.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp().get();
        waitFor(() -> server.requests.toString().contains("/classes/StoreImage"));
        // Runs the main-thread work queued so far, such as binding and layout, so the lists have
        // children when they are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Packs in play: " + items(activity, R.id.piplist));
        int[] rows = {R.id.storelist1, R.id.storelist2, R.id.storelist3, R.id.storelist4};
        for (int row = 0; row < rows.length; row++) {
            System.out.println("Store row " + (row + 1) + ": " + items(activity, rows[row]));
        }
        System.out.println("Coins: " + DatabaseHandler.getInstance(activity).getPlayer().getCoins());
    }

    private static String items(MainActivity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        StringBuilder text = new StringBuilder();
        // getChildCount counts only item views that are laid out, so packs beyond the list's
        // bounds are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            boolean highlight = item.findViewById(R.id.packhightlighttitlelayout).getVisibility() == View.VISIBLE;
            // A highlighted item shows its title in the highlight view, so the plain title view is
            // read only when there is no highlight.
            text.append(i > 0 ? ", " : "").append(label(item, highlight ? R.id.packhighlighttitle : R.id.packtitle));
            if (highlight) {
                text.append(" [").append(label(item, R.id.packhighlightcaption)).append("]");
            }
            // Progress wins over FREE, which wins over a coin price, as in "Cars 250 coins" for a
            // coin text of 250. With none of the three, only the title is written.
            if (item.findViewById(R.id.progresslayout).getVisibility() == View.VISIBLE) {
                text.append(" (score ").append(label(item, R.id.progresstext)).append(")");
            } else if (item.findViewById(R.id.freelayout).getVisibility() == View.VISIBLE) {
                text.append(" FREE");
            } else if (label(item, R.id.cointext).length() > 0) {
                text.append(" ").append(label(item, R.id.cointext)).append(" coins");
            }
        }
        // An empty list prints (none) rather than a blank.
        return text.length() == 0 ? "(none)" : text.toString();
    }

    private static String label(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
