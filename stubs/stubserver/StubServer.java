/*
 * Stand-in for the app's own CMS server: the API that AsyncUpdate syncs its tables from and posts
 * usage stats and check-ins to (UPDATE_URL + UPDATE_VERSION in db_config), plus the images and
 * route KML files its data points at. It serves the data files in the data directory, one JSON
 * file per festival id (<id>.json: an object holding each API resource, an object for OBJECT
 * tables and an array of rows otherwise). Runs alone with
 *   java stubs/stubserver/StubServer.java [port] [dataDir]
 * (defaults 8089 and stubs/stubserver/data) or from tests through start(port, dataDir).
 *
 *   GET  /api/<version>/<festivalId>/<resource>[?since=<epoch s>]  rows changed after since
 *   POST /api/<version>/<festivalId>/stats, .../checkins             form posts, kept in memory
 *   GET  /api/<version>/<festivalId>/checkins[?fbid=<id>]            data plus posted check-ins
 *   GET  /img/<name>[.ext][-<suffix>]                                 solid-colour PNG per name
 *                                                                     (frame_*: a border, clear inside)
 *   GET  /kml/<file>, /web/<name>                                     a KML file, a small page
 *   /twitter/...                                                      Twitter's endpoints (below)
 *   GET  /rss/<festivalId>.xml                                        the festival's news feed
 *   POST /v3/shorten (longUrl=...)                                   bit.ly's shortener, reached as
 *        the JVM's HTTP proxy: a short link made once per long URL
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class StubServer {

	private interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	private HttpServer mServer;
	private ExecutorService mExecutor;
	private File mDataDir;
	private final List<Map<String, String>> mStatsPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<Map<String, String>> mCheckinPosts = new ArrayList<Map<String, String>>();
	private final List<String> mCheckinFestivals = new ArrayList<String>();
	private final Map<String, String> mShortLinks = new LinkedHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8089;
		File dataDir = new File((args.length > 1) ? args[1] : "stubs/stubserver/data");
		start(port, dataDir);
		System.out.println("StubServer: http://localhost:" + port + "/ serving " + dataDir.getPath());
	}

	public static StubServer start(int port, File dataDir) throws IOException {
		StubServer stub = new StubServer();
		stub.mDataDir = dataDir;
		stub.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		stub.route("/api/", stub::api);
		stub.route("/img/", stub::image);
		stub.route("/kml/", stub::kml);
		stub.route("/web/", stub::web);
		stub.route("/twitter/", stub::twitter);
		stub.route("/rss/", stub::rss);
		stub.route("/v3/shorten", stub::shorten);
		stub.mExecutor = Executors.newCachedThreadPool();
		stub.mServer.setExecutor(stub.mExecutor);
		stub.mServer.start();
		return stub;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The form parameters of each stats POST, in arrival order. */
	public List<Map<String, String>> getStatsPosts() {
		synchronized (mStatsPosts) {
			return new ArrayList<Map<String, String>>(mStatsPosts);
		}
	}

	/** The form parameters of each check-in POST, in arrival order. */
	public List<Map<String, String>> getCheckinPosts() {
		synchronized (mCheckinPosts) {
			return new ArrayList<Map<String, String>>(mCheckinPosts);
		}
	}

	private void route(String prefix, Handler handler) {
		mServer.createContext(prefix, ex -> {
			try {
				handler.handle(ex);
			} catch (Exception e) {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/**
	 * /api/<version>/<festivalId>/<resource>: the festival's data file decides which resources
	 * exist; one it lacks is answered "null", which the app reads as "no data".
	 */
	private void api(HttpExchange ex) throws Exception {
		String[] parts = ex.getRequestURI().getPath().split("/");
		File dataFile = new File(mDataDir, ((parts.length == 5) ? parts[3] : "") + ".json");
		if (parts.length != 5 || !dataFile.isFile()) {
			send(ex, 404, "text/plain", "no such festival or resource".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String festivalId = parts[3];
		String resource = parts[4];
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) parseJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		if ("POST".equals(ex.getRequestMethod())) {
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if ("stats".equals(resource)) {
				mStatsPosts.add(form);
				send(ex, 200, "application/json; charset=utf-8", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
			} else if ("checkins".equals(resource)) {
				synchronized (mCheckinPosts) {
					mCheckinPosts.add(form);
					mCheckinFestivals.add(festivalId);
				}
				Object row = checkins(festivalId, data.get(resource), null).get(identity(form));
				send(ex, 200, "application/json; charset=utf-8", toJson(row).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "no such resource".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
		Object value = data.get(resource);
		if ("checkins".equals(resource)) {
			value = new ArrayList<Object>(checkins(festivalId, value, query.get("fbid")).values());
		} else if (value instanceof List && query.containsKey("since")) {
			// only rows changed after since; rows of any status go out, so the app can drop them
			long since = Long.parseLong(query.get("since"));
			List<Object> rows = new ArrayList<Object>();
			for (Object row : (List<?>) value) {
				Object lastUpdated = ((Map<?, ?>) row).get("lastUpdated");
				if (lastUpdated == null || epochSeconds((String) lastUpdated) > since) {
					rows.add(row);
				}
			}
			value = rows;
		}
		send(ex, 200, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The festival's check-ins by identity: those in its data file, then the latest posted
	 * position of each identity that posted. With fbid (a Facebook user asking for friends'
	 * check-ins) that user's own check-in is left out.
	 */
	private Map<String, Map<String, Object>> checkins(String festivalId, Object dataRows, String fbid) {
		Map<String, Map<String, Object>> byIdentity = new LinkedHashMap<String, Map<String, Object>>();
		if (dataRows instanceof List) {
			for (Object row : (List<?>) dataRows) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) row;
				byIdentity.put(identity(map), map);
			}
		}
		synchronized (mCheckinPosts) {
			for (int i = 0; i < mCheckinPosts.size(); i++) {
				Map<String, String> form = mCheckinPosts.get(i);
				if (!festivalId.equals(mCheckinFestivals.get(i))) {
					continue;
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				Map<String, Object> earlier = byIdentity.get(identity(form));
				row.put("id", (earlier != null) ? earlier.get("id") : new BigDecimal(1000 + byIdentity.size() + 1));
				row.put("label", (form.get("label") != null) ? form.get("label") : form.get("identitySource"));
				row.put("identitySource", form.get("identitySource"));
				row.put("identityId", form.get("identityId"));
				row.put("latitude", number(form.get("latitude")));
				row.put("longitude", number(form.get("longitude")));
				byIdentity.put(identity(form), row);
			}
		}
		if (fbid != null) {
			byIdentity.remove("facebook:" + fbid);
		}
		return byIdentity;
	}

	/** bit.ly's v3 shorten in its JSON format: the same long URL always gets the same short link. */
	private void shorten(HttpExchange ex) throws Exception {
		String longUrl = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("longUrl");
		String url;
		synchronized (mShortLinks) {
			// No login or API key is asked for, unlike bit.ly's v3 API.
			url = mShortLinks.computeIfAbsent(longUrl, u -> "http://j.mp/" + Integer.toString(mShortLinks.size() + 1, 36));
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("url", url);
		data.put("long_url", longUrl);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status_code", new BigDecimal(200));
		reply.put("status_txt", "OK");
		reply.put("data", data);
		send(ex, 200, "application/json; charset=utf-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	private static String identity(Map<String, ?> row) {
		return row.get("identitySource") + ":" + row.get("identityId");
	}

	private static Object number(String text) {
		try {
			return new BigDecimal(text);
		} catch (RuntimeException e) {
			return text;
		}
	}

	/**
	 * /img/<name>[.ext][-<suffix>]: a PNG in one colour per name, whatever suffix the app adds
	 * ("-120x90.jpg", "-24x24.png", "-<scale>.png"). Its size is the last WxH in the path (the
	 * suffix's, else the one in the name, e.g. banner1_en_320x50.png), else 96x96.
	 */
	private void image(HttpExchange ex) throws Exception {
		String file = new File(ex.getRequestURI().getPath()).getName();
		String name = file.split("[.-]")[0];
		int width = 96;
		int height = 96;
		Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(file);
		while (size.find()) {
			width = Math.min(Integer.parseInt(size.group(1)), 2048);
			height = Math.min(Integer.parseInt(size.group(2)), 2048);
		}
		BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
		int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 256f, 0.55f, 0.85f);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, isFrameHole(name, x, y, img) ? 0 : rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	/** /kml/<file>: a route's KML file from the data directory. */
	private void kml(HttpExchange ex) throws Exception {
		File file = new File(mDataDir, new File(ex.getRequestURI().getPath()).getName());
		if (!file.getName().endsWith(".kml") || !file.isFile()) {
			send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/vnd.google-earth.kml+xml", Files.readAllBytes(file.toPath()));
	}

	/** /web/<name>: a small page for the web links in the data (websites, tickets, downloads). */
	private void web(HttpExchange ex) throws Exception {
		String name = new File(ex.getRequestURI().getPath()).getName();
		String html = "<html><body><h1>" + name.replaceAll("[^A-Za-z0-9._-]", "") + "</h1></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		String encoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (encoding != null && encoding.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(zipped);
			gz.write(body);
			gz.close();
			body = zipped.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
		System.out.println("StubServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code);
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (text != null && text.length() > 0) {
			for (String pair : text.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), (kv.length > 1) ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	/** The app's API date form, e.g. 2030-07-12T20:00:00+0000, as epoch seconds. */
	private static long epochSeconds(String date) throws java.text.ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date).getTime() / 1000;
	}

	/** JSON text to maps, lists, strings, BigDecimals, booleans and null. */
	static Object parseJson(String text) {
		return readValue(text, new int[] {0});
	}

	private static char nextChar(String s, int[] pos) {
		while (Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
		return s.charAt(pos[0]++);
	}

	private static Object readValue(String s, int[] pos) {
		char c = nextChar(s, pos);
		if (c == '{' || c == '[') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			List<Object> list = new ArrayList<Object>();
			int mark = pos[0];
			if (nextChar(s, pos) != ((c == '{') ? '}' : ']')) {
				pos[0] = mark;
				do {
					if (c == '{') {
						String key = (String) readValue(s, pos);
						nextChar(s, pos);	// ':'
						map.put(key, readValue(s, pos));
					} else {
						list.add(readValue(s, pos));
					}
				} while (nextChar(s, pos) == ',');
			}
			return (c == '{') ? map : list;
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			while ((c = s.charAt(pos[0]++)) != '"') {
				if (c == '\\') {
					c = s.charAt(pos[0]++);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
						pos[0] += 4;
					} else if (c == 'n') {
						c = '\n';
					} else if (c == 't') {
						c = '\t';
					} else if (c == 'r') {
						c = '\r';
					}
				}
				sb.append(c);
			}
			return sb.toString();
		}
		int start = pos[0] - 1;
		while (pos[0] < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(pos[0])) >= 0) {
			pos[0]++;
		}
		String word = s.substring(start, pos[0]);
		if ("null".equals(word)) {
			return null;
		}
		if ("true".equals(word) || "false".equals(word)) {
			return Boolean.valueOf(word);
		}
		return new BigDecimal(word);
	}

	static String toJson(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append((sb.length() == 0) ? "{" : ",").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
			}
			return (sb.length() == 0) ? "{}" : sb.append('}').toString();
		}
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				sb.append((sb.length() == 0) ? "[" : ",").append(toJson(item));
			}
			return (sb.length() == 0) ? "[]" : sb.append(']').toString();
		}
		if (value instanceof String) {
			sb.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < ' ') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			return sb.append('"').toString();
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return String.valueOf(value);
	}

	/** A souvenir frame (media named frame_*) is a border a tenth of its width wide, clear inside. */
	private static boolean isFrameHole(String name, int x, int y, BufferedImage img) {
		int b = img.getWidth() / 10;
		return name.startsWith("frame") && x >= b && y >= b && x < img.getWidth() - b && y < img.getHeight() - b;
	}

	/*
	 * Stand-in for Twitter: the OAuth 1.0a and REST endpoints that twitter4j 3.0.6 calls, which
	 * twitter4j's own settings point here (src/test/resources/twitter4j.properties):
	 *   POST /twitter/oauth/request_token                 a request token for the oauth_callback
	 *   GET  /twitter/oauth/authenticate?oauth_token=     the user signs in: a redirect to the
	 *                                                     callback with oauth_verifier
	 *   POST /twitter/oauth/access_token                  the verifier exchanged for an access token
	 *   POST /twitter/1.1/statuses/update.json            a tweet (form "status")
	 *   POST /twitter/1.1/statuses/update_with_media.json a tweet with an image (multipart "status",
	 *                                                     "media[]")
	 * Tweets made with an access token it issued are kept (getTweets); others get 401.
	 */

	/** A tweet as it reached the stand-in: its text, the access token it came with, its image. */
	public static class Tweet {
		public final String status;
		public final String accessToken;
		public final byte[] media;		// null for a text tweet

		Tweet(String status, String accessToken, byte[] media) {
			this.status = status;
			this.accessToken = accessToken;
			this.media = media;
		}
	}

	private final List<Tweet> mTweets = new ArrayList<Tweet>();
	// request token -> {callback, verifier}
	private final Map<String, String[]> mTwitterRequests = new java.util.concurrent.ConcurrentHashMap<String, String[]>();
	private final List<String> mTwitterAccess = Collections.synchronizedList(new ArrayList<String>());
	private final java.util.concurrent.atomic.AtomicInteger mTwitterIds = new java.util.concurrent.atomic.AtomicInteger();

	/** The tweets taken so far, oldest first. */
	public List<Tweet> getTweets() {
		synchronized (mTweets) {
			return new ArrayList<Tweet>(mTweets);
		}
	}

	private void twitter(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> oauth = new LinkedHashMap<String, String>();
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
			while (m.find()) {
				oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		int id = mTwitterIds.incrementAndGet();
		if (path.contains("/oauth/")) {
			// twitter4j sends oauth_callback and oauth_verifier in the form body
			oauth.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		if (path.endsWith("/oauth/request_token")) {
			String token = "request" + id;
			mTwitterRequests.put(token, new String[] {oauth.get("oauth_callback"), "verifier" + id});
			send(ex, 200, "text/plain", ("oauth_token=" + token + "&oauth_token_secret=secret" + id
					+ "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/oauth/authenticate")) {
			String token = parseForm(ex.getRequestURI().getRawQuery()).get("oauth_token");
			String[] request = (token == null) ? null : mTwitterRequests.get(token);
			if (request == null) {
				send(ex, 401, "text/plain", "unknown request token".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// Redirects at once, where Twitter first shows its sign-in page.
			ex.getResponseHeaders().set("Location", request[0] + (request[0].contains("?") ? "&" : "?")
					+ "oauth_token=" + token + "&oauth_verifier=" + request[1]);
			send(ex, 302, "text/html", new byte[0]);
		} else if (path.endsWith("/oauth/access_token")) {
			String[] request = mTwitterRequests.remove(String.valueOf(oauth.get("oauth_token")));
			if (request == null || !request[1].equals(oauth.get("oauth_verifier"))) {
				send(ex, 401, "text/plain", "invalid verifier".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String token = "access" + id;
			mTwitterAccess.add(token);
			send(ex, 200, "text/plain", ("oauth_token=" + token + "&oauth_token_secret=secret" + id
					+ "&user_id=1&screen_name=festivalgoer").getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/statuses/update.json") || path.endsWith("/statuses/update_with_media.json")) {
			String token = oauth.get("oauth_token");
			// Only the token is checked; Twitter also verifies each request's OAuth signature.
			if (!mTwitterAccess.contains(token)) {
				send(ex, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String status;
			byte[] media = null;
			if (type.contains("multipart/form-data")) {
				Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
				status = new String(parts.get("status"), StandardCharsets.UTF_8);
				media = parts.get("media[]");
			} else {
				status = parseForm(new String(body, StandardCharsets.UTF_8)).get("status");
			}
			// Every status is kept, even a repeat, which Twitter refuses as a duplicate.
			synchronized (mTweets) {
				mTweets.add(new Tweet(status, token, media));
			}
			SimpleDateFormat created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.US);
			created.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			Map<String, Object> user = new LinkedHashMap<String, Object>();
			user.put("id", 1);
			user.put("id_str", "1");
			user.put("screen_name", "festivalgoer");
			user.put("name", "Festival Goer");
			user.put("created_at", created.format(new java.util.Date(0)));
			// Only a few fields of Twitter's status and user objects.
			Map<String, Object> tweet = new LinkedHashMap<String, Object>();
			tweet.put("id", id);
			tweet.put("id_str", String.valueOf(id));
			tweet.put("text", status);
			tweet.put("created_at", created.format(new java.util.Date()));
			tweet.put("user", user);
			send(ex, 200, "application/json; charset=utf-8", toJson(tweet).getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** The named parts of a multipart/form-data body. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head >= 0 && name.find() && name.start() < head) {
				String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
				parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	/** /rss/<festivalId>.xml: the festival's RSS news feed, <festivalId>.xml in the data directory. */
	private void rss(HttpExchange ex) throws Exception {
		File file = new File(mDataDir, new File(ex.getRequestURI().getPath()).getName());
		if (!file.getName().endsWith(".xml") || !file.isFile()) {
			send(ex, 404, "text/plain", "no such feed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/rss+xml; charset=utf-8", Files.readAllBytes(file.toPath()));
	}
}
