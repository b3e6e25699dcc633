/*
 * Drives the news river on the main screen. The test finds the river view by walking the window's
 * view tree and waits for its card list to get an adapter. It then checks the card count and texts
 * and taps two cards: one not yet available and one that opens. Cards are created and bound
 * straight from the adapter, so the test does not depend on which rows the RecyclerView has laid
 * out.
 */
package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.jobs.Backend;
import com.calravel.jobs.Nav;
import com.calravel.pra.rivers.NewsRiversView;
import com.calravel.start.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** News rivers: the news station's page lists its river as cards; a tapped card opens its story. */
@RunWith(RobolectricTestRunner.class)
public class NewsRiversTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void riverCardsListTheStoriesAndATapOpensOne() {
        AppDriver d = Nav.start(false);
        NewsRiversView river = find(d.top().getWindow().getDecorView());
        RecyclerView cards = river.findViewById(android.R.id.content);
        // Waits up to 20 seconds for an adapter to be attached. `until` returns false on timeout,
        // which fails the assertion.
        assertTrue(Nav.until(d, 20_000, () -> cards.getAdapter() != null));
        assertEquals(7, cards.getAdapter().getItemCount());   // the items of wnws-river.rss
        // Position 6 is the seventh and last of the seven items.
        RecyclerView.ViewHolder later = card(cards, 6);   // airs from tomorrow: a toast, nothing opens
        assertEquals("WNWS News River story 7", ((TextView) later.itemView.findViewById(R.id.title)).getText().toString());
        // A story that airs later may only show a toast. MainActivity stays on top, and the toast
        // is read after the settle.
        later.itemView.performClick();
        d.settle(2_000);
        assertEquals("This story is not available yet.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, d.top().getClass());
        RecyclerView.ViewHolder card = card(cards, 2);
        assertEquals("WNWS News River story 3", ((TextView) card.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Story 3 of WNWS News River.", ((TextView) card.itemView.findViewById(R.id.text)).getText().toString());
        card.itemView.performClick();
        // This settle is longer because the story screen must open and load before its class and
        // texts are checked.
        d.settle(20_000);
        assertEquals(SegmentDetailsActivity.class, d.top().getClass());
        assertTrue(Nav.texts(d), Nav.texts(d).contains("WNWS News River story 3"));
    }

    private static RecyclerView.ViewHolder card(RecyclerView cards, int position) {
        // Builds a holder of the item's view type and binds the item to it, as the RecyclerView
        // does for a visible row. The holder is not attached, but a click on it still runs the
        // listener the binding set.
        RecyclerView.ViewHolder card = cards.getAdapter().createViewHolder(cards, cards.getAdapter().getItemViewType(position));
        cards.getAdapter().bindViewHolder(card, position);
        return card;
    }

    private static NewsRiversView find(View v) {
        // Depth-first search of the view tree. It returns the first NewsRiversView found, or null
        // when there is none.
        if (v instanceof NewsRiversView) return (NewsRiversView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NewsRiversView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
