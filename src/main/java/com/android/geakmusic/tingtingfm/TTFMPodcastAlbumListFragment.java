package com.android.geakmusic.tingtingfm;

import com.android.geakmusic.custom.Music;

import java.util.List;

/**
 * Albums of one podcast category (argument "CategoryId"), fetched page by page from
 * /ting/podcast_albums until the reply says is_last. A tap opens TTFMAlbumAudiosFragment for the
 * album. The paging, list and failure handling are TTFMCategoryAlbumListFragment's.
 */
public class TTFMPodcastAlbumListFragment extends TTFMCategoryAlbumListFragment {
	/**
	 * Written by TTParseJson.parsePodcastAlbumList from "is_last": 0 means more pages remain.
	 * Reset to 1 before each request, so a reply that does not say leaves paging stopped.
	 */
	public static int isLastPage = 1;

	@Override
	protected String argumentKey() {
		return "CategoryId";
	}

	@Override
	protected String requestPath() {
		return "/ting/podcast_albums";
	}

	@Override
	protected String requestQuery(int id, int page) {
		return "category_id=" + id + "&key=" + "YOUR_TTFM_KEY" + "&page=" + page;
	}

	@Override
	protected List<Music> parseAlbumList(String json) {
		return TTParseJson.parsePodcastAlbumList(json);
	}

	@Override
	protected int lastPageFlag() {
		return isLastPage;
	}

	@Override
	protected void resetLastPageFlag() {
		isLastPage = 1;
	}

	@Override
	protected int titleCode() {
		return 179;
	}
}
