// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.packages;

public class SKPackage {
    private final String mName;

    SKPackage(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
