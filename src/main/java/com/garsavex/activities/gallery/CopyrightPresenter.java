package com.garsavex.activities.gallery;

import com.garsavex.activities.dialogs.IDialogManager;

import java.io.Serializable;

/**
 * Serializable because it is stored in each GalleryImage, which travels in Intent extras and saved
 * state.
 */
public interface CopyrightPresenter extends Serializable {

    void showCopyright(GalleryImage image, IDialogManager dialogManager);

}
