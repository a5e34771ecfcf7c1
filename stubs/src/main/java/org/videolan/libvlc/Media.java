package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LibVLC Android's Media (a renderer with native code that cannot load here): keeps
 * the stream's Uri, its options and the decoder flags; plays nothing. Only the members
 * ControlCameraActivity calls.
 */
public class Media {

    private final LibVLC mLibVLC;
    private final Uri mUri;
    private final List<String> mOptions = new ArrayList<>();
    private boolean mHWDecoderEnabled;
    private boolean mHWDecoderForced;
    private boolean mReleased;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoderEnabled = enabled;
        mHWDecoderForced = force;
    }

    public void addOption(String option) {
        mOptions.add(option);
    }

    public Uri getUri() {
        return mUri;
    }

    public List<String> getOptions() {
        return mOptions;
    }

    public void release() {
        mReleased = true;
    }
}
