/*
 * Checks how the Home screen chooses between a full-screen image and the carousel, and how the
 * full-screen quick links hide and restore the bottom tabs. The carousel tests blank
 * homeViewFullScreenImageUrl in the loaded content's styles before Home is displayed, so the
 * change is in place when the screen is built.
 */
package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.json.JSONObject;
import org.junit.Test;

public class HomeScreensTest extends AppTest {

    @Test
    public void homeCarouselShowsTheContentsImagesWhenNoFullScreenImageIsGiven() throws Exception {
        TabsActivity tabs = startTabs();
        AppManager.getInstance().appContent.getJSONObject("styles").put("homeViewFullScreenImageUrl", "");
        Fragment home = display(tabs, "Home", null);

        ImageSwitcher carousel = home.getView().findViewById(R.id.img_carousel_images);
        // Polling rather than asserting at once allows for an image that is set some time after
        // the screen is displayed.
        waitUntil(() -> ((ImageView) carousel.getCurrentView()).getDrawable() != null);
    }

    @Test
    public void homeCarouselShowsItsImagesWhenTheContentHoldsAnotherCarousel() throws Exception {
        TabsActivity tabs = startTabs();
        AppManager.getInstance().appContent.getJSONObject("styles").put("homeViewFullScreenImageUrl", "");
        // An extra image under a different carouselId is added to carouselImages, and the home
        // carousel must still show an image.
        AppManager.getInstance().appContent.getJSONArray("carouselImages").put(new JSONObject()
                .put("carouselId", "menu").put("imageUrl", "https://www.webservice.example/img/carousel3.png"));
        Fragment home = display(tabs, "Home", null);

        ImageSwitcher carousel = home.getView().findViewById(R.id.img_carousel_images);
        waitUntil(() -> ((ImageView) carousel.getCurrentView()).getDrawable() != null);
    }

    @Test
    public void aFullScreenImageTakesThePlaceOfTheNameAndSlogan() {
        Fragment home = display(startTabs(), "Home", null);
        settle();

        assertTrue(home.getView().findViewById(R.id.img_home_view_full_screen).isShown());
        assertFalse(home.getView().findViewById(R.id.text_home_app_name).isShown());
        assertFalse(home.getView().findViewById(R.id.text_home_app_slogan).isShown());
    }

    @Test
    public void fullScreenQuickLinksHideTheTabsAndOpenTheirScreensContactAsTheGroups() {
        TabsActivity tabs = startTabs();
        Fragment quickLinks = display(tabs, "HomeQuickLinksFullScreen", null);
        // The full-screen quick links hide the bottom tab bar entirely, as GONE.
        assertEquals(View.GONE, tabs.findViewById(R.id.bottom_tabs_container).getVisibility());

        ListView list = quickLinks.getView().findViewById(R.id.listview_quick_links);
        int contact = 0;
        // Rows are scanned by their displayed name until Locations is found, so its position in
        // the list does not matter.
        while (!((TextView) list.getAdapter().getView(contact, null, list).findViewById(R.id.text_quick_link_name)).getText().toString().equals("Locations"))
            contact++;
        list.performItemClick(list.getAdapter().getView(contact, null, list), contact, contact);
        waitUntil(() -> current(tabs) instanceof LocationGroupsFragment);
        // Opening a linked screen brings the tab bar back to VISIBLE.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.bottom_tabs_container).getVisibility());
    }
}
