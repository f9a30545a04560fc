/*
 * Looks up singer picture URLs from a web service on background threads. downloadTTPodImageUrl
 * takes an artist name and stores the chosen URL in the running GeakMusicService through
 * setAlbumUrl. downloadTTPodImageList takes a Music and writes the URL into it with setImageUrl.
 * Each starts a Runnable whose run calls the matching requestAlbumImage, which URL-encodes the
 * name, fetches JSON with Https.doHttpUrlGet and passes it to the matching parseAlbumImageJson.
 * Exceptions thrown during the fetch are caught in run and only printed, so the service or the
 * Music keeps its old value.
 */
package com.android.geakmusic.net;

import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class download album image and update UI
 */
public class DownloadTTPodAlbumUrl {

	private static class TTPodAlbumImage implements Runnable {
		private String artistsName;

		public TTPodAlbumImage(String artistName) {
			this.artistsName = artistName;
		}

		@Override
		public void run() {
			try {
				requestAlbumImage(artistsName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void downloadTTPodImageUrl(String artistsName) {
		new Thread(new TTPodAlbumImage(artistsName)).start();
	}

	private static void requestAlbumImage(String artistsName) throws Exception {
		// The one-argument encode uses the platform default charset; an empty name encodes to an
		// empty key.
		String key = URLEncoder.encode(artistsName);
		// 当歌手名为空的时候，画面显示默认专辑图片
		if (key == null || key.equals("")) {
			GeakMusicService.mMusicService.setAlbumUrl("");

		} else {
			String path = "http://api.ttpod.itlily.com/singer/pic?singer_names="
					+ key;

			String result = Https.doHttpUrlGet(path);
			String albumArtURI = parseAlbumImageJson(result);
			GeakMusicService.mMusicService.setAlbumUrl(albumArtURI);
        }
	}

	private static String parseAlbumImageJson(String strResult) {

		// Starts empty so that a zero code or an empty data array returns ""; a JSON error returns
		// whatever was found before it.
		String imageUrl = "";
		try {
			JSONObject jsonObj = new JSONObject(strResult);

			int errorno = jsonObj.getInt("code");
			// Pictures are read only for a nonzero code.
			if (errorno == 0) {
				imageUrl = "";
			} else {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				
				if (jsonArray != null && jsonArray.length() != 0) {
					int length = jsonArray.length();

					// First loop all the group
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
						JSONArray urlArray = jsonObject
								.getJSONArray("singer_pics");
						Map<String, String> imageView = new HashMap<String, String>();
						// Remembers the URL picked from earlier groups so that a group with no
						// usable picture does not discard it.
						String previousUrl = imageUrl;

						int count = urlArray.length();

						for (int n = 0; n < count; n++) {
							JSONObject urlListObject = (JSONObject) urlArray
									.opt(n);

							String imageUrlWidth = urlListObject
									.getString("width");
							String albumArtURI = urlListObject.getString("url");
							// A later entry with the same width replaces an earlier one.
							imageView.put(imageUrlWidth, albumArtURI);
						}

						imageUrl = imageView.get("320.0");
						if (imageUrl == null || !imageUrl.startsWith("http://")) {
							imageUrl = imageView.get("320");
						}

						if (imageUrl == null || !imageUrl.startsWith("http://")) {
							imageUrl = imageView.get("208.0");
						}

						if (imageUrl == null || !imageUrl.startsWith("http://")) {
							imageUrl = imageView.get("208");
						}

						if (imageUrl == null || !imageUrl.startsWith("http://")) {
							imageUrl = imageView.get("480.0");
						}

						if (imageUrl == null || !imageUrl.startsWith("http://")) {
							imageUrl = imageView.get("480");
						}

						if (imageUrl == null || !imageUrl.startsWith("http://")) {
							imageUrl = imageView.get("76.0");
						}

						if (imageUrl == null || !imageUrl.startsWith("http://")) {
							imageUrl = imageView.get("76");
						}

						// Falls back to the earlier group's URL. Without one, the value can end as
						// null or a non-http string. The last group with a usable picture decides
						// the result.
						if ((imageUrl == null || !imageUrl.startsWith("http://"))
								&& previousUrl != null && previousUrl.startsWith("http://")) {
							imageUrl = previousUrl;
						}

					}
				} else {
					imageUrl = "";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return imageUrl;
	}

    public static class TTPodAlbumImageList implements Runnable {
        private Music ttpodMusic;
        public TTPodAlbumImageList(Music ttpodMusic){
            this.ttpodMusic = ttpodMusic;
        }

        @Override
        public void run() {
            try {
            	requestAlbumImage(ttpodMusic);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
	/**
	 * Returns at once; the Music gets its image URL later, from the new thread.
	 */
	public static void downloadTTPodImageList(Music ttpodMusic) {
		new Thread(new TTPodAlbumImageList(ttpodMusic)).start();
	}

    public static void requestAlbumImage(Music ttpodMusic) throws Exception {
	    String key = URLEncoder.encode(ttpodMusic.getSinger());
	    
	    // An empty singer name skips the request and leaves the Music untouched.
	    if (key != null && !key.equals("")) {
		    String path = "http://api.ttpod.itlily.com/singer/pic?singer_names="
			        + key;
	        
		    String result = Https.doHttpUrlGet(path);
		    parseAlbumImageJson(result, ttpodMusic);
	    }
    }
    
    /**
     * Same width preference as the artist-name version. Each group with a usable picture
     * overwrites the Music's URL, so the last such group wins.
     */
    private static void parseAlbumImageJson(String strResult, Music ttpodMusic) {
        
        try {
            JSONObject jsonObj = new JSONObject(strResult);
            
            int errorno = jsonObj.getInt("code");
            if (errorno != 0) {
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() != 0) {
                    int length = jsonArray.length();
                    
                    // First loop all the group
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                        JSONArray urlArray = jsonObject
                                .getJSONArray("singer_pics");
                        Map<String, String> imageViewTTPod = new HashMap<String, String>();
                        
                        int count = urlArray.length();
                        
                        for (int n = 0; n < count; n++) {
                            JSONObject urlListObject = (JSONObject) urlArray
                                    .opt(n);
                            
                            String imageUrlWidth = urlListObject
                                    .getString("width");
                            String imageUrl = urlListObject.getString("url");
                            
                            imageViewTTPod.put(imageUrlWidth, imageUrl);
                        }
                        
                        String imageUrl = imageViewTTPod.get("320.0");
                        if (imageUrl == null || !imageUrl.startsWith("http://")) {
                            imageUrl = imageViewTTPod.get("320");
                        }
                        
                        if (imageUrl == null || !imageUrl.startsWith("http://")) {
                            imageUrl = imageViewTTPod.get("208.0");
                        }
                        
                        if (imageUrl == null || !imageUrl.startsWith("http://")) {
                            imageUrl = imageViewTTPod.get("208");
                        }
                        
                        if (imageUrl == null || !imageUrl.startsWith("http://")) {
                            imageUrl = imageViewTTPod.get("480.0");
                        }
                        
                        if (imageUrl == null || !imageUrl.startsWith("http://")) {
                            imageUrl = imageViewTTPod.get("480");
                        }
                        
                        if (imageUrl == null || !imageUrl.startsWith("http://")) {
                            imageUrl = imageViewTTPod.get("76.0");
                        }
                        
                        if (imageUrl == null || !imageUrl.startsWith("http://")) {
                            imageUrl = imageViewTTPod.get("76");
                        }
                        
                        // A group without a usable picture leaves the Music with whatever image
                        // URL it already had.
                        if (imageUrl != null && imageUrl.startsWith("http://")) {
                            ttpodMusic.setImageUrl(imageUrl);
                        }
                        
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
