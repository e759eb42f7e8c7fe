/*
 * Drives the help slideshow and the licence screen under Robolectric. The slide test clicks the
 * next, previous and done buttons, and after every move it calls assertPage. That helper lets the
 * pager settle, then checks the current page, the slide's title, text and image, the dot
 * indicators and the done button against parallel arrays indexed by page. The licence test passes
 * HTML in through the intent and reads back what the WebView loaded. It then checks that the back
 * button finishes the screen.
 */
package com.callatia.husqvarnaviking.embroiderymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.callatia.husqvarnaviking.embroiderymonitor.Activities.HelpActivity;
import com.callatia.husqvarnaviking.embroiderymonitor.Activities.LicenseWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class HelpTest extends CloudTestBase {

    /**
     * The three arrays are parallel and indexed by page number, and assertPage reads entry `page`
     * from each. They must keep the adapter's slide order: page 1 expects slide_2 with the second
     * title and description.
     */
    private static final int[] IMAGES = {R.drawable.slide_1, R.drawable.slide_2, R.drawable.slide_3};
    private static final int[] TITLES = {R.string.callatia_help_slide_1_title, R.string.callatia_help_slide_2_title,
            R.string.callatia_help_slide_3_title};
    private static final int[] TEXTS = {R.string.callatia_help_slide_1_descr, R.string.callatia_help_slide_2_descr,
            R.string.callatia_help_slide_3_descr};

    @Test
    public void nextAndPreviousStepThroughTheSlidesAndDoneCloses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The screen opens on page 0 with the previous button hidden, since there is nothing
        // before the first slide.
        assertPage(help, 0);
        assertEquals(View.GONE, help.findViewById(R.id.help_previous).getVisibility());

        help.findViewById(R.id.help_next).performClick();
        assertPage(help, 1);
        help.findViewById(R.id.help_next).performClick();
        assertPage(help, 2);
        // On the last page (2) next is hidden, and assertPage has already checked that done is
        // visible there.
        assertEquals(View.GONE, help.findViewById(R.id.help_next).getVisibility());

        help.findViewById(R.id.help_previous).performClick();
        assertPage(help, 1);
        // Stepping back to page 1 must hide done again. Next then returns to page 2 so done can be
        // clicked.
        assertEquals(View.GONE, help.findViewById(R.id.help_done).getVisibility());
        help.findViewById(R.id.help_next).performClick();
        assertPage(help, 2);

        // isFinishing is checked before and after the click, so the finish is shown to come from
        // done and not from setup.
        assertFalse(help.isFinishing());
        help.findViewById(R.id.help_done).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void licenceScreenShowsTheGivenHtmlAndBackCloses() {
        String html = "<html><body><h1 style=\"color:#336699\">OpenCV</h1><p>100% free</p></body></html>";
        // The HTML reaches the activity through the "HTML_STRING" extra, the key the screen reads
        // its content from.
        LicenseWebActivity licences = Robolectric.buildActivity(LicenseWebActivity.class,
                new Intent(context, LicenseWebActivity.class).putExtra("HTML_STRING", html)).setup().get();

        WebView webView = licences.findViewById(R.id.webView);
        // Loaded as it stands, so '#' and '%' are not read as URL escapes.
        assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // startsWith allows a charset suffix after the mime type.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().mimeType.startsWith("text/html"));

        licences.findViewById(R.id.licensesBackButton).performClick();
        assertTrue(licences.isFinishing());
    }

    /** The pager shows the page's slide, and only that page's indicator is selected. */
    private void assertPage(HelpActivity help, int page) {
        // Idling one second of main-looper time lets the pager's scroll and posted layout finish
        // before the current item and child views are read. Without it, the holder for the new
        // page may not be bound yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager2 pager = help.findViewById(R.id.help_container);
        assertEquals(page, pager.getCurrentItem());

        // ViewPager2's first child is its inner RecyclerView. findViewHolderForAdapterPosition
        // returns null when the page is not bound, which would fail here with a
        // NullPointerException.
        View slide = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(page).itemView;
        assertEquals(context.getString(TITLES[page]), ((TextView) slide.findViewById(R.id.helpTitle)).getText().toString());
        assertEquals(context.getString(TEXTS[page]), ((TextView) slide.findViewById(R.id.helpDescr)).getText().toString());
        // Drawables cannot be compared by value, so the shadow's source resource id is compared
        // instead.
        assertEquals(IMAGES[page],
                shadowOf(((ImageView) slide.findViewById(R.id.slide_image)).getDrawable()).getCreatedFromResId());

        int[] indicators = {R.id.intro_indicator_0, R.id.intro_indicator_1, R.id.intro_indicator_2};
        for (int i = 0; i < indicators.length; i++) {
            // Only the indicator at index page uses the selected circle. For page 1 the expected
            // order is unselected, selected, unselected.
            assertEquals(i == page ? R.drawable.circle_pagination_selected : R.drawable.circle_pagination_unselected,
                    shadowOf(help.findViewById(indicators[i]).getBackground()).getCreatedFromResId());
        }
        assertEquals(page == 2 ? View.VISIBLE : View.GONE, help.findViewById(R.id.help_done).getVisibility());
    }
}
