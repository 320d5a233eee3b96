package com.welbelia.viewer;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.ad.base.GSBannerAdProvider;

/** Banner provider of the viewer build: a plain placeholder in place of an ad network's banner. */
public class GSBannerAdStub extends GSBannerAdProvider {

    @Override
    public View getBanner(int adFormat) {
        TextView banner = new TextView(GSPlayerActivity.Instance);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        return banner;
    }

    @Override
    public void cleanupBanner() {
        // the manager removes the placeholder from its parent; nothing else is held
    }
}
