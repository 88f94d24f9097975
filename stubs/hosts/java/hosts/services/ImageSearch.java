// Stands in for the web image search's results page (www.google.com/search?tbm=isch).
package hosts.services;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for the web image search (www.google.com/search?tbm=isch&q=...): an HTML results page
 * whose images are the folder's images whose path holds one of the words of q, each linking to
 * the image file that this server serves.
 */
class ImageSearch {

	static final String HOST = "www.google.com";

	static void register(ServicesServer server) {
		server.route(HOST, "/search", ImageSearch::search);
	}

	static void search(ServicesServer.Call call) throws IOException {
		String q = call.query.get("q") == null ? "" : call.query.get("q").trim();
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>")
				.append(escape(q)).append(" - Image search</title></head><body>\n");
		int found = 0;
		for (File f : call.server.images()) {
			String path = call.server.relative(f).toLowerCase(Locale.ROOT);
			for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
				if (!word.isEmpty() && path.contains(word)) {
					String url = call.server.mediaUrl(HOST, f);
					html.append("<a href=\"").append(url).append("\"><img src=\"").append(url)
							.append("\" alt=\"").append(escape(f.getName())).append("\"></a>\n");
					found++;
					break;
				}
			}
		}
		if (found == 0) {
			html.append("<p>Your search - ").append(escape(q)).append(" - did not match any images.</p>\n");
		}
		call.send(200, "text/html; charset=UTF-8", html.append("</body></html>\n").toString());
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
