package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in, on this machine, for the shop's backend and for the two marketplaces' pages (the
 * 1688 offer pages and Taobao's item answer) that the app crawls. Everything it answers is built
 * from its data file; every change (login, sku upload, share save, picture upload) is kept in
 * memory only.
 *
 * Backend: POST /api/login, GET /api/goods/sync_list, POST /api/goods/sync_upload,
 * GET /api/share/get, POST /api/share/save, POST /api/version, POST /api/upload,
 * GET /shop/index.html, GET /files/name.
 *
 * Marketplaces: the server is also the JVM's HTTP proxy (http.proxyHost=localhost,
 * http.proxyPort=port). A proxied request carries an absolute URI and is served by its host:
 * detail.1688.com (/offer/id.html and the detail pictures /desc/id.js) and hws.m.taobao.com
 * (/cache/wdetail/5.0/?...&id=id).
 *
 * Run: java server.StandInServer [port] [data file]. Paths in the data such as "/files/a.png"
 * are answered as absolute urls: from the Host header on direct requests, and as
 * http://localhost:port on proxied ones.
 */
public class StandInServer {

    private static final int PAGE_SIZE = 2;
    private static final String HOST_ALI = "detail.1688.com";
    private static final String HOST_TAOBAO = "hws.m.taobao.com";
    /** The 1688 page's sku keys keep the separator HTML-escaped, as CrawlerUtils splits them. */
    private static final String ALI_SEPARATOR = "&gt;";

