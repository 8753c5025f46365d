/*
 * Provides static helpers for the updater. It builds an HTTP client with a connect timeout and no
 * automatic redirects, fetches a manifest from an https or file URI capped at 1 MiB, and parses it
 * through a reflectively loaded Gson into a VersionManifest record. It also streams downloads
 * under a size cap and a wall-clock deadline, computes and compares SHA-256 hashes, compares
 * version strings, and reads loosely typed JSON maps. openHttps is the single HTTPS path used by
 * both fetchManifest and download, so every redirect hop is checked again for https.
 */
package gg.cyreria.streamgames.updater;

import gg.cyreria.lib.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateSupport {
    static final String VERSION_MANIFEST_URL = "https://downloads.example/minecraft/version.json";
    /**
     * Serves as both the client's connect timeout and the manifest request timeout.
     */
    static final Duration VERSION_TIMEOUT = Duration.ofSeconds(5);
    /**
     * Used as the per-request timeout and also as the total read deadline in download.
     */
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(10);
    /**
     * Tried in order by loadGsonClass; the first class that loads wins.
     */
    private static final List<String> GSON_CLASS_CANDIDATES = List.of(
            "gg.cyreria.lib.gson.Gson",
            "gg.cyreria.lib.gson.Gson"
    );

    private UpdateSupport() {
    }

    /**
     * Redirects are left to openHttps so that each Location can be checked before it is requested.
     */
    static HttpClient createHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(VERSION_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * A different manifest URL is chosen when os.name contains "mac" (any case); the OS and
     * architecture are passed on to select macOS packages.
     */
    static VersionManifest fetchManifest(HttpClient client) throws Exception {
        String os = System.getProperty("os.name");
        return fetchManifest(client, os.toLowerCase(Locale.ROOT).contains("mac") ? "https://downloads.example/minecraft/mac/version.json" : VERSION_MANIFEST_URL, os, System.getProperty("os.arch"));
    }

    static VersionManifest fetchManifest(HttpClient client, String url, String os, String arch) throws Exception {
        URI uri = URI.create(url);
        String json;
        // file URIs are read from disk; every other scheme goes through openHttps, which rejects
        // anything but https.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            try (InputStream in = Files.newInputStream(Path.of(uri))) {
                // Reads at most one byte past the 1,048,576-byte limit, so an oversized manifest
                // is detected without reading all of it.
                byte[] bytes = in.readNBytes(1_048_577);
                if (bytes.length > 1_048_576) {
                    throw new IOException("Manifest is too large.");
                }
                json = new String(bytes, StandardCharsets.UTF_8);
            }
        } else {
            try (InputStream in = openHttps(client, uri, VERSION_TIMEOUT)) {
                byte[] bytes = in.readNBytes(1_048_577);
                if (bytes.length > 1_048_576) {
                    throw new IOException("Manifest is too large.");
                }
                json = new String(bytes, StandardCharsets.UTF_8);
            }
        }
        return parseManifest(json, os, arch);
    }

    /**
     * Uses the running JVM's os.name and os.arch.
     */
    static VersionManifest parseManifest(String json) throws Exception {
        return parseManifest(json, System.getProperty("os.name"), System.getProperty("os.arch"));
    }

    /**
     * Missing sections become empty maps and missing strings become "", so no manifest field is
     * null. On macOS the top-level jre is discarded and taken from the packages entry whose id
     * matches the architecture, with the last match winning; for an unmapped architecture the id
     * is "unsupported", and jre stays empty unless a package has that id.
     */
    static VersionManifest parseManifest(String json, String os, String arch) throws Exception {
        Map<?, ?> root = parseJsonObject(json);
        Map<?, ?> jar = asMap(root.get("jar"));
        Map<?, ?> tfc = asMap(root.get("tfc"));
        Map<?, ?> jre = asMap(root.get("jre"));
        if (os.toLowerCase(Locale.ROOT).contains("mac")) {
            String id = switch (arch.toLowerCase(Locale.ROOT)) {
                case "aarch64", "arm64" -> "apple-silicon";
                case "x86_64", "amd64" -> "intel";
                default -> "unsupported";
            };
            jre = Map.of();
            if (root.get("packages") instanceof List<?> packages) {
                for (Object item : packages) {
                    Map<?, ?> pkg = asMap(item);
                    if (id.equals(asString(pkg.get("id")))) {
                        jre = asMap(pkg.get("jre"));
                    }
                }
            }
        }
        return new VersionManifest(asString(root.get("latest")), asString(root.get("minSupported")),
                asString(root.get("changelog")), asString(jar.get("url")), asString(jar.get("sha256")),
                asString(tfc.get("url")), asString(tfc.get("sha256")), jar, tfc, asMap(root.get("paper")),
                jre, asMap(root.get("serverTap")));
    }

    /**
     * Makes at most nine requests (redirect counter 0 through 8), and every hop must be https with
     * a host and no user info. A 3xx response is closed and its Location is resolved against the
     * current URI, while a missing Location makes orElseThrow throw. Any other status except 200
     * is an error, and the caller must close the returned stream.
     */
    private static InputStream openHttps(HttpClient client, URI uri, Duration timeout) throws Exception {
        for (int redirects = 0; redirects <= 8; redirects++) {
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) {
                throw new IOException("Downloads must use HTTPS.");
            }
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(timeout)
                    .header("User-Agent", "TTInteractive-Updater/1.0 (https://site.example/minecraft)")
                    .GET()
                    .build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() >= 300 && response.statusCode() < 400) {
                response.body().close();
                uri = uri.resolve(response.headers().firstValue("location").orElseThrow());
                continue;
            }
            if (response.statusCode() != 200) {
                response.body().close();
                throw new IOException("Download failed (HTTP " + response.statusCode() + ").");
            }
            return response.body();
        }
        throw new IOException("Too many download redirects.");
    }

    /**
     * The hash must be 64 hex characters. A sizeBytes key that is present must be an integral
     * number from 1 to maxBytes, because number turns anything else into 0, which is rejected. For
     * sizeBytes 5000 the download is capped at 5000 bytes and the file must then be exactly 5000
     * bytes and match the hash.
     */
    static void downloadVerified(HttpClient client, Map<?, ?> asset, Path target, long maxBytes) throws Exception {
        String sha = asString(asset.get("sha256"));
        if (!sha.matches("(?i)[0-9a-f]{64}")) {
            throw new IOException("Missing or invalid SHA256.");
        }
        long expected = number(asset, "sizeBytes");
        if (asset.containsKey("sizeBytes") && (expected <= 0 || expected > maxBytes)) {
            throw new IOException("Invalid download size.");
        }
        download(client, asString(asset.get("url")), target, expected > 0 ? expected : maxBytes);
        if ((expected > 0 && Files.size(target) != expected) || !sha256Matches(target, sha)) {
            throw new IOException("Download verification failed for " + target.getFileName() + ".");
        }
    }

    /**
     * The timer closes the input stream when DOWNLOAD_TIMEOUT runs out, so a slow trickle is cut
     * off and the blocked read throws; shutdownNow cancels it on every exit. The total is checked
     * before each write, so no more than maxBytes is written.
     */
    private static void download(HttpClient client, String url, Path target, long maxBytes) throws Exception {
        Files.createDirectories(target.getParent());
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "update-download-timeout"); t.setDaemon(true); return t;
        });
        try (InputStream in = openHttps(client, URI.create(url), DOWNLOAD_TIMEOUT)) {
            timer.schedule(() -> { try { in.close(); } catch (IOException ignored) { } }, DOWNLOAD_TIMEOUT.toSeconds(), TimeUnit.SECONDS);
            try (OutputStream out = Files.newOutputStream(target)) {
                byte[] buffer = new byte[65536]; long total = 0; int n;
                while ((n = in.read(buffer)) != -1) {
                    total += n;
                    if (total > maxBytes) {
                        throw new IOException("Download exceeds its size limit.");
                    }
                    out.write(buffer, 0, n);
                }
            }
        } finally { timer.shutdownNow(); }
    }

    /**
     * The cap is 100 MiB (104,857,600 bytes); on failure the temp file is deleted and the error
     * rethrown, and on success the caller owns the file.
     */
    static Path downloadToTemp(HttpClient client, String url, String prefix, String suffix) throws Exception {
        Path temp = Files.createTempFile(prefix, suffix);
        try {
            download(client, url, temp, 100L * 1024 * 1024);
            return temp;
        } catch (Exception e) {
            Files.deleteIfExists(temp);
            throw e;
        }
    }

    /**
     * Returns a value only for finite whole numbers: 3.0 gives 3, while 3.5, strings and missing
     * keys give 0.
     */
    static long number(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value instanceof Number n && Double.isFinite(n.doubleValue()) && n.doubleValue() == n.longValue()
                ? n.longValue() : 0;
    }

    static String json(Object value) { return new Gson().toJson(value); }

    /**
     * Takes the digits after "git-Paper-" or after the given version and a dash, which must be
     * followed by a dash, whitespace or the end. With minecraft "1.20.4", "git-Paper-496 (MC:
     * 1.20.4)" gives 496; no match gives 0.
     */
    static int runningPaperBuild(String minecraft, String description) {
        Matcher match = Pattern.compile("(?:^|\\b)(?:git-Paper-|" + Pattern.quote(minecraft)
                + "-)([0-9]+)(?:-|\\s|$)").matcher(description);
        return match.find() ? Integer.parseInt(match.group(1)) : 0;
    }

    /**
     * Compares numeric segments first, counting missing ones as 0, so "1.2" equals "1.2.0" and
     * "1.10" beats "1.9". When they tie, a version without a suffix ranks above one with a suffix
     * ("1.2.0" > "1.2.0-beta"), and two suffixes are compared as text ignoring case.
     */
    static int compareVersions(String left, String right) {
        ParsedVersion leftVersion = ParsedVersion.parse(left);
        ParsedVersion rightVersion = ParsedVersion.parse(right);
        int maxSegments = Math.max(leftVersion.segments().size(), rightVersion.segments().size());

        for (int i = 0; i < maxSegments; i++) {
            int leftPart = i < leftVersion.segments().size() ? leftVersion.segments().get(i) : 0;
            int rightPart = i < rightVersion.segments().size() ? rightVersion.segments().get(i) : 0;
            int cmp = Integer.compare(leftPart, rightPart);
            if (cmp != 0) return cmp;
        }

        if (leftVersion.suffix().equalsIgnoreCase(rightVersion.suffix())) return 0;
        if (leftVersion.suffix().isEmpty()) return 1;
        if (rightVersion.suffix().isEmpty()) return -1;

        return leftVersion.suffix().compareToIgnoreCase(rightVersion.suffix());
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters.
     */
    static String sha256(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder out = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /**
     * Returns false for a null or blank expected hash or a missing file; otherwise it compares
     * ignoring case and whitespace around the expected value.
     */
    static boolean sha256Matches(Path file, String expectedHash) throws IOException, NoSuchAlgorithmException {
        if (expectedHash == null || expectedHash.isBlank() || !Files.exists(file)) {
            return false;
        }
        String actual = sha256(file);
        return actual.equalsIgnoreCase(expectedHash.trim());
    }

    /**
     * Percent-decodes the last path segment, so ".../My%20Profile.tfc" gives "My Profile.tfc"; the
     * query is ignored. A blank URL, a missing path, a trailing slash or a malformed URI yields
     * the fallback.
     */
    static String fileNameFromUrl(String url, String fallback) {
        if (url == null || url.isBlank()) return fallback;
        try {
            String path = URI.create(url).getPath();
            if (path == null || path.isBlank()) return fallback;
            int idx = path.lastIndexOf('/');
            String name = idx >= 0 ? path.substring(idx + 1) : path;
            if (name.isBlank()) return fallback;
            return URLDecoder.decode(name, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Asks Gson for a Map; a result that is not a JSON object, including null, turns into an empty
     * map via asMap and is rejected the same way as "{}".
     */
    static Map<?, ?> parseJsonObject(String json) throws Exception {
        Class<?> gsonClass = loadGsonClass();
        Object gson = gsonClass.getDeclaredConstructor().newInstance();
        Method fromJson = gsonClass.getMethod("fromJson", String.class, Class.class);

        Object parsed = invoke(fromJson, gson, json, Map.class);
        Map<?, ?> map = asMap(parsed);
        if (map.isEmpty()) {
            throw new IOException("Manifest JSON is empty.");
        }
        return map;
    }

    /**
     * Rethrows the last load failure if no candidate loads.
     */
    private static Class<?> loadGsonClass() throws ClassNotFoundException {
        ClassNotFoundException last = null;
        for (String candidate : GSON_CLASS_CANDIDATES) {
            try { return Class.forName(candidate); }
            catch (ClassNotFoundException ex) { last = ex; }
        }
        throw last != null ? last : new ClassNotFoundException("Unable to load Gson class.");
    }

    /**
     * Unwraps reflection's wrapper so a parse error from Gson surfaces as its own exception;
     * non-Exception causes stay wrapped.
     */
    private static Object invoke(Method method, Object instance, Object... args) throws Exception {
        try {
            return method.invoke(instance, args);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof Exception e) {
                throw e;
            }
            throw ex;
        }
    }

    /**
     * Null and non-map values both become an empty immutable map.
     */
    private static Map<?, ?> asMap(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map;
        }
        return Map.of();
    }

    /**
     * Null becomes ""; other values are converted with String.valueOf and trimmed.
     */
    static String asString(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * Holds the flat jar and profile URL/hash pairs together with the raw section maps that
     * downloadVerified reads for sha256, sizeBytes and url.
     */
    record VersionManifest(String latestVersion, String minSupportedVersion, String changelog, String jarUrl,
            String jarSha256, String tfcUrl, String tfcSha256, Map<?, ?> jar, Map<?, ?> tfc, Map<?, ?> paper,
            Map<?, ?> jre, Map<?, ?> serverTap) {
    }

    /**
     * Drops everything from the first '+', takes the text after the first '-' as a lowercased
     * suffix, and keeps the leading digits of each dot-separated part. Blank, digit-free or
     * out-of-range parts become 0, so "2.3rc1.x-Beta+7" becomes segments [2, 3, 0] with suffix
     * "beta".
     */
    private record ParsedVersion(List<Integer> segments, String suffix) {
        private static ParsedVersion parse(String raw) {
            String value = raw == null ? "" : raw.trim();
            int plus = value.indexOf('+');
            if (plus >= 0) value = value.substring(0, plus);
            String suffix = "";
            int dash = value.indexOf('-');
            if (dash >= 0) {
                suffix = value.substring(dash + 1).trim().toLowerCase(Locale.ROOT);
                value = value.substring(0, dash);
            }

            String[] split = value.split("\\.");
            List<Integer> parsed = new ArrayList<>();
            for (String part : split) {
                if (part == null || part.isBlank()) {
                    parsed.add(0);
                    continue;
                }
                int end = 0;
                while (end < part.length() && Character.isDigit(part.charAt(end))) end++;
                if (end == 0) { parsed.add(0); continue; }
                try { parsed.add(Integer.parseInt(part.substring(0, end))); }
                catch (NumberFormatException ignored) { parsed.add(0); }
            }
            // Covers input such as ".", which split turns into no parts, so the version still has
            // one segment, 0.
            if (parsed.isEmpty()) parsed.add(0);
            return new ParsedVersion(parsed, suffix);
        }
    }
}
