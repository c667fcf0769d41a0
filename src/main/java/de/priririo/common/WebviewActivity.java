/*
 * Opens the app's temporary image file in a WebView with built-in zoom controls, loading it by its
 * URL; if that URL cannot be formed, the stack trace is printed and nothing is loaded.
 */
package de.priririo.common;

import android.os.Bundle;
import android.webkit.WebView;

import de.priririo.common.util.Utils;

import greendroid.app.GDActivity;

import java.net.MalformedURLException;

public class WebviewActivity extends GDActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.webview);

		WebView webview = (WebView) findViewById(R.id.webview);
		
		webview.getSettings().setBuiltInZoomControls(true);
		try {
			webview.loadUrl(Utils.getTemporaryImageFile(this).toURL().toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

}
