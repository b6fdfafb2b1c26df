package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the podcast host and the live-stream server the app's playlists point at, which can't
 * be had here: a small HTTP server on localhost only. It serves from its own folder, stubs/server/files/:
 * - GET /podcast/feed.xml: an RSS 2.0 feed built from the audio files in files/podcast/, each one an
 *   episode with an enclosure, and the channel details in files/podcast/channel.properties;
 * - GET /live: an endless stream of the WAV files in files/music/, one after the other;
 * - GET /7.html: that stream's SHOUTcast-style status (listeners, bitrate, the title playing);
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
		server.createContext("/live", StandInServer::stream);
		server.createContext("/7.html", StandInServer::status);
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

	// The live stream and its SHOUTcast-style status page

	static final int MAX_LISTENERS = 32;
	static final long STARTED = System.nanoTime();
	/** The open stream connections, with their clients' addresses. */
	static final Map<HttpExchange, InetAddress> listeners = new HashMap<>();
	static int peakListeners;

	/**
	 * GET /live: the WAV files of files/music/ one after the other, round and round, as one endless
	 * WAV at the pace they play. Every listener hears the same point of the station's one timeline.
	 */
	static void stream(HttpExchange exchange) throws IOException {
		Station station = Station.read();
		synchronized (listeners) {
			if (station.length == 0 || listeners.size() >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", "No stream\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			listeners.put(exchange, exchange.getRemoteAddress().getAddress());
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			out.write(station.header());
			// Half a second ahead of the timeline, as a radio server's buffer would be
			for (long sent = station.now(); ; sent = station.write(out, sent, station.now() + station.byteRate / 2)) {
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the listener has gone
		} finally {
			synchronized (listeners) {
				listeners.remove(exchange);
			}
		}
	}

	/**
	 * GET /7.html: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
	 * of the stream as it is now; the song title is that of the file the stream is playing.
	 */
	static void status(HttpExchange exchange) throws IOException {
		Station station = Station.read();
		String fields;
		synchronized (listeners) {
			fields = listeners.size() + "," + (station.length > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
					+ "," + new HashSet<>(listeners.values()).size() + "," + station.byteRate * 8 / 1000;
		}
		String title = station.length > 0 ? station.titles.get(station.trackAt(station.now() % station.length)) : "";
		send(exchange, 200, "text/html; charset=UTF-8",
				("<html><body>" + fields + "," + escape(title) + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** The stream's tracks: the WAV files of files/music/ in name order that share the first one's format. */
	static final class Station {
		final List<String> titles = new ArrayList<>();
		final List<byte[]> sounds = new ArrayList<>();
		final List<Long> starts = new ArrayList<>();
		byte[] format;
		int byteRate;
		int blockAlign = 1;
		long length;

		static Station read() throws IOException {
			Station station = new Station();
			List<Path> files;
			try (Stream<Path> list = Files.list(FILES.resolve("music"))) {
				files = list.filter(f -> f.toString().toLowerCase(Locale.ROOT).endsWith(".wav")).sorted().collect(Collectors.toList());
			}
			for (Path file : files) {
				ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
				byte[] format = null;
				// The chunks after "RIFF" size "WAVE": "fmt " and "data" are the ones read
				for (int at = 12; at + 8 <= wav.limit(); ) {
					String id = new String(wav.array(), at, 4, StandardCharsets.US_ASCII);
					int size = Math.min(wav.getInt(at + 4), wav.limit() - at - 8);
					byte[] body = Arrays.copyOfRange(wav.array(), at + 8, at + 8 + size);
					if (id.equals("fmt ")) {
						format = body;
					} else if (id.equals("data") && format != null && (station.format == null || Arrays.equals(format, station.format))) {
						station.add(file.getFileName().toString().replaceFirst("\\.[^.]*$", ""), format, body);
					}
					at += 8 + size + (size & 1);
				}
			}
			return station;
		}

		void add(String title, byte[] format, byte[] sound) {
			if (this.format == null) {
				this.format = format;
				ByteBuffer fmt = ByteBuffer.wrap(format).order(ByteOrder.LITTLE_ENDIAN);
				byteRate = fmt.getInt(8);
				blockAlign = Math.max(1, fmt.getShort(12));
			}
			titles.add(title);
			sounds.add(sound);
			starts.add(length);
			length += sound.length;
		}

		// A WAV header whose sizes say "as long as can be"
		byte[] header() {
			ByteBuffer header = ByteBuffer.allocate(20 + format.length + 8).order(ByteOrder.LITTLE_ENDIAN);
			header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVE".getBytes(StandardCharsets.US_ASCII));
			header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(format.length).put(format);
			header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
			return header.array();
		}

		// Where the station's timeline is now, in bytes of sound since the server started
		long now() {
			long bytes = (System.nanoTime() - STARTED) / 1_000_000 * byteRate / 1000;
			return bytes - bytes % blockAlign;
		}

		int trackAt(long at) {
			int track = starts.size() - 1;
			while (starts.get(track) > at) {
				track--;
			}
			return track;
		}

		// Writes the timeline's sound from one position to the other, round and round the tracks
		long write(OutputStream out, long from, long to) throws IOException {
			while (from < to) {
				long at = from % length;
				int track = trackAt(at);
				int offset = (int) (at - starts.get(track));
				int count = (int) Math.min(to - from, sounds.get(track).length - offset);
				out.write(sounds.get(track), offset, count);
				from += count;
			}
			return from;
		}
	}
}
