/*
 * Stand-in for the app's content server, Twitter's search API and Facebook's Graph feed, which are
 * not served here: a small HTTP server (JDK com.sun.net.httpserver) answering from the files in its
 * data folder ("stubs/data" under the working directory, or the system property coursecritic.data).
 * Start: ContentServer.start(port) (0 = any free port), or from the command line
 *   java stubs/com/velteza/coursecritic/stub/ContentServer.java [port]   (default 8080)
 * run in the project root. "{base}" in served data is replaced by getBaseUrl().
 *
 * Endpoints, relative to getBaseUrl() ("http://localhost:PORT/"):
 *   GET  content/version        version.xml: <content version="3" show_architects="1" show_pars_yards="0"/>
 *   GET  content/courses.zip    a zip whose first (only) entry, courses.xml, is courses.xml:
 *                               <coursecritic>
 *                                 <courses><course><course_id/> <facility_name/> <course_type/> <latitude/>
 *                                   <longitude/> <yards/> <par/> <architect/> <address_1/> <address_2/> <city/>
 *                                   <state/> <postal_code/> <country/> <phone/> <comment/> (HTML as text)
 *                                 </course>...</courses>
 *                                 <rankings><ranking list_name year rank points course_id course_name/>...</rankings>
 *                                 <social_feeds><feed feed_type acct_name/>...</social_feeds>
 *                               </coursecritic>   (points in hundredths; feed_type 1 Facebook, 2 Twitter)
 *   GET  content/ads.zip        ads/ads.xml and ads/*.png from the folder ads, laid out as AdManager reads them
 *   GET  content/search?city=&state=&name=
 *                               the courses whose name and city contain, and whose state equals, the
 *                               parameters (ignoring case; empty ones don't filter), uncompressed:
 *                               <coursecritic><courses><course>...</course>...</courses></coursecritic>
 *   POST submit/rating          course_id, email, ratings (comma-separated, each 0 to 10)
 *   POST submit/comment         course_id, message, email
 *   POST submit/panelist        first, last, email
 *   POST submit/feedback        zip, subscriber (1 or 0), message
 *                               bodies form-encoded UTF-8; answer 200 <result status="ok"/> or
 *                               400 <result status="error" message="..."/>; accepted ones are kept
 *                               for getSubmissions(kind)
 *   GET  twitter/search.json?q=from:NAME&rpp=N
 *                               {"results":[{"from_user","profile_image_url","text","id_str","created_at"}]},
 *                               NAME's first N tweets of twitter.xml
 *   GET  facebook/NAME/feed?access_token=T&limit=N
 *                               {"data":[{"id","from":{"name"},"message","description","picture","created_time"}]},
 *                               NAME's first N posts of facebook.xml; 400 and an error without access_token
 *   GET  static/FILE            the file static/FILE (promo page, pictures)
 */
