package com.selmelia.mengine.lib;

/**
 * One subtitle line as the engine describes it. The engine fills the fields through JNI and hands
 * the object to MVideo.addString.
 */
public class MSubtitle {
    public String mText;
    public float mSize;
    public int mTextColor;
    public int mBackgroundColor;
    public boolean mOutline;
    public int mOutlineColor;
    public String mFontPath;
    public boolean mBold;
    public boolean mItalic;
    // The main subtitle stays until MVideo.removeMainSubtitle; others last mDuration seconds.
    public boolean mMainSubtitle;
    public float mDuration;
    public float mPivotX;
    public float mPivotY;
    public float mAnchorX;
    public float mAnchorY;
    public int mFramePosX;
    public int mFramePosY;

    /**
     * Called once a timed subtitle has been removed. The engine is told on the GL thread.
     */
    public void onComplete() {
        MEngineHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeOnComplete();
            }
        });
    }

    private native void nativeOnComplete();
}
