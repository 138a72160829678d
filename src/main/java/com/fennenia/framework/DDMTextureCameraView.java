/*
 * The constructor registers for surface events and opens the first matching camera. StartPreview
 * needs both a camera and a surface, so the preview starts in whichever of these comes second.
 * TakePicture stores its arguments in fields that onPictureTaken reads, so only one picture can be
 * pending at a time. One rotation value, worked out from the camera's mounting and the display
 * rotation, sets both the preview's display orientation and the turn applied to the saved picture.
 */
package com.fennenia.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;

/**
 * A square preview of android.hardware.Camera, front or back. The camera opens with the view; the
 * preview starts once the view has its surface, centre-cropped to the square.
 */
@SuppressWarnings("deprecation")
public class DDMTextureCameraView extends TextureView implements TextureView.SurfaceTextureListener, Camera.PictureCallback {
    public interface DDMTextureCameraViewListener {
        /**
         * Called after the file is written and the preview has been restarted.
         */
        void OnPictureTacken();
    }

    private Camera mCamera;
    /**
     * getCameraInfo refills this for the open camera; it keeps its values after Close, which is
     * why the Is methods also check mCamera.
     */
    private Camera.CameraInfo mInfo = new Camera.CameraInfo();
    private String mSavePath;
    private DDMTextureCameraViewListener mListener;
    /**
     * Set by TakePicture for the onPictureTaken call that is pending.
     */
    private int mPictureSize, mViewSize;

    public DDMTextureCameraView(Context context, boolean frontCamera) {
        super(context);
        setSurfaceTextureListener(this);
        // When no camera faces that way, mCamera stays null and nothing is previewed.
        OpenCamera(FindCamera(frontCamera));
    }

    /**
     * The id of the first camera facing that way, -1 when there is none.
     */
    private int FindCamera(boolean front) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // Ids are tried from 0 upward, and the first whose facing matches wins.
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) {
                return id;
            }
        }
        return -1;
    }

    private void OpenCamera(int id) {
        // A missing camera only logs and leaves mCamera null.
        if (id < 0) {
            Log.e("DDMTextureCameraView", "no such camera");
            return;
        }
        // mInfo is filled and mCamera set before the next line, because PictureRotation and
        // IsFrontCamera read both.
        Camera.getCameraInfo(id, mInfo);
        mCamera = Camera.open(id);
        // The front camera's preview is mirrored, so it gets the opposite turn: a PictureRotation
        // of 90 sets the orientation to 270.
        mCamera.setDisplayOrientation(IsFrontCamera() ? (360 - PictureRotation()) % 360 : PictureRotation());
        // When the surface arrived first, as on a camera switch, the preview starts here.
        if (getSurfaceTexture() != null) {
            StartPreview(getSurfaceTexture());
        }
    }

    /**
     * Clockwise degrees that turn the camera's picture upright on the current display.
     */
    private int PictureRotation() {
        // getRotation counts quarter turns from 0 to 3; multiplying by 90 gives degrees.
        int display = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Back camera: orientation 90 on display 90 gives (90 - 90 + 360) % 360 = 0. The mirrored
        // front camera adds instead: 270 and 90 give 0.
        return IsFrontCamera() ? (mInfo.orientation + display) % 360 : (mInfo.orientation - display + 360) % 360;
    }

    private void StartPreview(SurfaceTexture surface) {
        try {
            mCamera.setPreviewTexture(surface);
        } catch (IOException e) {
            Log.e("DDMTextureCameraView", "preview", e);
            return;
        }
        // The frames fill the square with their aspect kept; the longer side runs past it.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        // A quarter turn swaps the frame's sides on screen, so the aspect is taken the other way
        // round.
        boolean turned = PictureRotation() % 180 != 0;
        // A 640x480 preview turned 90 degrees shows 480 wide by 640 high, which gives aspect 0.75.
        float aspect = turned ? (float) size.height / size.width : (float) size.width / size.height;
        Matrix transform = new Matrix();
        // Scaling about the view's centre keeps the short direction filling the view and pushes
        // the long one past the edges: aspect 0.75 gives x 1 and y 1.33, so the square shows the
        // middle of a taller frame.
        transform.setScale(Math.max(aspect, 1f), Math.max(1f / aspect, 1f), getWidth() / 2f, getHeight() / 2f);
        setTransform(transform);
        // The preview starts after the texture and transform are set, so even the first frames
        // appear cropped.
        mCamera.startPreview();
    }

    public boolean IsFrontCamera() {
        return mCamera != null && mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean IsBackCamera() {
        return mCamera != null && mInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Turns to the camera facing the other way, where there is one.
     */
    public void SwitchCamera() {
        // With no camera open, IsFrontCamera is false, so a front camera is looked for.
        int other = FindCamera(!IsFrontCamera());
        if (other >= 0) {
            // The current camera is released only once another one exists, so a device with a
            // single camera keeps its preview.
            Close();
            OpenCamera(other);
        }
    }

    /**
     * Saves at savePath, as pictureSize px square, what the viewSize-px square at the preview's
     * top left showed, then tells the listener.
     */
    public void TakePicture(String savePath, DDMTextureCameraViewListener listener, int pictureSize, int viewSize) {
        mSavePath = savePath;
        mListener = listener;
        mPictureSize = pictureSize;
        mViewSize = viewSize;
        // There are no shutter or raw callbacks; the JPEG goes to this view's onPictureTaken.
        mCamera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // When decoding fails, the method returns early, so neither the preview restart nor the
        // listener call below happens.
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (picture == null) {
            Log.e("DDMTextureCameraView", "no picture came back");
            return;
        }
        // Upright, and the front camera's mirrored as its preview showed it.
        Matrix matrix = new Matrix();
        // postRotate and then postScale mirror the picture in its upright axes, after the turn.
        matrix.postRotate(PictureRotation());
        if (IsFrontCamera()) {
            matrix.postScale(-1, 1);
        }
        // The rotated bitmap may have width and height swapped; filter true smooths the result.
        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        // side is the largest square that fits, centred in the picture.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        // When the view is wider than viewSize, only the share shown in that square is kept: side
        // 1080, view width 720 and viewSize 480 give 720, with integer division rounding down.
        int shown = getWidth() > mViewSize ? side * mViewSize / getWidth() : side;
        // The crop starts at the centred square's top left and takes shown pixels, which matches
        // the viewSize area at the preview's top left.
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, shown, shown);
        // The crop is scaled to pictureSize square and saved as PNG or JPEG according to the
        // path's ending.
        DDMCommon.SaveImage(Bitmap.createScaledBitmap(square, mPictureSize, mPictureSize, true), mSavePath);
        // Taking a picture stops the preview.
        camera.startPreview();
        mListener.OnPictureTacken();
    }

    public void Close() {
        // A second call finds mCamera null and does nothing.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // The null marks the view as closed for IsFrontCamera, IsBackCamera and
            // onSurfaceTextureAvailable.
            mCamera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // With no camera yet, OpenCamera starts the preview later.
        if (mCamera != null) {
            StartPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the surface texture; the camera stays open
        // until Close.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
