/*
 * Builds a web page panel from the web_view layout. It sets the title text, configures the WebView
 * with JavaScript, DOM storage, zoom, file access and autoplay, loads the URL, and routes the
 * close button to the activity's OnWebViewClose. In portrait, when there is a small camera cutout,
 * it wraps the panel under a black spacer. The caller places GetRootContainer in the view
 * hierarchy and uses GetWebView for the inner WebView.
 */
package com.fennenia.framework;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WebViewManager {
	WebView webView;
	View rootContainer;

	public WebViewManager (String url, String title, final DDMActivity ctx) {
		LinearLayout wrapLayout = new LinearLayout(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.web_view, wrapLayout, true);
		
        TextView webTitleView = (TextView) wrapLayout.findViewById(R.id.webViewTitle);
        webTitleView.setTextColor(Color.rgb(51, 51, 51));
        webTitleView.setText(title);
        webTitleView.setTextSize(16);
        
        webView = (WebView) wrapLayout.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	webView.setWebViewClient(new WebViewClient() {
    	    @Override
    	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	        // Loading the URL here and returning true keeps every link navigation inside this
    	        // WebView instead of passing it to another app.
    	        view.loadUrl(url);
    	        return true; 
    	    }
    	});
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setDomStorageEnabled(true);
		// setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip the
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
        this.webView.loadUrl(url);

        View closeWebButton = wrapLayout.findViewById(R.id.webViewKill);
        closeWebButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Teardown of the panel is left to the activity.
				ctx.OnWebViewClose();
			}
		});
        
    	// This may be replaced by the cutout wrapper below, so callers must use GetRootContainer
    	// rather than the inflated layout.
    	this.rootContainer = wrapLayout;

		if (DDMActivity.sInstance.IsPortrait())
		{
			int camCutH = DDMCommon.getCameraCutoutHeight(ctx);
			float density = ctx.getResources().getDisplayMetrics().density;
			// Add a black spacer above the content so it is not hidden by the camera cutout
			if (camCutH > 0 && camCutH < 100 * density)
			{
				LinearLayout ll = new LinearLayout(ctx);
				ll.setOrientation(LinearLayout.VERTICAL);
				View v = new View(ctx);
				v.setBackgroundColor(Color.BLACK);
				ll.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, camCutH));
				// A height of 0 with weight 1 makes the page fill all the height left below the
				// spacer.
				ll.addView(this.rootContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
				this.rootContainer = ll;
			}
		}
	}
	
	public View GetRootContainer() {
		return this.rootContainer;
	}
	
	public WebView GetWebView() {
		return this.webView;
	}
}
