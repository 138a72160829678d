/*
 * The sound manager exists from construction, but a new texture manager is made on each
 * onSurfaceCreated. It is therefore null until the first surface exists and is replaced whenever
 * the GL context is recreated. nativeInit runs again at every size change, while the ready message
 * goes to the activity only once.
 */
package com.fennenia.framework;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread. It makes the texture and sound managers that the engine reaches through
 * DDMActivity.Render(), initialises the engine with the surface size and draws a frame of it each
 * time it is asked. The first ready surface tells the activity that the game view is up.
 */
public class DDMRenderer implements GLSurfaceView.Renderer {
    /**
     * The text box's text, stored by its Done action for the engine to read.
     */
    public String textContent = "";
    public TextureManager mTextureManager;
    public SoundManager mSoundManager;
    private DDMActivity mActivity;
    /**
     * Guards the one-time MSG_GLVIEW_INITIALIZED message; it is read and written only on the GL
     * thread.
     */
    private boolean mInitialized = false;

    public DDMRenderer(DDMActivity activity) {
        mActivity = activity;
        mSoundManager = new SoundManager(activity);
    }

    private native void nativeInit(int width, int height);

    private native void nativeRender();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mTextureManager = new TextureManager(mActivity, gl);
        mTextureManager.OnSizeChanged(mActivity.GetDeviceType());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeInit(width, height);
        if (!mInitialized) {
            mInitialized = true;
            // The message is sent after nativeInit, so the engine is initialised by the time the
            // activity hears that the view is up.
            mActivity.MsgHandler().sendEmptyMessage(DDMActivity.MSG_GLVIEW_INITIALIZED);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Sound is updated once per frame on the GL thread, before the engine draws.
        mSoundManager.Update();
        nativeRender();
    }

    public void onPause() {
        // Called from DDMGLSurfaceView.onPause after the GL thread has been paused.
        mSoundManager.onPause();
    }

    public void onResume() {
        mSoundManager.onResume();
    }
}
