/*
 * Callbacks an overlay sends when it becomes visible and when it is dismissed.
 */
package com.garsavex.tutorial;

public interface TutorialOverlayListener {

    void onShown();

    void onDismissed();
}
