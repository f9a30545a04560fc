/*
 * Shows a list of singers fetched over HTTP for the id passed in the arguments under "msgId", and
 * opens a detail fragment for the tapped singer. onActivityCreated starts a TTPodSingersList
 * worker only when no rows are held yet. The worker's requestByGet fills ttpodTitle through
 * parseJsonMulti and then posts a message to handler, which runs on the thread that created it.
 * The handler either copies the rows into showTTPodTitle for the adapter or hides the list and
 * shows mNoneMusic. The row lists and pos are instance fields, so a fragment coming back from the
 * back stack redraws its old rows and selection without fetching again.
 */
package com.android.geakmusic.fragment.ttpod;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.AlbumPageAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPodMusicSingerListFragment extends Fragment {
	/**
	 * Filled by parseJsonMulti on the worker thread; showAdapter reads it only after the worker
	 * has posted its success message.
	 */
	private List<Music> ttpodTitle = new ArrayList<Music>();
	/**
	 * Copy of ttpodTitle that the adapter shows and that the click listener indexes by row
	 * position.
	 */
	private List<Music> showTTPodTitle = new ArrayList<Music>();
	private ListView mSingDelList;
	private AlbumPageAdapter adapter;
	private ProgressDialog mProgressDialog;
	private ImageView mNoneMusic;
	/**
	 * Index of the last tapped row, set by listener and restored in onActivityCreated.
	 */
	private int pos;
	// Set while a worker is fetching the list. Read and written only on the main thread.
	private boolean mRequesting;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qting_channel_fragment, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null) {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}

			Bundle bundle = getArguments();
			// getLong returns 0 when the key is absent, so a missing id still sends a request,
			// with id 0.
			long msgId = bundle.getLong("msgId");
			mSingDelList = (ListView) getActivity().findViewById(
					R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);

			// Rows already held mean the fragment came back from the back stack, so they are
			// reused instead of fetched.
			if (showTTPodTitle != null && showTTPodTitle.size() != 0) {
				adapter = new AlbumPageAdapter(getActivity(), showTTPodTitle);
				mSingDelList.setAdapter(adapter);
				mSingDelList.setOnItemClickListener(listener);
				// The size check keeps setSelection from getting an index past the end if the list
				// is now shorter.
				if (pos < showTTPodTitle.size()) {
					mSingDelList.setSelection(pos);
				}

			} else {
				// Keeps a second worker from starting while one is still running; the handler
				// clears the flag on any reply.
				if (!mRequesting) {
					mRequesting = true;
					new Thread(new TTPodSingersList(msgId)).start();
				}
				// The dialog is cancelable (last argument true), and whichever reply the handler
				// gets dismisses it.
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading), true, true);
			}
		}
	}

	@Override
	public void onStart() {

		super.onStart();
		// Sends message 0x67 to the title activity's handler each time the fragment starts, if
		// that handler exists.
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(0x67);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any reply ends the request, so the flag is cleared first, letting a later
			// onActivityCreated fetch again.
			mRequesting = false;
			switch (msg.what) {
			// Success: show the rows. showAdapter may itself post 0x6f when the parsed list is
			// empty, and the dialog is dismissed either way.
			case 0x6b: {
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
				break;
			// Empty result: hide the list and show the placeholder image with whatever picture it
			// already has.
			case 0x6f:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (mNoneMusic != null) {
					mSingDelList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;

			// Failure, from a non-200 status or any exception in the worker: same as empty, but
			// with the disconnected picture.
			case 0x6e: {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (mNoneMusic != null) {
					mSingDelList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
			}
				break;
			}
		}
	};

	private void showAdapter() {
		if (ttpodTitle != null) {
			showTTPodTitle.clear();
			// Copying rather than sharing keeps the adapter's list apart from ttpodTitle, which
			// the worker appends to.
			showTTPodTitle.addAll(ttpodTitle);

			if (showTTPodTitle != null && showTTPodTitle.size() != 0) {
				// The first successful reply creates the adapter, and later ones only swap in the
				// list and refresh. No adapter is made once the fragment has lost its activity.
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new AlbumPageAdapter(getActivity(),
								showTTPodTitle);
						mSingDelList.setAdapter(adapter);
						mSingDelList.setOnItemClickListener(listener);
					}

				} else {
					adapter.setListItem(showTTPodTitle);
					adapter.notifyDataSetChanged();
				}
			} else {
				// An empty list goes through the handler's 0x6f branch to show the placeholder.
				handler.sendEmptyMessage(0x6f);
			}
		}
	}

	public class TTPodSingersList implements Runnable {
		private long msgId;

		public TTPodSingersList(long msgId) {
			this.msgId = msgId;
		}

		@Override
		public void run() {
			try {
				requestByGet(msgId);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, such as a connect timeout, is reported the same way as a failed
				// status.
				handler.sendEmptyMessage(0x6e);
			}
		}
	}

	public void requestByGet(long msgId) throws Exception {
		String path = "http://api.dongting.com/recommend/singer_list?id="
				+ msgId + "&f=f1580";
		URL u = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		try {
			// Limits only the connect phase, to 5000 ms.
			conn.setConnectTimeout(5000);
			conn.connect();
			// Only status 200 is parsed. Parsing runs here on the worker before the success
			// message is sent, so the rows are in place when the handler reads them.
			if (conn.getResponseCode() == 200) {
				InputStream is = conn.getInputStream();
				String result = Util.readAsString(is, "UTF-8");
				parseJsonMulti(result);
				handler.sendEmptyMessage(0x6b);

			} else {
				handler.sendEmptyMessage(0x6e);
			}
		} finally {
			// Runs on success, failure and exception alike, releasing the connection.
			conn.disconnect();
		}
	}

	private void parseJsonMulti(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);

			// Items are read only when code is nonzero; a zero code leaves the list empty, which
			// the handler shows as the empty placeholder.
			int errorno = jsonObj.getInt("code");
			if (errorno != 0) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				int length = jsonArray.length();

				for (int i = 0; i < length; i++) {
					// A missing singer_id, singer_name or pic_url throws JSONException, which ends
					// the loop; rows added before it stay.
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();

					dataInfo.setId(jsonObject.getInt("singer_id"));
					dataInfo.setTitle(jsonObject.getString("singer_name"));
					dataInfo.setImageUrl(jsonObject.getString("pic_url"));
					dataInfo.setMetadataType(1);
					ttpodTitle.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if (getActivity() != null) {
				// Saved so the selection is restored when back returns to this list.
				pos = position;
				// The detail fragment receives the plain name and encodes it for its query.
				String singer = showTTPodTitle.get(position).getTitle();
				String imageUri = showTTPodTitle.get(position).getImageUrl();

				Fragment ttpodSinDetFragment = new TTPodMusicSingerDetailFragment();
				FragmentManager ttpodSinDetFragmentManager = getActivity()
						.getSupportFragmentManager();
				FragmentTransaction ttpodSinDetFragmentTransaction = ttpodSinDetFragmentManager
						.beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putString("singer", singer);
				ttpodSinDetFragment.setArguments(bundle);
				// Replaces the shared page container and records the step on the back stack, so
				// back brings this fragment back with its rows.
				ttpodSinDetFragmentTransaction.replace(R.id.fragment_page,
						ttpodSinDetFragment);
				ttpodSinDetFragmentTransaction.addToBackStack(null);
				ttpodSinDetFragmentTransaction.commit();
			}
		}
	};

}
