package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the podcast host the app's playlists point at, which can't be had here: a small HTTP
 * server on localhost only. It serves from its own folder, stubs/server/files/:
 * - GET /podcast/feed.xml: an RSS 2.0 feed built from the audio files in files/podcast/, each one an
 *   episode with an enclosure, and the channel details in files/podcast/channel.properties;
 * - GET any other path: the file of that path under files/ (e.g. /music/song.wav).
 * Run it from the project root with: java stubs/server/StandInServer.java [port] (default 8765).
 * Tests start it in-process with StandInServer.start(port) and stop it with stop(0).
 * A further route is one more createContext line in start().
 */
public final class StandInServer {

	public static final int DEFAULT_PORT = 8765;
	static final Path FILES = Paths.get("stubs", "server", "files");

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "stand-in-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/podcast/feed.xml", StandInServer::podcastFeed);
		server.createContext("/", StandInServer::file);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Stand-in server on http://localhost:" + port + "/, serving " + FILES.toAbsolutePath());
	}

	static void podcastFeed(HttpExchange exchange) throws IOException {
		Path folder = FILES.resolve("podcast");
		Properties channel = new Properties();
		Path details = folder.resolve("channel.properties");
		if (Files.exists(details)) {
			try (Reader reader = Files.newBufferedReader(details, StandardCharsets.UTF_8)) {
				channel.load(reader);
			}
		}
		String base = "http://localhost:" + exchange.getLocalAddress().getPort() + "/podcast/";
		List<Path> episodes;
		try (Stream<Path> files = Files.list(folder)) {
			episodes = files.filter(f -> contentType(f).startsWith("audio/")).sorted().collect(Collectors.toList());
		}
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
		rss.append(element("title", channel.getProperty("title", "Podcast")))
				.append(element("link", channel.getProperty("link", base)))
				.append(element("description", channel.getProperty("description", "")))
				.append(element("itunes:author", channel.getProperty("author", "")));
		if (channel.getProperty("image") != null) {
			String image = base + encode(channel.getProperty("image"));
			rss.append("<image>").append(element("url", image)).append("</image>\n")
					.append("<itunes:image href=\"").append(escape(image)).append("\"/>\n");
		}
		for (Path episode : episodes) {
			String name = episode.getFileName().toString();
			String date = DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Files.getLastModifiedTime(episode).toInstant().atOffset(ZoneOffset.UTC));
			rss.append("<item>\n")
					.append(element("title", channel.getProperty(name + ".title", name.replaceFirst("\\.[^.]*$", ""))))
					.append(element("description", channel.getProperty(name + ".description", "")))
					.append(element("pubDate", date))
					.append(element("guid", base + encode(name)))
					.append("<enclosure url=\"").append(escape(base + encode(name))).append("\" length=\"")
					.append(Files.size(episode)).append("\" type=\"").append(contentType(episode)).append("\"/>\n")
					.append("</item>\n");
		}
		rss.append("</channel>\n</rss>\n");
		send(exchange, 200, "application/rss+xml; charset=UTF-8", rss.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void file(HttpExchange exchange) throws IOException {
		Path root = FILES.toAbsolutePath().normalize();
		Path path = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!path.startsWith(root) || !Files.isRegularFile(path)) {
			send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(path), Files.readAllBytes(path));
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head) {
				out.write(body);
			}
		}
	}

	static String contentType(Path file) {
		String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		if (name.endsWith(".wav")) {
			return "audio/wav";
		} else if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (name.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}

	static String element(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">\n";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String encode(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
