// Stand-in for the city traffic SOAP web service (SerViceCCTV.asmx, namespace http://tempuri.org/) that
// connector/SoapConnector calls. Dev/test only: works on seed.txt data in memory, serves images/ over HTTP.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SoapStandIn {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /** Fields holding an image file name; replies turn them into http://127.0.0.1:PORT/images/NAME. */
    private static final Set<String> IMAGE_FIELDS =
            Set.of("image_message", "image_profile", "pin_name", "menu_th", "menu_en", "url_icon");
    /** Seed record kinds and their fields (named as on the wire), in line order. */
    private static final Map<String, String[]> SEED = Map.of(
            "road", new String[]{"road_id", "name", "name_en"},
            "type", new String[]{"event_type_id", "name", "name_en", "menu_th", "menu_en", "pin_name"},
            "camera", new String[]{"camera_preview_id", "location", "location_en", "latitude", "longitude",
                    "ip_camera", "url_icon", "discription_public", "discription_public_en"},
            "news", new String[]{"public_relation_id", "headline", "detail", "image_message", "data_refer",
                    "latitude", "longitude"},
            "event", new String[]{"event_id", "event_type_id", "road_id", "headline", "detail", "image_message",
                    "data_refer", "latitude", "longitude", "date_start", "date_stop", "member_id"},
            "member", new String[]{"member_id", "username", "password", "first_name", "last_name",
                    "identification_number", "career", "birthday", "email", "sex_id", "road_id", "image_profile",
                    "noti_public", "noti_event", "noti_status", "noti_sounds", "noti_vibrations", "noti_event_list"},
            "count", new String[]{"member_id", "noti_public_count", "noti_event_count"},
            "place", new String[]{"name", "latitude", "longitude"});
    /** Request parameter -> member field, shared by member_create_V3 and member_edit_V2. */
    private static final String[][] MEMBER_PARAMS = {{"fname", "first_name"}, {"lname", "last_name"},
            {"personal_code", "identification_number"}, {"career", "career"}, {"birthday", "birthday"},
            {"email", "email"}, {"sex_id", "sex_id"}, {"road_id", "road_id"}, {"noti_public", "noti_public"},
            {"noti_event", "noti_event"}, {"noti_status", "noti_status"}, {"noti_sounds", "noti_sounds"},
            {"noti_vibrations", "noti_vibrations"}, {"noti_event_list", "noti_event_list"}};

    private static volatile SoapStandIn latest;

    private final Path dir;
    private String imageBase;
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<String, int[]> counts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private int uploadSeq;

    /** Loads the seed, binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public static HttpServer start(int port) throws IOException {
        SoapStandIn s = new SoapStandIn(Paths.get(System.getProperty("standin.dir", "stubs/standin")));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.imageBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
        ThreadPoolExecutor pool = new ThreadPoolExecutor(6, 6, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "soap-standin");
            t.setDaemon(true);
            return t;
        });
        pool.allowCoreThreadTimeOut(true);
        server.setExecutor(pool);
        server.createContext("/", s::handle);
        server.start();
        latest = s;
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("SoapStandIn on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Token recorded by Service_Receive_token for memberId on the most recently started server, or null. */
    public static String token(String memberId) {
        SoapStandIn s = latest;
        if (s == null) return null;
        synchronized (s) {
            return s.tokens.get(memberId);
        }
    }

    private SoapStandIn(Path dir) throws IOException {
        this.dir = dir;
        List<String> lines = Files.readAllLines(dir.resolve("seed.txt"), UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replace("\uFEFF", "");
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            String[] names = SEED.get(f[0]);
            if (names == null || f.length != names.length + 1)
                throw new IOException("seed.txt line " + (n + 1) + ": unknown kind or wrong field count");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) row.put(names[i], f[i + 1].trim());
            if (f[0].equals("count")) counts.put(f[1], new int[]{Integer.parseInt(f[2]), Integer.parseInt(f[3])});
            else rows(f[0]).add(row);
        }
        List<Map<String, String>> types = rows("type");
        types.sort(Comparator.comparingInt(r -> Integer.parseInt(r.get("event_type_id"))));
        for (int i = 0; i < types.size(); i++)
            if (!types.get(i).get("event_type_id").equals(String.valueOf(i)))
                throw new IOException("seed.txt: event type ids must run 0,1,2,... without gaps");
    }

    private List<Map<String, String>> rows(String kind) {
        return tables.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestMethod();
            if (m.equals("POST")) soap(ex);
            else if (m.equals("GET") || m.equals("HEAD")) image(ex, m.equals("HEAD"));
            else send(ex, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(UTF_8));
        } catch (Exception e) {
            try {
                fault(ex, "soap:Server", e.toString());
            } catch (IOException ignored) {
                // reply already started
            }
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex) throws IOException {
        String name;
        Map<String, String> p = new HashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler()); // no stderr noise; fatal errors still throw
            Element env = db.parse(ex.getRequestBody()).getDocumentElement();
            if (!"Envelope".equals(env.getLocalName()) || !SOAP_NS.equals(env.getNamespaceURI()))
                throw new Fault("Not a SOAP 1.1 envelope");
            Element body = null;
            for (Element c : children(env)) if ("Body".equals(c.getLocalName()) && SOAP_NS.equals(c.getNamespaceURI())) body = c;
            List<Element> actions = body == null ? List.of() : children(body);
            if (actions.isEmpty()) throw new Fault("SOAP Body holds no action element");
            Element action = actions.get(0);
            name = action.getLocalName();
            for (Element c : children(action)) {
                boolean nil = "true".equals(c.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
                        || "true".equals(c.getAttributeNS("http://www.w3.org/1999/XMLSchema-instance", "null"));
                p.put(c.getLocalName(), nil ? "" : c.getTextContent());
            }
        } catch (Fault e) {
            fault(ex, "soap:Client", e.getMessage());
            return;
        } catch (Exception e) {
            fault(ex, "soap:Client", "Bad request: " + e.getMessage());
            return;
        }
        String result;
        try {
            synchronized (this) {
                result = call(name, p);
            }
        } catch (Fault e) {
            fault(ex, "soap:Client", e.getMessage());
            return;
        }
        String xml = XML_HEAD + "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><" + name
                + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + result + "</" + name + "Result></"
                + name + "Response></soap:Body></soap:Envelope>";
        send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
    }

    private void image(HttpExchange ex, boolean head) throws IOException {
        String path = decodePath(ex.getRequestURI().getRawPath());
        byte[] data = null;
        if (path.startsWith("/images/")) {
            String name = path.substring("/images/".length());
            int slash = name.indexOf('/');
            boolean ok = !name.isEmpty() && !name.contains("..") && !name.contains("\\")
                    && (slash < 0 || (name.startsWith("popup/") && name.indexOf('/', 6) < 0));
            if (ok) {
                data = uploads.get(name);
                if (data == null) data = readImage(name);
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(UTF_8));
            return;
        }
        boolean png = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        boolean jpeg = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        send(ex, 200, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream", head ? null : data);
    }

    /** Reads images/NAME, or null. Non-ASCII names are matched on the raw file-name bytes (via toUri), so
     *  Thai names work even when the JVM's file-name encoding is not UTF-8 (e.g. LANG=C). */
    private byte[] readImage(String name) throws IOException {
        Path images = dir.resolve("images");
        if (name.chars().allMatch(c -> c < 128)) {
            Path f = images.resolve(name);
            return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        }
        int slash = name.lastIndexOf('/');
        Path folder = slash < 0 ? images : images.resolve(name.substring(0, slash));
        if (!Files.isDirectory(folder)) return null;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String uri = decodePath(f.toUri().getRawPath());
                if (uri.substring(uri.lastIndexOf('/') + 1).equals(name.substring(slash + 1)) && Files.isRegularFile(f))
                    return Files.readAllBytes(f);
            }
        }
        return null;
    }

    /** Percent-decodes a raw path as UTF-8 ('+' stays '+'); raw non-ASCII bytes read as Latin-1 are kept as bytes. */
    private static String decodePath(String raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && Character.digit(raw.charAt(i + 1), 16) >= 0
                    && Character.digit(raw.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 256) {
                out.write(c);
            } else {
                out.writeBytes(String.valueOf(c).getBytes(UTF_8));
            }
        }
        return out.toString(UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
    }

    private static void fault(HttpExchange ex, String code, String message) throws IOException {
        String xml = XML_HEAD + "<soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault><faultcode>"
                + code + "</faultcode><faultstring>" + esc(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
        send(ex, 500, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) list.add((Element) n);
        return list;
    }

    private static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fault(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- actions (called under the lock)

    private String call(String action, Map<String, String> p) {
        switch (action) {
            case "road_list":
                return table("tbl_road", rows("road"), "road_id", "name", "name_en");
            case "Camera_list":
                return table("tbl_camera_preview", rows("camera"),
                        "camera_preview_id", "location", "location_en", "latitude", "longitude");
            case "event_type_list":
                return table("tbl_event_type", rows("type"),
                        "event_type_id", "name", "name_en", "menu_th", "menu_en", "pin_name");
            case "public_list":
                return table("tbl_news_list", rows("news"), "public_relation_id", "headline", "detail", "image_message");
            case "public_detail":
                return table("tbl_news_detail", List.of(find("news", "public_relation_id", req(p, "public_relation_id"))),
                        "headline", "detail", "image_message", "data_refer", "latitude", "longitude");
            case "event_list": {
                String type = req(p, "event_type_id").trim();
                return table("tbl_event_list", events(e -> type.equals("0") || type.equals(e.get("event_type_id"))),
                        "event_id", "headline", "detail", "image_message");
            }
            case "event_detail_pin": {
                String id = req(p, "event_id").trim();
                find("event", "event_id", id);
                return table("tbl_event_detail", events(e -> e.get("event_id").equals(id)), "headline", "detail",
                        "image_message", "data_refer", "latitude", "longitude", "event_type_id", "pin_name");
            }
            case "map_camera_pin":
                return table("tbl_camera_preview", rows("camera"), "camera_preview_id", "ip_camera", "url_icon",
                        "location", "location_en", "discription_public", "discription_public_en", "latitude", "longitude");
            case "map_public":
                return table("tbl_public_relation", rows("news"), "public_relation_id", "headline", "detail",
                        "latitude", "longitude", "image_message", "data_refer");
            case "map_event_pin":
                return table("tbl_event", events(e -> true), "event_id", "headline", "detail", "latitude", "longitude",
                        "image_message", "data_refer", "event_type_id", "pin_name");
            case "member_create_V3":
                return createMember(p);
            case "member_edit_V2": {
                Map<String, String> m = member("member_id", req(p, "member_id").trim());
                return flag(m != null && applyMember(m, p));
            }
            case "member_detail_V2": {
                String user = req(p, "username"), password = req(p, "password");
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> m : rows("member")) {
                    if (m.get("username").equals(user) && m.get("password").equals(password)) {
                        Map<String, String> row = new HashMap<>(m);
                        // the app keeps the member's password as typed: answer it decoded
                        row.put("password", new String(base64(password), StandardCharsets.UTF_8));
                        int[] c = counts.getOrDefault(m.get("member_id"), new int[2]);
                        row.put("noti_public_count", String.valueOf(c[0]));
                        row.put("noti_event_count", String.valueOf(c[1]));
                        found.add(row);
                    }
                }
                return table("tbl_member", found, "member_id", "password", "career", "identification_number",
                        "first_name", "last_name", "email", "sex_id", "road_id", "birthday", "image_profile", "noti_public",
                        "noti_event", "noti_status", "noti_sounds", "noti_vibrations", "noti_event_count",
                        "noti_public_count", "noti_event_list");
            }
            case "public_forgotPassword":
                return flag(member("username", req(p, "Username")) != null);
            case "event_create":
                return createEvent(p);
            case "get_count_notification": {
                int[] c = counts.getOrDefault(req(p, "member_id").trim(), new int[2]);
                return "<tbl_notification><row><noti_public_count>" + c[0] + "</noti_public_count><noti_event_count>"
                        + c[1] + "</noti_event_count></row></tbl_notification>";
            }
            case "set_count_notification": {
                String id = req(p, "member_id").trim();
                int pub = count(p.get("noti_public_count")), ev = count(p.get("noti_event_count"));
                if (member("member_id", id) == null || pub < 0 || ev < 0) return "0";
                counts.put(id, new int[]{pub, ev});
                return "1";
            }
            case "Service_Receive_token": {
                String id = req(p, "member_id").trim(), token = p.getOrDefault("token_key", "").trim();
                if (member("member_id", id) == null) return "0";
                if (token.isEmpty()) tokens.remove(id);
                else tokens.put(id, token);
                return "1";
            }
            case "public_searchESRI":
                return esc(search(req(p, "Keyword")));
            default:
                throw new Fault("Unknown action: " + action);
        }
    }

    private String createMember(Map<String, String> p) {
        String user = req(p, "username");
        if (user.isBlank() || p.getOrDefault("password", "").isEmpty() || member("username", user) != null) return "0";
        Map<String, String> m = new LinkedHashMap<>();
        m.put("member_id", String.valueOf(nextId("member", "member_id")));
        m.put("username", user);
        m.put("image_profile", "");
        if (!applyMember(m, p)) return "0";
        rows("member").add(m);
        return "1";
    }

    /** Validates, then writes the request's member fields into m (absent ones are left as they are). */
    private boolean applyMember(Map<String, String> m, Map<String, String> p) {
        String birthday = p.get("birthday");
        byte[] image = base64(p.get("image_file"));
        int pub = count(p.get("noti_public_count")), ev = count(p.get("noti_event_count"));
        if ((birthday != null && !isDate(birthday)) || image == null || pub < 0 || ev < 0) return false;
        for (String[] pf : MEMBER_PARAMS) {
            if (p.containsKey(pf[0])) m.put(pf[1], p.get(pf[0]).trim());
            else m.putIfAbsent(pf[1], "");
        }
        String password = p.getOrDefault("password", "");
        if (!password.isEmpty()) m.put("password", password);
        String id = m.get("member_id");
        if (image.length > 0) {
            String name = "member_" + id + "_" + (++uploadSeq) + ".jpg";
            uploads.put(name, image);
            m.put("image_profile", name);
        }
        if (p.containsKey("noti_public_count") || p.containsKey("noti_event_count")) counts.put(id, new int[]{pub, ev});
        return true;
    }

    private String createEvent(Map<String, String> p) {
        if (member("member_id", req(p, "member_id").trim()) == null) return "0";
        String type = p.getOrDefault("event_type_id", "").trim(), road = p.getOrDefault("road_id", "").trim();
        String lat = p.getOrDefault("latitude", "").trim(), lon = p.getOrDefault("longitude", "").trim();
        String start = p.getOrDefault("date_start", "").trim(), stop = p.getOrDefault("date_stop", "").trim();
        byte[] image = base64(p.get("image"));
        boolean typeOk = type.matches("[1-9]") && has("type", "event_type_id", type);
        boolean roadOk = road.isEmpty() || road.equals("0") || has("road", "road_id", road);
        boolean datesOk = (start.isEmpty() || isDate(start)) && (stop.isEmpty() || isDate(stop));
        if (!typeOk || !roadOk || !datesOk || !isCoordinate(lat) || !isCoordinate(lon) || image == null) return "0";
        String id = String.valueOf(nextId("event", "event_id"));
        String imageName = "";
        if (image.length > 0) {
            imageName = "event_" + id + ".jpg";
            uploads.put(imageName, image);
        }
        Map<String, String> e = new LinkedHashMap<>();
        e.put("event_id", id);
        e.put("event_type_id", type);
        e.put("road_id", road);
        e.put("headline", p.getOrDefault("headline", ""));
        e.put("detail", p.getOrDefault("detail", ""));
        e.put("image_message", imageName);
        e.put("data_refer", p.getOrDefault("data_refer", ""));
        e.put("latitude", lat);
        e.put("longitude", lon);
        e.put("date_start", start);
        e.put("date_stop", stop);
        e.put("member_id", p.get("member_id").trim());
        rows("event").add(e);
        return "1";
    }

    /** public_searchESRI: "keyword,False" or "keyword,True,lat,lon,meters" -> {"response":{"docs":[{"latlon":..}]}}. */
    private String search(String keyword) {
        String[] f = keyword.split(",", -1);
        int n = f.length;
        String text;
        double[] around = null;
        try {
            if (n >= 2 && f[n - 1].trim().equalsIgnoreCase("False")) {
                text = String.join(",", Arrays.copyOf(f, n - 1));
            } else if (n >= 5 && f[n - 4].trim().equalsIgnoreCase("True")) {
                text = String.join(",", Arrays.copyOf(f, n - 4));
                around = new double[]{Double.parseDouble(f[n - 3]), Double.parseDouble(f[n - 2]), Double.parseDouble(f[n - 1])};
            } else {
                throw new Fault("Keyword must be 'text,False' or 'text,True,lat,lon,meters'");
            }
        } catch (NumberFormatException e) {
            throw new Fault("Keyword: bad number " + e.getMessage());
        }
        String needle = text.trim().toLowerCase(Locale.ROOT);
        List<String> docs = new ArrayList<>();
        for (Map<String, String> place : rows("place")) {
            double lat = Double.parseDouble(place.get("latitude")), lon = Double.parseDouble(place.get("longitude"));
            if (place.get("name").toLowerCase(Locale.ROOT).contains(needle)
                    && (around == null || metres(around[0], around[1], lat, lon) <= around[2]))
                docs.add("{\"latlon\":\"" + place.get("latitude") + "," + place.get("longitude") + "\"}");
        }
        return "{\"response\":{\"numFound\":" + docs.size() + ",\"docs\":[" + String.join(",", docs) + "]}}";
    }

    // ---------------------------------------------------------------- helpers

    private String table(String name, List<Map<String, String>> rows, String... fields) {
        if (rows.isEmpty()) return "<" + name + "/>";
        StringBuilder b = new StringBuilder("<").append(name).append('>');
        for (Map<String, String> row : rows) {
            b.append("<row>");
            for (String f : fields) {
                String v = row.getOrDefault(f, "");
                if (IMAGE_FIELDS.contains(f) && !v.isEmpty()) v = imageBase + v;
                b.append('<').append(f).append('>').append(esc(v)).append("</").append(f).append('>');
            }
            b.append("</row>");
        }
        return b.append("</").append(name).append('>').toString();
    }

    /** Events matching the filter, newest (highest id) first, each with its type's pin_name. */
    private List<Map<String, String>> events(Predicate<Map<String, String>> filter) {
        return rows("event").stream().filter(filter)
                .sorted(Comparator.comparingInt((Map<String, String> e) -> Integer.parseInt(e.get("event_id"))).reversed())
                .map(e -> {
                    Map<String, String> row = new HashMap<>(e);
                    Map<String, String> type = first("type", "event_type_id", e.get("event_type_id"));
                    row.put("pin_name", type == null ? "" : type.get("pin_name"));
                    return row;
                }).collect(Collectors.toList());
    }

    private Map<String, String> first(String kind, String key, String value) {
        for (Map<String, String> r : rows(kind)) if (r.get(key).equals(value)) return r;
        return null;
    }

    private boolean has(String kind, String key, String value) {
        return first(kind, key, value) != null;
    }

    private Map<String, String> member(String key, String value) {
        return first("member", key, value);
    }

    private Map<String, String> find(String kind, String key, String value) {
        Map<String, String> r = first(kind, key, value.trim());
        if (r == null) throw new Fault("No " + kind + " with " + key + " '" + value + "'");
        return r;
    }

    private int nextId(String kind, String key) {
        return rows(kind).stream().mapToInt(r -> Integer.parseInt(r.get(key))).max().orElse(0) + 1;
    }

    private static String req(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) throw new Fault("Missing parameter " + name);
        return v;
    }

    private static String flag(boolean ok) {
        return ok ? "1" : "0";
    }

    /** A count parameter: absent or empty = 0, not a non-negative integer = -1. */
    private static int count(String v) {
        if (v == null || v.isBlank()) return 0;
        return v.trim().matches("\\d{1,9}") ? Integer.parseInt(v.trim()) : -1;
    }

    /** Base64 (line breaks allowed) to bytes; empty for absent/empty, null when malformed. */
    private static byte[] base64(String v) {
        if (v == null || v.isBlank()) return new byte[0];
        try {
            return Base64.getMimeDecoder().decode(v.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isDate(String v) {
        try {
            return v.trim().matches("\\d{4}-\\d{2}-\\d{2}") && LocalDate.parse(v.trim()) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean isCoordinate(String v) {
        try {
            return Double.isFinite(Double.parseDouble(v));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\r': b.append("&#13;"); break;
                default: if (c >= 0x20 || c == '\t' || c == '\n') b.append(c);
            }
        }
        return b.toString();
    }
}
