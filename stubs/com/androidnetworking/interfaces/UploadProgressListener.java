// Stand-in for Fast Android Networking's UploadProgressListener (com.androidnetworking): bytes sent so far of all.
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
