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
 *   GET  /kml/<file>, /web/<name>                                     a KML file, a small page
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
		BufferedImage img = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xff) / 256f, 0.55f, 0.85f);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, rgb);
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
}
