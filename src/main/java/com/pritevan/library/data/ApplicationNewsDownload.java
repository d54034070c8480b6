/*
 * Holds the result of a news download: whether it succeeded and the file it produced.
 */
package com.pritevan.library.data;

import java.io.File;

public class ApplicationNewsDownload {
    public boolean mDownloadSuccessful;
    public File mNewsFile;

    public String toString() {
        return "mDownloadSuccessful=" + this.mDownloadSuccessful + ", mNewsFile=" + this.mNewsFile.getAbsolutePath();
    }
}
