/*
 * Shows HTML that the caller passes under the intent extra "HTML_STRING" in a WebView, with a back
 * button that closes the screen.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.callatia.husqvarnaviking.embroiderymonitor.ClickListeners.OneClickListener;
import com.callatia.husqvarnaviking.embroiderymonitor.R;

public class LicenseWebActivity extends BaseActivity {

    private WebView mWebView;
    private ImageView mBackButton;

    private String mHtmlBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_web);

        // Read before launchHtml, which loads this string as the page body.
        mHtmlBody = getIntent().getStringExtra("HTML_STRING");

        initViews();
        hideStatusBar();
        launchHtml();

    }

    private void initViews(){

        mWebView = findViewById(R.id.webView);
        mBackButton = findViewById(R.id.licensesBackButton);

        // The back button closes this screen through OneClickListener's onSingleClick.
        mBackButton.setOnClickListener(new OneClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

    }

    private void launchHtml(){

        // Loaded as it stands: loadData would read '#' and '%' in the markup as URL escapes.
        mWebView.loadDataWithBaseURL(null, mHtmlBody, "text/html; charset=UTF-8;", "UTF-8", null);

    }

}
