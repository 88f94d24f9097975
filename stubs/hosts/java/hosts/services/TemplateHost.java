// Stands in for the sticker template host (www.templates-host.example/stickit/) that TemplateService syncs from.
package hosts.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the template host (http://www.templates-host.example/stickit/, TemplateService's
 * webUrl): serves a folder as it lies. The folder holds "version" (a number), and per category
 * &lt;category&gt;/index.json and its templates: &lt;category&gt;/&lt;id&gt;.zip (the template) and
 * &lt;category&gt;/&lt;id&gt;/thumb.png (its thumbnail on the web).
 */
public class TemplateHost {

	static final String HOST = "www.templates-host.example";

	/** The folder served; the system property templates.folder, or "templates" in the working folder. */
	public static File folder = new File(System.getProperty("templates.folder", "templates"));

	static void register(ServicesServer server) {
		server.route(HOST, "/stickit/", TemplateHost::file);
	}

	static void file(ServicesServer.Call call) throws IOException {
		String rel = call.path.substring("/stickit/".length());
		File f = new File(folder, rel);
		if (rel.contains("..") || !f.isFile()) {
			call.send(404, "text/plain", "no such file");
			return;
		}
		String name = f.getName();
		call.send(200, name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".zip") ? "application/zip" : "text/plain", Files.readAllBytes(f.toPath()));
	}
}
