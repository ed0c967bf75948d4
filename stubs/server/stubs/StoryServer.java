/*
 * Stand-in for the story server of 宝宝故事 (the project's own server behind HttpServerHost and
 * MediaServerHost, which can't be had): a small HTTP server on 127.0.0.1 that answers, from
 * stubs/server/data/stories.json, the actions TransServer posts (GetStorysWithNewVersion, GetHotStorys,
 * SearchStorys, GetMenu, GetAdList, CheckVersion, Report), /apps.asp, and serves the story audio
 * (/story/<id>.<format>, bytes made from the story's id and size), pictures (/pic/<name>.png, small
 * generated PNGs), APKs (/apk/<name>) and pages (/page/<name>). Bodies are in GBK, as TransServer reads them.
 * "{host}" in the data is replaced with this server's 127.0.0.1:PORT when serving.
 * startSearchEngine() adds the search engine's stand-in (mp3.sogou.com, which the test JVM's hosts file maps to
 * 127.0.0.1) on 127.0.0.1:80: /music.so?query=<GBK keyword> lists the data's "Engine" entries whose title holds
 * the keyword, /down?id=N gives entry N's page with its link to /story/<Story>.<Format> here, if it has a Story.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class StoryServer {

	public static final String DATA_FILE = "stubs/server/data/stories.json";
	public static final String MEDIA_HOST = "media.host.example";

	private final HttpServer server;
	private final ExecutorService executor;
	private final JSONObject data;
	private final Map<Long, Integer> plays = new HashMap<Long, Integer>();
	private final Map<Long, Integer> failures = new HashMap<Long, Integer>();
	private final List<String[]> requests = new ArrayList<String[]>();
	private volatile int openAD;
	private volatile int mediaDelay = 0;
	private volatile String noMatch = "[]";
	private HttpServer engine;

	private StoryServer(JSONObject data) throws IOException {
		this.data = data;
		this.openAD = ((Number) ((JSONObject) data.get("AdList")).get("OpenAD")).intValue();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StoryServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on 127.0.0.1 at a free port with the data of DATA_FILE. */
	public static StoryServer start() throws IOException {
		try (InputStreamReader in = new InputStreamReader(Files.newInputStream(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)) {
			return new StoryServer((JSONObject) new JSONParser().parse(in));
		} catch (ParseException e) {
			throw new IOException(DATA_FILE + ": " + e);
		}
	}

	/** "127.0.0.1:PORT", the value for HttpServerHost and MediaServerHost. */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts the search engine's stand-in on 127.0.0.1:80 (stopped with this server). */
	public void startSearchEngine() throws IOException {
		engine = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		engine.setExecutor(executor);
		engine.createContext("/", this::handle);
		engine.start();
	}

	public void stop() {
		if (engine != null) {
			engine.stop(0);
		}
		server.stop(0);
		executor.shutdownNow();
	}

	/** Plays of a story reported with success=1. */
	public synchronized int plays(int id) {
		Integer n = plays.get((long) id);
		return n == null ? 0 : n;
	}

	/** Plays of a story reported with success=0. */
	public synchronized int failures(int id) {
		Integer n = failures.get((long) id);
		return n == null ? 0 : n;
	}

	/** The arguments (name=value, or positional "0", "1" …) of each request of an action, in order. */
	public synchronized List<Map<String, String>> requests(String action) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (String[] r : requests) {
			if (r[0].equals(action)) {
				result.add(parseQuery(r[1]));
			}
		}
		return result;
	}

	/** The OpenAD value GetAdList gives (the data's by default). */
	public void setOpenAD(int openAD) {
		this.openAD = openAD;
	}

	/** Milliseconds to wait before each 4 KB of a story, so that a download or stream can be caught running. */
	public void setMediaDelay(int millis) {
		this.mediaDelay = millis;
	}

	/** What SearchStorys answers when nothing matches ("[]" by default; TabSearch asks the search engine after an answer of 2 characters or less). */
	public void setNoMatch(String answer) {
		this.noMatch = answer;
	}

	/** The bytes served for a story: made from its id, as long as its Size. */
	public byte[] storyBytes(int id) {
		JSONObject story = findStory(id);
		return story == null ? null : generate(id, num(story, "Size"));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			InputStream in = ex.getRequestBody();
			while (in.read() >= 0) {
			}
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			if (path.startsWith("/story/")) {
				serveStory(ex, path.substring("/story/".length()));
			} else if (path.startsWith("/pic/")) {
				sendBytes(ex, 200, "image/png", png(path.substring("/pic/".length())));
			} else if (path.startsWith("/apk/")) {
				Object size = ((JSONObject) data.get("Apks")).get(path.substring("/apk/".length()));
				if (size == null) {
					sendBytes(ex, 404, "text/plain", new byte[0]);
				} else {
					sendBytes(ex, 200, "application/vnd.android.package-archive",
							generate(path.hashCode(), ((Number) size).intValue()));
				}
			} else if (path.startsWith("/page/")) {
				String name = path.substring("/page/".length());
				sendText(ex, "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>");
			} else if (path.equals("/music.so") || path.equals("/down")) {
				sendText(ex, enginePage(path, query));
			} else if (path.equals("/apps.asp")) {
				sendText(ex, ((JSONArray) data.get("Apps")).toJSONString());
			} else {
				String action = path.substring(1);
				synchronized (this) {
					requests.add(new String[] { action, query == null ? "" : query });
				}
				sendText(ex, answer(action, parseQuery(query)));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			sendBytes(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The search engine's results page (/music.so) or download page (/down). */
	private String enginePage(String path, String query) throws IOException {
		String value = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "GBK");
		JSONArray entries = (JSONArray) data.get("Engine");
		StringBuilder page = new StringBuilder("<html><body>");
		if (path.equals("/music.so")) {
			page.append("<table id=\"songlist\">\n");
			for (int i = 0; i < entries.size(); i++) {
				JSONObject e = (JSONObject) entries.get(i);
				if (value.length() > 0 && e.get("Title").toString().contains(value)) {
					page.append(String.format("<tr><td  class=\"cbbox\"><input type=\"checkbox\"/></td><td>%s</td><td>%s</td><td>%s</td>"
							+ "<td></td><td></td><td><a onclick=\"window.open('/down?id=%d','dl')\">下载</a></td><td></td><td>%s</td>"
							+ "<td>%s</td><td><span class=\"spdbar%s\"></span></td></tr>\n", e.get("Title"), e.get("Singer"),
							e.get("Album"), i, e.get("Size"), e.get("Format"), e.get("Speed")));
				}
			}
			page.append("</table>");
		} else {
			JSONObject e = (JSONObject) entries.get(Integer.parseInt(value));
			if (e.get("Story") != null) {
				page.append("<div class=\"dl\"><a href=\"http://{host}/story/" + e.get("Story") + "." + e.get("Format") + "\">下载</a></div>");
			}
		}
		return page.append("</body></html>").toString();
	}

	private String answer(String action, Map<String, String> args) {
		switch (action) {
		case "GetStorysWithNewVersion":
			return getStorys(intArg(args, "Id", 0), intArg(args, "ver", 0));
		case "GetHotStorys":
			return getHotStorys(intArg(args, "start", 0), intArg(args, "num", 20));
		case "SearchStorys":
			return searchStorys(args.containsKey("1") ? args.get("1") : "");
		case "GetMenu":
			return ((JSONObject) data.get("Menu")).toJSONString();
		case "GetAdList": {
			JSONObject ads = new JSONObject();
			ads.putAll((JSONObject) data.get("AdList"));
			ads.put("OpenAD", openAD);
			return ads.toJSONString();
		}
		case "CheckVersion": {
			JSONObject version = (JSONObject) data.get("Version");
			return intArg(args, "ver", 0) >= num(version, "VersionCode") ? "updated" : version.toJSONString();
		}
		case "Report":
			report(intArg(args, "id", 0), "1".equals(args.get("success")));
			return "";
		default:
			return error(404, "未知的操作: " + action);
		}
	}

	private String getStorys(int id, int ver) {
		int version;
		if (id == 0) {
			version = num(data, "RootVersion");
		} else {
			JSONObject category = findCategory(id);
			if (category == null) {
				return error(404, "分类不存在: " + id);
			}
			version = num(category, "Version");
		}
		if (ver == version) {
			return "";
		}
		JSONArray items = new JSONArray();
		for (Object o : (JSONArray) data.get("Categories")) {
			JSONObject category = (JSONObject) o;
			if (num(category, "Parent") == id) {
				JSONObject item = new JSONObject();
				item.put("Id", category.get("Id"));
				item.put("Title", category.get("Title"));
				item.put("Total", total(num(category, "Id")));
				item.put("HasChild", hasChild(num(category, "Id")));
				item.put("IconUrl", category.get("IconUrl"));
				item.put("Version", category.get("Version"));
				items.add(item);
			}
		}
		if (items.isEmpty()) {
			for (Object o : (JSONArray) data.get("Stories")) {
				if (num((JSONObject) o, "Category") == id) {
					items.add(storyJson((JSONObject) o));
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put("Version", version);
		result.put("Items", items);
		return result.toJSONString();
	}

	private synchronized String getHotStorys(int start, int num) {
		List<JSONObject> stories = new ArrayList<JSONObject>();
		for (Object o : (JSONArray) data.get("Stories")) {
			stories.add((JSONObject) o);
		}
		stories.sort((a, b) -> (num(b, "Plays") + plays(num(b, "Id"))) - (num(a, "Plays") + plays(num(a, "Id"))));
		JSONArray result = new JSONArray();
		for (int i = Math.max(start, 0); i < stories.size() && i < start + num; i++) {
			result.add(storyJson(stories.get(i)));
		}
		return result.toJSONString();
	}

	private String searchStorys(String keyword) {
		JSONArray result = new JSONArray();
		for (Object o : (JSONArray) data.get("Stories")) {
			JSONObject story = (JSONObject) o;
			if (keyword.length() > 0 && story.get("Title").toString().contains(keyword)) {
				result.add(storyJson(story));
			}
		}
		return result.isEmpty() ? noMatch : result.toJSONString();
	}

	private synchronized void report(int id, boolean success) {
		Map<Long, Integer> counts = success ? plays : failures;
		Integer n = counts.get((long) id);
		counts.put((long) id, n == null ? 1 : n + 1);
	}

	private JSONObject storyJson(JSONObject story) {
		JSONObject item = new JSONObject();
		item.put("Id", story.get("Id"));
		item.put("Title", story.get("Title"));
		item.put("Format", story.get("Format"));
		item.put("Size", story.get("Size"));
		item.put("Duration", story.get("Duration"));
		item.put("Url", "http://" + MEDIA_HOST + "/story/" + story.get("Id") + "." + story.get("Format"));
		return item;
	}

	private JSONObject findCategory(int id) {
		for (Object o : (JSONArray) data.get("Categories")) {
			if (num((JSONObject) o, "Id") == id) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private JSONObject findStory(int id) {
		for (Object o : (JSONArray) data.get("Stories")) {
			if (num((JSONObject) o, "Id") == id) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	private boolean hasChild(int id) {
		for (Object o : (JSONArray) data.get("Categories")) {
			if (num((JSONObject) o, "Parent") == id) {
				return true;
			}
		}
		return false;
	}

	/** Stories in a category and its subcategories. */
	private int total(int id) {
		int total = 0;
		for (Object o : (JSONArray) data.get("Stories")) {
			if (num((JSONObject) o, "Category") == id) {
				total++;
			}
		}
		for (Object o : (JSONArray) data.get("Categories")) {
			if (num((JSONObject) o, "Parent") == id) {
				total += total(num((JSONObject) o, "Id"));
			}
		}
		return total;
	}

	private static String error(int code, String message) {
		JSONObject error = new JSONObject();
		error.put("Code", code);
		error.put("Message", message);
		return error.toJSONString();
	}

	private void serveStory(HttpExchange ex, String fileName) throws IOException {
		int dot = fileName.lastIndexOf('.');
		JSONObject story = null;
		try {
			story = findStory(Integer.parseInt(fileName.substring(0, dot < 0 ? fileName.length() : dot)));
		} catch (NumberFormatException e) {
		}
		if (story == null || !fileName.substring(dot + 1).equals(story.get("Format"))) {
			sendBytes(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] bytes = storyBytes(num(story, "Id"));
		int from = 0;
		int to = bytes.length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] parts = range.substring(6).split("-", -1);
			from = Integer.parseInt(parts[0].trim());
			if (parts.length > 1 && parts[1].trim().length() > 0) {
				to = Math.min(to, Integer.parseInt(parts[1].trim()));
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		}
		ex.getResponseHeaders().set("Content-Type", "mp3".equals(story.get("Format")) ? "audio/mpeg" : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		int length = Math.max(to - from + 1, 0);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
			ex.sendResponseHeaders(range == null ? 200 : 206, -1);
			return;
		}
		ex.sendResponseHeaders(range == null ? 200 : 206, length == 0 ? -1 : length);
		OutputStream out = ex.getResponseBody();
		for (int i = from; i <= to; i += 4096) {
			if (mediaDelay > 0) {
				try {
					Thread.sleep(mediaDelay);
				} catch (InterruptedException e) {
					return;
				}
			}
			out.write(bytes, i, Math.min(4096, to + 1 - i));
			out.flush();
		}
	}

	private void sendText(HttpExchange ex, String text) throws IOException {
		sendBytes(ex, 200, "text/html; charset=GBK", text.replace("{host}", host()).getBytes("GBK"));
	}

	private static void sendBytes(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** Bytes that depend on the seed only, as many as size. */
	private static byte[] generate(int seed, int size) {
		byte[] bytes = new byte[size];
		int x = seed;
		for (int i = 0; i < size; i++) {
			x = x * 1103515245 + 12345;
			bytes[i] = (byte) (x >>> 16);
		}
		return bytes;
	}

	/** A 16x16 PNG of one colour made from the name. */
	private static byte[] png(String name) throws IOException {
		int rgb = name.hashCode();
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < 16; y++) {
				z.write(0);
				for (int x = 0; x < 16; x++) {
					z.write(rgb >> 16);
					z.write(rgb >> 8);
					z.write(rgb);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).array());
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(content);
		out.writeInt(content.length);
		out.write(typeBytes);
		out.write(content);
		out.writeInt((int) crc.getValue());
	}

	/** name=value arguments by name; arguments without '=' by their position among those ("0", "1" …). */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> args = new LinkedHashMap<String, String>();
		if (query == null) {
			return args;
		}
		int position = 0;
		for (String part : query.split("&")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				args.put(String.valueOf(position++), unescape(part));
			} else {
				args.put(unescape(part.substring(0, eq)), unescape(part.substring(eq + 1)));
			}
		}
		return args;
	}

	/** Undoes Utility.escape (%XX, %uXXXX) and URL encoding (%XX runs of UTF-8 bytes, '+'). */
	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream run = new ByteArrayOutputStream();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%' && i + 6 <= s.length() && (s.charAt(i + 1) == 'u' || s.charAt(i + 1) == 'U')
					&& hex(s.substring(i + 2, i + 6)) >= 0) {
				flush(run, sb);
				sb.append((char) hex(s.substring(i + 2, i + 6)));
				i += 6;
			} else if (c == '%' && i + 3 <= s.length() && hex(s.substring(i + 1, i + 3)) >= 0) {
				run.write(hex(s.substring(i + 1, i + 3)));
				i += 3;
			} else {
				flush(run, sb);
				sb.append(c == '+' ? ' ' : c);
				i++;
			}
		}
		flush(run, sb);
		return sb.toString();
	}

	private static int hex(String digits) {
		try {
			return Integer.parseInt(digits, 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void flush(ByteArrayOutputStream run, StringBuilder sb) {
		if (run.size() == 0) {
			return;
		}
		byte[] bytes = run.toByteArray();
		run.reset();
		try {
			sb.append(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)));
		} catch (CharacterCodingException e) {
			sb.append(new String(bytes, StandardCharsets.ISO_8859_1));
		}
	}

	private static int num(JSONObject o, String key) {
		return ((Number) o.get(key)).intValue();
	}

	private static int intArg(Map<String, String> args, String name, int defaultValue) {
		try {
			return Integer.parseInt(args.get(name).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
