/*
 * An activity with no layout of its own. On creation it builds a WeChat share request for the
 * official web page link, sends it, then closes. onCreate registers the API and reads the integer
 * extra shareInt. WxSendRequest uses that value to choose both the text and the target: 0 sends a
 * title and description to a chat session. Any other value posts to the timeline, using the
 * description text as the title.
 */
package com.android.geakmusic.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;

import com.android.geakmusic.R;
import com.android.geakmusic.util.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class FriendsShareActivity extends Activity {
	
	private IWXAPI api;
	private String title = "";
	private String description = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requested before any content is set, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The API must be created and registered here before WxSendRequest calls sendReq on it.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
	
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras, the default 0 selects the chat-session share.
		int shareInt = 0;
		if(bundle != null){
			shareInt = bundle.getInt("shareInt");
		}
		
		WxSendRequest(shareInt);
	}
	
	
	public void WxSendRequest(int towhere) {		
		//初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getString(R.string.official_web_site) ;
		
		//用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		if (towhere == 0 ){
			title = getString(R.string.friends_shared_title);
			description = getString(R.string.friends_shared_description);
		} else {
			// For timeline shares, description keeps its empty initial value.
			title = getString(R.string.friends_shared_description);
		}

		msg.title = title;
		msg.description = description;
	
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.title_index_icon);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		
	
		//构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// This gives "webpage and text" followed by the current milliseconds, so requests get
		// distinct transaction strings.
		req.transaction = buildTransaction("webpage and text");
		req.message = msg;
		
		if (towhere == 0 ){
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		//调用api接口发送数据到微信
		api.sendReq(req);
		// Closes as soon as the request is handed to the API, since the activity has no other job.
		this.finish();
	}
	
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}
}
