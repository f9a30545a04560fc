package com.android.geakmusic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.util.MyApplication;

public class CopyrightActivity extends Activity {

	private ImageView mTitleBack;

	private TextView mTitleText;

	private WebView mWebView;

	private static final String copyRightUrl = "file:///android_asset/copyright_page.html";

	private static final String commonProblemUrl = "file:///android_asset/common_problem.html";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.copyright_activity);
		mTitleBack = (ImageView) findViewById(R.id.copyright_title_back);
		mTitleBack.setOnClickListener(click);
		mTitleText = (TextView) findViewById(R.id.web_page_title);
		mWebView = (WebView) findViewById(R.id.webView);
		Intent intent = getIntent();
		Bundle mBundle = intent.getExtras();
		// The intent must carry extras. If the WhichWebPage key is missing, getInt returns 0 and
		// the common problem page is shown.
		int whichPage = mBundle.getInt("WhichWebPage");
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setSavePassword(false); // 禁用保存密码功能
		webSetting.setSaveFormData(false); // 禁用保存表单功能
		webSetting.setJavaScriptEnabled(true); // 支持javascript
		webSetting.setSupportZoom(false); // 不支持缩放功能
		if (whichPage == 1) {
			mTitleText.setText(getString(R.string.copyright_title));
			mWebView.loadUrl(copyRightUrl);
		} else {
			mTitleText.setText(getString(R.string.common_problem_title));;
			mWebView.loadUrl(commonProblemUrl);
		}

	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.copyright_title_back:
				onBackPressed();
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with addFlag(1) in onStop; the service also gets page number 6 when it exists.
		MyApplication.getInstance().addFlag(0);
		if (GeakMusicService.mMusicService != null) {
			// 更改service中正在播放的页面信息
			GeakMusicService.mMusicService
					.setIsPlayingPage(6);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyApplication.getInstance().addFlag(1);
	}
}
