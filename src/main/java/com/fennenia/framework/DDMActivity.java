/*
 * Hosts a game's GL view inside an AbsoluteLayout, layers Android views over it, and loads the
 * native libraries in a static block. The overlays are a startup video, a waiting image, web
 * pages, an edit box, a square camera view and a cross-promotion view. Requests from the game come
 * either through runOnUiThread wrappers or as messages to the main-looper Handler returned by
 * MsgHandler. Results go back through mGLView.DoCallBack with integer callback keys. onCreate
 * measures the screen, picks a device type, adds the scaled game view and starts the loading
 * video; startup completes when both the video has finished and MSG_GLVIEW_INITIALIZED has
 * arrived, in either order. Picture capture runs from CapturePicture through a picker, camera or
 * crop activity to onActivityResult, with the target path, size and callback keys shared in
 * fields.
 */
package com.fennenia.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses must supply GetAppId and GetAppFullName, and can change behaviour by overriding
 * getRequiredPermissions, useExternalStorage, IsPortrait, GetMustHaveResources, CreateVideoRecord,
 * doRateApp and SearchAppOnStore.
 */
public abstract class DDMActivity extends Activity {
    /**
     * Set in onCreate to the newest instance; the last-resort album decode reads the content
     * resolver through it.
     */
    public static DDMActivity sInstance;
    /**
     * Created in ShowGameView and null before then, which is why several methods check it. All
     * callbacks into the game go through it.
     */
    private DDMGLSurfaceView mGLView;
    /**
     * Root of the window content. Each overlay here is a child of it, so stacking follows child
     * index, addView at index 1, and bringChildToFront.
     */
    AbsoluteLayout absLayout;
    /**
     * Non-null only while a video is on screen; onKeyDown and onWindowFocusChanged test it to
     * decide how to behave.
     */
    VideoViewManager videoViewManager;
    /**
     * The edit box made through MSG_SHOW_EDIT_TEXT, or null; the keyboard, colour, font,
     * visibility and text helpers do nothing while it is null.
     */
    EditText inputBox;
    private WebViewManager webViewManager;
    private PreferenceState preference;
    protected DownloadManager downloadManager;
    /**
     * Image shown between the end of the loading video and game initialization; null whenever it
     * is not in the layout.
     */
    private View mWaitingView;
    /**
     * Counts two startup events: a video finishing while its manager exists, and
     * MSG_GLVIEW_INITIALIZED. OnInitialized runs only when the count equals exactly 2, so later
     * videos that push it higher do not repeat startup.
     */
    private int initializeCount = 0;
    /**
     * Factor from game units to screen pixels, set by ShowGameView. Edit-box geometry, fonts and
     * camera sizes are multiplied by it.
     */
    public float mScaleOfGame = 1.0f;
    /**
     * Pixel offsets that centre the scaled game area on the screen. They are added after scaling
     * when overlays are positioned.
     */
    private int xOffOfGame;
    private int yOffOfGame;
    /**
     * Result of DeviceResolutionManager.FindDeviceType in onCreate; it feeds the scale calculation
     * and picks the loading video.
     */
    private int deviceType = 0;
    /**
     * Chooses which store's links OpenAppInStore builds.
     */
    public static boolean isAmazon = false;
    /**
     * Message codes for thisHandler. Other threads post them to MsgHandler() so that the view work
     * runs on the main looper.
     */
    public static final int MSG_SHOW_EDIT_TEXT = 1;
    public static final int MSG_DELETE_EDIT_TEXT = 2;
    public static final int MSG_SHOW_WEB_VIEW = 3;
    public static final int MSG_PLAY_VIDEO = 4;
    public static final int MSG_GLVIEW_INITIALIZED = 5;
    public static final int MSG_EXIT_GAME = 6;

    /**
     * The permission code is checked in onRequestPermissionsResult; the three picture codes route
     * results in onActivityResult.
     */
    public static final int ACTIVITY_REQUEST_PERMISSION = 1001;
    private static final int ACTIVITY_TAKE_PICTURE_FROM_CAMERA = 100;
    private static final int ACTIVITY_SELECT_PICTURE_FROM_ALBUM = 101;
    private static final int ACTIVITY_CUT_PICTURE = 102;

    /**
     * Starts true, and ShowGameView clears it during onCreate. onPause exits only while it is
     * still set, and GotoCrossPromoScene reads it to choose between an in-layout view and a
     * separate activity.
     */
    private boolean exitOnPause = true;
    /**
     * True while the album picker or the camera app is open, so onStop does not exit the game
     * while it covers it. Cleared on the album picker's result and in onResume.
     */
    boolean waitingSelectPictureFromAlbum = false;

    /**
     * At most one square camera view is in the layout; CreateSquareCameraViewUI closes and
     * replaces any previous one.
     */
    DDMSquareCameraView mSquareCameraView = null;
    /**
     * File the camera app is told to write into; onActivityResult hands it to the crop step.
     */
    String mCapturedPicturePath;
    /**
     * Destination file and size recorded by CapturePicture, read later by onActivityResult and
     * CutAndZoomPicture.
     */
    String mTargetPictureSavePath;
    int mTargetPictureWidth, mTargetPictureHeight;
    /**
     * Keys into the game. After use they are reset to -1 (picture keys) or 0 (camera key), and the
     * cancel and camera paths fire only for a positive key.
     */
    int mOnGetPictureFinishedCallbackKey, mOnGetPictureCanceledCallbackKey, mCameraPictureTakenCallbackKey;

    /**
     * Stores the request in fields before switching to the UI thread, because the answer arrives
     * later in onActivityResult, which reads those fields. A new call overwrites any request still
     * pending.
     */
    void CapturePicture(final boolean camera,
                        int width, int height,
                        String savepath,
                        int doneCallbackKey, int cancelCallbackKey) {
        mTargetPictureSavePath = savepath;
        mTargetPictureWidth = width;
        mTargetPictureHeight = height;
        mOnGetPictureFinishedCallbackKey = doneCallbackKey;
        mOnGetPictureCanceledCallbackKey = cancelCallbackKey;
        this.runOnUiThread(new Runnable() {
            public void run() {
                CapturePictureUI(camera);
            }
        });
    }

