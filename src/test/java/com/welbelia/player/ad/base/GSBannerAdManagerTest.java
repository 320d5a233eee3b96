package com.welbelia.player.ad.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelia.player.GSGameWrapperActivity;
import com.welbelia.player.R;
import com.welbelia.viewer.GSBannerAdStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GSBannerAdManagerTest {

    /** The player as the viewer build has it: its GSBannerAdProvider setting reads "viewer". */
    public static class ViewerBuild extends GSGameWrapperActivity {
        private Resources _res;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (_res == null) _res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return "GSBannerAdProvider".equals(base.getResourceEntryName(id)) ? "viewer" : base.getString(id);
                }
            };
            return _res;
        }
    }

    private static int rule(RelativeLayout root, int verb) {
        return ((RelativeLayout.LayoutParams) root.getChildAt(0).getLayoutParams()).getRules()[verb];
    }

    @Test
    public void viewerBannerWaitsForItsProviderThenShowsTopAndBottomAndHides() throws Exception {
        GSGameWrapperActivity activity = Robolectric.buildActivity(ViewerBuild.class).setup().get();
        GSBannerAdManager ads = activity.getBannerAdManager();
        Field field = GSBannerAdManager.class.getDeclaredField("_bannerAdProvider");
        field.setAccessible(true);
        GSBannerAdProvider provider = (GSBannerAdProvider) field.get(ads);
        assertTrue(provider instanceof GSBannerAdStub);
        RelativeLayout root = activity.findViewById(R.id.rootViewGroup);

        provider.setIsReady(false);
        ads.showBanner(GSBannerAdProvider.GSShowBannerFormat320x50Bottom);
        ads.showBanner(16); // no such format
        assertEquals(0, root.getChildCount());
        provider.setIsReady(true); // the waiting request is shown now
        assertEquals(1, root.getChildCount());
        assertEquals("Ad", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(RelativeLayout.TRUE, rule(root, RelativeLayout.ALIGN_PARENT_BOTTOM));

        ads.showBanner(GSBannerAdProvider.GSShowBannerFormat300x250Top);
        assertEquals(1, root.getChildCount());
        assertEquals(RelativeLayout.TRUE, rule(root, RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(0, rule(root, RelativeLayout.ALIGN_PARENT_BOTTOM));

        ads.hideBanner();
        assertEquals(0, root.getChildCount());
    }
}
