// Stand-in for the G+J EMS mobile ad SDK (not served).
package de.guj.ems.mobile.sdk.controllers;

import java.io.Serializable;

public interface IOnAdSuccessListener extends Serializable {
    void onAdSuccess();
}
