/*
 * Stand-in for the maker's update server, which cannot be had here: an HTTPS resolver and file
 * server on this machine (https://localhost, port 443) that builds, zips and Ed25519-signs the
 * releases it is given, from folders, for UpdateRuntime.check and UpdateRuntime.stage.
 *
 * java stubs/UpdateServer.java <tls.p12> <tls password> <signing-key.pk8.b64> <app config.json>
 *     <artifactType> <releaseId> <version> <revision> <folder> [<artifactType> ...]
 *
 * The release scope (environment, profile, channel), the resolver's path and the signing key's
 * id come from the app's config; minShellVersion is its shellVersion. JDK only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final String ORIGIN = "https://localhost";
    private static final Map<String, Object> RELEASES = new HashMap<>();
    private static final Map<String, byte[]> FILES = new HashMap<>();

    public static void main(String[] args) throws Exception {
        String config = Files.readString(Path.of(args[3]));
        for (int i = 4; i + 4 < args.length; i += 5) {
            release(config, args[i], args[i + 1], args[i + 2], Long.parseLong(args[i + 3]), Path.of(args[i + 4]), args[2]);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, args[1].toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, args[1].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String resolver = URI.create(field(config, "resolverUrl")).getPath();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(resolver)) {
                answer(exchange, 200, json(resolve(query(exchange.getRequestURI().getRawQuery()))).getBytes(StandardCharsets.UTF_8));
            } else if (FILES.containsKey(path)) {
                answer(exchange, 200, FILES.get(path));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("update server listening on " + ORIGIN + ":443");
    }

    /** Builds a release from its folder: file list, zip archive and signed manifest envelope. */
    private static void release(String config, String type, String id, String version, long revision, Path folder,
            String keyFile) throws Exception {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.filter(Files::isRegularFile).sorted().toList();
        }
        List<Object> files = new ArrayList<>();
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            for (Path path : paths) {
                String name = folder.relativize(path).toString().replace('\\', '/');
                byte[] data = Files.readAllBytes(path);
                files.add(map("path", name, "size", (long) data.length, "sha256", sha256(data)));
                zip.putNextEntry(new ZipEntry(name));
                zip.write(data);
                zip.closeEntry();
            }
        }
        byte[] zipped = archive.toByteArray();
        String base = "/releases/" + id + "/";
        Map<String, Object> manifest = map("schemaVersion", 2L, "platform", "android",
            "environment", field(config, "environment"), "profile", field(config, "profile"),
            "channel", field(config, "channel"), "artifactType", type,
            "gameKey", "cocos-game".equals(type) ? "20004" : "", "releaseId", id, "revision", revision,
            "minShellVersion", field(config, "shellVersion"), "version", version, "files", files,
            "archive", map("url", ORIGIN + base + "archive.zip", "size", (long) zipped.length, "sha256", sha256(zipped)));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(
            Base64.getMimeDecoder().decode(Files.readString(Path.of(keyFile))))));
        signer.update(json(manifest).getBytes(StandardCharsets.UTF_8));
        byte[] envelope = json(map("manifest", manifest, "signature", map("algorithm", "Ed25519",
            "keyId", field(config, "keyId"), "valueBase64", Base64.getEncoder().encodeToString(signer.sign()))))
            .getBytes(StandardCharsets.UTF_8);
        FILES.put(base + "manifest.json", envelope);
        FILES.put(base + "archive.zip", zipped);
        RELEASES.put(type + "/" + id, map("release_id", id, "version", version, "revision", revision,
            "manifest_url", ORIGIN + base + "manifest.json", "manifest_sha256", sha256(envelope)));
    }

    /** The newest release of the asked artifact type above the caller's revision, or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> resolve(Map<String, String> query) {
        Map<String, Object> found = null;
        long current = Long.parseLong(query.getOrDefault("current_revision", "0"));
        for (Map.Entry<String, Object> entry : RELEASES.entrySet()) {
            Map<String, Object> release = (Map<String, Object>) entry.getValue();
            long revision = (Long) release.get("revision");
            if (entry.getKey().startsWith(query.get("artifact_type") + "/") && revision > current
                    && (found == null || revision > (Long) found.get("revision"))) {
                found = release;
            }
        }
        Map<String, Object> response = map("code", 0L);
        response.put("data", found);
        return response;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The first string value of a key in the app's config file. */
    private static String field(String config, String key) {
        Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(config);
        if (!value.find()) throw new IllegalArgumentException("config has no " + key);
        return value.group(1);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** JSON with sorted keys and no spaces: the canonical form that the app verifies signatures over. */
    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (value instanceof Map) {
            List<String> members = new ArrayList<>();
            ((Map<String, Object>) value).forEach((key, item) -> members.add(json(key) + ":" + json(item)));
            return "{" + String.join(",", members) + "}";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<Object>) value) items.add(json(item));
            return "[" + String.join(",", items) + "]";
        }
        if (value instanceof String) {
            StringBuilder text = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                switch (c) {
                    case '"': text.append("\\\""); break;
                    case '\\': text.append("\\\\"); break;
                    case '\b': text.append("\\b"); break;
                    case '\f': text.append("\\f"); break;
                    case '\n': text.append("\\n"); break;
                    case '\r': text.append("\\r"); break;
                    case '\t': text.append("\\t"); break;
                    default: text.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return text.append('"').toString();
        }
        return String.valueOf(value);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }
}
