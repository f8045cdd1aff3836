// Stand-in for Banner 1.x's BannerConfig: the indicator position the callers name.
package com.youth.banner;

public class BannerConfig {
    public static final int CENTER = 6;
}
