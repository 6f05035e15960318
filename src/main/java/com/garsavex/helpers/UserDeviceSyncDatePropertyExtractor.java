package com.garsavex.helpers;

import com.garsavex.account.UserDevice;

import java.util.Date;

/**
 * Extracts the last sync date of a user device.
 */
public class UserDeviceSyncDatePropertyExtractor implements ObjectPropertyExtractor<UserDevice, Date> {
    @Override
    public Date extract(UserDevice object) {
        // Throws NullPointerException for a null device.
        return object.getLastSynced();
    }
}
