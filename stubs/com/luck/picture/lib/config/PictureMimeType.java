// Stand-in for PictureSelector 2.x's PictureMimeType (com.luck.picture.lib): the kinds of media to choose.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private PictureMimeType() {
    }

    public static int ofImage() {
        return 1;
    }
}