package com.velteza.coursecritic.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ContentServer {
	public static final String DATA_PROPERTY = "coursecritic.data";

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final File mDataDir;
	private final Map<String, List<Map<String, String>>> mSubmissions = new HashMap<String, List<Map<String, String>>>();

	public static ContentServer start(int port) throws IOException {
		return new ContentServer(port, new File(System.getProperty(DATA_PROPERTY, "stubs/data")));
	}

	private ContentServer(int port, File dataDir) throws IOException {
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ContentServer");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e));
			} finally {
				exchange.close();
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The accepted submissions of one kind (rating, comment, panelist, feedback), oldest first. */
	public List<Map<String, String>> getSubmissions(String kind) {
		synchronized (mSubmissions) {
			List<Map<String, String>> list = mSubmissions.get(kind);
			return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
		}
	}

	private void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());

		if (path.equals("/content/version")) {
			send(exchange, 200, "text/xml; charset=utf-8", read("version.xml"));
		} else if (path.equals("/content/courses.zip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			addEntry(zip, "courses.xml", Files.readAllBytes(new File(mDataDir, "courses.xml").toPath()));
			zip.close();
			send(exchange, 200, "application/zip", out.toByteArray());
		} else if (path.equals("/content/ads.zip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			addEntry(zip, "ads/ads.xml", read("ads/ads.xml").getBytes(StandardCharsets.UTF_8));
			String[] names = new File(mDataDir, "ads").list();
			Arrays.sort(names);
			for (String name : names) {
				if (!name.equals("ads.xml"))
					addEntry(zip, "ads/" + name, Files.readAllBytes(new File(mDataDir, "ads/" + name).toPath()));
			}
			zip.close();
			send(exchange, 200, "application/zip", out.toByteArray());
		} else if (path.equals("/content/search")) {
			send(exchange, 200, "text/xml; charset=utf-8", search(query.get("city"), query.get("state"), query.get("name")));
		} else if (path.startsWith("/submit/") && exchange.getRequestMethod().equals("POST")) {
			String kind = path.substring("/submit/".length());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String error = submit(kind, parseForm(new String(body, StandardCharsets.UTF_8)));
			if (error == null)
				send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result status=\"ok\"/>\n");
			else
				send(exchange, 400, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result status=\"error\" message=\"" + xml(error) + "\"/>\n");
		} else if (path.equals("/twitter/search.json")) {
			String q = query.getOrDefault("q", "");
			// Only the from:NAME form of q is understood, and NAME's tweets are listed in file
			// order; Twitter's search matched the query against tweet text, which this never does.
			String account = q.startsWith("from:") ? q.substring(5) : "";
			send(exchange, 200, "application/json; charset=utf-8", twitterSearch(account, limit(query.get("rpp"), 15)));
		} else if (path.matches("/facebook/[^/]+/feed")) {
			String account = path.split("/")[2];
			// Any non-empty access_token is accepted, where Graph checks that the token is valid
			// and answers an OAuthException otherwise.
			if (query.getOrDefault("access_token", "").isEmpty())
				send(exchange, 400, "application/json; charset=utf-8", "{\"error\":{\"message\":\"An access token is required to request this resource.\",\"type\":\"OAuthException\"}}");
			else
				send(exchange, 200, "application/json; charset=utf-8", facebookFeed(account, limit(query.get("limit"), 25)));
		} else if (path.startsWith("/static/") && !path.contains("..")
				&& new File(mDataDir, path.substring(1)).isFile()) {
			String type = path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
			send(exchange, 200, type, Files.readAllBytes(new File(mDataDir, path.substring(1)).toPath()));
		} else {
			send(exchange, 404, "text/plain", "Not found: " + path);
		}
	}

	private String search(String city, String state, String name) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<coursecritic>\n\t<courses>\n");
		for (Map<String, String> course : courses()) {
			if (contains(course.get("facility_name"), name) && contains(course.get("city"), city)
					&& (isEmpty(state) || state.trim().equalsIgnoreCase(course.get("state")))) {
				sb.append("\t\t<course>\n");
				for (Map.Entry<String, String> field : course.entrySet())
					sb.append("\t\t\t<").append(field.getKey()).append('>').append(xml(field.getValue()))
							.append("</").append(field.getKey()).append(">\n");
				sb.append("\t\t</course>\n");
			}
		}
		return sb.append("\t</courses>\n</coursecritic>\n").toString();
	}

	/** Records a valid submission and answers null, or answers what is wrong with it. */
	private String submit(String kind, Map<String, String> form) throws Exception {
		String error;
		if (kind.equals("rating")) {
			error = checkCourse(form.get("course_id"));
			if (error == null)
				error = checkEmail(form.get("email"));
			if (error == null)
				error = checkRatings(form.get("ratings"));
		} else if (kind.equals("comment")) {
			error = checkCourse(form.get("course_id"));
			if (error == null && isEmpty(form.get("message")))
				error = "message required";
			if (error == null)
				error = checkEmail(form.get("email"));
		} else if (kind.equals("panelist")) {
			error = isEmpty(form.get("first")) || isEmpty(form.get("last")) ? "first and last name required" : checkEmail(form.get("email"));
		} else if (kind.equals("feedback")) {
			error = isEmpty(form.get("zip")) ? "zip code required" : null;
		} else {
			return "unknown submission " + kind;
		}
		if (error == null) {
			synchronized (mSubmissions) {
				mSubmissions.computeIfAbsent(kind, k -> new ArrayList<Map<String, String>>()).add(form);
			}
		}
		return error;
	}

	private String checkCourse(String id) throws Exception {
		for (Map<String, String> course : courses()) {
			if (course.get("course_id").equals(id))
				return null;
		}
		return "unknown course_id " + id;
	}

	private static String checkEmail(String email) {
		return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+") ? null : "valid email required";
	}

	private static String checkRatings(String ratings) {
		if (isEmpty(ratings))
			return "ratings required";
		for (String r : ratings.split(",")) {
			try {
				float f = Float.parseFloat(r.trim());
				if (f < 0 || f > 10)
					return "rating out of range: " + r;
			} catch (NumberFormatException e) {
				return "rating not a number: " + r;
			}
		}
		return null;
	}

	private String twitterSearch(String account, int limit) throws Exception {
		StringBuilder sb = new StringBuilder("{\"results\":[");
		int count = 0;
		for (Element tweet : items("twitter.xml", "account", account, "tweet")) {
			if (count == limit)
				break;
			sb.append(count++ > 0 ? "," : "").append('{');
			sb.append("\"from_user\":").append(json(tweet.getAttribute("from_user")));
			sb.append(",\"profile_image_url\":").append(json(tweet.getAttribute("profile_image_url")));
			sb.append(",\"text\":").append(json(tweet.getTextContent()));
			sb.append(",\"id_str\":").append(json(tweet.getAttribute("id_str")));
			sb.append(",\"created_at\":").append(json(tweet.getAttribute("created_at")));
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	private String facebookFeed(String account, int limit) throws Exception {
		StringBuilder sb = new StringBuilder("{\"data\":[");
		int count = 0;
		for (Element post : items("facebook.xml", "page", account, "post")) {
			if (count == limit)
				break;
			sb.append(count++ > 0 ? "," : "").append('{');
			sb.append("\"id\":").append(json(post.getAttribute("id")));
			sb.append(",\"from\":{\"name\":").append(json(post.getAttribute("from"))).append('}');
			sb.append(",\"message\":").append(json(post.getTextContent()));
			if (!post.getAttribute("description").isEmpty())
				sb.append(",\"description\":").append(json(post.getAttribute("description")));
			if (post.hasAttribute("picture"))
				sb.append(",\"picture\":").append(json(post.getAttribute("picture")));
			sb.append(",\"created_time\":").append(json(post.getAttribute("created_time")));
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	/** The courses of courses.xml, each as its fields in file order. */
	private List<Map<String, String>> courses() throws Exception {
		List<Map<String, String>> courses = new ArrayList<Map<String, String>>();
		Element root = parse("courses.xml");
		NodeList list = ((Element) root.getElementsByTagName("courses").item(0)).getElementsByTagName("course");
		for (int i = 0; i < list.getLength(); i++) {
			Map<String, String> course = new LinkedHashMap<String, String>();
			for (Node n = list.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element)
					course.put(n.getNodeName(), n.getTextContent());
			}
			courses.add(course);
		}
		return courses;
	}

	/** The items of the account named (ignoring case and a leading "@") in a social data file. */
	private List<Element> items(String file, String accountTag, String account, String itemTag) throws Exception {
		List<Element> items = new ArrayList<Element>();
		if (account.startsWith("@"))
			account = account.substring(1);
		NodeList accounts = parse(file).getElementsByTagName(accountTag);
		for (int i = 0; i < accounts.getLength(); i++) {
			Element a = (Element) accounts.item(i);
			if (a.getAttribute("name").equalsIgnoreCase(account)) {
				NodeList list = a.getElementsByTagName(itemTag);
				for (int j = 0; j < list.getLength(); j++)
					items.add((Element) list.item(j));
			}
		}
		return items;
	}

	private Element parse(String file) throws Exception {
		// newDefaultInstance: the JDK's own parser, whatever else is on the class path
		return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
				.parse(new File(mDataDir, file)).getDocumentElement();
	}

	private String read(String file) throws IOException {
		return new String(Files.readAllBytes(new File(mDataDir, file).toPath()), StandardCharsets.UTF_8)
				.replace("{base}", getBaseUrl());
	}

	private static void addEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static Map<String, String> parseForm(String raw) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static int limit(String value, int otherwise) {
		try {
			return value == null ? otherwise : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static boolean contains(String value, String part) {
		return isEmpty(part) || value.toLowerCase().contains(part.trim().toLowerCase());
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String json(String s) {
		s = s.replace("{base}", getBaseUrl());
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("ContentServer at " + server.getBaseUrl() + " serving "
				+ server.mDataDir.getAbsolutePath());
	}
}
