// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.map;

public class SKMapCustomPOI {
}
