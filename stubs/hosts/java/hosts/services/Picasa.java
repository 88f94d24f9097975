// Stands in for Picasa Web Albums (picasaweb.google.com) and the Google account's token (accounts.google.com).
package hosts.services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Picasa Web Albums (picasaweb.google.com, the Data API's JSON feeds) and for the
 * Google account's auth (accounts.google.com), which gives the account's OAuth2 access token as a
 * phone's account authenticator obtains it. The feeds take that token as access_token or as
 * "Authorization: Bearer"; any other token is refused with 403 as the API does.
 * /data/feed/api/user/default lists the albums (the folder's subfolders that hold images);
 * /data/feed/api/user/default/albumid/ID lists an album's photos. Both are paged by start-index
 * and max-results (default: the server's page size), with a "next" link while more remain.
 */
class Picasa {

	static final String HOST = "picasaweb.google.com";
	static final String FEED = "/data/feed/api/user/default";

	static void register(ServicesServer server) {
		server.route("accounts.google.com", "/o/oauth2/token", Picasa::token);
		server.route(HOST, FEED, Picasa::feed);
	}

	static void token(ServicesServer.Call call) throws IOException {
		// Any request gets a fresh token here, with no grant_type or credentials checked, while
		// Google's token endpoint answers 400 when they are missing.
		call.json(200, ServicesServer.obj("access_token", call.server.issueToken("google"),
				"token_type", "Bearer", "expires_in", 3600));
	}

	static void feed(ServicesServer.Call call) throws IOException {
		String token = call.query.get("access_token");
		String auth = call.header("Authorization");
		if (auth != null && auth.startsWith("Bearer ")) {
			token = auth.substring(7);
		}
		if (!call.server.issued("google", token)) {
			call.send(403, "text/html; charset=UTF-8", "Token invalid - Invalid token: Cannot parse referred token string");
			return;
		}
		List<Object> entries = new ArrayList<Object>();
		String rest = call.path.substring(FEED.length());
		int total;
		int start = Math.max(1, call.intParam("start-index", 1));
		int max = call.intParam("max-results", call.server.pageSize);
		if (rest.isEmpty() || rest.equals("/")) {
			List<File> albums = call.server.albums();
			total = albums.size();
			for (int i = start - 1; i < total && entries.size() < max; i++) {
				File album = albums.get(i);
				List<File> photos = call.server.images(album);
				entries.add(ServicesServer.obj("gphoto$id", t(album.getName()), "title", t(album.getName()),
						"gphoto$numphotos", t(photos.size()),
						"media$group", ServicesServer.obj("media$thumbnail", thumbnails(call, photos.get(0)))));
			}
		} else if (rest.startsWith("/albumid/")) {
			File album = new File(call.server.folder, rest.substring("/albumid/".length()));
			if (!call.server.albums().contains(album)) {
				call.send(404, "text/plain", "No album found.");
				return;
			}
			List<File> photos = call.server.images(album);
			total = photos.size();
			for (int i = start - 1; i < total && entries.size() < max; i++) {
				File f = photos.get(i);
				int[] size = call.server.size(f);
				entries.add(ServicesServer.obj("gphoto$id", t(call.server.relative(f)),
						"title", t(f.getName()), "gphoto$width", t(size[0]), "gphoto$height", t(size[1]),
						"content", ServicesServer.obj("type", ServicesServer.mime(f), "src", call.server.mediaUrl(HOST, f)),
						"media$group", ServicesServer.obj("media$thumbnail", thumbnails(call, f))));
			}
		} else {
			call.send(404, "text/plain", "No such feed.");
			return;
		}
		List<Object> links = new ArrayList<Object>();
		int next = start + entries.size();
		if (next <= total) {
			links.add(ServicesServer.obj("rel", "next", "type", "application/json",
					"href", call.urlWith("start-index", "" + next)));
		}
		call.json(200, ServicesServer.obj("version", "1.0", "encoding", "UTF-8", "feed",
				ServicesServer.obj("openSearch$totalResults", t(total), "openSearch$startIndex", t(start),
						"link", links, "entry", entries)));
	}

	static Object t(Object value) {
		return ServicesServer.obj("$t", value);
	}

	static List<Object> thumbnails(ServicesServer.Call call, File f) throws IOException {
		List<Object> list = new ArrayList<Object>();
		int[] size = call.server.size(f);
		list.add(ServicesServer.obj("url", call.server.mediaUrl(HOST, f), "width", size[0], "height", size[1]));
		return list;
	}
}
