/*
 * A square view that draws one bitmap on a small circle around its centre. onMeasure squares the
 * view and stores the sizes that drawIcon reads. setStartAngle sets the image and angle and asks
 * for a redraw, and onDraw then places the image 30 degrees past that angle.
 */
package com.android.geakmusic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.android.geakmusic.R;

public class CircleImage extends View{

	int mPadding ;
	int mRadius ;   //大圆的直径
	int mCenter;
	private float startAngle ;
	/**
	 * 0 means no image was set, so drawIcon falls back to the default drawable.
	 */
	private int resId;
	
	public CircleImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		
	}
	public CircleImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public CircleImage(Context context) {
		super(context);
		init(context);
	}

	void init(Context context){
		Log.e("lq","init.....");
	};

	protected void onDraw(Canvas canvas) {
		Log.e("lq","canvas.....");		
		
		drawIcon(startAngle, canvas);

		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.e("lq","onMeasure.....");
		// The smaller measured side is used for both sides, so the view is always square.
		int width = Math.min(getMeasuredWidth(), getMeasuredHeight());
		//圆形的直径
		mRadius = width - getPaddingLeft() -getPaddingRight();
		//padding值
		mPadding = getPaddingLeft();
		//中心点
		mCenter = width/2 ;
		setMeasuredDimension(width, width);
		
	}
	
	// 画菜单项
	private void drawIcon(float startAngle, Canvas canvas) {
		Log.e("lq","drawIcon.....");

		// The item side is three fifths of mRadius, in integer math.
		int mItemWidth = (mRadius*3)/5 ;
		
		float tmp = 30f;
		float angle = (float)((startAngle+tmp)*Math.PI/180) ;
		//计算中心点
		int x = (int) (mCenter + mRadius / 2 /2 * Math.cos(angle)) ;
		int y = (int) (mCenter + mRadius / 2 /2  * Math.sin(angle)) ;
		
		//图片的绘制区域
		Rect mSrcRect ;
		Bitmap mImgsBitmap;
		// A square of side mItemWidth centred on (x, y); the bitmap is scaled to fill it.
		mSrcRect = new Rect(x-mItemWidth/2,y - mItemWidth/2,x+mItemWidth/2,y+mItemWidth/2);
		mImgsBitmap = BitmapFactory.decodeResource(getResources(), resId != 0 ? resId : R.drawable.search_local_music);
		canvas.drawBitmap(mImgsBitmap,null,mSrcRect,null);

		
	}
	
	
	/**
	 * postInvalidate can be called off the UI thread; the new image and angle appear on the next
	 * onDraw.
	 */
	public void setStartAngle(int resId,float startAngle){  
		this.resId = resId;
	
        this.startAngle = startAngle;
        Log.e("lq","startAngle === "+startAngle);
        postInvalidate();  
    }  

}
