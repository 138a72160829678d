/*
 * The constructor does all the work. It measures the game area from the device type and scale,
 * places the camera view and a strip of equally shared buttons in an AbsoluteLayout, and wires
 * each button to the activity's callback. The caller adds GetContainer to its view tree and calls
 * Close to release the camera.
 */
package com.fennenia.framework;

import android.util.TypedValue;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The in-game camera: a square preview as large as the game area's short side, at the game
 * area's top left, with the game's buttons in the rest of the game area (below the square in
 * portrait, right of it in landscape). A tap on a button gives its key to the engine.
 */
public class DDMSquareCameraView {
    private AbsoluteLayout mContainer;
    private DDMTextureCameraView mCameraView;

    public DDMSquareCameraView(final DDMActivity activity, boolean frontCamera,
                               int[] buttonKeys, String[] buttonTexts, int[] buttonSizes, int[] buttonColors,
                               float scale, int xOffset, int yOffset) {
        // The short side of the game area is the square's side, and the long side minus that is
        // the strip for the buttons. For type 1 at scale 1.5 the area is 1440x960, so side is 960
        // and rest is 480.
        int side = DeviceResolutionManager.GetScaledHeight(0, activity.GetDeviceType(), scale);
        int rest = DeviceResolutionManager.GetScaledWidth(0, activity.GetDeviceType(), scale) - side;
        mContainer = new AbsoluteLayout(activity);
        mCameraView = new DDMTextureCameraView(activity, frontCamera);
        // xOffset and yOffset move the whole layout to the game area's top left on the screen.
        mContainer.addView(mCameraView, new AbsoluteLayout.LayoutParams(side, side, xOffset, yOffset));

        LinearLayout buttons = new LinearLayout(activity);
        boolean portrait = activity.IsPortrait();
        // In portrait the buttons sit side by side under the square; in landscape they are stacked
        // in the column to its right.
        buttons.setOrientation(portrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // The four arrays are read at the same index, so each must be at least as long as
        // buttonKeys.
        for (int i = 0; i < buttonKeys.length; i++) {
            final int key = buttonKeys[i];
            Button button = new Button(activity);
            button.setText(buttonTexts[i]);
            // Sizes are in game units and become screen pixels through the same scale as the area.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSizes[i] * scale);
            button.setTextColor(buttonColors[i]);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each listener captures its own key through the final local; true is passed
                    // as the success flag.
                    activity.DoCallback(key, true);
                }
            });
            // A main-axis size of zero with weight 1 shares the strip equally among the buttons.
            buttons.addView(button, new LinearLayout.LayoutParams(
                    portrait ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, portrait ? LinearLayout.LayoutParams.MATCH_PARENT : 0, 1));
        }
        mContainer.addView(buttons, portrait
                ? new AbsoluteLayout.LayoutParams(side, rest, xOffset, yOffset + side)
                : new AbsoluteLayout.LayoutParams(rest, side, xOffset + side, yOffset));
    }

    public View GetContainer() {
        return mContainer;
    }

    public DDMTextureCameraView GetCameraView() {
        return mCameraView;
    }

    public void Close() {
        // Only the camera is released; the container stays in whatever parent it was added to.
        mCameraView.Close();
    }
}
