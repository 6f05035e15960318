// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKMaps;

/**
 * Setters here ignore their arguments; the SDK class keeps these options.
 */
public class SKMapInternationalizationSettings {
    public enum SKMapInternationalizationOption {
        MAP_INTERNATIONALIZATION_OPTION_LOCAL, MAP_INTERNATIONALIZATION_OPTION_INTL
    }

    public void setPrimaryLanguage(SKMaps.SKLanguage language) {
    }

    public void setFallbackLanguage(SKMaps.SKLanguage language) {
    }

    public void setShowBothLabels(boolean showBothLabels) {
    }

    public void setBackupTranslit(boolean backupTranslit) {
    }

    public void setFirstLabelOption(SKMapInternationalizationOption option) {
    }

    public void setSecondLabelOption(SKMapInternationalizationOption option) {
    }
}
