// Stand-in for PictureSelector 2.x's LocalMedia (com.luck.picture.lib): one chosen item.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;
    private final String realPath;
    private final String mimeType;
    private final int width;
    private final int height;

    public LocalMedia(String path, String realPath, String mimeType, int width, int height) {
        this.path = path;
        this.realPath = realPath;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public String getRealPath() {
        return realPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
