// A stand-in for the classifieds site, for running and testing the app on loopback (127.0.0.1).
// It serves every page from a plain data file (see sample-posts.txt) that is read afresh on every
// request: listing pages, post pages, generated images, reply pages, the RSS export and the
// section and category pages. Plain JDK only.
//   From a shell: java stubs/site/classifieds/SiteServer.java stubs/site/classifieds/sample-posts.txt 8080
//   From a test:  SiteServer s = SiteServer.start(dataFile, 0); s.getBaseUrl(); ... s.stop();
package classifieds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public final class SiteServer {

    static final String DELIMITER = "<div style=\"clear:both;\"><hr noshade size=\"1\"></div>";
    static final String NO_MATCHES = "No matches found.";
    static final int PAGE_SIZE = 20;
    static final String LISTING_DATE = "EEE, MMM d, yyyy hh:mm aa";
    static final String RSS_DATE = "EEE, dd MMM yyyy HH:mm:ss Z";
    static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    static final String HTML = "text/html; charset=ISO-8859-1";
    static final Pattern IMAGE = Pattern.compile("/backpage/images/(small|medium|large)/(\\d{1,15})-(\\d{1,5})\\.png");
    static final Pattern POST_PAGE = Pattern.compile("/([a-z0-9]+)/(\\d{1,15})/?");
    static final Pattern LISTING = Pattern.compile("/([a-z0-9]+)/?");

    record Section(String key, int id, String name) {}
    record Category(String key, int id, String section, String name) {}
    record Post(long id, String section, String category, String title, String location,
                long time, int images, String reply, String body) {}
    record Data(List<Section> sections, List<Category> categories, List<Post> posts) {
        Section section(String key) { return sections.stream().filter(s -> s.key.equals(key)).findFirst().orElse(null); }
        Section section(int id) { return sections.stream().filter(s -> s.id == id).findFirst().orElse(null); }
        Category category(String key) { return categories.stream().filter(c -> c.key.equals(key)).findFirst().orElse(null); }
        Category category(int id) { return categories.stream().filter(c -> c.id == id).findFirst().orElse(null); }
        Post post(long id) { return posts.stream().filter(p -> p.id == id).findFirst().orElse(null); }
    }
    record Response(int status, String type, byte[] body) {}

    private final File dataFile;
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;

    private SiteServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        load(dataFile); // fail fast on a missing or malformed file
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "site-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.start();
    }

    /** Starts serving the data file on 127.0.0.1; port 0 picks any free port. */
    public static SiteServer start(File data, int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        return new SiteServer(data, port);
    }

    /** "http://127.0.0.1:PORT/", with the trailing slash. */
    public String getBaseUrl() { return base; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) { System.err.println("usage: java SiteServer.java DATA-FILE [PORT]"); System.exit(2); }
        SiteServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println(server.getBaseUrl());
    }

    // ---------------------------------------------------------------- data file

    static Data load(File file) throws IOException {
        List<Section> sections = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r?\n|\r");
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n].strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", 10);
            for (int i = 0; i < f.length; i++) f[i] = f[i].strip();
            String kind = f[0].toLowerCase(Locale.ROOT);
            try {
                if (kind.equals("section") && f.length == 4) {
                    sections.add(new Section(f[1].toLowerCase(Locale.ROOT), Integer.parseInt(f[2]), f[3]));
                } else if (kind.equals("category") && f.length == 5) {
                    categories.add(new Category(f[1].toLowerCase(Locale.ROOT), Integer.parseInt(f[2]), f[3].toLowerCase(Locale.ROOT), f[4]));
                } else if (kind.equals("post") && f.length == 10) {
                    if (!f[8].contains("@") && !f[8].equalsIgnoreCase("web")) throw new IllegalArgumentException("reply must be an email address or web");
                    if (Integer.parseInt(f[7]) < 0) throw new IllegalArgumentException("negative image count");
                    long time = LocalDateTime.parse(f[6], DATA_DATE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    posts.add(new Post(Long.parseLong(f[1]), f[2].toLowerCase(Locale.ROOT), f[3].toLowerCase(Locale.ROOT),
                            f[4], f[5], time, Integer.parseInt(f[7]), f[8], f[9]));
                } else {
                    throw new IllegalArgumentException("unknown record or wrong number of fields");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + " line " + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        Data data = new Data(sections, categories, posts);
        for (Category c : categories)
            if (data.section(c.section) == null) throw new IllegalArgumentException("category " + c.key + ": undeclared section " + c.section);
        for (Post p : posts) {
            Category c = data.category(p.category);
            if (c == null || !c.section.equals(p.section))
                throw new IllegalArgumentException("post " + p.id + ": category " + p.category + " is not declared in section " + p.section);
        }
        posts.sort(Comparator.comparingLong(Post::time).thenComparingLong(Post::id).reversed());
        return data;
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        try {
            r = route(ex);
        } catch (Exception e) {
            r = text(500, "Server error: " + e.getMessage());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(r.status, head ? -1 : r.body.length);
            if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
        } finally {
            ex.close();
        }
    }

    private Response route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().toLowerCase(Locale.ROOT);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Data d = load(dataFile);
        Matcher m;
        if (path.equals("/")) return html(homePage(d));
        if ((m = IMAGE.matcher(path)).matches()) return image(d, m.group(1), Long.parseLong(m.group(2)), Integer.parseInt(m.group(3)));
        if (path.equals("/online/exports/rss.xml")) return rss(d, q);
        if (path.equals("/online/reply") || path.equals("/online/emailad")) {
            Post p = d.post(number(q.get("oid"), -1));
            if (p == null) return text(404, "No such ad.");
            return html(path.endsWith("reply") ? replyPage(p, q) : emailAdPage(p));
        }
        if ((m = POST_PAGE.matcher(path)).matches()) {
            Post p = d.post(Long.parseLong(m.group(2)));
            if (p == null || !p.category.equals(m.group(1))) return text(404, "No such ad.");
            return html(postPage(d, p));
        }
        if ((m = LISTING.matcher(path)).matches()) {
            if ("full".equalsIgnoreCase(q.get("layout"))) return html(listing(d, m.group(1), q));
            Section s = d.section(m.group(1));
            if (s != null) return html(sectionPage(d, s));
        }
        return text(404, "Not found: " + path);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            try { v = URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { /* keep raw */ }
            q.putIfAbsent(k.toLowerCase(Locale.ROOT), v);
        }
        return q;
    }

    private static long number(String s, long fallback) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return fallback; }
    }

    private static List<Post> matching(Data d, String key, String keyword) {
        String kw = keyword == null ? "" : keyword.strip().toLowerCase(Locale.ROOT);
        return d.posts.stream()
                .filter(p -> key.equals(p.section) || key.equals(p.category))
                .filter(p -> kw.isEmpty() || p.title.toLowerCase(Locale.ROOT).contains(kw) || p.body.toLowerCase(Locale.ROOT).contains(kw))
                .collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- pages

    private String link(Post p) { return base + p.category + "/" + p.id; }

    private String imageUrl(Post p, int n, String size) { return base + "backpage/images/" + size + "/" + p.id + "-" + n + ".png"; }

    private String replyUrl(Post p) {
        if (!p.reply.contains("@")) return base + "online/reply?oid=" + p.id;
        return "mailto:" + p.reply + "?subject=" + URLEncoder.encode("Re: " + p.title, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String page(String title, String body) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n" + body + "</body></html>\n";
    }

    /** One post in the markup the app's parsers read: title, posted time, posting div, reply, images. */
    private String postBlock(Post p, boolean fullPage) {
        StringBuilder b = new StringBuilder();
        b.append("<h2><a href=\"").append(link(p)).append("\">").append(esc(p.title)).append("</a></h2>\n");
        b.append("<div class=\"date\">Posted: ").append(new SimpleDateFormat(LISTING_DATE, Locale.US).format(new Date(p.time))).append("</div>\n");
        b.append("<div class=\"posting\">\n<p>").append(esc(p.body)).append("</p>\n");
        b.append("<div class=\"location\">Location: ").append(esc(p.location)).append("</div>\n");
        if (fullPage) b.append("<div class=\"emailad\"><a href=\"").append(base).append("online/emailad?oid=").append(p.id).append("\">email this ad</a></div>\n");
        b.append("</div><!-- .posting -->\n");
        b.append("<div class=\"reply\"><b>Reply</b>:&nbsp;<a href=\"").append(replyUrl(p)).append("\">reply to this ad</a></div>\n");
        if (p.images > 0) {
            b.append("<ul id=\"viewAdPhotoLayout\">\n");
            for (int n = 1; n <= p.images; n++) b.append("<li><img src=\"").append(imageUrl(p, n, "medium")).append("\"></li>\n");
            b.append("</ul><!-- #viewAdPhotoLayout -->\n");
        }
        return b.toString();
    }

    private String listing(Data d, String key, Map<String, String> q) {
        List<Post> posts = matching(d, key, q.get("keyword"));
        int page = (int) Math.max(1, number(q.get("page"), 1));
        int from = (page - 1) * PAGE_SIZE, pages = (posts.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        Section s = d.section(key);
        Category c = d.category(key);
        String title = s != null ? s.name : c != null ? c.name : key;
        StringBuilder b = new StringBuilder("<h1>").append(esc(title)).append("</h1>\n");
        if (from >= posts.size()) {
            b.append("<p>").append(NO_MATCHES).append("</p>\n");
        } else {
            for (Post p : posts.subList(from, Math.min(posts.size(), from + PAGE_SIZE)))
                b.append(DELIMITER).append('\n').append(postBlock(p, false));
            b.append("<p class=\"pager\">page ").append(page).append(" of ").append(pages).append("</p>\n");
        }
        return page(title, b.toString());
    }

    private String postPage(Data d, Post p) {
        return page(p.title, "<p><a href=\"" + base + p.category + "?layout=full\">" + esc(d.category(p.category).name) + "</a></p>\n" + postBlock(p, true));
    }

    private String homePage(Data d) {
        StringBuilder b = new StringBuilder("<h1>The classifieds site</h1>\n");
        b.append("<form action=\"").append(base).append("online/exports/rss.xml\" method=\"get\">\n<select name=\"section\">\n");
        b.append(sectionOptions(d, null)).append("</select>\n<input type=\"text\" name=\"keyword\"> <input type=\"submit\" value=\"RSS\">\n</form>\n<ul>\n");
        for (Section s : d.sections) b.append("<li><a href=\"").append(base).append(s.key).append("\">").append(esc(s.name)).append("</a></li>\n");
        return page("The classifieds site", b.append("</ul>\n").toString());
    }

    private String sectionPage(Data d, Section s) {
        List<Category> cats = d.categories.stream().filter(c -> c.section.equals(s.key)).collect(Collectors.toList());
        StringBuilder b = new StringBuilder("<h1>").append(esc(s.name)).append("</h1>\n");
        b.append("<form action=\"").append(base).append("\" method=\"get\">\n<select name=\"section\">\n").append(sectionOptions(d, s)).append("</select>\n</form>\n");
        b.append("<p><a href=\"").append(base).append(s.key).append("?layout=full\">All ").append(esc(s.name)).append("</a></p>\n");
        b.append("<form action=\"").append(base).append("online/exports/rss.xml\" method=\"get\">\n");
        b.append("<input type=\"hidden\" name=\"section\" value=\"").append(s.id).append("\">\n<select name=\"category\">\n");
        for (Category c : cats) b.append("<option value=\"").append(c.id).append("\">").append(esc(c.name)).append("</option>\n");
        b.append("</select>\n<input type=\"text\" name=\"keyword\"> <input type=\"submit\" value=\"RSS\">\n</form>\n<ul>\n");
        for (Category c : cats) b.append("<li><a href=\"").append(base).append(c.key).append("?layout=full\">").append(esc(c.name)).append("</a></li>\n");
        return page(s.name, b.append("</ul>\n").toString());
    }

    /** The section select's options, as the site writes them: the shown section selected. */
    private static String sectionOptions(Data d, Section shown) {
        StringBuilder b = new StringBuilder();
        for (Section s : d.sections)
            b.append("<option value=\"").append(s.id).append(s == shown ? "\" selected>" : "\">").append(esc(s.name)).append("</option>\n");
        return b.toString();
    }

    private String replyPage(Post p, Map<String, String> q) {
        // The page reports the reply as sent whenever a message parameter is present, even an
        // empty one, yet nothing is stored or passed on; a reply form on the live site delivers
        // the message to the poster.
        String sent = q.containsKey("message") ? "<p>Your reply has been sent.</p>\n" : "";
        return page("Reply", "<h1>Reply to: " + esc(p.title) + "</h1>\n" + sent
                + "<form action=\"" + base + "online/reply\" method=\"get\">\n<input type=\"hidden\" name=\"oid\" value=\"" + p.id + "\">\n"
                + "<p>Your email: <input type=\"text\" name=\"email\"></p>\n<p><textarea name=\"message\"></textarea></p>\n"
                + "<input type=\"submit\" value=\"Send\">\n</form>\n<p><a href=\"" + link(p) + "\">back to the ad</a></p>\n");
    }

    private String emailAdPage(Post p) {
        return page("Email this ad", "<h1>Email this ad: " + esc(p.title) + "</h1>\n<p>Send this link to a friend: <a href=\""
                + link(p) + "\">" + link(p) + "</a></p>\n");
    }

    private Response rss(Data d, Map<String, String> q) {
        Section s = d.section((int) number(q.get("section"), -1));
        String catParam = q.getOrDefault("category", "").strip();
        Category c = catParam.isEmpty() ? null : d.category((int) number(catParam, -1));
        boolean none = s == null || (!catParam.isEmpty() && (c == null || !c.section.equals(s.key)));
        List<Post> posts = none ? List.of() : matching(d, c != null ? c.key : s.key, q.get("keyword"));
        SimpleDateFormat fmt = new SimpleDateFormat(RSS_DATE, Locale.US);
        String title = "The classifieds site" + (s == null ? "" : " | " + s.name) + (c == null ? "" : " | " + c.name);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<rss version=\"2.0\">\n<channel>\n");
        b.append("<title>").append(esc(title)).append("</title>\n");
        b.append("<link>").append(base).append(c != null ? c.key : s != null ? s.key : "").append("</link>\n");
        b.append("<description>").append(esc(title)).append("</description>\n");
        b.append("<lastBuildDate>").append(fmt.format(new Date(posts.isEmpty() ? System.currentTimeMillis() : posts.get(0).time))).append("</lastBuildDate>\n");
        for (Post p : posts) {
            b.append("<item>\n<title>").append(esc(p.title)).append("</title>\n<link>").append(link(p)).append("</link>\n");
            b.append("<description>").append(esc(p.body)).append("</description>\n");
            b.append("<pubDate>").append(fmt.format(new Date(p.time))).append("</pubDate>\n");
            b.append("<guid>").append(link(p)).append("</guid>\n</item>\n");
        }
        b.append("</channel>\n</rss>\n");
        return new Response(200, "text/xml; charset=ISO-8859-1", b.toString().getBytes(LATIN1));
    }

    private static Response image(Data d, String size, long id, int n) throws IOException {
        Post p = d.post(id);
        if (p == null || n < 1 || n > p.images) return text(404, "No such image.");
        int w = size.equals("small") ? 40 : size.equals("medium") ? 120 : 320;
        BufferedImage img = new BufferedImage(w, w * 3 / 4, BufferedImage.TYPE_INT_RGB);
        // Each image is one flat colour worked out from the post id and image number. The live
        // site serves the photos the poster uploaded.
        int rgb = Color.HSBtoRGB(((id * 7 + n * 3) % 12) / 12f, 0.5f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Response(200, "image/png", out.toByteArray());
    }

    private static Response html(String s) { return new Response(200, HTML, s.getBytes(LATIN1)); }

    private static Response text(int status, String s) {
        return new Response(status, "text/plain; charset=ISO-8859-1", (s + "\n").getBytes(LATIN1));
    }

    /**
     * Escapes text for HTML and XML. Characters outside ISO-8859-1 become numeric references, and
     * the colon or full stop of the app's text markers is written as a reference, so data text
     * can never be taken for markup the app searches for.
     */
    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int ch : s.codePoints().toArray()) {
            switch (ch) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> {
                    if (ch > 255) b.append("&#").append(ch).append(';');
                    else if (ch >= 32 || ch == '\t') b.append((char) ch);
                }
            }
        }
        return b.toString().replace("Posted:", "Posted&#58;").replace("Location:", "Location&#58;")
                .replace(NO_MATCHES, NO_MATCHES.substring(0, NO_MATCHES.length() - 1) + "&#46;");
    }
}
