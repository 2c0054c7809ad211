/* Stand-in for the ad SDK's banner size; BANNER is 320 x 50 dp. */
package com.qq.e.ads.banner;

public class ADSize {
    public static final ADSize BANNER = new ADSize(320, 50);

    final int width, height;

    private ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