    /**
     * Runs on the UI thread. An album pick returns under ACTIVITY_SELECT_PICTURE_FROM_ALBUM. A
     * camera shot is written to capturedTmp.jpg and then goes to cropping.
     */
    void CapturePictureUI(boolean captureFromCamera) {
        if (!captureFromCamera) {
            waitingSelectPictureFromAlbum = true;
            // keySupportPick starts at 0, so ACTION_PICK is tried first. If starting it throws, 1
            // is saved, and the ACTION_GET_CONTENT chooser is used instead, now and on later calls.
            if (preference.getInt("keySupportPick", 0) == 0) {
                try {
                    Intent mediaChooser = new Intent(Intent.ACTION_PICK);
                    mediaChooser.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(mediaChooser, ACTIVITY_SELECT_PICTURE_FROM_ALBUM);
                } catch (Exception e) {
                    preference.saveInt("keySupportPick", 1);
                    // After 1 is saved, the recursive call takes the ACTION_GET_CONTENT branch, so
                    // this retries only once.
                    CapturePictureUI(false);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    startActivityForResult(Intent.createChooser(intent, "Select a picture"), ACTIVITY_SELECT_PICTURE_FROM_ALBUM);
                } catch (Exception e) {
                    ShowShortToast("Can't browse a picture");
                    // Ends the wait as a cancelled pick would.
                    onActivityResult(ACTIVITY_SELECT_PICTURE_FROM_ALBUM, RESULT_CANCELED, null);
                }
            }
        } else {
            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // Built from mExternalAppFolder, which only MakeSureExternalAppFolder sets, and only
            // when useExternalStorage returns true.
            mCapturedPicturePath = mExternalAppFolder + File.separator + "capturedTmp.jpg";
            // Set for the camera too, so onStop keeps the process alive while the camera app
            // covers the game. onActivityResult clears it only for the album code, so here it
            // stays set until onResume.
            waitingSelectPictureFromAlbum = true;
            File tempFile = new File(mCapturedPicturePath);
            try {
                // The empty file is created first so that its file URI can be passed as
                // EXTRA_OUTPUT; a failure here is only logged.
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(tempFile));
            startActivityForResult(intent, ACTIVITY_TAKE_PICTURE_FROM_CAMERA);
        }
    }

