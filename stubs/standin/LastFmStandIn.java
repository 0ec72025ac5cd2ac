/*
 * Stand-in for the Last.fm API (https://ws.audioscrobbler.com/2.0/), which can't be reached here:
 * auth.getMobileSession gives a session key to any user name and password, and track.scrobble keeps
 * what it is sent in scrobbles(). Both check that the call is signed (api_key and a 32-hex-digit
 * api_sig); the secret is not known here, so the signature's value is not checked. Served by the
 * server of SpotifyStandIn.start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LastFmStandIn {

    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> scrobbles = Collections.synchronizedList(new ArrayList<>());

    /** The scrobbles taken so far, oldest first: user, artist, track, timestamp (and album when sent). */
    public static List<Map<String, String>> scrobbles() {
        return scrobbles;
    }

    static void handle(HttpExchange ex, Map<String, String> p) throws Exception {
        String method = String.valueOf(p.get("method"));
        if (!ex.getRequestURI().getPath().equals("/2.0/")) {
            SpotifyStandIn.send(ex, 404, "text/plain", "Not found".getBytes());
        } else if (p.get("api_key") == null || p.get("api_key").isEmpty()) {
            error(ex, 10, "Invalid API key - You must be granted a valid key by last.fm");
        } else if (p.get("api_sig") == null || !p.get("api_sig").matches("[0-9a-fA-F]{32}")) {
            error(ex, 13, "Invalid method signature supplied");
        } else if (method.equals("auth.getMobileSession")) {
            if (empty(p, "username", "password")) {
                error(ex, 6, "Invalid parameters - Your request is missing a required parameter");
                return;
            }
            String key = UUID.randomUUID().toString().replace("-", "");
            sessions.put(key, p.get("username"));
            SpotifyStandIn.json(ex, 200, new JSONObject().put("session", new JSONObject().put("name", p.get("username")).put("key", key).put("subscriber", 0)));
        } else if (method.equals("track.scrobble")) {
            if (p.get("sk") == null || !sessions.containsKey(p.get("sk"))) {
                error(ex, 9, "Invalid session key - Please re-authenticate");
            } else if (empty(p, "artist", "track", "timestamp") || !p.get("timestamp").matches("\\d+")) {
                error(ex, 6, "Invalid parameters - Your request is missing a required parameter");
            } else {
                Map<String, String> scrobble = new HashMap<>();
                scrobble.put("user", sessions.get(p.get("sk")));
                for (String key : new String[]{"artist", "track", "timestamp", "album"}) if (p.containsKey(key)) scrobble.put(key, p.get(key));
                scrobbles.add(scrobble);
                SpotifyStandIn.json(ex, 200, new JSONObject().put("scrobbles", new JSONObject()
                        .put("@attr", new JSONObject().put("accepted", 1).put("ignored", 0))
                        .put("scrobble", new JSONObject().put("artist", new JSONObject().put("#text", p.get("artist")))
                                .put("track", new JSONObject().put("#text", p.get("track"))).put("timestamp", p.get("timestamp")))));
            }
        } else {
            error(ex, 3, "Invalid Method - No method with that name in this package");
        }
    }

    private static boolean empty(Map<String, String> p, String... keys) {
        for (String key : keys) if (p.get(key) == null || p.get(key).isEmpty()) return true;
        return false;
    }

    private static void error(HttpExchange ex, int code, String message) throws Exception {
        SpotifyStandIn.json(ex, code == 9 || code == 13 ? 403 : 400, new JSONObject().put("error", code).put("message", message));
    }
}
