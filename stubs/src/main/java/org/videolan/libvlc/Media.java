package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for LibVLC Android's Media (a renderer with native code that cannot load here): plays
 * nothing. Only the members ControlCameraActivity calls.
 */
public class Media {

    public Media(LibVLC libVLC, Uri uri) {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    public void release() {
    }
}
