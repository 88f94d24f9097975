// Stands in for Facebook's login dialog (www.facebook.com) and Graph API photos (graph.facebook.com).
package hosts.services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Facebook: the login dialog (www.facebook.com/dialog/oauth), which redirects at once
 * to the redirect_uri with "#access_token=" and a token it issues, and the Graph API's
 * graph.facebook.com/me/photos, the folder's images as the user's photos, a page of limit
 * (default: the server's page size) after the "after" cursor, with paging.next while more
 * remain. A token it did not issue gets the Graph API's OAuthException, code 190.
 */
class Facebook {

	static final String GRAPH = "graph.facebook.com";

	static void register(ServicesServer server) {
		server.route("www.facebook.com", "/dialog/oauth", Facebook::dialog);
		server.route(GRAPH, "/me/photos", Facebook::photos);
	}

	static void dialog(ServicesServer.Call call) throws IOException {
		String redirect = call.query.get("redirect_uri");
		if (redirect == null) {
			call.send(400, "text/plain", "The redirect_uri is missing.");
			return;
		}
		call.redirect(redirect + "#access_token=" + call.server.issueToken("facebook") + "&expires_in=5183999");
	}

	static void photos(ServicesServer.Call call) throws IOException {
		if (!call.server.issued("facebook", call.query.get("access_token"))) {
			call.json(400, ServicesServer.obj("error", ServicesServer.obj("message", "Invalid OAuth access token.",
					"type", "OAuthException", "code", 190)));
			return;
		}
		List<File> images = call.server.images();
		int start = call.intParam("after", 0);
		int limit = call.intParam("limit", call.server.pageSize);
		List<Object> data = new ArrayList<Object>();
		int i = start;
		for (; i < images.size() && data.size() < limit; i++) {
			File f = images.get(i);
			String url = call.server.mediaUrl(GRAPH, f);
			int[] size = call.server.size(f);
			List<Object> versions = new ArrayList<Object>();
			versions.add(ServicesServer.obj("height", size[1], "width", size[0], "source", url));
			data.add(ServicesServer.obj("id", "" + (i + 1), "name", f.getName().replaceFirst("\\.[^.]*$", ""),
					"picture", url, "source", url, "width", size[0], "height", size[1], "images", versions,
					"created_time", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(f.lastModified())));
		}
		// The cursors here are plain indices into the image list, while the Graph API's cursors
		// are opaque strings.
		java.util.Map<String, Object> paging = ServicesServer.obj("cursors", ServicesServer.obj("before", "" + start, "after", "" + i));
		if (i < images.size()) {
			paging.put("next", call.urlWith("after", "" + i));
		}
		call.json(200, ServicesServer.obj("data", data, "paging", paging));
	}
}
