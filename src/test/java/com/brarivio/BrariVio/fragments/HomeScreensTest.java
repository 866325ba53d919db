package com.brarivio.BrariVio.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;

import com.brarivio.BrariVio.AppTest;
import com.brarivio.BrariVio.R;
import com.brarivio.BrariVio.activities.TabsActivity;
import com.brarivio.BrariVio.utilities.AppManager;

import org.junit.Test;

public class HomeScreensTest extends AppTest {

    private static Fragment shown(TabsActivity tabs) {
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void homeCarouselShowsTheContentsImagesWhenNoFullScreenImageIsGiven() throws Exception {
        TabsActivity tabs = startTabs();
        AppManager.getInstance().appContent.getJSONObject("styles").put("homeViewFullScreenImageUrl", "");
        Fragment home = display(tabs, "Home", null);

        ImageSwitcher carousel = home.getView().findViewById(R.id.img_carousel_images);
        waitUntil(() -> ((ImageView) carousel.getCurrentView()).getDrawable() != null);
    }

    @Test
    public void fullScreenQuickLinksHideTheTabsAndOpenTheirScreens() {
        TabsActivity tabs = startTabs();
        Fragment quickLinks = display(tabs, "HomeQuickLinksFullScreen", null);
        assertEquals(View.GONE, tabs.findViewById(R.id.bottom_tabs_container).getVisibility());

        ListView list = quickLinks.getView().findViewById(R.id.listview_quick_links);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitUntil(() -> shown(tabs) instanceof LoyaltyFragment);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.bottom_tabs_container).getVisibility());
    }
}
