// Stand-in for the vector map SDK (not served): packages are only recorded in memory
// (their files stay where they are); deleting one always succeeds, as nothing is left of it.
package com.zentatec.ngx.packages;

import java.util.LinkedHashMap;
import java.util.Map;

public class SKPackageManager {
    private static final SKPackageManager INSTANCE = new SKPackageManager();

    private final Map<String, SKPackage> mPackages = new LinkedHashMap<>();

    public static SKPackageManager getInstance() {
        return INSTANCE;
    }

    public synchronized SKPackage[] getInstalledPackages() {
        return mPackages.values().toArray(new SKPackage[mPackages.size()]);
    }

    /** Returns 0: the package is recorded. */
    public synchronized int addOfflinePackage(String packagePath, String packageName) {
        mPackages.put(packageName, new SKPackage(packageName));
        return 0;
    }

    public synchronized boolean deleteOfflinePackage(String packageName) {
        mPackages.remove(packageName);
        return true;
    }
}
