package org.videolan.libvlc;

import android.content.Context;

/**
 * Stand-in for LibVLC Android's LibVLC (a renderer with native code that cannot load here).
 * Only the members ControlCameraActivity calls.
 */
public class LibVLC {

    public LibVLC(Context context) {
    }

    public void release() {
    }
}
