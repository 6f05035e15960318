// Stand-in for the G+J EMS mobile ad SDK (not served).
package de.guj.ems.mobile.sdk.controllers;

public interface IOnAdErrorListener {
    void onAdError(String message, Throwable cause);

    void onAdError(String message);
}
