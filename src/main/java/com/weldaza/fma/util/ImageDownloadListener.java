package com.weldaza.fma.util;

/**
 * Told by an ObservableNetworkImageView whether its image arrived.
 */
public interface ImageDownloadListener {

    /**
     * Only called for a non-null bitmap.
     */
    void downloadSucceded();

    /**
     * Called when the view shows its error drawable.
     */
    void downloadFinishedWithError();
}