    /**
     * Decodes an image file with an integer sample size chosen against a 2048-pixel limit and
     * turns it upright from its EXIF orientation. It returns null if the bounds pass finds no
     * width or if anything throws. The first pass with inJustDecodeBounds only reads the size.
     */
    Bitmap decodeBitmap(String path) {
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        Bitmap theBitmap = null;

        try {
            theBitmap = BitmapFactory.decodeFile(path,
                    decodeOptions);
            if (decodeOptions.outWidth == 0) {
                return null;
            }
            int maxWidth = 2048;
            int maxHeight = 2048;
            float widthRatio = (float) decodeOptions.outWidth / (float) maxWidth;
            float heightRatio = (float) decodeOptions.outHeight
                    / (float) maxHeight;
            float theDesiredScale = Math.max(widthRatio, heightRatio);

            decodeOptions.inJustDecodeBounds = false;
            // Example: a 4000x3000 photo gives ratios 1.95 and 1.46, a scale of 1.95, and a sample
            // size of (int)2.45 = 2. Adding 0.5 rounds to the nearest value, so a 2800-wide image
            // (ratio 1.37) keeps size 1, and the floor of 1 never enlarges small images.
            decodeOptions.inSampleSize = (int) Math.max(theDesiredScale + 0.5f, 1.0f);
            theBitmap = BitmapFactory.decodeFile(path, decodeOptions);
            ExifInterface exif = new ExifInterface(path);
            // The orientation comes from the same file's EXIF tags. An image without the tag
            // counts as normal and is returned unrotated, and the mirrored orientations fall
            // through with no rotation.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int rotate = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // Rotating by 90 or 270 swaps width and height. Only the rotated copy is returned,
                // so the source is recycled.
                Bitmap rotated = Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), matrix, true);
                theBitmap.recycle();
                return rotated;
            }
            return theBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    //下面的代码要做很多用户输入需要的错误控制
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the three picture request codes are handled here; every other result goes to the
        // superclass.
        if (ACTIVITY_TAKE_PICTURE_FROM_CAMERA == requestCode ||
                ACTIVITY_SELECT_PICTURE_FROM_ALBUM == requestCode ||
                ACTIVITY_CUT_PICTURE == requestCode) {
            if (ACTIVITY_SELECT_PICTURE_FROM_ALBUM == requestCode) {
                // Only the album code clears the flag here; for the camera and crop codes it stays
                // set until onResume.
                waitingSelectPictureFromAlbum = false;
            }
            // Any result other than RESULT_OK counts as a cancel. The cancel key fires at most
            // once and is then spent.
            if (resultCode != RESULT_OK) {
                if (mOnGetPictureCanceledCallbackKey > 0) {
                    mGLView.DoCallBack(mOnGetPictureCanceledCallbackKey);
                    mOnGetPictureCanceledCallbackKey = -1;
                }
            } else {
                // Fixed temporary file the crop activity writes to; the crop case moves it to the
                // target path.
                String cropedPicturePath = mExternalAppFolder + File.separator + "cropedTmp.jpg";
                switch (requestCode) {
                    case ACTIVITY_TAKE_PICTURE_FROM_CAMERA:
                        // A camera result is not decoded here. The captured file goes to cropping,
                        // which either reports back under ACTIVITY_CUT_PICTURE or calls the game
                        // directly.
                        CutAndZoomPicture(Uri.fromFile(new File(mCapturedPicturePath)),
                                cropedPicturePath,
                                mTargetPictureWidth,
                                mTargetPictureHeight);
                        break;
                    case ACTIVITY_SELECT_PICTURE_FROM_ALBUM:
                        // The returned URI is tried in turn as a plain file path, through column 1
                        // of an unprojected query, through the DATA column loaded by a
                        // CursorLoader, and finally through MediaStore opening the stream. Each
                        // step runs only while the bitmap is still null, and each step's
                        // exceptions only leave it null.
                        Uri uri = data.getData();
                        String[] filePathColumn;
                        Bitmap theBitmap = decodeBitmap(uri.getPath());

                        if (theBitmap == null) {
                            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                                cursor.moveToFirst();
                                theBitmap = decodeBitmap(cursor.getString(1));
                            } catch (Exception ex) {
                                theBitmap = null;
                            }
                        }

                        if (theBitmap == null) {
                            Cursor cursor = null;
                            try {
                                filePathColumn = new String[]{MediaStore.Images.Media.DATA};
                                CursorLoader cursorLoader = new CursorLoader(
                                        this,
                                        uri, filePathColumn, null, null, null);
                                // Calling loadInBackground directly runs the query on this thread.
                                cursor = cursorLoader.loadInBackground();
                                int column_index = cursor
                                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                cursor.moveToFirst();
                                String path = cursor.getString(column_index);
                                cursor.close();
                                theBitmap = decodeBitmap(path);
                            } catch (Exception ex) {
                                if (cursor != null)
                                    cursor.close();
                                theBitmap = null;
                            }
                        }

                        if (theBitmap == null) {
                            try {
                                // Last resort: opens the URI through the content resolver and
                                // decodes it without decodeBitmap's sample-size limit or EXIF
                                // rotation.
                                theBitmap = MediaStore.Images.Media.getBitmap(sInstance.getContentResolver(), uri);
                            } catch (Exception e) {
                                e.printStackTrace();
                                theBitmap = null;
                            }
                        }

                        if (theBitmap != null) {
                            try {
                                // ScaleImage may hand back the same object, so the source is
                                // recycled only when a different bitmap comes back.
                                Bitmap tmpBitmap = DDMCommon.ScaleImage(theBitmap, mTargetPictureWidth);
                                if (tmpBitmap != theBitmap) {
                                    theBitmap.recycle();
                                    theBitmap = tmpBitmap;
                                }
                            } catch (Exception e) {
                                theBitmap = null;
                            }
                        }

                        // The finished key fires only after the image has been saved to
                        // mTargetPictureSavePath; if every decode step failed, the cancel key
                        // fires instead.
                        if (theBitmap != null) {
                            DDMCommon.SaveImage(theBitmap, mTargetPictureSavePath);
                            theBitmap.recycle();
                            mGLView.DoCallBack(mOnGetPictureFinishedCallbackKey);
                        } else {
                            mGLView.DoCallBack(mOnGetPictureCanceledCallbackKey);
                        }
                        // Both keys are spent so that a later result cannot fire them again.
                        mOnGetPictureFinishedCallbackKey = -1;
                        mOnGetPictureCanceledCallbackKey = -1;
                        break;
                    case ACTIVITY_CUT_PICTURE:
                        // The crop activity wrote cropedTmp.jpg, and moving it to the target path
                        // completes the request before the game is told.
                        DDMCommon.MoveFile(cropedPicturePath, mTargetPictureSavePath);
                        mGLView.DoCallBack(mOnGetPictureFinishedCallbackKey);
                        break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks the system crop activity for a square crop of width x height, written to
     * textExportPath. return-data false makes it write the file instead of returning the bitmap in
     * the intent. If starting the intent throws, the picture is cropped and scaled in-process, and
     * the finished callback fires at once, or the cancel callback when the picture cannot be read.
     */
    void CutAndZoomPicture(Uri thePictureURI,
                           String textExportPath,
                           int width,
                           int height) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(thePictureURI, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            File theExportFile = new File(textExportPath);
            // The export file must exist before its URI is passed as EXTRA_OUTPUT; a creation
            // failure is only logged.
            if (!theExportFile.exists()) {
                try {
                    theExportFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(theExportFile));
            startActivityForResult(intent, ACTIVITY_CUT_PICTURE);
        } catch (Exception e) {
            // Uses the same path-then-column-1 lookup as the album case, but with a plain decode
            // that has no sample size or rotation. The fallback uses the target fields rather than
            // the width and height parameters.
            Bitmap bitmap = BitmapFactory.decodeFile(thePictureURI.getPath());
            if (bitmap == null) {
                try (Cursor cursor = getContentResolver().query(thePictureURI, null, null, null, null)) {
                    cursor.moveToFirst();
                    bitmap = BitmapFactory.decodeFile(cursor.getString(1));
                } catch (Exception ex) {
                }
            }
            if (bitmap != null) {
                DDMCommon.CropAndZoomImage(bitmap, mTargetPictureSavePath, mTargetPictureWidth, mTargetPictureHeight);
                mGLView.DoCallBack(mOnGetPictureFinishedCallbackKey);
            } else {
                mGLView.DoCallBack(mOnGetPictureCanceledCallbackKey);
            }
            mOnGetPictureFinishedCallbackKey = -1;
            mOnGetPictureCanceledCallbackKey = -1;
        }
    }

    /**
     * Must run on the UI thread; CreateSquareCameraView is the wrapper for other threads. Adding
     * at index 1 puts the camera just above the first child, the game view added in onCreate, and
     * below every other child.
     */
    void CreateSquareCameraViewUI(final boolean frontCamera,
                                  int[] buttonKeys,
                                  String[] buttonTexts,
                                  int[] buttonSizes,
                                  int[] buttonColors) {
        // The old view is closed and its container removed before a new one is built, so the
        // layout holds a single camera view.
        if (mSquareCameraView != null) {
            mSquareCameraView.Close();
            absLayout.removeView(mSquareCameraView.GetContainer());
        }
        mSquareCameraView = new DDMSquareCameraView(this, frontCamera, buttonKeys, buttonTexts, buttonSizes, buttonColors,
                mScaleOfGame, xOffOfGame, yOffOfGame);
        AbsoluteLayout.LayoutParams mParams = new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        absLayout.addView(mSquareCameraView.GetContainer(), 1, mParams);
    }

    void CreateSquareCameraView(final boolean frontCamera,
                                final int[] buttonKeys,
                                final String[] buttonTexts,
                                final int[] buttonSizes,
                                final int[] buttonColors) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                CreateSquareCameraViewUI(frontCamera, buttonKeys, buttonTexts, buttonSizes, buttonColors);
            }
        });
    }

    /**
     * Does nothing when no camera view exists, so it can be called more than once.
     */
    void DestroyCameraViewUI() {
        if (mSquareCameraView != null) {
            mSquareCameraView.Close();
            absLayout.removeView(mSquareCameraView.GetContainer());
            mSquareCameraView = null;
        }
    }

    void DestroyCameraView() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                DestroyCameraViewUI();
            }
        });
    }

    /**
     * Runs on the caller's thread and needs a camera view to exist. The key is stored in a field,
     * fired once by the listener and then zeroed; a newer call overwrites a key that has not
     * fired. The width is scaled with rounding (300 units at scale 1.5 gives 450), while squareH
     * is passed unscaled.
     */
    void TakeCurrentPicture(String savePath, int callbackKey, boolean squareCrop, int squareW, int squareH) {
        mCameraPictureTakenCallbackKey = callbackKey;
        DDMTextureCameraView cameraView = mSquareCameraView.GetCameraView();
        cameraView.TakePicture(savePath, new DDMTextureCameraView.DDMTextureCameraViewListener() {
            @Override
            public void OnPictureTacken() {
                if (mCameraPictureTakenCallbackKey > 0) {
                    mGLView.DoCallBack(mCameraPictureTakenCallbackKey);
                    mCameraPictureTakenCallbackKey = 0;
                }
            }
        }, squareH, (int) (mScaleOfGame * squareW + 0.5));
    }

    /**
     * Both camera queries need a camera view to exist; unlike SwitchCamera, they neither check for
     * null nor switch threads.
     */
    boolean IsFrontCamera() {
        return mSquareCameraView.GetCameraView().IsFrontCamera();
    }

    boolean IsBackCamera() {
        return mSquareCameraView.GetCameraView().IsBackCamera();
    }

    /**
     * Posted to the UI thread and ignored when no camera view exists.
     */
    void SwitchCamera() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (mSquareCameraView != null) {
                    mSquareCameraView.GetCameraView().SwitchCamera();
                }
            }
        });
    }

    void StartWavRecorder(String path) {
        WavAudioRecorder.StartRecord(path);
    }

    void StopWavRecorder() {
        WavAudioRecorder.StopRecord();
    }

    /**
     * Returns null until ShowGameView has created the game view.
     */
    DDMRenderer Render() {
        if (mGLView != null) {
            return mGLView.Render();
        }
        return null;
    }

    /**
     * Called from mReceiver once OnInitialized has registered it. The download manager is told of
     * every change, the game only once its view exists.
     */
    private void OnNetworkStatusChanged(boolean isConnected, String typeName) {
        downloadManager.OnNetworkStatusChanged(isConnected, typeName);
        if (mGLView != null) {
            mGLView.OnNetworkStatusChanged(isConnected, typeName);
        }
    }

    /**
     * True only for device type 3 as computed in onCreate.
     */
    public boolean IsIphone5() {
        return deviceType == 3;
    }

    public int GetDeviceType() {
        return deviceType;
    }

    /**
     * Downloads go under the app's internal files directory, whatever useExternalStorage returns.
     */
    String GetDownloadFolder() {
        return this.getFilesDir().getPath() + File.separator + "Downloads";
    }

    /**
     * Builds the dialog directly, so it must run on the UI thread; Alert is the wrapper for other
     * threads.
     */
    void alert(String title, String mymessage) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(mymessage)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("Okay", null)
                .create().show();
    }

    public void Alert(final String title, final String message) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                alert(title, message);
            }
        });
    }

    /**
     * Opens a chooser of mailto handlers with the subject, the body rendered from HTML, and the
     * file at theAttachmentPath attached as a file URI.
     */
    public void SendEmail(final String theSubJect,
                          final String theText,
                          final String theFromAddress,
                          final String theAttachmentPath,
                          final int theAttachExportCallBackKey) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, theSubJect);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(theText));
        emailIntent.putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(new File(theAttachmentPath)));
        startActivity(Intent.createChooser(emailIntent,
                "Please choose the email senter"));
    }

    /**
     * Needs the game view to exist; passes the success flag through with the key.
     */
    void DoCallback(final int callbackKey, final boolean success) {

        mGLView.DoCallBack(callbackKey, success);
    }

    /**
     * Sizes the game area from the screen size and device type, centres it with the offsets, and
     * adds the GL view as the layout's first child. Example: a 1920x1080 landscape screen whose
     * scaled game area is 1800x1080 gets xOffOfGame 60 and yOffOfGame 0.
     */
    void ShowGameView() {
        Point size = new Point();
        GetScreenSize(size);

        int game_w, game_h;
        if (IsPortrait()) {
            // In portrait the screen axes are passed swapped, so DeviceResolutionManager receives
            // y before x, and the game height comes from GetScaledWidth.
            mScaleOfGame = DeviceResolutionManager.GetScaleForType(size.y, size.x, deviceType);
            game_h = DeviceResolutionManager.GetScaledWidth(size.y, deviceType, mScaleOfGame);
            game_w = DeviceResolutionManager.GetScaledHeight(size.x, deviceType, mScaleOfGame);
            xOffOfGame = (size.x - game_w) / 2;
            yOffOfGame = (size.y - game_h) / 2;
        } else {
            mScaleOfGame = DeviceResolutionManager.GetScaleForType(size.x, size.y, deviceType);
            game_w = DeviceResolutionManager.GetScaledWidth(size.x, deviceType, mScaleOfGame);
            game_h = DeviceResolutionManager.GetScaledHeight(size.y, deviceType, mScaleOfGame);
            xOffOfGame = (size.x - game_w) / 2;
            yOffOfGame = (size.y - game_h) / 2;
        }

        mGLView = new DDMGLSurfaceView(getBaseContext(), this);
        mGLView.setBackgroundColor(Color.TRANSPARENT); //使透明的显示况下可使surfaceview为透明
        // Keeps the EGL context through pauses, so GL resources do not have to be rebuilt on
        // resume.
        mGLView.setPreserveEGLContextOnPause(true);

        // From here on, a pause no longer exits; onStop, onDestroy and explicit exits still can.
        exitOnPause = false;

        Log.w("onCreate", "onCreate");
        AbsoluteLayout.LayoutParams mParams = new AbsoluteLayout.LayoutParams(
                game_w,
                game_h, xOffOfGame, yOffOfGame);
        absLayout.addView(mGLView, mParams);
    }

    /**
     * Reached on the UI thread through MSG_SHOW_WEB_VIEW. Each call creates a new manager, fills
     * the layout with its view and brings it to the front; without a connection it only shows an
     * alert.
     */
    public void ShowWebView(String url, String pageTitle) {
        if (NetworkManager.isConnect(DDMActivity.this)) {
            AbsoluteLayout.LayoutParams mParams = new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
            webViewManager = new WebViewManager(url, pageTitle, this);
            absLayout.addView(webViewManager.GetRootContainer(), mParams);
            absLayout.bringChildToFront(webViewManager.GetRootContainer());
        } else {
            showAlertDialog("No Internet Connection", "Come check us out again when you have internet!");
        }
    }

    int VideoFinishCallBackKey = 0;

    public void ShowVideoView(String videoURL, int key, boolean immediately) {
        if ((!videoURL.contains("http://")) || NetworkManager.isConnect(DDMActivity.this)) {
            AbsoluteLayout.LayoutParams mParams = new AbsoluteLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
            videoViewManager = new VideoViewManager(videoURL, this, immediately);
            absLayout.addView(videoViewManager.GetRootContainer(), mParams);
            absLayout.bringChildToFront(videoViewManager.GetRootContainer());
            if (mGLView != null) {
                // Game touches stay blocked until OnVideoFinished unblocks them.
                mGLView.blockTouches();
            }
        } else {
            showAlertDialog("No Internet Connection", "Come check us out again when you have internet!");
        }
        // Fired and cleared by OnVideoFinished; 0 means no callback.
        VideoFinishCallBackKey = key;
    }

    /**
     * Adds the image only when none is shown, so repeated calls leave a single waiting view.
     */
    void showWaitingView() {
        if (mWaitingView != null) {
            return;
        }
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.waiting_screen);
        mWaitingView = iv;
        AbsoluteLayout.LayoutParams mParams = new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        absLayout.addView(mWaitingView, mParams);
    }

    void hideWaitingView() {
        if (mWaitingView != null) {
            DeleteSubView(mWaitingView);
            mWaitingView = null;
        }
    }

    void showAlertDialog(String title, String mymessage) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(mymessage)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton("Okay", null)
                .create().show();
    }

    /**
     * Plays with no finish key and with immediately false; onCreate uses it for the loading video.
     */
    public void ShowVideoView(String videoURL) {
        ShowVideoView(videoURL, 0, false);
    }

    /**
     * On API 23 and above, the check is posted 100 ms later on the layout's queue. Older versions
     * grant permissions at install time, so the folder is prepared at once.
     */
    public void RequestAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            absLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkPermissions();
                }
            }, 100);
        } else {
            MakeSureExternalAppFolder();
        }
    }

    /**
     * The default asks for nothing, in which case checkPermissions returns at once without
     * preparing the external folder.
     */
    public String[] getRequiredPermissions() {
        return new String[]{};
    }

    /**
     * Requests only the permissions that are not yet granted, and the answer arrives in
     * onRequestPermissionsResult. When all are already granted, it prepares the folder directly.
     */
    void checkPermissions() {
        String[] requiredPermissions = getRequiredPermissions();
        if (requiredPermissions == null || requiredPermissions.length == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> allPermissions = new ArrayList<String>();
            for (String permission : requiredPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    allPermissions.add(permission);
                }
            }
            if (allPermissions.size() > 0) {
                String[] needed = new String[allPermissions.size()];
                allPermissions.toArray(needed);
                requestPermissions(needed, ACTIVITY_REQUEST_PERMISSION);
            } else {
                MakeSureExternalAppFolder();
            }
        } else {
            MakeSureExternalAppFolder();
        }
    }

    public String mExternalAppFolder;

    /**
     * Leaves mExternalAppFolder null when useExternalStorage returns false; the camera and crop
     * paths build file names from it.
     */
    public void MakeSureExternalAppFolder() {
        if (useExternalStorage()) {
            mExternalAppFolder = DDMCommon.CreateExternalAppFolder(getString(R.string.app_name));
        }
    }

    /**
     * A Toast needs a looper thread, so this is called from the UI thread.
     */
    public void ShowShortToast(String toast) {
        Toast dialog = Toast.makeText(this, toast,
                Toast.LENGTH_SHORT);
        dialog.setGravity(Gravity.CENTER, 0, 0);
        dialog.show();
    }

    /**
     * Re-checks every required permission instead of reading grantResults, so permissions granted
     * earlier also count. If any is missing, a dialog that cannot be dismissed offers to ask again
     * or to quit; if all are granted, the folder is prepared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode != ACTIVITY_REQUEST_PERMISSION) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] requiredPermissions = getRequiredPermissions();
            ArrayList<String> allPermissions = new ArrayList<String>();
            for (String permission : requiredPermissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    allPermissions.add(permission);
                }
            }
            if (allPermissions.size() > 0) { //某个权限没有被允许，显示一个让用户决定的对话框
                String[] items = {"Try again!", "Quit"};
                AlertDialog dlg = new AlertDialog.Builder(this)
                        .setTitle("Please allow all those permissions")
                        .setIcon(R.drawable.ic_launcher)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    checkPermissions();
                                } else if (which == 1) {
                                    // ExitGame runs from the layout's queue 1 ms later, not inside
                                    // the click handler.
                                    absLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ExitGame();
                                        }
                                    }, 1);
                                }
                            }
                        }).create();
                dlg.setCanceledOnTouchOutside(false);
                dlg.setCancelable(false);
                dlg.show();
            } else {
                MakeSureExternalAppFolder();
            }
        }
    }

    /**
     * Ends whatever video is shown. It removes the video's view, advances startup counting, fires
     * the stored finish key once and unblocks game touches. The immersive flags are applied now
     * and again half a second later.
     */
    public void OnVideoFinished() {
        hideSystemUI();
        absLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSystemUI();
            }
        }, 500);
        if (videoViewManager != null) {
            DeleteSubView(videoViewManager.GetRootContainer());
            videoViewManager = null;
            // If the video ends first, the count becomes 1 and the waiting image appears. If the
            // game reported ready first, this is the second event and OnInitialized runs.
            initializeCount++;
            if (initializeCount == 2) {
                OnInitialized();
            } else if (initializeCount == 1) {
                showWaitingView();
            }
            if (VideoFinishCallBackKey != 0) {
                mGLView.DoCallBack(VideoFinishCallBackKey);
                VideoFinishCallBackKey = 0;
            }
            videoViewManager = null;
            if (mGLView != null) {
                mGLView.unblockTouches();
            }
        } else {
            Log.e("DDMAcivity", "no video finish error");
        }
    }

    /**
     * True once both startup events have happened.
     */
    public boolean Initialized() {
        return initializeCount >= 2;
    }

    public void OnWebViewClose() {
        if (webViewManager != null) {
            DeleteSubView(webViewManager.GetRootContainer());
            webViewManager = null;
        }
    }

    /**
     * With frequency 5, the prompt comes when the stored count is 0, 5, 10 and so on; a stored -2
     * stops it for good.
     */
    static final int kRateItFrequency = 5;
    static final int rateItFinishMagic = -2;

    /**
     * Example: a stored count of 7 is saved as 8 with no dialog. A stored 10 is saved as 11 and,
     * when online, shows the dialog. The count goes up even when offline. Yes and don't-ask both
     * store -2, and remind-me-later keeps the raised count.
     */
    void DoRate() {
        int count = preference.getRateIt();
        if (count == rateItFinishMagic) {
            return;
        }
        preference.saveRateIt(count + 1);

        if (count % kRateItFrequency == 0) {
            if (!NetworkManager.isConnect(this)) {
                return;
            }
            String[] items = {"Yes, rate it!", "Don't ask again", "Remind me later"};
            new AlertDialog.Builder(this).setTitle("Enjoying " + GetAppFullName() + "?")
                    .setIcon(R.drawable.ic_launcher)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                preference.saveRateIt(rateItFinishMagic);
                            } else if (which == 0) {
                                preference.saveRateIt(rateItFinishMagic);
                                doRateApp(getPackageName());
                            }
                        }

                    }).create().show();
        }
    }

    protected void doRateApp(String packageName) {
        OpenAppInStore(packageName);
    }

    /**
     * Runs once startup completes. It starts listening for connectivity changes, may ask for a
     * rating when the stored use count before this launch is above 1, counts this launch, and
     * removes the waiting image.
     */
    public void OnInitialized() {
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(mReceiver, intFilter);

        if (preference.getUseCount() > 1) {
            DoRate();
        }
        preference.saveUseCount(preference.getUseCount() + 1);

        hideWaitingView();
    }

    /**
     * Pairs with OnVideoFinished: whichever of the two brings the count to exactly 2 calls
     * OnInitialized.
     */
    public void OnGameInitialized() {
        initializeCount++;
        if (initializeCount == 2) {
            OnInitialized();
        }
    }

    public abstract String GetAppId();

    public abstract String GetAppFullName();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    static {
        // Runs when the class is first loaded. A failure to load fmod is swallowed, but a failure
        // to load Framework propagates and stops class initialization.
        try {
            System.loadLibrary("fmod");
        } catch (Throwable e) {

        }

        System.loadLibrary("Framework");
    }

    protected List<String> GetMustHaveResources() {
        return null;
    }

    /**
     * The default false leaves mExternalAppFolder unset.
     */
    protected boolean useExternalStorage() {
        return false;
    }

    /**
     * On API 19 and above, fills size with the real display size. When height divided by width is
     * at least 1.8, the height is replaced by a shorter value. A landscape size such as 2340x1080
     * has ratio 0.46 and is kept as it is.
     */
    @SuppressLint("NewApi")
    void GetScreenSize(Point size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindowManager().getDefaultDisplay().getRealSize(size);
            float ratio = (float) size.y / (float) size.x;
            if (ratio >= 1.8) {
                // The layout width is used when it is more than half the real height. During
                // onCreate the layout is not yet measured, so its width is 0 and the usable
                // display size below decides.
                int absWidth = absLayout.getWidth();
                if (absWidth > size.y / 2) {
                    size.y = absWidth;
                } else {
                    Point tmp = new Point();
                    getWindowManager().getDefaultDisplay().getSize(tmp);
                    // Only a usable height shorter than the real one changes anything. Example:
                    // real 1080x2340 with usable 2200 gives 2200/1080 = 2.04, so 2200 is used.
                    if (tmp.y < size.y) {
                        float rr = (float) tmp.y / (float) size.x;
                        if (rr >= 1.775) {
                            size.y = tmp.y;
                        } else {
                            // Adding 0.99 before truncating rounds up: a width of 1001 gives
                            // 1776.775 + 0.99, which is stored as 1777.
                            size.y = (int) (size.x * 1.775 + 0.99); //进一法
                        }
                    }
                }
            }
            return;
        } else {
            // Before API 19, the display metrics are used instead of the real size.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
        }
    }

    /**
     * Re-hides the system bars whenever focus returns, for example after a dialog closes, except
     * while a video is on screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && videoViewManager == null) {
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY needs API 19 (KITKAT).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            absLayout.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
        }
    }

    /**
     * Order matters. The window feature must be requested before setContentView. absLayout and the
     * preference store must exist before hideSystemUI and GetScreenSize use them, and deviceType
     * must be known before ShowGameView scales by it. The game view is added before the video, so
     * the video lies above it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        sInstance = this;
        preference = new PreferenceState(this);
        absLayout = new AbsoluteLayout(this);
        absLayout.setBackgroundColor(Color.BLACK);
        hideSystemUI();
        downloadManager = new DownloadManager(ConfigHelper.getConfigUrl(), GetDownloadFolder(), null);
        Point size = new Point();
        GetScreenSize(size);
        if (IsPortrait()) {
            deviceType = DeviceResolutionManager.FindDeviceType(size.y, size.x);
        } else {
            deviceType = DeviceResolutionManager.FindDeviceType(size.x, size.y);
        }
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(absLayout, mParams);
        ShowGameView();
        // Device types 2 and 4 get one loading video and all others get the other; when it ends,
        // OnVideoFinished starts the startup count.
        ShowVideoView( (deviceType == 2 || deviceType == 4) ? "loading-ipad.mp4" : "Loading-ip5.mp4" );
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC); //控制音量
    }

    /**
     * Removes the promo view and resumes the renderer that GotoCrossPromoScene paused.
     */
    void exitCrossPromoScene() {
        if (mCrossPromoScene != null) {
            absLayout.removeView(mCrossPromoScene);
            mCrossPromoScene = null;
            mGLView.mRenderer.onResume();
        }
    }

    /**
     * Back key order: web view history, then closing the web view, the cross-promo view, an active
     * video (stopped and handled as if it had ended), a DDMWebDialog on top of the layout, the
     * game's own handler, and exit only when no game view exists. Every back press is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webViewManager != null) {
                    if (webViewManager.GetWebView().canGoBack()) {
                        webViewManager.GetWebView().goBack();
                    } else {
                        OnWebViewClose();
                    }
                } else {
                    if (mCrossPromoScene != null) {
                        exitCrossPromoScene();
                    } else if (videoViewManager != null) {
                        videoViewManager.stop();
                        OnVideoFinished();
                    } else {
                        if (absLayout.getChildCount() > 0 && absLayout.getChildAt(absLayout.getChildCount() - 1) instanceof DDMWebDialog) {
                            ((DDMWebDialog) absLayout.getChildAt(absLayout.getChildCount() - 1)).closeDlg();
                            return true;
                        }
                        if (mGLView != null) {
                            mGLView.OnBackKey();
                        } else {
                            ExitGame();
                        }
                    }
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Registered in OnInitialized. A null or unavailable active network is reported as
     * disconnected with a null type name, and exceptions from the query are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d("mark", "changed");
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                try {
                    NetworkInfo mNetworkInfo = connectivityManager
                            .getActiveNetworkInfo();
                    if (mNetworkInfo != null) {
                        if (mNetworkInfo.isAvailable()) {
                            String name = mNetworkInfo.getTypeName();
                            OnNetworkStatusChanged(true, name);
                        } else
                            OnNetworkStatusChanged(false, null);

                    } else
                        OnNetworkStatusChanged(false, null);
                } catch (Exception e) {
                }
            }
        }
    };

    CrossPromoView mCrossPromoScene = null;

    /**
     * Runs on the main looper through MSG_SHOW_EDIT_TEXT. Game units become pixels: x 100 and w
     * 200 at scale 1.5 with xOffOfGame 60 give left 210 and width 300. The text size is half the
     * pixel height.
     */
    public EditText ShowEditText(final SHOW_EDIT_TEXT_PARAMS params) {
        final EditText editText = new EditText(this);
        editText.setText(params.hint);
        editText.setVisibility(View.VISIBLE);
        editText.setSingleLine();
        editText.setBackgroundColor(Color.TRANSPARENT);

        int w = (int) (params.w * mScaleOfGame);
        int h = (int) (params.h * mScaleOfGame);
        int x = (int) (params.x * mScaleOfGame) + xOffOfGame;
        int y = (int) (params.y * mScaleOfGame) + yOffOfGame;
        // The hint is shown in italics through Html markup whenever the box is empty.
        editText.setHint(Html.fromHtml("<i>" + params.hint + "</i>"));
        editText.setText(params.text);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (h / 2));

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE); //单行回车显示为DONE
        editText.setGravity(params.gravity);

        // A maxLength of 0 or less means no length limit.
        if (params.maxLength > 0)
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(params.maxLength)});

        editText.setPadding((int) (6 * mScaleOfGame), 0, (int) (6 * mScaleOfGame), 0);

        //设置自定义的字体
        if (params.font != null && !params.font.isEmpty()) {
            Typeface tf = Typeface.createFromAsset(getAssets(), params.font);
            editText.setTypeface(tf);
        }

        // On Done, the trimmed text is stored on the renderer before the done callback fires, so
        // the game can read it inside the callback. Returning false leaves the action unconsumed.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mGLView.mRenderer.textContent = GetInputBoxText();
                    mGLView.DoCallBack(params.callbackDone);
                }
                return false;
            }
        });


        AbsoluteLayout.LayoutParams mParams = new AbsoluteLayout.LayoutParams(w,
                h, x, y);
        // Index 1 puts the box just above the first child, the game view.
        absLayout.addView(editText, 1, mParams);

        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        return editText;
    }

    /**
     * Runs on the UI thread and needs an edit box; hiding the keyboard also restores immersive
     * mode.
     */
    void ShowKeyboard(final boolean show) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (inputBox != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (show) {
                        imm.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
                    } else {
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                        hideSystemUI();
                    }
                }
            }
        });
    }

    protected IVideoRecord CreateVideoRecord() {
        return null;
    }

    public void SetTextEditColor(final int color) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (inputBox != null) {
                    inputBox.setTextColor(color);
                }
            }
        });

    }

    /**
     * fontSize is in game units and is scaled to pixels, so 20 at scale 1.5 becomes 30 px. Bold or
     * normal style is applied on top of the current typeface.
     */
    public void SetTextEditFont(final int fontSize, final boolean bold) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (inputBox != null) {
                    int size = (int) (fontSize * mScaleOfGame);
                    inputBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    inputBox.setTypeface(Typeface.create(inputBox.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
                }
            }
        });
    }

    /**
     * Removes any child of the root layout; the video, web, waiting and edit views all leave
     * through here.
     */
    public void DeleteSubView(View view) {
        absLayout.removeView(view);
    }

    public void SetTextEditVisibile(final boolean visible) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (inputBox != null) {
                    inputBox.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // The GL view pauses with the activity. ShowGameView clears exitOnPause during onCreate,
        // so the exit below applies only if that has not happened.
        super.onPause();
        Log.w("onPause", "onPause");
        if (mGLView != null)
            mGLView.onPause();

        if (exitOnPause) {
            ExitGame();
        }
    }

    @Override
    protected void onDestroy() {
        // Ends the process through ExitGame whenever the activity is destroyed.
        super.onDestroy();
        ExitGame();
    }

    /**
     * Reached through MSG_EXIT_GAME. It calls the superclass pause and stop directly, then this
     * class's onDestroy, which ends the process.
     */
    public void RequestExit() {
        super.onPause();
        super.onStop();
        onDestroy();
    }

    /**
     * Lets the game view run its exit work, finishes the activity, then ends the process with
     * System.exit, so nothing after this call runs. The thread policy set first detects only
     * network access on this thread.
     */
    public void ExitGame() {
        Log.w("ExitGame", "ExitGame");
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
        StrictMode.setThreadPolicy(policy);
        if (mGLView != null) {
            mGLView.OnExit();
        }
        this.finish();
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGLView != null)
            mGLView.onResume();
        Log.w("onResume", "onResume");
        // Coming back to the foreground means the picker or camera app has closed, so onStop may
        // exit again.
        waitingSelectPictureFromAlbum = false;
    }

    /**
     * The game exits whenever the app goes to the background, except while the album picker or
     * the camera app is open.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("onstop", "onstop");
        if (waitingSelectPictureFromAlbum)
            return;
        if (DDMCommon.isBackground(this))
            ExitGame();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Defaults to landscape; a subclass returning true makes onCreate and ShowGameView swap the
     * screen axes.
     */
    public boolean IsPortrait() {
        return false;
    }

    /**
     * Bound to the main looper, so every message runs on the UI thread whatever thread sent it.
     */
    private final Handler thisHandler = new Handler(
            Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_EDIT_TEXT: {
                    SHOW_EDIT_TEXT_PARAMS params = (SHOW_EDIT_TEXT_PARAMS) msg.obj;
                    inputBox = ShowEditText(params);
                }
                break;
                case MSG_DELETE_EDIT_TEXT:
                    if (inputBox != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before the box leaves the layout, because the
                        // window token is taken from the box.
                        imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
                        DeleteSubView(inputBox);
                        inputBox = null;
                        hideSystemUI();
                    }
                    break;
                case MSG_SHOW_WEB_VIEW: {
                    SHOW_WEB_VIEW_PARAMS params = (SHOW_WEB_VIEW_PARAMS) msg.obj;
                    ShowWebView(params.url, params.pageTitle);
                }
                break;
                case MSG_PLAY_VIDEO: {
                    String url = (String) msg.obj;
                    ShowVideoView(url, msg.arg1, true);
                    break;
                }
                case MSG_GLVIEW_INITIALIZED: {
                    OnGameInitialized();
                    break;
                }
                case MSG_EXIT_GAME: {
                    RequestExit();
                    break;
                }
            }
        }
    };


    /**
     * Returns the trimmed text, or an empty string when no box exists.
     */
    String GetInputBoxText() {
        if (inputBox != null) {
            return inputBox.getText().toString().trim();
        } else {
            return "";
        }
    }

    public Handler MsgHandler() {
        return thisHandler;
    }

    @SuppressWarnings("deprecation")
    public String GetDeviceID() {
        // Falls back to a fixed placeholder when the secure setting returns null.
        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceID == null)
            deviceID = "UnkonwnDevice";
        return deviceID;
    }

    /**
     * Looks up the package theId, then theId with "free" appended, and launches the first launcher
     * activity found. If neither package is installed, it goes to the store search hook; if one is
     * installed but has no launcher activity, nothing happens.
     */
    public void LaunchApp(String theId) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(theId, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            try {
                packageInfo = getPackageManager().getPackageInfo(theId + "free", 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (packageInfo != null) {
            Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
            intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
            intentToResolve.setPackage(packageInfo.packageName);

            List<ResolveInfo> ris = getPackageManager()
                    .queryIntentActivities(intentToResolve, 0);
            Iterator<ResolveInfo> it = ris.iterator();

            if (it.hasNext()) {
                ResolveInfo resolveInfo = it.next();
                if (resolveInfo != null) {
                    final String PACKAGENAME = resolveInfo.activityInfo.packageName;
                    final String CLASSNAME = resolveInfo.activityInfo.name;
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.setComponent(new ComponentName(PACKAGENAME, CLASSNAME));
                    startActivity(i);
                }
            }
        } else {
            SearchAppOnStore(theId);
        }
    }

    protected void SearchAppOnStore(String theId) {
        OpenAppInStore(theId);
    }

    /**
     * Tries the store app's own link scheme first, then the same store's web page, and shows a
     * long toast when neither can be opened. isAmazon picks the store for both links.
     */
    public void OpenAppInStore(String theId) {
        try {
            String theLink = isAmazon ? "amzn://apps/android?p=" : "market://details?id=";
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(theLink + theId)));
        } catch (ActivityNotFoundException anfe) {
            try {
                String theLink = isAmazon ? "http://www.amazon.com/gp/mas/dl/android?p=" : "http://play.google.com/store/apps/details?id=";
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(theLink + theId)));
            } catch (ActivityNotFoundException anf) {
                Toast toast = Toast.makeText(this,
                        "Please go to App Store and search the app",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * When exitOnPause is set, the renderer is paused and the promo view overlays this layout
     * until exitCrossPromoScene removes it. Otherwise a separate CrossPromoActivity is started.
     */
    void GotoCrossPromoScene() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (exitOnPause) {
                    mGLView.mRenderer.onPause();
                    mCrossPromoScene = new CrossPromoView(DDMActivity.this);
                    absLayout.addView(mCrossPromoScene, new AbsoluteLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
                } else {
                    Intent intent = new Intent(DDMActivity.this, CrossPromoActivity.class);
                    startActivity(intent);
                }
            }
        });

    }
}
