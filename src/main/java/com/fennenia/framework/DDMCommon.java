/*
 * Stateless static helpers for cutout height, bitmap scaling, cropping and saving, file moves and
 * stream copies, the app's external folder and a foreground check. The file and picture helpers
 * log their errors and return normally, so a caller learns of a failure only from what is missing
 * on disk. CreateExternalAppFolder reads DDMActivity.sInstance, so the activity must be created
 * before it is called.
 */
package com.fennenia.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Picture, file and app-state helpers shared by the activity and its views.
 */
public class DDMCommon {
    /**
     * Height in px of the display cutout at the top of the activity's window, 0 where there is
     * none.
     */
    public static int getCameraCutoutHeight(Context context) {
        // Cutouts exist from API 28 (P), and the insets come from an activity's window, so older
        // systems and other contexts report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !(context instanceof Activity)) {
            return 0;
        }
        // getRootWindowInsets is null until the decor view is attached, so a call made before the
        // window shows gives 0.
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    /**
     * The picture at the given width, aspect kept; the same Bitmap when it is that wide already.
     */
    public static Bitmap ScaleImage(Bitmap bitmap, int width) {
        if (bitmap.getWidth() == width) {
            return bitmap;
        }
        // Height keeps the aspect, rounded and at least 1: 300x200 scaled to width 150 gives 100,
        // and 1000x1 scaled to width 1 gives 1 rather than 0.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * PNG for a .png path, JPEG otherwise.
     */
    public static void SaveImage(Bitmap bitmap, String path) {
        // Only a .png ending, in any letter case, selects PNG; .jpg, .webp or no extension all
        // give JPEG at quality 90, and PNG ignores the quality.
        boolean png = path.toLowerCase().endsWith(".png");
        try {
            OutputStream out = new FileOutputStream(path);
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            // A failure to open the file only logs; the method still returns normally.
            Log.e("SaveImage", path, e);
        }
    }

    /**
     * Replaces what is at to. A rename is tried first; across file systems the file is copied.
     */
    public static void MoveFile(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        // The old target is removed first, so the moved file replaces it; when there is no target,
        // delete just returns false.
        target.delete();
        // renameTo fails across mount points, such as internal to external storage, and then the
        // copy below is used instead.
        if (source.renameTo(target)) {
            return;
        }
        try {
            // CopyStream closes both streams, and the source is deleted only after a complete
            // copy, so a failed copy keeps the original.
            CopyStream(new FileInputStream(source), new FileOutputStream(target));
            source.delete();
        } catch (IOException e) {
            Log.e("MoveFile", from + " -> " + to, e);
        }
    }

    /**
     * Copies everything and closes both streams.
     */
    static void CopyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // 8 KiB chunks keep memory use fixed, whatever the size of the file.
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing in finally closes the streams both on success and when a read or write
            // throws.
            in.close();
            out.close();
        }
    }

    /**
     * Saves at path the centre part of the bitmap with the width:height ratio, scaled to width x
     * height.
     */
    public static void CropAndZoomImage(Bitmap bitmap, String path, int width, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Rect part;
        // Compares the ratios w/h and width/height by cross-multiplying in long, which avoids
        // float error and int overflow. A wider source keeps its full height and loses its sides:
        // 1000x500 into 100x100 keeps a 500x500 part starting at x 250.
        if ((long) w * height > (long) h * width) {
            int partW = (int) ((long) h * width / height);
            part = new Rect((w - partW) / 2, 0, (w - partW) / 2 + partW, h);
        } else {
            // A taller or equal-ratio source keeps its full width and loses top and bottom:
            // 400x800 into 200x100 keeps a 400x200 part starting at y 300.
            int partH = (int) ((long) w * height / width);
            part = new Rect(0, (h - partH) / 2, w, (h - partH) / 2 + partH);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, part.left, part.top, part.width(), part.height());
        // The part already has the target ratio, so scaling it to exactly width x height leaves no
        // bars and no distortion.
        Bitmap zoomed = Bitmap.createScaledBitmap(cropped, width, height, true);
        SaveImage(zoomed, path);
    }

    /**
     * The folder of that name in the app's part of external storage, made when missing.
     */
    public static String CreateExternalAppFolder(String appName) {
        // getExternalFilesDir(null) is the app-specific external files folder, which is removed
        // together with the app.
        File folder = new File(DDMActivity.sInstance.getExternalFilesDir(null), appName);
        // A folder that already exists is used as it is; a failed mkdirs only logs, and the path
        // is returned anyway.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e("CreateExternalAppFolder", "can't make " + folder);
        }
        return folder.getPath();
    }

    /**
     * True when the app's process is not in the foreground.
     */
    public static boolean isBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list may be null, which is treated the same as not finding the process.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches the process named after the package; any importance other than
                // foreground, such as visible or service, counts as background.
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // When the process is not found or there is no list, the app is treated as being in the
        // background.
        return true;
    }
}
