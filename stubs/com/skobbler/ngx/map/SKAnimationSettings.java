// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map;

public final class SKAnimationSettings {
    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
    public static final SKAnimationSettings ANIMATION_PIN_DROP = new SKAnimationSettings();

    private SKAnimationSettings() {
    }
}
