// Stand-in for the Google Mobile Ads SDK: RewardItem, the reward a rewarded video pays.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();
    int getAmount();
}
