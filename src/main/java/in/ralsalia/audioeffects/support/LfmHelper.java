package in.ralsalia.audioeffects.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//**********************************************************************
// * Class to retrieve tags from lastfm *
//**********************************************************************
public class LfmHelper {
	private static final String API_KEY = "YOUR_LASTFM_API_KEY";
	private static final String SEARCH_URL = "http://ws.audioscrobbler.com/2.0/?" +
			"method=track.search&" +
			"format=json&" +
			"api_key=" + API_KEY + "&";
	private static final String TAG_URL = "http://ws.audioscrobbler.com/2.0/?" +
			"method=track.getTopTags&" +
			"format=json&" +
			"api_key=" + API_KEY + "&";

	// REST URL request class
	private URL mUrl;
	private HttpURLConnection mConn;
	// JSON data parser class
	private JSONObject json;

	/**
	 * Returns tag names in the order the response lists them. A null track or artist is sent as
	 * the text "null".
	 */
	public ArrayList<String> getTags(String track, String artist)
			throws IOException, MalformedURLException, JSONException {
		ArrayList<String> res = new ArrayList<String>();

		// Query values are encoded so spaces or '&' in names don't break the request
		String url = TAG_URL + "track=" + URLEncoder.encode(String.valueOf(track), "UTF-8")
				+ "&artist=" + URLEncoder.encode(String.valueOf(artist), "UTF-8");

		mUrl = new URL(url);

		json = new JSONObject(slurp(mUrl.openStream(), 1024));
		// Throws JSONException when the reply lacks "toptags" or its "tag" array, including when
		// slurp returned an empty string.
		JSONArray jsonArray = json.getJSONObject("toptags").getJSONArray("tag");
		for (int i = 0; i < jsonArray.length(); i++) {
			res.add(jsonArray.getJSONObject(i).getString("name"));
		}
		return res;
	}

	// Reads the whole stream into a string as UTF-8 and closes it; a read failure is thrown
	public static String slurp(InputStream inputStream, int bufferSize) throws IOException {
		char[] buffer = new char[bufferSize];
		StringBuilder out = new StringBuilder();
		try (Reader in = new InputStreamReader(inputStream, "UTF-8")) {
			for (;;) {
				int rsz = in.read(buffer, 0, buffer.length);
				// A negative count marks end of stream.
				if (rsz < 0)
					break;
				out.append(buffer, 0, rsz);
			}
		}

		return out.toString();
	}
}
