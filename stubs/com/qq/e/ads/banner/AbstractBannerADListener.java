/* Stand-in for the ad SDK's banner listener: told by BannerView.loadAD whether an ad came. */
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
    public abstract void onADReceiv();

    public abstract void onNoAD(int errorCode);
}
