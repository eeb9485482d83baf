/*
 * Decodes a GIF resource into a drawable with ImageDecoder and drives its animation through
 * Animatable start and stop. The paused flag lives on the view, so a value set before or between
 * resources applies to each newly loaded drawable.
 */
package com.elrotia.noellay.photopette.util;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Plays a GIF resource, scaled to fit and centred, from its first frame; paused, it holds the
 * frame it shows.
 */
public class GifView extends ImageView {
    private static final String CLASS_TAG = "GifView";

    private boolean paused = false;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int movieResourceId) {
        try {
            setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), movieResourceId)));
            // Applies the stored flag to the new drawable, starting or stopping it.
            setPaused(paused);
        } catch (IOException e) {
            // On a decode error the previous drawable is kept and only a log entry is written.
            Log.e(CLASS_TAG, "Error in setMovieResource", e);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (getDrawable() instanceof Animatable) {
            if (paused)
                ((Animatable) getDrawable()).stop();
            else
                ((Animatable) getDrawable()).start();
        }
    }
}
