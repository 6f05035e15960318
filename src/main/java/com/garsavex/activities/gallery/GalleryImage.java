package com.garsavex.activities.gallery;

import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.helpers.TwLog;

import java.io.Serializable;

public final class GalleryImage implements Serializable {

    public final String path;
    public final String name;
    public final CopyrightPresenter copyrightPresenter;

    public GalleryImage(String path)
    {

        this(path, null, null);
    }

    public GalleryImage(String path, String name)
    {
        this(path, name, null);
    }

    public GalleryImage(String path, String name, CopyrightPresenter copyrightPresenter)
    {
        this.path = path;
        this.name = name;
        this.copyrightPresenter = copyrightPresenter;
    }

    public final boolean hasCopyrightInfo()
    {
        return copyrightPresenter != null;
    }

    /**
     * Logs a warning and does nothing when there is no presenter. Otherwise it passes this image
     * to the presenter along with the dialog manager.
     */
    public final void showCopyrightInfo(IDialogManager dialogManager)
    {
        if(copyrightPresenter == null)
        {
            TwLog.w(getClass(), "Attempting to show copyright info with a null CopyrightPresenter!");
            return;
        }

        copyrightPresenter.showCopyright(this, dialogManager);
    }

}
