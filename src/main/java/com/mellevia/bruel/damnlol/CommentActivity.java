/*
 * Shows a comment page in a WebView. onCreate reads the commentLink and title extras, puts the
 * title on the action bar and loads the link with JavaScript on. Navigation inside the page goes
 * through MyWebViewClient, which reloads the stored commentLink when a live.com link points at the
 * Facebook connect comment window. Back and Up both close the activity with the same exit
 * animation.
 */
package com.mellevia.bruel.damnlol;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class CommentActivity extends SherlockActivity {

	WebView webView;
	String commentLink;
	TextView titleView;
	String title;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.animation_enter2,
				R.animator.animation_leave2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.nav_bg));
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();

		commentLink = extras.getString("commentLink");
		title = extras.getString("title");

		actionBar.setTitle(title);

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(commentLink);
		webView.setWebViewClient(new MyWebViewClient());

		System.out.println(commentLink);

		webView.setBackgroundColor(Color.BLACK);
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			System.out.println("[URL] " + urlNewString);

			// Only live.com links are followed inside the view; everything else is swallowed
			if (!urlNewString.contains("live.com")) {
			} else {
				// The Facebook connect comment window is never opened. The view goes back to the
				// comment page saved in onCreate instead.
				if (urlNewString
						.contains("https://www.facebook.com/connect/window_comm.php?")) {
					view.loadUrl(commentLink);
				} else {
					view.loadUrl(urlNewString);
				}
			}
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.animator.animation_enter2,
					R.animator.animation_leave2);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
