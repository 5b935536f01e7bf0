/*
 * Stand-in for the app's own backend and for the search backend (not part of the app): one HTTP
 * server on 127.0.0.1. It answers the signed JSON requests ({id, version, account, data} in,
 * {data} or {error} out) from its own state: the blocks it is handed (it signs nothing), the
 * tasks, transfers, error reports and logs it receives, its VPN server list and the APK it is
 * given. It also searches the torrent records of a data file (stubs/search-records.json) and
 * counts the searches it receives as hot terms.
 */
package com.qualato.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class BackendServer implements Closeable {
    private static final int MAGIC = 2014112218;
    private static final Pattern BLOCK_FILE =
            Pattern.compile("/resource/blocks-cache/(\\d{3})/\\1-(\\d{3})/dht-\\1-\\2-(\\d{3})\\.blk");
    private final HttpServer server;
    private final TreeMap<Integer, byte[]> blocks = new TreeMap<>();
    private final List<JsonObject> tasks = new ArrayList<>();
    private final List<JsonObject> transfers = new ArrayList<>();
    private final List<JsonObject> errorReports = new ArrayList<>();
    private final List<Map<String, String>> logs = new ArrayList<>();
    private final Map<String, Long> firstSubmits = new HashMap<>();
    private final JsonArray vpnServers = new JsonArray();
    private final List<JsonObject> records = new ArrayList<>();
    private final Map<String, Integer> searchCounts = new LinkedHashMap<>();
    private File apk;
    private int apkVersionCode;
    private String apkVersionName;
    private String apkDescription;
    private boolean refuseUploads;

    public BackendServer(int port) throws IOException {
        this(port, Paths.get("stubs/search-records.json"));
    }

    public BackendServer(int port, Path searchRecords) throws IOException {
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(searchRecords), StandardCharsets.UTF_8)).getAsJsonArray()) {
            records.add(toRow(e.getAsJsonObject()));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 9999);
        for (int i = 1; i < args.length; i++) {
            s.addBlockFile(Paths.get(args[i]));
        }
        System.out.println("BackendServer on 127.0.0.1:" + s.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Takes one or more block records (magic, length, header, body) as the app reads them. */
    public synchronized void addBlocks(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        while (in.remaining() >= 8) {
            int at = in.position();
            if (in.getInt() != MAGIC) {
                throw new IllegalArgumentException("magic_error at " + at);
            }
            byte[] record = new byte[8 + in.getInt()];
            in.position(at);
            in.get(record);
            blocks.put(ByteBuffer.wrap(record).getInt(10), record);
        }
    }

    public void addBlockFile(Path blockFile) throws IOException {
        addBlocks(Files.readAllBytes(blockFile));
    }

    public synchronized void setApk(File apkFile, int versionCode, String versionName, String description) {
        apk = apkFile;
        apkVersionCode = versionCode;
        apkVersionName = versionName;
        apkDescription = description;
    }

    /** From now on errorLog/upload and userLog/upload answer with an error and keep nothing. */
    public synchronized void refuseUploads() {
        refuseUploads = true;
    }

    /** An ip of "0.0.0.0" stands for this server's own address, as the app reads it. */
    public synchronized void addVpnServer(String ip, String name, int port, String region, String regionEn,
                                          String price, int onLineNo) {
        JsonObject s = new JsonObject();
        s.addProperty("ip", ip);
        s.addProperty("name", name);
        s.addProperty("port", port);
        s.addProperty("region", region);
        s.addProperty("region_en", regionEn);
        s.addProperty("price", price);
        s.addProperty("onLineNo", onLineNo);
        vpnServers.add(s);
    }

    /** Envelopes received on task/submit, with the "sign" header and the "code" answered. */
    public synchronized List<JsonObject> getTasks() {
        return new ArrayList<>(tasks);
    }

    /** Envelopes received on dataflow/transfer, with the "sign" header. */
    public synchronized List<JsonObject> getTransfers() {
        return new ArrayList<>(transfers);
    }

    /** Envelopes received on errorLog/upload, with the "sign" header. */
    public synchronized List<JsonObject> getErrorReports() {
        return new ArrayList<>(errorReports);
    }

    /** Each accepted log upload as its form parts: part name to text (a file part is named after its file). */
    public synchronized List<Map<String, String>> getLogs() {
        return new ArrayList<>(logs);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Matcher m = BLOCK_FILE.matcher(path);
            if (m.matches()) {
                sendBlockFile(ex, Integer.parseInt(m.group(1) + m.group(2) + m.group(3)));
            } else if (path.equals("/front/search/seed/document")) {
                search(ex, new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/front/search/hot")) {
                hot(ex);
            } else if (path.equals("/userLog/upload")) {
                uploadLog(ex, body);
            } else if (apk != null && path.equals("/apk/" + apk.getName())) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            } else {
                JsonObject reply = api(path.substring(1), new String(body, StandardCharsets.UTF_8),
                        ex.getRequestHeaders().getFirst("sign"));
                if (reply == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject api(String path, String body, String sign) {
        JsonObject env;
        JsonObject data;
        try {
            env = JsonParser.parseString(body).getAsJsonObject();
            if (!env.has("id") || !env.has("version") || !env.has("account")) {
                return error("request_error");
            }
            data = env.has("data") ? env.getAsJsonObject("data") : new JsonObject();
        } catch (RuntimeException e) {
            return error("request_error");
        }
        env.addProperty("sign", sign);
        JsonObject out = new JsonObject();
        try {
            switch (path) {
                case "block/latest":
                    if (blocks.isEmpty()) {
                        return error("index_error");
                    }
                    out.addProperty("index", blocks.lastKey());
                    out.addProperty("blockTime", ByteBuffer.wrap(blocks.lastEntry().getValue()).getLong(78));
                    break;
                case "block/update":
                    int index = data.get("index").getAsInt();
                    if (!blocks.containsKey(index)) {
                        return error("index_error");
                    }
                    out.addProperty("block", Base64.getEncoder().encodeToString(blocks.get(index)));
                    out.addProperty("index", index);
                    break;
                case "task/submit":
                    // every field the app sends must be there (a missing one is a param_error)
                    data.get("index").getAsLong();
                    data.get("ip").getAsString();
                    data.get("port").getAsInt();
                    Base64.getMimeDecoder().decode(data.get("reward").getAsString());
                    byte[] metadata = Base64.getMimeDecoder().decode(data.get("metadata").getAsString());
                    // the first submitter of a torrent wins; later ones hear how many ms they were behind
                    long now = System.currentTimeMillis();
                    Long first = firstSubmits.putIfAbsent(sha1Hex(metadata), now);
                    long code = first == null ? 0 : Math.max(1, now - first);
                    out.addProperty("code", code);
                    out.addProperty("result", code == 0);
                    env.addProperty("code", code);
                    tasks.add(env);
                    break;
                case "dataflow/transfer":
                    Base64.getMimeDecoder().decode(data.get("byteArray").getAsString());
                    transfers.add(env);
                    out.addProperty("result", "success");
                    break;
                case "vpnServer/query":
                    out.add("server_list", vpnServers.deepCopy());
                    break;
                case "appVersion/latest":
                    if (apk == null) {
                        return error("no_version");
                    }
                    out.addProperty("version_name", apkVersionName);
                    out.addProperty("version_code", apkVersionCode);
                    out.addProperty("description", apkDescription);
                    out.addProperty("url", "apk/" + apk.getName());
                    break;
                case "errorLog/upload":
                    if (refuseUploads) {
                        return error("upload_refused");
                    }
                    data.get("error").getAsString();
                    errorReports.add(env);
                    out.addProperty("result", "success");
                    break;
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            return error("param_error");
        }
        JsonObject reply = new JsonObject();
        reply.add("data", out);
        return reply;
    }

    private void sendBlockFile(HttpExchange ex, int fileIndex) throws IOException {
        Map<Integer, byte[]> held = blocks.subMap(fileIndex * 100, fileIndex * 100 + 100);
        if (held.isEmpty()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteBuffer file = ByteBuffer.allocate(held.values().stream().mapToInt(b -> b.length).sum());
        held.values().forEach(file::put);
        send(ex, 200, "application/octet-stream", file.array());
    }

    private void search(HttpExchange ex, String form) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String value = p.getOrDefault("searchValue", "").trim();
        int rows = Integer.parseInt(p.getOrDefault("rows", "10"));
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        String sortTag = p.getOrDefault("sortTag", "1");
        if (page == 1 && !value.isEmpty()) {
            searchCounts.merge(value, 1, Integer::sum);
        }
        String[] words = value.toLowerCase().split("\\s+");
        Comparator<JsonObject> order = "2".equals(sortTag) ? Comparator.comparing(r -> r.get("createTime").getAsString())
                : "3".equals(sortTag) ? Comparator.comparingLong(r -> r.get("length").getAsLong())
                : Comparator.comparingDouble(r -> r.get("score").getAsDouble());
        List<JsonObject> found = records.stream()
                .filter(r -> !value.isEmpty() && matches(r.get("name").getAsString().toLowerCase(), words))
                .sorted(order.reversed()).collect(Collectors.toList());
        JsonArray pageRows = new JsonArray();
        found.stream().skip((long) (page - 1) * rows).limit(rows).forEach(pageRows::add);
        JsonObject result = new JsonObject();
        result.addProperty("allSize", found.size());
        result.add("rows", pageRows);
        result.addProperty("pageNumber", page);
        result.addProperty("total", (found.size() + rows - 1) / rows);
        send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(String name, String[] words) {
        for (String w : words) {
            if (!name.contains(w)) {
                return false;
            }
        }
        return true;
    }

    private void hot(HttpExchange ex) throws IOException {
        JsonArray terms = new JsonArray();
        searchCounts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10).forEach(e -> terms.add(e.getKey()));
        JsonObject data = new JsonObject();
        data.add("hotSearch", terms);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", UUID.randomUUID().toString());
        reply.addProperty("version", 1);
        reply.addProperty("account", "");
        reply.add("data", data);
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void uploadLog(HttpExchange ex, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> parts = new LinkedHashMap<>();
        int b = type.indexOf("boundary=");
        if (b >= 0) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + type.substring(b + 9)))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
                if (head >= 0 && name.find() && name.start() < head) {
                    String content = part.substring(head + 4, part.length() - 2);
                    parts.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        boolean ok = !refuseUploads && parts.containsKey("address") && parts.size() > 1;
        if (ok) {
            logs.add(parts);
        }
        send(ex, 200, "text/plain; charset=utf-8", (ok ? "success" : "error").getBytes(StandardCharsets.UTF_8));
    }

    /** A data-file record as a search row: file list with sizes, total length, size text, file count. */
    private static JsonObject toRow(JsonObject rec) {
        JsonArray files = new JsonArray();
        long length = 0;
        for (JsonElement e : rec.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            f.addProperty("size", sizeText(f.get("length").getAsLong()));
            length += f.get("length").getAsLong();
            files.add(f);
        }
        JsonObject row = new JsonObject();
        row.add("id", rec.get("id"));
        row.add("name", rec.get("name"));
        row.add("meta_files", files);
        row.addProperty("sourceSize", sizeText(length));
        row.addProperty("file_num", files.size());
        row.add("score", rec.get("score"));
        row.add("createTime", rec.get("createTime"));
        row.addProperty("length", length);
        row.add("downloadLastTime", rec.get("downloadLastTime"));
        return row;
    }

    private static String sizeText(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return u == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.2f %s", v, units[u]);
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        return e;
    }

    private static String sha1Hex(byte[] data) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
