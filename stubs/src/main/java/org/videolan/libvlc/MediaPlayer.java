package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Stand-in for LibVLC Android's MediaPlayer (a renderer with native code that cannot load here):
 * keeps the scale; decodes and draws nothing. Only the members ControlCameraActivity calls.
 */
public class MediaPlayer {

    /** The video scales the player cycles through. */
    public enum ScaleType {
        SURFACE_BEST_FIT,
        SURFACE_FIT_SCREEN,
        SURFACE_FILL,
        SURFACE_16_9,
        SURFACE_4_3,
        SURFACE_ORIGINAL
    }

    public static final int SURFACE_SCALES_COUNT = ScaleType.values().length;

    private ScaleType mScaleType = ScaleType.SURFACE_BEST_FIT;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setMedia(Media media) {
    }

    public void play() {
    }

    public void stop() {
    }

    /** displayManager stands for the library's DisplayManager; the app passes null. */
    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager,
                            boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public ScaleType getVideoScale() {
        return mScaleType;
    }

    public void setVideoScale(ScaleType type) {
        mScaleType = type;
    }

    public void release() {
    }
}
