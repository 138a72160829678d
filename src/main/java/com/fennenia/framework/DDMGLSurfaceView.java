/*
 * The constructor installs a DDMRenderer, which starts rendering on the GL thread. blockTouches
 * and unblockTouches flip one flag that onTouchEvent checks before any native call. The native
 * methods have no Java body; the engine's library supplies them.
 */
package com.fennenia.framework;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The GL game view. It owns the renderer and hands the activity's events and the touches to the
 * native engine. Touches are held back while a video covers the game.
 */
public class DDMGLSurfaceView extends GLSurfaceView {
    public DDMRenderer mRenderer;
    private boolean touchesBlocked = false;

    public DDMGLSurfaceView(Context context, DDMActivity activity) {
        super(context);
        mRenderer = new DDMRenderer(activity);
        // setRenderer may be called only once and starts the GL thread, so mRenderer must exist
        // before this call.
        setRenderer(mRenderer);
    }

    DDMRenderer Render() {
        return mRenderer;
    }

    public native void DoCallBack(int callbackKey);

    public native void DoCallBack(int callbackKey, boolean success);

    public native void OnNetworkStatusChanged(boolean isConnected, String typeName);

    public native void OnBackKey();

    public native void OnExit();

    private native void nativeOnTouch(int action, int pointerId, float x, float y);

    void blockTouches() {
        touchesBlocked = true;
    }

    void unblockTouches() {
        touchesBlocked = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchesBlocked) {
            // Returning true while blocked still consumes the gesture, so no view below sees it.
            return true;
        }
        // Down and up of a second finger name only the pointer that changed; moves give them all.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            int index = event.getActionIndex();
            // getActionIndex picks the one pointer that went down or up; x and y are in view
            // pixels.
            nativeOnTouch(action, event.getPointerId(index), event.getX(index), event.getY(index));
        } else {
            for (int i = 0; i < event.getPointerCount(); i++) {
                // Each pointer gets its own call with the same action, so a two-finger move makes
                // two native calls per event.
                nativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        // super pauses the GL thread first; only then does the renderer pause the sound.
        super.onPause();
        mRenderer.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mRenderer.onResume();
    }
}
