package org.videolan.libvlc;

import android.content.Context;

/**
 * Stand-in for LibVLC Android's LibVLC (a renderer with native code that cannot load here): keeps
 * the context and a released flag. Only the members ControlCameraActivity calls.
 */
public class LibVLC {

    private final Context mContext;
    private boolean mReleased;

    public LibVLC(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void release() {
        mReleased = true;
    }

    public boolean isReleased() {
        return mReleased;
    }
}
