/*
 * Stand-in for the image site whose address the app fixes: a small HTTP server that serves,
 * from the posts in stubs/site/posts.txt (newest first) and the images in stubs/site/pics/,
 * the start page "/" (the newest post), one "<slug>-<id>.html" page per post and the images
 * under "/pics/". Each page has the post's title, its image, a link to the previous (older)
 * post, the oldest post's being the start page, and a link to a post chosen at random on each
 * request. Links are absolute on the host that the request named; anything else is a 404.
 * The app's fixed host is pointed at it by the hosts file stubs/hosts.
 */
package imagesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class ImageSite {

	private final HttpServer server;
	private final File dir;
	/**
	 * Newest first: id, slug, title (as HTML), image file name.
	 */
	private final List<String[]> posts = new ArrayList<String[]>();
	private final Random random = new Random();

	private ImageSite(HttpServer server, File dir) throws IOException {
		this.server = server;
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "posts.txt").toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) {
				posts.add(line.split("\\|"));
			}
		}
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Serves the data in dir on 127.0.0.1 at the given port.
	 */
	public static ImageSite start(File dir, int port) throws IOException {
		return new ImageSite(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), dir);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		try {
			if (path.equals("/")) {
				send(exchange, 200, "text/html; charset=utf-8", page(0, base));
				return;
			}
			for (int i = 0; i < posts.size(); i++) {
				if (path.equals("/" + name(i))) {
					send(exchange, 200, "text/html; charset=utf-8", page(i, base));
					return;
				}
			}
			File pic = new File(new File(dir, "pics"), path.substring(path.lastIndexOf('/') + 1));
			if (path.startsWith("/pics/") && pic.isFile()) {
				String type = "image/" + path.substring(path.lastIndexOf('.') + 1).replace("jpg", "jpeg");
				send(exchange, 200, type, Files.readAllBytes(pic.toPath()));
				return;
			}
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private String name(int i) {
		return posts.get(i)[1] + "-" + posts.get(i)[0] + ".html";
	}

	private byte[] page(int i, String base) {
		String previous = i + 1 < posts.size() ? base + name(i + 1) : base;
		String randomLink = base + name(random.nextInt(posts.size()));
		String html = "<html><head><title>" + posts.get(i)[2] + "</title></head><body>"
				+ "<div id=\"header\"><div><a href=\"" + previous + "\">Previous</a> "
				+ "<a href=\"" + randomLink + "\">Random</a></div></div>"
				+ "<div id=\"viewer\"><h2>" + posts.get(i)[2] + "</h2>"
				+ "<ul><li><span><img src=\"" + base + "pics/" + posts.get(i)[3] + "\" /></span></li></ul>"
				+ "</div></body></html>";
		return html.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
