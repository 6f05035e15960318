// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.routing;

public class SKRouteJsonAnswer {
}
