package com.garsavex.image;

/**
 * Implemented by components that use the photo manager.
 */
public interface PhotoManagerUser {

    /**
     * Supplies the photo manager this component should use.
     */
    void setPhotoManager(PhotoManagerInterface photoManager);
}
