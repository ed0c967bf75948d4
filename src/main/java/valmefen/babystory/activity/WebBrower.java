/*
 * Shows a page in a WebView with a title bar and back button, taking the URL, title and zoom flag
 * from the Intent extras "url", "Title" and "InZoom". Link clicks load back into the same WebView,
 * and the Mobclick agent is told about each resume and pause.
 */
package valmefen.babystory.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.valmefen.android.babystory.R;

public class WebBrower extends Activity implements View.OnClickListener {
	private Button btnBack;
	private TextView labTitle;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webbrower);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("Title");
		boolean inZoom = intent.getBooleanExtra("InZoom", false);

		labTitle = (TextView) findViewById(R.id.labTitle);
		// An empty or missing title keeps the text the layout sets.
		if (title != null && title.length() > 0) {
			labTitle.setText(title);
		}
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webView1);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// InZoom defaults to false, turning off both zooming and the zoom controls.
		settings.setSupportZoom(inZoom);
		settings.setBuiltInZoomControls(inZoom);
		// 页面内的链接仍在本窗口打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the link itself marks the load as handled here, so
				// no other app is asked to open it.
				view.loadUrl(url);
				return true;
			}
		});
		// A missing url leaves the page blank.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so each visible period is reported.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
}
