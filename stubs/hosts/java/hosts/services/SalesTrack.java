// Stands in for the sales-track server (www.salestrack-host.example) that SalesTrackService reports to.
package hosts.services;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the sales-track server (SalesTrackService's salesTrackUrl,
 * http://www.salestrack-host.example/track?MacId=...): records each MacId it is sent, in order,
 * and answers 200; a request without a MacId gets 400.
 */
public class SalesTrack {

	static final String HOST = "www.salestrack-host.example";

	/** Every MacId received, in order. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	static void register(ServicesServer server) {
		server.route(HOST, "/track", SalesTrack::track);
	}

	static void track(ServicesServer.Call call) throws IOException {
		String mac = call.query.get("MacId");
		if (mac == null || mac.isEmpty()) {
			call.send(400, "text/plain", "MacId missing");
			return;
		}
		received.add(mac);
		System.out.println("sales track: " + mac);
		call.send(200, "text/plain", "OK");
	}
}
