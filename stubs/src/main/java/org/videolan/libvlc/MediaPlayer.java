package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Stand-in for LibVLC Android's MediaPlayer (a renderer with native code that cannot load here):
 * keeps the media, the attached video layout, the scale and whether it is playing; decodes and
 * draws nothing. Only the members ControlCameraActivity calls, and isPlaying().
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

    private final LibVLC mLibVLC;
    private Media mMedia;
    private VLCVideoLayout mVideoLayout;
    private ScaleType mScaleType = ScaleType.SURFACE_BEST_FIT;
    private boolean mPlaying;
    private boolean mReleased;

    public MediaPlayer(LibVLC libVLC) {
        mLibVLC = libVLC;
    }

    public void setMedia(Media media) {
        mMedia = media;
    }

    public Media getMedia() {
        return mMedia;
    }

    /** Marks the player playing when it has media. */
    public void play() {
        if (mMedia != null && !mReleased) mPlaying = true;
    }

    public void stop() {
        mPlaying = false;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** displayManager stands for the library's DisplayManager; the app passes null. */
    public void attachViews(VLCVideoLayout surfaceFrame, Object displayManager,
                            boolean subtitles, boolean textureView) {
        mVideoLayout = surfaceFrame;
    }

    public void detachViews() {
        mVideoLayout = null;
    }

    public ScaleType getVideoScale() {
        return mScaleType;
    }

    public void setVideoScale(ScaleType type) {
        mScaleType = type;
    }

    public void release() {
        mPlaying = false;
        mReleased = true;
        mMedia = null;
        mVideoLayout = null;
    }
}
