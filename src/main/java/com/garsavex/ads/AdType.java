/*
 * Lists ad formats. Each has the keyword that toString() returns and a flag for native formats.
 */
package com.garsavex.ads;

public enum AdType {
    INTERSTITIAL("Interstitial", false),
    BANNER("Banner", false),
    BILLBOARD("Billboard", false),
    /**
     * Only the two native types set the native flag to true.
     */
    NATIVE_BANNER("NativeBanner", true),
    NATIVE_CARD("NativeCard",true);

    private String keyword;
    private boolean nativeAd;

    AdType(String keyword, boolean nativeAd) {
        this.keyword = keyword;
        this.nativeAd = nativeAd;
    }

    public String getKeyword() {
        return keyword;
    }

    public boolean isNativeAd() {
        return nativeAd;
    }

    @Override
    public String toString() {
        return keyword;
    }
}