    private final HttpServer mServer;
    private final JSONObject mData;
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private int mUploadCount = 0;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/data.json";
        StandInServer server = start(port, dataFile);
        System.out.println("StandInServer listening on http://localhost:" + server.getPort());
    }

    /** Starts a server on port (0 = any free port) with the data of dataFile. */
    public static StandInServer start(int port, String dataFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        try {
            return new StandInServer(port, new JSONObject(text));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    private StandInServer(int port, JSONObject data) throws IOException {
        System.setProperty("java.awt.headless", "true");
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(executor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseURL() {
        return "http://localhost:" + getPort();
    }

    // ---------------------------------------------------------------- requests and answers

    private static class Request {
        String method;
        String host;
        String path;
        String base;
        boolean proxied;
        Map<String, String> params = new LinkedHashMap<>();

        String get(String name) {
            return params.get(name);
        }
    }

    private static class Answer {
        int status;
        String type;
        byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        Request req = null;
        try {
            req = read(ex);
            synchronized (this) {
                answer = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = text(500, "error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", answer.type);
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.body);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + answer.status);
    }

    private Request read(HttpExchange ex) throws IOException {
        Request req = new Request();
        URI uri = ex.getRequestURI();
        req.method = ex.getRequestMethod();
        req.path = uri.getPath() == null ? "/" : uri.getPath();
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        req.host = uri.getHost() != null ? uri.getHost() : hostHeader == null ? "localhost" : hostHeader.replaceAll(":\\d+$", "");
        req.proxied = !(req.host.equals("localhost") || req.host.equals("127.0.0.1") || req.host.equals("[::1]"));
        req.base = req.proxied || hostHeader == null ? getBaseURL() : "http://" + hostHeader;
        parseForm(uri.getRawQuery(), req.params);
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if ("POST".equals(req.method) && body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), req.params);
            }
        }
        return req;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Answer route(Request req) throws Exception {
        if (req.proxied) {
            if (req.host.equals(HOST_ALI)) {
                if (req.path.matches("/offer/[^/]+\\.html")) return aliOffer(req);
                if (req.path.matches("/desc/[^/]+\\.js")) return aliDesc(req);
            } else if (req.host.equals(HOST_TAOBAO)) {
                if (req.path.startsWith("/cache/wdetail/5.0")) return taobaoItem(req);
            }
            return text(404, "no such page on " + req.host);
        }
        if (req.path.startsWith("/files/")) return file(req.path.substring("/files/".length()));
        switch (req.path) {
            case "/api/login": return json(login(req));
            case "/api/goods/sync_list": return json(syncList(req));
            case "/api/goods/sync_upload": return json(syncUpload(req));
            case "/api/share/get": return json(shareGet(req));
            case "/api/share/save": return json(shareSave(req));
            case "/api/version": return json(version(req));
            case "/api/upload": return json(upload(req));
            case "/shop/index.html": return shopPage(req);
        }
        return new Answer(404, "application/json; charset=utf-8", error("no such address: " + req.path).toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- backend

    private JSONObject login(Request req) throws JSONException {
        String unionid = req.get("id");
        if (isEmpty(unionid)) return error("missing id");
        JSONObject user = findUser("unionid", unionid);
        if (user == null) {
            String openid = req.get("openid");
            if (isEmpty(openid)) return error("missing openid");
            user = new JSONObject();
            user.put("open_id", openid);
            user.put("unionid", unionid);
            user.put("nickname", req.params.getOrDefault("nickname", ""));
            user.put("login_state", "state-" + UUID.randomUUID().toString().substring(0, 8));
            user.put("goods", new JSONArray());
            mData.getJSONArray("users").put(user);
        } else if (!isEmpty(req.get("nickname"))) {
            user.put("nickname", req.get("nickname"));
        }
        return ok().put("open_id", user.getString("open_id")).put("login_state", user.getString("login_state"));
    }

    private JSONObject syncList(Request req) throws JSONException {
        JSONObject user = findUser("open_id", req.get("open_id"));
        if (user == null) return error("unknown open_id");
        int page;
        try {
            page = Integer.parseInt(req.params.getOrDefault("page_index", "1"));
        } catch (NumberFormatException e) {
            return error("bad page_index");
        }
        if (page < 1) return error("bad page_index");
        JSONArray goods = user.getJSONArray("goods");
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < goods.length() && i < page * PAGE_SIZE; i++) {
            JSONObject g = goods.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("goods_id", g.getString("goods_id"));
            item.put("third_id", g.getString("third_id"));
            item.put("sku", g.getJSONArray("sku").toString());
            item.put("shop_id", g.getString("shop_id"));
            item.put("type", g.getString("type"));
            result.put(item);
        }
        int totalPage = (goods.length() + PAGE_SIZE - 1) / PAGE_SIZE;
        return ok().put("total_page", totalPage).put("cur_page", page).put("result", result);
    }

    private JSONObject syncUpload(Request req) throws JSONException {
        JSONObject user = findUser("open_id", req.get("open_id"));
        if (user == null) return error("unknown open_id");
        if (isEmpty(req.get("json"))) return error("missing json");
        JSONArray items;
        try {
            items = new JSONArray(req.get("json"));
        } catch (JSONException e) {
            return error("json is not a JSON array");
        }
        // Everything is checked before anything is stored, so a bad item changes nothing.
        List<JSONObject> targets = new ArrayList<>();
        List<JSONArray> skus = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) return error("item " + i + " is not an object");
            JSONObject g = findGoods(user, item.optString("goods_id"));
            if (g == null) return error("unknown goods_id " + item.optString("goods_id"));
            if (item.has("shop_id") && !item.getString("shop_id").equals(g.getString("shop_id"))) {
                return error("goods " + g.getString("goods_id") + " is not in shop " + item.getString("shop_id"));
            }
            if (!item.has("sku")) return error("item " + i + " has no sku");
            try {
                skus.add(new JSONArray(item.getString("sku")));
            } catch (JSONException e) {
                return error("item " + i + ": sku is not a JSON array");
            }
            targets.add(g);
        }
        for (int i = 0; i < targets.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject g = targets.get(i);
            g.put("sku", skus.get(i));
            g.put("offshelves", item.optString("offshelves", "0"));
            g.put("time", item.optString("time", String.valueOf(System.currentTimeMillis() / 1000)));
            if (item.has("priceRange")) g.put("priceRange", item.getString("priceRange"));
            if (item.has("discountPrice")) g.put("discountPrice", item.getString("discountPrice"));
        }
        return ok().put("count", targets.size());
    }

    private JSONObject shareGet(Request req) throws JSONException {
        JSONObject user = findUser("open_id", req.get("open_id"));
        if (user == null) return error("unknown open_id");
        JSONObject g = findGoods(user, req.get("goods_id"));
        if (g == null) return error("unknown goods_id");
        JSONObject share = g.getJSONObject("share");
        JSONObject result = new JSONObject();
        result.put("tags", g.optString("tags"));
        result.put("title", g.getString("title"));
        result.put("goods_shop_id", Integer.parseInt(g.getString("shop_id")));
        result.put("goods_id", Integer.parseInt(g.getString("goods_id")));
        result.put("share", new JSONObject()
                .put("title", share.getString("title"))
                .put("desc", share.getString("desc"))
                .put("link", absolute(req.base, share.getString("link")))
                .put("cover", absolute(req.base, share.getString("cover"))));
        result.put("take_price", g.getJSONObject("take_price"));
        result.put("goods_props", g.getJSONArray("goods_props"));
        result.put("goods_imgs_source", absolute(req.base, g.getJSONArray("goods_imgs_source")));
        result.put("detail_imgs", absolute(req.base, g.getJSONArray("detail_imgs")));
        return ok().put("result", result);
    }

    private JSONObject shareSave(Request req) throws JSONException {
        JSONObject user = findUser("open_id", req.get("open_id"));
        if (user == null) return error("unknown open_id");
        JSONObject g = findGoods(user, req.get("goods_id"));
        if (g == null) return error("unknown goods_id");
        if (req.get("goods_shop_id") != null && !req.get("goods_shop_id").equals(g.getString("shop_id"))) {
            return error("goods is not in shop " + req.get("goods_shop_id"));
        }
        if (req.get("title") == null) return error("missing title");
        if (req.get("goods_imgs") == null) return error("missing goods_imgs");
        JSONArray imgs;
        try {
            imgs = new JSONArray(req.get("goods_imgs"));
        } catch (JSONException e) {
            return error("goods_imgs is not a JSON array");
        }
        g.put("title", req.get("title"));
        g.put("goods_imgs_source", imgs);
        return ok();
    }

    private JSONObject version(Request req) throws JSONException {
        int appVersion;
        try {
            appVersion = Integer.parseInt(req.get("app_version_num"));
        } catch (NumberFormatException e) {
            return error("missing or bad app_version_num");
        }
        JSONObject v = mData.getJSONObject("version");
        JSONObject answer = ok();
        answer.put("errmsg", v.getString("message"));
        answer.put("app_version_show", v.getString("version_show"));
        answer.put("app_version_num", v.getInt("version_num"));
        answer.put("has_new_version", v.getInt("version_num") > appVersion ? 1 : 0);
        answer.put("download_url", req.base + "/files/" + v.getString("apk"));
        return answer;
    }

    private JSONObject upload(Request req) throws JSONException {
        JSONObject user = findUser("open_id", req.get("open_id"));
        if (user == null) return error("unknown open_id");
        if (isEmpty(req.get("image"))) return error("missing image");
        byte[] bytes;
        try {
            // Form decoding turns an unescaped '+' into a space; the MIME decoder skips line breaks.
            bytes = Base64.getMimeDecoder().decode(req.get("image").replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            return error("image is not Base64");
        }
        if (bytes.length == 0) return error("empty image");
        String fileName = req.params.getOrDefault("file_name", "");
        String ext = fileName.matches(".*\\.[A-Za-z0-9]{1,5}") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".png";
        String name = "upload" + (++mUploadCount) + ext;
        mUploads.put(name, bytes);
        if (!user.has("uploads")) user.put("uploads", new JSONArray());
        user.getJSONArray("uploads").put(new JSONObject()
                .put("name", name).put("file_name", fileName).put("data", req.params.getOrDefault("data", "")));
        return ok().put("url", req.base + "/files/" + name);
    }

    private Answer shopPage(Request req) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        String owner;
        if (req.get("open_id") != null) {
            JSONObject user = findUser("open_id", req.get("open_id"));
            if (user == null) return html(404, "<p>no such seller</p>");
            owner = user.optString("nickname");
            JSONArray goods = user.getJSONArray("goods");
            for (int i = 0; i < goods.length(); i++) list.add(goods.getJSONObject(i));
        } else {
            JSONObject g = findGoods(req.get("goods_id"));
            if (g == null) return html(404, "<p>no such goods</p>");
            owner = "";
            list.add(g);
        }
        StringBuilder h = new StringBuilder();
        JSONArray bridge = new JSONArray();
        h.append("<h3>").append(esc(owner)).append(" 的小店</h3>\n");
        for (int i = 0; i < list.size(); i++) {
            JSONObject g = list.get(i);
            JSONArray imgs = absolute(req.base, g.getJSONArray("goods_imgs_source"));
            String price = lowestPrice(g.getJSONArray("sku"));
            if (price == null) price = g.getJSONObject("take_price").optString("value");
            h.append("<div class=\"goods\" id=\"goods-").append(esc(g.getString("goods_id"))).append("\">");
            if (imgs.length() > 0) h.append("<img src=\"").append(esc(imgs.getString(0))).append("\">");
            h.append("<p class=\"title\">").append(esc(g.getString("title"))).append("</p>");
            h.append("<p class=\"price\">¥").append(esc(price)).append("</p>");
            if ("1".equals(g.optString("offshelves"))) h.append("<p class=\"off\">已下架</p>");
            h.append("<button onclick=\"send(5,").append(i).append(")\">分享</button>");
            h.append("<button onclick=\"send(1,").append(i).append(")\">发朋友圈</button>");
            h.append("<button onclick=\"send(15,").append(i).append(")\">编辑分享</button>");
            h.append("<button onclick=\"send(7,").append(i).append(")\">同步库存</button>");
            h.append("</div>\n");

            JSONObject share = g.getJSONObject("share");
            String link = absolute(req.base, share.getString("link"));
            JSONObject calls = new JSONObject();
            calls.put("5", new JSONObject().put("title", share.getString("title"))
                    .put("cover", absolute(req.base, share.getString("cover"))).put("link", link)
                    .put("desc", share.getString("desc")).put("share_mul_url", link)
                    .put("shop_id", g.getString("shop_id")).put("goods_id", g.getString("goods_id")));
            calls.put("1", new JSONObject().put("title", g.getString("title")).put("goods_imgs", imgs));
            calls.put("15", new JSONObject().put("shop_id", g.getString("shop_id")).put("goods_id", g.getString("goods_id")));
            calls.put("7", new JSONObject().put("goods_id", g.getString("goods_id"))
                    .put("sku", g.getJSONArray("sku").toString()).put("type", g.getString("type"))
                    .put("third_id", g.getString("third_id")).put("shop_id", g.getString("shop_id")));
            bridge.put(calls);
        }
        // JSONObject writes "/" as "\/", so no "</script>" can appear inside the data.
        h.append("<script>\nvar goods=").append(bridge.toString().replace("</", "<\\/")).append(";\n")
                .append("function send(type,i){var data=JSON.stringify(goods[i][type]);")
                .append("if(window.DraterexApp){window.DraterexApp.appclienShare(String(type),data);}")
                .append("else{console.log(type+' '+data);}}\n</script>\n");
        return html(200, h.toString());
    }

    private Answer file(String name) throws IOException, JSONException {
        if (mUploads.containsKey(name)) {
            String lower = name.toLowerCase();
            String type = lower.endsWith(".png") ? "image/png"
                    : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
            return new Answer(200, type, mUploads.get(name));
        }
        JSONObject v = mData.getJSONObject("version");
        if (name.equals(v.getString("apk"))) {
            byte[] apk = ("PK\u0003\u0004stand-in apk " + v.getString("version_show")).getBytes(StandardCharsets.UTF_8);
            return new Answer(200, "application/vnd.android.package-archive", apk);
        }
        if (name.matches("[A-Za-z0-9_.-]+\\.png")) return new Answer(200, "image/png", png(name));
        return text(404, "no such file: " + name);
    }

    /** A small solid PNG whose colour follows from its name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- marketplaces

    private Answer aliOffer(Request req) throws JSONException {
        String thirdId = req.path.substring("/offer/".length(), req.path.length() - ".html".length());
        JSONObject g = findGoodsByThirdId("1", thirdId);
        if (g == null) return html(404, "<p>offer not found</p>");
        JSONObject page = g.getJSONObject("page");
        StringBuilder h = new StringBuilder();
        h.append("<div class=\"mod-detail-title\"><h1>").append(esc(page.getString("title"))).append("</h1></div>\n");
        h.append("<div class=\"tab-content-container\"><ul>\n");
        JSONArray pictures = absolute(req.base, page.getJSONArray("pictures"));
        for (int i = 0; i < pictures.length(); i++) {
            String imgs = new JSONObject().put("original", pictures.getString(i)).toString();
            h.append("<li data-imgs='").append(esc(imgs)).append("'><img src=\"")
                    .append(esc(pictures.getString(i))).append("\"></li>\n");
        }
        h.append("</ul></div>\n");
        h.append("<div id=\"desc-lazyload-container\" data-tfs-url=\"http://").append(HOST_ALI)
                .append("/desc/").append(esc(thirdId)).append(".js\"></div>\n");
        if (page.optBoolean("off_shelf")) {
            h.append("<div class=\"widget-custom offerdetail_ditto_offline\">此商品已下架</div>\n");
        } else {
            JSONObject skuMap = new JSONObject();
            JSONArray skus = page.getJSONArray("skus");
            for (int i = 0; i < skus.length(); i++) {
                JSONObject sku = skus.getJSONObject(i);
                String key = sku.getString("prop1");
                if (!sku.optString("prop2").isEmpty()) key += ALI_SEPARATOR + sku.getString("prop2");
                skuMap.put(key, new JSONObject().put("canBookCount", sku.getInt("stock"))
                        .put("price", sku.getString("price")).put("discountPrice", sku.getString("discountPrice")));
            }
            JSONObject detail = new JSONObject().put("skuMap", skuMap)
                    .put("priceRange", page.optString("priceRange")).put("discountPrice", page.optString("discountPrice"));
            // CrawlerUtils reads from the first ':' after "iDetailData" to the script's last '}',
            // so iDetailData is a property of the literal that closes the script.
            h.append("<script type=\"text/javascript\">\n")
                    .append("var iDetailConfig={\"offerid\":\"").append(esc(thirdId)).append("\"};\n")
                    .append("var offer={iDetailData:").append(detail.toString()).append("};\n")
                    .append("</script>\n");
        }
        return html(200, h.toString());
    }

    private Answer aliDesc(Request req) throws JSONException {
        String thirdId = req.path.substring("/desc/".length(), req.path.length() - ".js".length());
        JSONObject g = findGoodsByThirdId("1", thirdId);
        if (g == null) return text(404, "desc not found");
        JSONArray pictures = absolute(req.base, g.getJSONObject("page").getJSONArray("detail_pictures"));
        StringBuilder desc = new StringBuilder();
        for (int i = 0; i < pictures.length(); i++) {
            desc.append("<p><img src=\"").append(esc(pictures.getString(i))).append("\"></p>");
        }
        byte[] body = ("var desc='" + desc + "';").getBytes(StandardCharsets.UTF_8);
        return new Answer(200, "application/javascript; charset=utf-8", body);
    }

    private Answer taobaoItem(Request req) throws JSONException {
        JSONObject g = findGoodsByThirdId("2", req.params.getOrDefault("id", ""));
        if (g == null) {
            JSONObject missing = new JSONObject().put("api", "wdetail").put("v", "5.0")
                    .put("ret", new JSONArray().put("ERRCODE_QUERY_DETAIL_FAIL::宝贝不存在")).put("data", new JSONObject());
            return json(missing);
        }
        JSONObject page = g.getJSONObject("page");
        JSONArray skus = page.getJSONArray("skus");
        // Property 1 holds the prop1 names, property 2 the prop2 names. A two-part ppath key
        // names prop2 first and prop1 second, which is how CrawlerUtils reads it.
        Map<String, String> values1 = new LinkedHashMap<>();
        Map<String, String> values2 = new LinkedHashMap<>();
        JSONObject ppathIdmap = new JSONObject();
        JSONObject skuInfo = new JSONObject();
        int total = 0;
        for (int i = 0; i < skus.length(); i++) {
            JSONObject sku = skus.getJSONObject(i);
            String prop1 = sku.getString("prop1");
            String prop2 = sku.optString("prop2");
            values1.putIfAbsent(prop1, String.valueOf(1000 + values1.size()));
            String key = "1:" + values1.get(prop1);
            if (!prop2.isEmpty()) {
                values2.putIfAbsent(prop2, String.valueOf(2000 + values2.size()));
                key = "2:" + values2.get(prop2) + ";" + key;
            }
            String skuId = g.getString("third_id") + String.format("%02d", i);
            ppathIdmap.put(key, skuId);
            JSONArray priceUnits = new JSONArray();
            String discount = sku.optString("discountPrice");
            if (!discount.isEmpty() && !discount.equals(sku.getString("price"))) {
                priceUnits.put(new JSONObject().put("name", "促销价").put("price", discount));
            }
            priceUnits.put(new JSONObject().put("name", "价格").put("price", sku.getString("price")));
            skuInfo.put(skuId, new JSONObject().put("quantity", String.valueOf(sku.getInt("stock"))).put("priceUnits", priceUnits));
            total += sku.getInt("stock");
        }
        JSONArray skuProps = new JSONArray();
        skuProps.put(skuProp("1", values1));
        if (!values2.isEmpty()) skuProps.put(skuProp("2", values2));

        JSONObject value = new JSONObject().put("data", new JSONObject()
                .put("skuModel", new JSONObject().put("skus", skuInfo))
                .put("itemControl", new JSONObject().put("unitControl", new JSONObject()
                        .put("buySupport", page.optBoolean("off_shelf") ? "false" : "true"))));
        JSONObject defDyn = new JSONObject().put("priceRange", page.optString("priceRange")).put("quantity", total);
        JSONArray pictures = absolute(req.base, page.getJSONArray("pictures"));
        JSONObject data = new JSONObject()
                .put("itemInfoModel", new JSONObject().put("itemId", g.getString("third_id"))
                        .put("title", page.getString("title")).put("picsPath", pictures))
                .put("extras", new JSONObject().put("defDyn", defDyn.toString()))
                .put("skuModel", new JSONObject().put("skuProps", skuProps).put("ppathIdmap", ppathIdmap))
                .put("apiStack", new JSONArray().put(new JSONObject().put("name", "esi").put("value", value.toString())));
        return json(new JSONObject().put("api", "wdetail").put("v", "5.0")
                .put("ret", new JSONArray().put("SUCCESS::调用成功")).put("data", data));
    }

    private static JSONObject skuProp(String propId, Map<String, String> values) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, String> e : values.entrySet()) {
            arr.put(new JSONObject().put("valueId", e.getValue()).put("name", e.getKey()));
        }
        return new JSONObject().put("propId", propId).put("values", arr);
    }

    // ---------------------------------------------------------------- data

    private JSONObject findUser(String field, String value) {
        if (value == null) return null;
        JSONArray users = mData.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u != null && value.equals(u.optString(field, null))) return u;
        }
        return null;
    }

    private static JSONObject findGoods(JSONObject user, String goodsId) {
        JSONArray goods = user.optJSONArray("goods");
        for (int i = 0; goodsId != null && goods != null && i < goods.length(); i++) {
            JSONObject g = goods.optJSONObject(i);
            if (g != null && goodsId.equals(g.optString("goods_id"))) return g;
        }
        return null;
    }

    private JSONObject findGoods(String goodsId) {
        JSONArray users = mData.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject g = findGoods(users.optJSONObject(i), goodsId);
            if (g != null) return g;
        }
        return null;
    }

    private JSONObject findGoodsByThirdId(String type, String thirdId) {
        JSONArray users = mData.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONArray goods = users.optJSONObject(i).optJSONArray("goods");
            for (int j = 0; goods != null && j < goods.length(); j++) {
                JSONObject g = goods.optJSONObject(j);
                if (type.equals(g.optString("type")) && thirdId.equals(g.optString("third_id"))) return g;
            }
        }
        return null;
    }

    /** The lowest sku price as written in the sku, or null when no sku has a price. */
    private static String lowestPrice(JSONArray sku) {
        String best = null;
        double bestValue = Double.MAX_VALUE;
        for (int i = 0; i < sku.length(); i++) {
            String p = sku.optJSONObject(i) == null ? "" : sku.optJSONObject(i).optString("price");
            try {
                double v = Double.parseDouble(p);
                if (v < bestValue) {
                    bestValue = v;
                    best = p;
                }
            } catch (NumberFormatException e) {
                // no price on this sku
            }
        }
        return best;
    }

    private static String absolute(String base, String url) {
        return url.startsWith("/") ? base + url : url;
    }

    private static JSONArray absolute(String base, JSONArray urls) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < urls.length(); i++) out.put(absolute(base, urls.getString(i)));
        return out;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errcode", 0).put("errmsg", "ok");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("errcode", 1).put("errmsg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Answer json(JSONObject obj) {
        return new Answer(200, "application/json; charset=utf-8", obj.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer text(int status, String s) {
        return new Answer(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Answer html(int status, String body) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>stand-in</title></head>\n<body>\n"
                + body + "</body></html>\n";
        return new Answer(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
