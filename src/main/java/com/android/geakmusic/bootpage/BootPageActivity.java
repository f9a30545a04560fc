package com.android.geakmusic.bootpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.util.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide pages shown in a ViewPager fed by ViewPagerAdapter. With the extra "isGuide" true (first
 * run) the last page shows the start button, whose click in the adapter records the guide as seen
 * and opens the next screen the way the launcher does. With "isGuide" false (operating guide from
 * settings or the search screen) the pages are only shown, and back, the title back button or a
 * swipe past the last page closes this screen.
 */
public class BootPageActivity extends Activity {

	/**
	 * Page code reported to the service; it keeps the service from jumping to the AP mode screen
	 * while the guide is read.
	 */
	private static final int BOOT_PAGE = 10;

	private ViewPager mViewPager;
	private ViewPagerAdapter mAdapter;
	private List<View> views = new ArrayList<View>();
	private ImageView[] dots;
	private LinearLayout mDotLayout;
	private TextView mTitleText;
	private View mBackBtn;
	private boolean isGuide;
	private int currentIndex = 0;
	/**
	 * Set while the user drags on the last page; if the drag ends without the pager settling on
	 * another page, the user tried to go past the end.
	 */
	private boolean isDraggingLastPage = false;

	/** Guide pages in the order they are shown. */
	private static final int[] GUIDE_PAGES = { R.layout.guide_page_one, R.layout.guide_page_two,
			R.layout.guide_page_three, R.layout.guide_page_four, R.layout.guide_page_five,
			R.layout.guide_page_six };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boot_page_activity);
		MyApplication.getInstance().addActivity(this);
		// The start button of the guide asks the service for the renderers, so it must be up.
		if (GeakMusicService.mMusicService == null) {
			startService(new Intent(BootPageActivity.this, GeakMusicService.class));
		}
		Intent intent = getIntent();
		isGuide = intent != null && intent.getBooleanExtra("isGuide", false);

		mTitleText = (TextView) findViewById(R.id.guide_page_title);
		if (mTitleText != null) {
			mTitleText.setText(R.string.guide_activity_title);
		}
		mBackBtn = findViewById(R.id.guide_back_btn);
		if (mBackBtn != null) {
			// On the first-run guide there is no screen to go back to.
			if (isGuide) {
				mBackBtn.setVisibility(View.GONE);
			} else {
				mBackBtn.setVisibility(View.VISIBLE);
				mBackBtn.setOnClickListener(click);
			}
		}

		initViews();
		initDots();

		mViewPager = (ViewPager) findViewById(R.id.boot_view_pager);
		mAdapter = new ViewPagerAdapter(views, this, isGuide);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Inflates the pages. The start button stays hidden on every page; the adapter shows it on the
	 * last page in guide mode only.
	 */
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		views.clear();
		for (int i = 0; i < GUIDE_PAGES.length; i++) {
			View page = inflater.inflate(GUIDE_PAGES[i], null);
			View startButton = page.findViewById(R.id.iv_start_app);
			if (startButton != null) {
				startButton.setVisibility(View.GONE);
			}
			views.add(page);
		}
	}

	/**
	 * One indicator per page, added to the dot row of the layout when it has one.
	 */
	private void initDots() {
		mDotLayout = (LinearLayout) findViewById(R.id.ll);
		if (mDotLayout == null) {
			return;
		}
		mDotLayout.removeAllViews();
		int size = views.size();
		dots = new ImageView[size];
		for (int i = 0; i < size; i++) {
			ImageView dot = new ImageView(this);
			dot.setPadding(5, 5, 5, 5);
			dot.setImageResource(R.drawable.guide_doc_not_sel);
			dot.setTag(i);
			dot.setOnClickListener(dotClick);
			mDotLayout.addView(dot);
			dots[i] = dot;
		}
		currentIndex = 0;
		if (size > 0) {
			dots[0].setImageResource(R.drawable.guide_doc_sel);
		}
	}

	private void setCurrentDot(int position) {
		if (dots == null || position < 0 || position >= dots.length || currentIndex == position) {
			return;
		}
		dots[position].setImageResource(R.drawable.guide_doc_sel);
		if (currentIndex >= 0 && currentIndex < dots.length) {
			dots[currentIndex].setImageResource(R.drawable.guide_doc_not_sel);
		}
		currentIndex = position;
	}

	View.OnClickListener dotClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			mViewPager.setCurrentItem(position);
		}
	};

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.guide_back_btn:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			setCurrentDot(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			int last = views.size() - 1;
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				isDraggingLastPage = mViewPager.getCurrentItem() == last;
			} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
				isDraggingLastPage = false;
			} else if (state == ViewPager.SCROLL_STATE_IDLE) {
				// A drag on the last page that ends without settling elsewhere went past the end.
				if (isDraggingLastPage && !isGuide && mViewPager.getCurrentItem() == last) {
					isDraggingLastPage = false;
					closeGuide();
					return;
				}
				isDraggingLastPage = false;
			}
		}
	};

	private void closeGuide() {
		finish();
		overridePendingTransition(R.anim.out_right_to_left, R.anim.out_left_to_right);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getInstance().addFlag(0);
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setIsPlayingPage(BOOT_PAGE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyApplication.getInstance().addFlag(1);
	}

	@Override
	public void onBackPressed() {
		// The first-run guide replaced the launcher, so back leaves the app as the launcher does.
		if (isGuide) {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.quitApp();
			} else {
				finish();
			}
		} else {
			closeGuide();
		}
	}
}
