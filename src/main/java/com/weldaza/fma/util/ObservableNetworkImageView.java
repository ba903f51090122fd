package com.weldaza.fma.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that tells its ImageDownloadListener when the image arrives or fails.
 * NetworkImageView shows a loaded image through setImageBitmap (with null while loading) and, on
 * failure, its error drawable; this view's own error drawable marks the failure.
 */
public class ObservableNetworkImageView extends NetworkImageView {

    /**
     * A unique instance, compared by identity below, so only this drawable counts as a failure. It
     * is transparent, so a failure shows nothing.
     */
    private final Drawable errorMarker = new ColorDrawable(Color.TRANSPARENT);
    /**
     * May be null; the events are then dropped.
     */
    private ImageDownloadListener responseListener;

    public ObservableNetworkImageView(Context context) {
        this(context, null);
    }

    public ObservableNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObservableNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set in the constructor so the first request's failure is already marked.
        setErrorImageDrawable(errorMarker);
    }

    public void setResponseListener(ImageDownloadListener listener) {
        responseListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // The null bitmap shown while loading is not a success.
        if (bm != null && responseListener != null) {
            responseListener.downloadSucceded();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView.setImageBitmap also passes through here with a new BitmapDrawable, which is
        // never errorMarker, so success is not reported as an error.
        if (drawable == errorMarker && responseListener != null) {
            responseListener.downloadFinishedWithError();
        }
    }
}
