/*
 * Shows one WebView with JavaScript enabled as the whole screen, passing it and the activity to
 * ThirtyPartInit before it becomes the content view.
 */
package cn.com.zalterio;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		ThirtyPartInit.getInstance().initThirtyPartMethord(this, webView);
		setContentView(webView);
	}
}
