// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.routing;

public class SKRouteJsonAnswer {
}
