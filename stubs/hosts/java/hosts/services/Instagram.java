// Stands in for Instagram's sign-in and API (api.instagram.com).
package hosts.services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Instagram (api.instagram.com): the sign-in page, which redirects at once to the
 * redirect_uri with "#access_token=" and a token it issues, and the API's
 * /v1/users/self/media/recent, the folder's images in name order (media ids count down from the
 * number of images, as newer media have higher ids), a page of count (default: the server's page size) after max_id, with
 * pagination.next_url while more remain. A token it did not issue gets meta code 400,
 * OAuthAccessTokenException, as the API answers.
 */
class Instagram {

	static final String HOST = "api.instagram.com";

	static void register(ServicesServer server) {
		server.route(HOST, "/oauth/authorize", Instagram::authorize);
		server.route(HOST, "/v1/users/self/media/recent", Instagram::recent);
	}

	static void authorize(ServicesServer.Call call) throws IOException {
		String redirect = call.query.get("redirect_uri");
		if (redirect == null || !"token".equals(call.query.get("response_type"))) {
			call.json(400, ServicesServer.obj("code", 400, "error_type", "OAuthException",
					"error_message", "You must include a valid redirect_uri and response_type=token"));
			return;
		}
		call.redirect(redirect + "#access_token=" + call.server.issueToken("instagram"));
	}

	static void recent(ServicesServer.Call call) throws IOException {
		if (!call.server.issued("instagram", call.query.get("access_token"))) {
			call.json(400, ServicesServer.obj("meta", ServicesServer.obj("error_type", "OAuthAccessTokenException",
					"code", 400, "error_message", "The access_token provided is invalid.")));
			return;
		}
		List<File> images = call.server.images();
		int total = images.size();
		int maxId = call.intParam("max_id", total + 1);
		int count = call.intParam("count", call.server.pageSize);
		List<Object> data = new ArrayList<Object>();
		int id = Math.min(maxId - 1, total);
		for (; id >= 1 && data.size() < count; id--) {
			File f = images.get(total - id);
			String url = call.server.mediaUrl(HOST, f);
			int[] size = call.server.size(f);
			String name = f.getName().replaceFirst("\\.[^.]*$", "");
			data.add(ServicesServer.obj("id", "" + id, "type", "image",
					"created_time", "" + f.lastModified() / 1000,
					"images", ServicesServer.obj(
							"thumbnail", ServicesServer.obj("url", url, "width", size[0], "height", size[1]),
							"standard_resolution", ServicesServer.obj("url", url, "width", size[0], "height", size[1])),
					"caption", ServicesServer.obj("text", name),
					"user", ServicesServer.obj("username", "self", "profile_picture", "")));
		}
		Object pagination = id >= 1
				? ServicesServer.obj("next_url", call.urlWith("max_id", "" + (id + 1)), "next_max_id", "" + (id + 1))
				: ServicesServer.obj();
		call.json(200, ServicesServer.obj("pagination", pagination, "meta", ServicesServer.obj("code", 200), "data", data));
	}
}
