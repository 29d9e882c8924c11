// Stand-in for the content server the app's MDCMSClient talks to (the real one cannot be had).
// A small working server on plain JDK HTTP and gson: accounts, devices, web-login assertion ids,
// sessions, purchases, download tokens and reading limits, loaded from a JSON data file (see
// README, "Content server"). Start: java -cp <classes>:<gson.jar> contentserver.ContentServer DATA PORT
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentServer {

    /** The signed params of each action, in the order the client hashes them. */
    private static final Map<String, String[]> SIGNED = new HashMap<>();
    static {
        SIGNED.put("login", new String[]{"assertionid", "devicecode", "timestamp"});
        SIGNED.put("check_login", new String[]{"assertionid", "devicecode", "timestamp"});
        SIGNED.put("logout", new String[]{"account", "devicecode", "timestamp"});
        SIGNED.put("download", new String[]{"assertionid", "serviceid", "permitid", "permit_type", "timestamp"});
        SIGNED.put("redownload", new String[]{"account", "devicecode", "serviceid", "permitid", "timestamp"});
        SIGNED.put("check_limit", new String[0]);
        SIGNED.put("download_list", new String[0]);
        SIGNED.put("version_check", new String[0]);
    }
    private static final byte[] ENTRY_IV = hex("069abaf7686550a1a78c9bde60b813e4");
    private static final long ASSERTION_LIFE = 10 * 60 * 1000L, TOKEN_LIFE = 30 * 60 * 1000L;

    private final JsonObject data;
    private final File baseDir;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, JsonObject> permits = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> purchases = new HashMap<>();
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    private final Map<String, Grant> assertions = new HashMap<>();
    private final Map<String, Grant> sessions = new HashMap<>();
    private final Map<String, Grant> tokens = new HashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();

    /** Who an assertion id, session or download token stands for, and until when. */
    private static class Grant {
        String account, deviceCode, permitKey;
        long expires;
        boolean used;
    }

    /** A reply with retcode Error. */
    private static class Refusal extends Exception {
        final String detail;

        Refusal(String detail, String message) {
            super(message);
            this.detail = detail;
        }
    }

    public ContentServer(File dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        baseDir = dataFile.getAbsoluteFile().getParentFile();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            accounts.put(e.getAsJsonObject().get("account").getAsString(), e.getAsJsonObject());
            devices.put(e.getAsJsonObject().get("account").getAsString(), new LinkedHashMap<>());
        }
        for (JsonElement e : data.getAsJsonArray("permits")) {
            JsonObject p = e.getAsJsonObject();
            permits.put(p.get("service_id").getAsString() + "/" + p.get("permit_id").getAsString(), p);
        }
        for (JsonElement e : data.getAsJsonArray("purchases")) {
            JsonObject p = e.getAsJsonObject();
            purchases.computeIfAbsent(p.get("account").getAsString(), a -> new LinkedHashMap<>())
                    .put(p.get("service_id").getAsString() + "/" + p.get("permit_id").getAsString(), p);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::api);
        // The API's former path: answered with a redirect that keeps method and body, to a relative Location.
        server.createContext("/cms/", ex -> {
            ex.getResponseHeaders().set("Location", "/api/" + ex.getRequestURI().getRawPath().substring(5));
            send(ex, 307, "text/plain", new byte[0]);
        });
        server.createContext("/viewer/mdviewer/login", this::webLogin);
        server.createContext("/content/", this::content);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("content server at " + server.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- API ----------------------------------------------------------------------------------

    private void api(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring(5);
        Map<String, String> p = params(ex);
        JsonObject reply = new JsonObject();
        try {
            synchronized (this) {
                answer(action, p, reply, "http://" + ex.getRequestHeaders().getFirst("Host"));
            }
            reply.addProperty("retcode", "Normal");
        } catch (Refusal r) {
            reply = new JsonObject();
            reply.addProperty("retcode", "Error");
            reply.addProperty("retdetail", r.detail);
            reply.addProperty("retmessage", r.getMessage());
        }
        reply.addProperty("version", string(data, "version", "1.1.0"));
        send(ex, 200, "application/json; charset=UTF-8", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void answer(String action, Map<String, String> p, JsonObject reply, String base) throws Refusal {
        String[] signed = SIGNED.get(action);
        if (signed == null) throw new Refusal("2002", "unknown action " + action);
        if (!string(data, "app_id", "").equals(p.get("app_id"))) throw new Refusal("2002", "unknown app_id");
        if (signed.length > 0) checkSignature(signed, p);
        switch (action) {
        case "login": {
            Grant a = assertions.get(p.get("assertionid"));
            if (a == null || a.used || a.expires < System.currentTimeMillis()) throw new Refusal("1006", "ログインの有効期限が切れました");
            Map<String, String> known = devices.get(account(a.account));
            String deviceCode = require(p, "devicecode");
            if (!known.containsKey(deviceCode) && known.size() >= data.get("device_limit").getAsInt()) {
                throw new Refusal("4002", "登録できる端末の数を超えています");
            }
            known.put(deviceCode, p.getOrDefault("devicename", ""));
            a.used = true;
            Grant session = new Grant();
            session.account = a.account;
            session.deviceCode = deviceCode;
            sessions.put(p.get("assertionid"), session);
            reply.addProperty("account", a.account);
            reply.addProperty("login", "Login");
            break;
        }
        case "check_login":
            reply.addProperty("account", session(p).account);
            reply.addProperty("login", "Login");
            break;
        case "logout": {
            String account = account(require(p, "account"));
            device(account, p.get("devicecode"));
            devices.get(account).remove(p.get("devicecode"));
            sessions.values().removeIf(s -> s.account.equals(account) && s.deviceCode.equals(p.get("devicecode")));
            reply.addProperty("login", "Logout");
            break;
        }
        case "download_list": {
            JsonArray list = new JsonArray();
            for (JsonObject purchase : purchases.getOrDefault(account(require(p, "account")), new HashMap<>()).values()) {
                JsonObject permit = listed(permits.get(key(purchase.get("service_id").getAsString(), purchase.get("permit_id").getAsString())));
                permit.add("download_time", purchase.get("download_time"));
                permit.add("download_type", purchase.get("download_type"));
                list.add(permit);
            }
            reply.add("permit_list", list);
            break;
        }
        case "download":
        case "redownload": {
            String permitKey = key(require(p, "serviceid"), require(p, "permitid"));
            JsonObject permit = permits.get(permitKey);
            if (permit == null) throw new Refusal("4001", "この作品は購入されていません");
            Grant token = new Grant();
            if (!(action.equals("download") && "Sample".equals(p.get("permit_type")) && "Sample".equals(string(permit, "permit_type", "")))) {
                if (action.equals("download")) {
                    token.account = session(p).account;
                } else {
                    token.account = account(require(p, "account"));
                    device(token.account, p.get("devicecode"));
                }
                if (!purchases.getOrDefault(token.account, new HashMap<>()).containsKey(permitKey)) {
                    throw new Refusal("4001", "この作品は購入されていません");
                }
            }
            token.deviceCode = p.get("devicecode");
            token.permitKey = permitKey;
            token.expires = System.currentTimeMillis() + TOKEN_LIFE;
            String id = UUID.randomUUID().toString();
            tokens.put(id, token);
            reply.addProperty("url", base + "/content/" + id);
            reply.addProperty("crypt_key", wrapKey(hex(permit.get("key").getAsString())));
            reply.addProperty("readinglimit", string(permit, "readinglimit", ""));
            break;
        }
        case "check_limit": {
            String limit = p.getOrDefault("readinglimit", "");
            try {
                if (!limit.isEmpty() && utc().parse(limit).getTime() < System.currentTimeMillis()) {
                    throw new Refusal("4003", "閲覧期限が過ぎています");
                }
            } catch (ParseException e) {
                throw new Refusal("2002", "readinglimit");
            }
            break;
        }
        case "version_check":
            reply.addProperty("app_require", string(data, "app_require", "0.0.0"));
            break;
        }
    }

    private void checkSignature(String[] signed, Map<String, String> p) throws Refusal {
        StringBuilder text = new StringBuilder();
        for (String name : signed) {
            text.append(p.getOrDefault(name, ""));
        }
        text.append(string(data, "checksum_key", ""));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            long timestamp = Long.parseLong(require(p, "timestamp"));
            if (!hex(digest).equals(p.get("checksum")) || Math.abs(System.currentTimeMillis() / 1000 - timestamp) > 300) {
                throw new Refusal("2001", "checksum");
            }
        } catch (java.security.GeneralSecurityException | NumberFormatException e) {
            throw new Refusal("2001", "checksum");
        }
    }

    /** The session of the assertion id and device sent; its account must still hold the device. */
    private Grant session(Map<String, String> p) throws Refusal {
        Grant s = sessions.get(p.get("assertionid"));
        if (s == null || !s.deviceCode.equals(p.get("devicecode"))) throw new Refusal("1006", "ログインしてください");
        device(account(s.account), s.deviceCode);
        return s;
    }

    private String account(String account) throws Refusal {
        JsonObject a = accounts.get(account);
        if (a == null || (a.has("suspended") && a.get("suspended").getAsBoolean())) throw new Refusal("8001", "このアカウントは利用できません");
        return account;
    }

    private void device(String account, String deviceCode) throws Refusal {
        if (deviceCode == null || !devices.get(account).containsKey(deviceCode)) throw new Refusal("3004", "この端末は登録されていません");
    }

    private static String require(Map<String, String> p, String name) throws Refusal {
        if (p.get(name) == null) throw new Refusal("2002", "missing " + name);
        return p.get(name);
    }

    /** A permit as download_list shows it: without the server-side file, key and limit. */
    private static JsonObject listed(JsonObject permit) {
        JsonObject copy = permit.deepCopy();
        copy.remove("file");
        copy.remove("key");
        copy.remove("readinglimit");
        return copy;
    }

    /** hex(R || AES-256-CBC(wrap key, iv R, key)): the app decrypts it and keeps bytes 16..31. */
    private String wrapKey(byte[] key) throws Refusal {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(data.get("wrap_key").getAsString().getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(iv));
            return hex(iv) + hex(cipher.doFinal(key));
        } catch (java.security.GeneralSecurityException e) {
            throw new Refusal("2002", e.toString());
        }
    }

    // ---- web login ----------------------------------------------------------------------------

    private void webLogin(HttpExchange ex) throws IOException {
        String message = "";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> p = params(ex);
            JsonObject a = accounts.get(p.getOrDefault("account", ""));
            if (a != null && a.get("password").getAsString().equals(p.get("password"))) {
                Grant assertion = new Grant();
                assertion.account = p.get("account");
                assertion.expires = System.currentTimeMillis() + ASSERTION_LIFE;
                String id = UUID.randomUUID().toString();
                synchronized (this) {
                    assertions.put(id, assertion);
                }
                ex.getResponseHeaders().set("Location", string(data, "return_url", "mdviewer://login") + "?assertionid=" + id);
                send(ex, 302, "text/plain", new byte[0]);
                return;
            }
            message = "<p>アカウントまたはパスワードが違います</p>";
        }
        String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>ログイン</title></head><body>" + message
                + "<form method=\"post\" action=\"/viewer/mdviewer/login\">"
                + "<p><input name=\"account\" placeholder=\"アカウント\"></p>"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"パスワード\"></p>"
                + "<p><button type=\"submit\">ログイン</button></p></form></body></html>";
        send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ---- content files ------------------------------------------------------------------------

    private void content(HttpExchange ex) throws IOException {
        byte[] body;
        synchronized (this) {
            Grant token = tokens.get(ex.getRequestURI().getPath().substring(9));
            if (token == null || token.expires < System.currentTimeMillis()) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            body = contents.get(token.permitKey);
            if (body == null) {
                JsonObject permit = permits.get(token.permitKey);
                body = encryptEntries(new File(baseDir, permit.get("file").getAsString()), hex(permit.get("key").getAsString()));
                contents.put(token.permitKey, body);
            }
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
        }
        if (from > 0 && from < body.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            byte[] rest = new byte[body.length - from];
            System.arraycopy(body, from, rest, 0, rest.length);
            send(ex, 206, "application/octet-stream", rest);
        } else {
            send(ex, 200, "application/octet-stream", body);
        }
    }

    /**
     * The content ZIP with every entry but "mimetype" stored AES-128-CBC encrypted (key = NOT of
     * the app's key bytes, fixed IV, PKCS#5 padding) and flagged encrypted (general flag bit 0).
     */
    static byte[] encryptEntries(File file, byte[] appKey) throws IOException {
        byte[] aesKey = new byte[appKey.length];
        for (int i = 0; i < appKey.length; i++) {
            aesKey[i] = (byte) ~appKey[i];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(), central = new ByteArrayOutputStream();
        int count = 0;
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); count++) {
                ZipEntry entry = en.nextElement();
                byte[] plain = zip.getInputStream(entry).readAllBytes();
                boolean encrypt = !entry.getName().equals("mimetype") && !entry.isDirectory();
                byte[] stored = plain;
                if (encrypt) {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(ENTRY_IV));
                    stored = cipher.doFinal(plain);
                }
                byte[] name = entry.getName().getBytes(StandardCharsets.UTF_8);
                CRC32 crc = new CRC32();
                crc.update(stored);
                int offset = out.size();
                out.write(header(0x04034b50, 30, encrypt, crc.getValue(), stored.length, plain.length, name.length, 0));
                out.write(name);
                out.write(stored);
                central.write(header(0x02014b50, 46, encrypt, crc.getValue(), stored.length, plain.length, name.length, offset));
                central.write(name);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        int centralOffset = out.size();
        out.write(central.toByteArray());
        ByteBuffer end = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        end.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) count).putShort((short) count)
                .putInt(central.size()).putInt(centralOffset).putShort((short) 0);
        out.write(end.array());
        return out.toByteArray();
    }

    /** A local (30 bytes) or central (46 bytes) header of a stored entry, without its name. */
    private static byte[] header(int signature, int size, boolean encrypted, long crc, int stored, int plain, int nameLength, int offset) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(signature);
        if (size == 46) b.putShort((short) 20);
        b.putShort((short) 20).putShort((short) (encrypted ? 1 : 0)).putShort((short) 0).putInt(0)
                .putInt((int) crc).putInt(stored).putInt(plain).putShort((short) nameLength).putShort((short) 0);
        if (size == 46) b.putShort((short) 0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(offset);
        return b.array();
    }

    // ---- plumbing -----------------------------------------------------------------------------

    /** Query and form params alike. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()) + "&" + form).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.putIfAbsent(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String string(JsonObject o, String name, String fallback) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : fallback;
    }

    private static String key(String serviceId, String permitId) {
        return serviceId + "/" + permitId;
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
