/*
 * Tests banner placement through the manager when the viewer provider stands in. The build setting
 * selects the stub provider, which is taken from a private field by reflection. While the provider
 * is not ready, show requests wait and an unknown format is ignored. Marking the provider ready
 * shows the waiting request at the bottom. A top format then moves the same single view to the
 * top, and hiding removes it.
 */
package com.welbelia.player.ad.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.R;
import com.welbelia.player.ad.AdTestSupport.SettingBuild;
import com.welbelia.viewer.GSBannerAdStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GSBannerAdManagerTest {

    /**
     * Returns a RelativeLayout rule of the root's first child: RelativeLayout.TRUE (-1) when the
     * rule is set, 0 when it is not.
     */
    private static int rule(RelativeLayout root, int verb) {
        return ((RelativeLayout.LayoutParams) root.getChildAt(0).getLayoutParams()).getRules()[verb];
    }

    @Test
    public void viewerBannerWaitsForItsProviderThenShowsTopAndBottomAndHides() throws Exception {
        SettingBuild.name = "GSBannerAdProvider"; // as the viewer build has it
        SettingBuild.value = "viewer";
        GSGameWrapperActivity activity = Robolectric.buildActivity(SettingBuild.class).setup().get();
        GSBannerAdManager ads = activity.getBannerAdManager();
        Field field = GSBannerAdManager.class.getDeclaredField("_bannerAdProvider");
        field.setAccessible(true);
        GSBannerAdProvider provider = (GSBannerAdProvider) field.get(ads);
        assertTrue(provider instanceof GSBannerAdStub);
        RelativeLayout root = activity.findViewById(R.id.rootViewGroup);

        // Readiness is turned off, so the show requests below must wait.
        provider.setIsReady(false);
        ads.showBanner(GSBannerAdProvider.GSShowBannerFormat320x50Bottom);
        ads.showBanner(16); // no such format
        // Neither request has added a view: the first waits for readiness, and format 16 is not a
        // valid format.
        assertEquals(0, root.getChildCount());
        provider.setIsReady(true); // the waiting request is shown now
        assertEquals(1, root.getChildCount());
        assertEquals("Ad", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(RelativeLayout.TRUE, rule(root, RelativeLayout.ALIGN_PARENT_BOTTOM));

        ads.showBanner(GSBannerAdProvider.GSShowBannerFormat300x250Top);
        // Showing another format keeps one child; the banner is moved, not added again.
        assertEquals(1, root.getChildCount());
        assertEquals(RelativeLayout.TRUE, rule(root, RelativeLayout.ALIGN_PARENT_TOP));
        // The bottom rule is cleared when the banner moves to the top, so the two rules never both
        // hold.
        assertEquals(0, rule(root, RelativeLayout.ALIGN_PARENT_BOTTOM));

        ads.hideBanner();
        assertEquals(0, root.getChildCount());
    }
}
