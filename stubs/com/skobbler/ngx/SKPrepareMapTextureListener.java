// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx;

public interface SKPrepareMapTextureListener {
    void onMapTexturesPrepared(boolean success);
}
