/*
 * Tests the game's native text box and web panel by sending MSG_SHOW_EDIT_TEXT,
 * MSG_DELETE_EDIT_TEXT and MSG_SHOW_WEB_VIEW straight to the activity's message handler, then
 * inspecting the views it adds to absLayout. The text box's Done action is checked against the
 * renderer's textContent and the call log from Games.Engine. The web panel is checked through the
 * WebView and connectivity shadows.
 */
package com.fennenia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 10 and 11: the text box and the web panel (the web dialog's back key is in
 * GameActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class TextAndWebTest {
    @Test
    public void textBoxAtScaledGameCoordinatesHandsItsTextToTheEngineOnDone() {
        GameActivity game = Games.Ready();
        SHOW_EDIT_TEXT_PARAMS params = new SHOW_EDIT_TEXT_PARAMS();
        params.hint = "Name";
        params.text = " Bob ";
        params.x = 100;
        params.y = 50;
        params.w = 200;
        params.h = 40;
        params.gravity = Gravity.CENTER;
        params.maxLength = 5;
        params.callbackDone = 9;
        game.MsgHandler().handleMessage(Message.obtain(null, DDMActivity.MSG_SHOW_EDIT_TEXT, params));
        EditText box = game.inputBox;
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) box.getLayoutParams();
        // Game coordinates are scaled by 1.125 into screen pixels: 200x40 becomes 225x45, x 112.5
        // rounds to 113 and y 56.25 rounds to 56.
        assertEquals("225x45 at 113,56", at.width + "x" + at.height + " at " + at.x + "," + at.y);
        // The hint is set as styled text, not as a plain String.
        assertTrue(box.getHint() instanceof Spanned);
        // maxLength becomes a LengthFilter, and it must be the first input filter.
        assertEquals(5, ((InputFilter.LengthFilter) box.getFilters()[0]).getMax());

        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done trims the text, so " Bob " arrives as "Bob", and it calls back into the engine with
        // the callbackDone id 9.
        assertEquals("Bob", game.Render().textContent);
        assertTrue(Games.Engine().contains("DoCallBack 9"));

        game.SetTextEditColor(Color.RED);
        game.SetTextEditFont(20, true);
        game.SetTextEditVisibile(false);
        assertEquals(Color.RED, box.getCurrentTextColor());
        // Font size 20 shows as 22 pixels on this screen.
        assertEquals(22f, box.getTextSize(), 0);
        assertEquals(Typeface.BOLD, box.getTypeface().getStyle());
        // Hiding gives GONE, so the box also takes no layout space.
        assertEquals(View.GONE, box.getVisibility());
        game.SetTextEditFont(20, false);
        assertEquals(Typeface.NORMAL, box.getTypeface().getStyle());

        game.MsgHandler().handleMessage(Message.obtain(null, DDMActivity.MSG_DELETE_EDIT_TEXT));
        // Deleting detaches the box, after which the input text reads as empty.
        assertNull(box.getParent());
        assertEquals("", game.GetInputBoxText());
    }

    @Test
    public void webPanelLoadsTheUrlKeepsLinksAndClosesWithItsButton() {
        GameActivity game = Games.Ready();
        SHOW_WEB_VIEW_PARAMS params = new SHOW_WEB_VIEW_PARAMS();
        params.url = "http://localhost/news.html";
        params.pageTitle = "News";
        game.MsgHandler().handleMessage(Message.obtain(null, DDMActivity.MSG_SHOW_WEB_VIEW, params));
        // The panel is taken as the layout's last child, the view just added.
        View panel = game.absLayout.getChildAt(game.absLayout.getChildCount() - 1);
        WebView web = panel.findViewById(R.id.webView);
        assertEquals("News", ((TextView) panel.findViewById(R.id.webViewTitle)).getText().toString());
        assertEquals("http://localhost/news.html", shadowOf(web).getLastLoadedUrl());
        // Returning true keeps the link inside the panel, whose WebView loads it itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/more.html"));
        assertEquals("http://localhost/more.html", shadowOf(web).getLastLoadedUrl());

        panel.findViewById(R.id.webViewKill).performClick();
        assertNull(panel.getParent());
    }

    @Test
    public void webPanelOfflineGivesTheAlertAndNoPanel() {
        GameActivity game = Games.Ready();
        int children = game.absLayout.getChildCount();
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Called directly rather than by message; with no active network nothing is added and an
        // alert is shown instead.
        game.ShowWebView("http://localhost/news.html", "News");
        assertEquals(children, game.absLayout.getChildCount());
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
