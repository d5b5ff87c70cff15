// Stand-in for the servers the app calls, which can't be reached here: the app's own karma API
// (eqservice.example/aeapi.php), the po.st link shortener and Last.fm's track.getTopTags, whose tags come
// from the table stubs/lastfm-tags.tsv (artist, track, tag:count list). One JDK HTTP server on 127.0.0.1, reached
// through Java's http.proxyHost/http.proxyPort setting so that the app's URLs stay as they are; it tells
// the services apart by the host of each request. Its state is kept in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer implements HttpHandler {
	public static final String STORE_PAGE = "http://play.google.com/store/apps/details?id=in.ralsalia.audioeffects";

	// by uid: {linkId, clicks, visits}
	public final Map<String, int[]> users = new HashMap<>();
	// the long URLs that po.st shortened; a short code is an index here
	public final List<String> shortened = new ArrayList<>();
	public int requests;
	private final HttpServer server;

	// starts the server and points Java's HTTP proxy setting at it
	public StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		requests++;
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost()
				: exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String service = host + uri.getPath();
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String reply = null;
		String redirect = null;
		if (service.equals("eqservice.example/aeapi.php") && "onShare".equals(query.get("method"))) {
			for (int[] user : users.values())
				if (String.valueOf(user[0]).equals(query.get("lid")))
					user[1]++;
			redirect = STORE_PAGE;
		} else if (service.equals("eqservice.example/aeapi.php")) {
			reply = karma(query.get("method"), query.get("uid"));
		} else if (service.equals("po.st/api/shorten")) {
			String longUrl = query.get("longUrl");
			if (!shortened.contains(longUrl))
				shortened.add(longUrl);
			reply = "{\"short_url\":\"http://po.st/" + shortened.indexOf(longUrl) + "\"}";
		} else if (host.equals("po.st") && uri.getPath().matches("/\\d+")
				&& Integer.parseInt(uri.getPath().substring(1)) < shortened.size()) {
			redirect = shortened.get(Integer.parseInt(uri.getPath().substring(1)));
		} else if (service.equals("ws.audioscrobbler.com/2.0/") && "track.getTopTags".equals(query.get("method"))) {
			reply = topTags(query.get("artist"), query.get("track"));
		}
		if (redirect != null)
			exchange.getResponseHeaders().set("Location", redirect);
		byte[] body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(redirect != null ? 302 : reply != null ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// the track's tags by descending count, or Last.fm's reply for a track it doesn't know
	private static String topTags(String artist, String track) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/lastfm-tags.tsv"))) {
			String[] row = line.split("\t");
			if (!row[0].equalsIgnoreCase(artist) || !row[1].equalsIgnoreCase(track))
				continue;
			List<String[]> tags = new ArrayList<>();
			for (String tag : row[2].split(","))
				tags.add(tag.split(":"));
			tags.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
			StringBuilder json = new StringBuilder();
			for (String[] tag : tags)
				json.append(json.length() == 0 ? "" : ",").append("{\"name\":\"").append(tag[0])
						.append("\",\"count\":").append(tag[1]).append('}');
			return "{\"toptags\":{\"tag\":[" + json + "]}}";
		}
		return "{\"error\":6,\"message\":\"Track not found\"}";
	}

	private String karma(String method, String uid) {
		if (uid == null || uid.isEmpty())
			return "{\"error\":\"uid missing\"}";
		int[] user = users.get(uid);
		if ("createUser".equals(method) && user == null)
			users.put(uid, user = new int[] {users.size() + 1, 0, 0});
		if ("isUserExists".equals(method))
			return "{\"isExists\":" + (user == null ? 0 : 1) + ",\"clicks\":" + (user == null ? 0 : user[1])
					+ ",\"linkId\":" + (user == null ? 0 : user[0]) + "}";
		if (user == null)
			return "{\"error\":\"no such user\"}";
		if ("onVisit".equals(method))
			user[2]++;
		return "{\"linkId\":" + user[0] + ",\"clicks\":" + user[1] + "}";
	}
}
