/*
 * Stand-in for the Spotify Web API (token at accounts.spotify.com, search, an album's tracks, an
 * artist's albums and top tracks at api.spotify.com) and the image (i.scdn.co) and preview (p.scdn.co)
 * hosts its answers point to, which can't be reached here. One HTTPS server on 127.0.0.1:443 answers
 * by searching a small catalogue; it also serves ws.audioscrobbler.com through LastFmStandIn.
 * The JVM must map these hosts to 127.0.0.1: -Djdk.net.hosts.file=src/test/resources/standin-hosts.
 * start() makes a self-signed certificate for them and makes HttpsURLConnection trust it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SpotifyStandIn {

    private static final String[] HOSTS = {"accounts.spotify.com", "api.spotify.com", "i.scdn.co", "p.scdn.co", "ws.audioscrobbler.com"};
    /** name, genres, followers, popularity */
    private static final String[][] ARTISTS = {
            {"Alpha Band", "rock,indie rock", "48210", "61"},
            {"Bravo Trio", "jazz,cool jazz", "12876", "47"},
            {"Charlie Choir", "choral", "3920", "22"},
    };
    /** name, artist, album type, release date, then the track titles in order */
    private static final String[][] ALBUMS = {
            {"Dawn", "Alpha Band", "album", "2019-04-12", "First Light", "Second Wind", "Morning Star"},
            {"Dusk", "Alpha Band", "album", "2021-10-01", "Evening Song", "Last Train"},
            {"Sunrise", "Alpha Band", "single", "2018-06-01", "Sunrise"},
            {"Night", "Bravo Trio", "album", "2017-02-20", "Blue Hour", "Midnight Walk", "Quiet Streets"},
            {"Voices", "Charlie Choir", "album", "2015-12-04", "Hymn Of The Hills", "Evening Song"},
    };
    private static final Pattern ITEM = Pattern.compile("/v1/(albums|artists)/([^/]+)/(tracks|albums|top-tracks)");
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /** Starts the server (once) and trusts its certificate; needs the hosts file at JVM start. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = "standin".toCharArray();
        File dir = Files.createTempDirectory("standin").toFile(), store = new File(dir, "standin.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "standin", "-alias", "standin", "-keyalg", "EC", "-validity", "30",
                "-dname", "CN=" + HOSTS[1], "-ext", "SAN=dns:" + String.join(",dns:", HOSTS)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, pass);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", SpotifyStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        tokens.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            query.putAll(form(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
            if (host.equals(HOSTS[0]) && path.equals("/api/token")) token(ex, query);
            else if (host.equals(HOSTS[1])) api(ex, path, query);
            else if (host.equals(HOSTS[2]) && path.matches("/image/\\w+-\\d+") && known(path.substring(7, path.indexOf('-'))))
                send(ex, 200, "image/png", image(path.substring(7, path.indexOf('-')), Integer.parseInt(path.substring(path.indexOf('-') + 1))));
            else if (host.equals(HOSTS[3]) && path.startsWith("/mp3-preview/") && known(path.substring(13))) send(ex, 200, "audio/mpeg", silence());
            else if (host.equals(HOSTS[4])) LastFmStandIn.handle(ex, query);
            else send(ex, 404, "text/plain", "Not found".getBytes());
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private static void token(HttpExchange ex, Map<String, String> form) throws Exception {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String client = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), "UTF-8") : "";
        // Any Basic credential shaped id:secret gets a token; the real token service also checks
        // that the client exists and that the secret matches.
        if (!client.matches("[^:]+:.+")) {
            json(ex, 400, new JSONObject().put("error", "invalid_client").put("error_description", "Invalid client"));
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            json(ex, 400, new JSONObject().put("error", "unsupported_grant_type").put("error_description", "grant_type must be client_credentials"));
        } else {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, System.currentTimeMillis() + 3600_000);
            json(ex, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
        }
    }

    private static void api(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Long expiry = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (expiry == null || expiry < System.currentTimeMillis()) {
            error(ex, 401, auth.startsWith("Bearer ") ? "Invalid access token" : "No token provided");
            return;
        }
        String href = "https://" + HOSTS[1] + ex.getRequestURI();
        Matcher m = ITEM.matcher(path);
        if (path.equals("/v1/search")) {
            if (q.get("q") == null || q.get("type") == null) {
                error(ex, 400, q.get("q") == null ? "No search query" : "Missing parameter type");
                return;
            }
            JSONObject answer = new JSONObject();
            for (String type : q.get("type").split(",")) {
                // Only artist, album and track are searched; types the real search also accepts,
                // such as playlist, show or episode, get a 400 here.
                if (!type.matches("artist|album|track")) {
                    error(ex, 400, "Bad search type field " + type);
                    return;
                }
                answer.put(type + "s", page(href, search(type, q.get("q")), q));
            }
            json(ex, 200, answer);
        } else if (m.matches() && m.group(1).equals("albums") && m.group(3).equals("tracks") && album(m.group(2)) != null) {
            String[] album = album(m.group(2));
            List<JSONObject> tracks = new ArrayList<>();
            for (int i = 4; i < album.length; i++) tracks.add(track(album, i, false));
            json(ex, 200, page(href, tracks, q));
        } else if (m.matches() && m.group(1).equals("artists") && !m.group(3).equals("tracks") && artist(m.group(2)) != null) {
            String name = artist(m.group(2))[0], groups = q.containsKey("include_groups") ? q.get("include_groups") : q.get("album_type");
            List<JSONObject> found = new ArrayList<>();
            for (String[] album : ALBUMS) {
                if (!album[1].equals(name)) continue;
                if (m.group(3).equals("albums") && (groups == null || ("," + groups + ",").contains("," + album[2] + ","))) found.add(album(album));
                for (int i = 4; m.group(3).equals("top-tracks") && i < album.length; i++) found.add(track(album, i, true));
            }
            if (m.group(3).equals("albums")) {
                json(ex, 200, page(href, found, q));
            } else {
                found.sort((a, b) -> b.optInt("popularity") - a.optInt("popularity"));
                json(ex, 200, new JSONObject().put("tracks", new JSONArray(found.subList(0, Math.min(10, found.size())))));
            }
        } else {
            error(ex, 404, m.matches() ? "Non existing id" : "Service not found");
        }
    }

    /** q is free words and field filters (artist:, album:, track:, genre:, year:); every word must occur. */
    private static List<JSONObject> search(String type, String q) throws Exception {
        Map<String, String> filters = new HashMap<>();
        String field = "";
        for (String word : q.replace("\"", "").trim().split("\\s+")) {
            int colon = word.indexOf(':');
            if (colon > 0 && word.substring(0, colon).matches("artist|album|track|genre|year")) {
                field = word.substring(0, colon);
                word = word.substring(colon + 1);
            }
            filters.merge(field, word, (a, b) -> a + " " + b);
        }
        List<JSONObject> exact = new ArrayList<>(), found = new ArrayList<>();
        for (String[] artist : ARTISTS) {
            if (type.equals("artist")) add(filters, fields("artist", artist[0], "genre", artist[1]), artist[0], type, artist(artist), exact, found);
        }
        for (String[] album : ALBUMS) {
            Map<String, String> fields = fields("album", album[0], "artist", album[1], "year", album[3].substring(0, 4), "genre", artist(id("artist", album[1]))[1]);
            if (type.equals("album")) add(filters, fields, album[0], type, album(album), exact, found);
            for (int i = 4; type.equals("track") && i < album.length; i++) {
                fields.put("track", album[i]);
                add(filters, fields, album[i], type, track(album, i, true), exact, found);
            }
        }
        exact.addAll(found);
        return exact;
    }

    private static void add(Map<String, String> filters, Map<String, String> fields, String name, String type,
                            JSONObject item, List<JSONObject> exact, List<JSONObject> found) {
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            String target = filter.getKey().isEmpty() ? String.join(" ", fields.values()) : fields.get(filter.getKey());
            for (String word : filter.getValue().toLowerCase().split(" ")) {
                // Each filter word must occur in its field as a substring, case ignored, so
                // year:2015-2020 never matches a four-digit year, while the real search reads it
                // as a range.
                if (target == null || !target.toLowerCase().contains(word)) return;
            }
        }
        // Ranking has two tiers only: names equal to the query (or to this type's field filter)
        // come first, the rest in catalogue order, unlike the real relevance ranking.
        String wanted = filters.containsKey(type) ? filters.get(type) : filters.get("");
        (name.equalsIgnoreCase(wanted) ? exact : found).add(item);
    }

    private static Map<String, String> fields(String... pairs) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) fields.put(pairs[i], pairs[i + 1]);
        return fields;
    }

    private static JSONObject page(String href, List<JSONObject> all, Map<String, String> q) throws Exception {
        // Limit and offset are used as given. The real API answers 400 for a limit above 50; here
        // a non-number or a negative offset ends in the 500 of handle.
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20, offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        List<JSONObject> items = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        // previous and next are always null, even when items remain, whereas the real API links
        // the neighbouring page.
        return new JSONObject().put("href", href).put("items", new JSONArray(items)).put("limit", limit).put("offset", offset)
                .put("total", all.size()).put("previous", JSONObject.NULL).put("next", JSONObject.NULL);
    }

    private static String id(String kind, String name) {
        // Ids are 22 lowercase hex digits of a name-based UUID, the same in every run; real ids
        // are 22 base-62 characters.
        return UUID.nameUUIDFromBytes((kind + ":" + name).getBytes()).toString().replace("-", "").substring(0, 22);
    }

    private static boolean known(String id) {
        for (String[] album : ALBUMS) {
            if (id.equals(id("album", album[0])) || id.equals(id("artist", album[1]))) return true;
            for (int i = 4; i < album.length; i++) if (id.equals(id("track", album[0] + "/" + album[i]))) return true;
        }
        return false;
    }

    private static String[] artist(String id) {
        for (String[] artist : ARTISTS) if (id("artist", artist[0]).equals(id)) return artist;
        return null;
    }

    private static String[] album(String id) {
        for (String[] album : ALBUMS) if (id("album", album[0]).equals(id)) return album;
        return null;
    }

    private static JSONObject item(String type, String name, String id) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("type", type).put("uri", "spotify:" + type + ":" + id)
                .put("href", "https://" + HOSTS[1] + "/v1/" + type + "s/" + id)
                .put("external_urls", new JSONObject().put("spotify", "https://open.spotify.com/" + type + "/" + id));
    }

    private static JSONArray images(String id) throws Exception {
        JSONArray images = new JSONArray();
        for (int size : new int[]{640, 300, 64}) images.put(new JSONObject().put("url", "https://" + HOSTS[2] + "/image/" + id + "-" + size).put("height", size).put("width", size));
        return images;
    }

    private static JSONObject artist(String[] artist) throws Exception {
        return item("artist", artist[0], id("artist", artist[0])).put("genres", new JSONArray(artist[1].split(","))).put("images", images(id("artist", artist[0])))
                .put("followers", new JSONObject().put("href", JSONObject.NULL).put("total", Long.parseLong(artist[2]))).put("popularity", Integer.parseInt(artist[3]));
    }

    private static JSONObject album(String[] album) throws Exception {
        return item("album", album[0], id("album", album[0])).put("album_type", album[2]).put("release_date", album[3]).put("release_date_precision", "day")
                .put("total_tracks", album.length - 4).put("images", images(id("album", album[0])))
                .put("artists", new JSONArray().put(item("artist", album[1], id("artist", album[1]))));
    }

    private static JSONObject track(String[] album, int i, boolean full) throws Exception {
        String id = id("track", album[0] + "/" + album[i]);
        // track_number counts from 1 at array index 4, and duration_ms is 150000 + 20000 × index,
        // so First Light lasts 230000 ms.
        JSONObject track = item("track", album[i], id).put("track_number", i - 3).put("disc_number", 1).put("duration_ms", 150000 + 20000 * i)
                .put("explicit", false).put("preview_url", "https://" + HOSTS[3] + "/mp3-preview/" + id)
                .put("artists", new JSONArray().put(item("artist", album[1], id("artist", album[1]))));
        // Popularity is the artist's minus 5 per array index, e.g. First Light: 61 − 5·4 = 41; top
        // tracks are sorted by it.
        return full ? track.put("album", album(album)).put("popularity", Integer.parseInt(artist(id("artist", album[1]))[3]) - 5 * i) : track;
    }

    /**
     * One solid colour from the id's hash, as PNG at the size in the path; the real image host
     * serves JPEG artwork.
     */
    private static byte[] image(String id, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(id.hashCode()));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Two seconds of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono). */
    private static byte[] silence() {
        // 76 frames × 1152 samples / 44100 Hz ≈ 1.99 s, where a real preview is a 30-second clip.
        byte[] mp3 = new byte[417 * 76];
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = (byte) 0xC4;
        }
        return mp3;
    }

    static Map<String, String> form(String raw) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void error(HttpExchange ex, int status, String message) throws Exception {
        json(ex, status, new JSONObject().put("error", new JSONObject().put("status", status).put("message", message)));
    }

    static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes("UTF-8"));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
