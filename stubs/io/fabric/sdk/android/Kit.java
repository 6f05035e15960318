// Stand-in for the Fabric SDK kit type (not served), the base of the Crashlytics stand-in.
package io.fabric.sdk.android;

public abstract class Kit {
}
