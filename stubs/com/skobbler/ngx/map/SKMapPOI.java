// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map;

public class SKMapPOI {
}
