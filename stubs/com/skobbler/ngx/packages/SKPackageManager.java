// Stand-in for the vector map SDK (not served): a package is recorded in memory when its main file
// (<name>.skm) is in the folder handed in; its files stay where they are. Deleting one always
// succeeds, as nothing is left of it.
package com.skobbler.ngx.packages;

import java.io.File;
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

    /** Returns 0 when the package is recorded, 1 when the folder holds no such package. */
    public synchronized int addOfflinePackage(String packagePath, String packageName) {
        if (!new File(packagePath, packageName + ".skm").isFile()) {
            return 1;
        }
        mPackages.put(packageName, new SKPackage(packageName));
        return 0;
    }

    public synchronized boolean deleteOfflinePackage(String packageName) {
        mPackages.remove(packageName);
        return true;
    }
}
