package com.pritevan.tablet.media.tasks;

/**
 * The result type depends on the sender: Bitmap for images, BlobMessage for messages.
 */
public interface MediaRetrievalCompleteCallback {
    public void mediaRetrievalComplete(Object object);
}
