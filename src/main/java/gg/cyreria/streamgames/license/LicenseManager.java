package gg.cyreria.streamgames.license;

import gg.cyreria.lib.gson.Gson;
import gg.cyreria.lib.gson.JsonSyntaxException;
import gg.cyreria.lib.gson.reflect.TypeToken;
import gg.cyreria.streamgames.StreamGamesPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;

/**
 * LicenseManager — free vs DLC gate by pack (multi-key, non-blocking).
 *
 * <h2>Free modes (always playable)</h2>
 * <ul>
 *   <li>blockboss, wheatsprint, paintwars, parkourclimb, dropper, freight, lantern,
 *       shuttershaft, bellwater, weirkeeper, ferrykitchen</li>
 *   <li>streamer-vs-viewers</li>
 * </ul>
 *
 * <h2>DLC packs (each mode belongs to exactly one pack)</h2>
 * <ul>
 *   <li>pack_vertical_velocity: skydash, ladderclimb, kingofthehill, gravityflip, bouncyarena</li>
 *   <li>pack_last_stand: towerstand, frozenarena, borderrun, zombieonslaught, lavarise</li>
 *   <li>pack_brain_burn: dynamicmaze, minefieldmercy, portalshuffle, reactorrush, forgerace</li>
 *   <li>pack_chaos_core: tilechaos, platformparadox, blastbox, timetwister, tntspleef</li>
 *   <li>pack_mini_mayhem: sandsweep, sheepwrangler, idlefarm, targetgallery, hotpotato</li>
 *   <li>pack_chat_chaos: railrush, blockswap, mobspawn, quarry, warren</li>
 *   <li>all_access_season_1 or expansion_pack_1: unlocks all modes above (legacy compatibility)</li>
 * </ul>
 *
 * <h2>Behavior</h2>
 * <ul>
 *   <li>License keys stored in {@code config.yml} under {@code license-keys} (list) or the legacy
 *       {@code license-key} (single key). Verified against the remote license endpoint.
 *   </li>
 *   <li>A single {@code "TRIAL"} key (case-insensitive) bypasses network checks and unlocks all packs,
 *       but only when {@code license-allow-trial} is explicitly enabled in the config.</li>
 *   <li>Any non-trial/no-verification state keeps DLC features locked.</li>
 *   <li>Verification results are cached by key hash in
 *       {@code <dataFolder>/license-cache.json} (format {@code keyHash -> { "key": keyHash, "valid": boolean, "products": [...], "cachedAt": epochSeconds }}).
 *       Cached valid entries are also used when the endpoint cannot be reached, within the offline grace window.</li>
 *   <li>Free vs DLC is resolved per pack: each DLC mode belongs to exactly one pack, and a pack
 *       must be in the unlocked products set. Legacy bundle keys ({@code all_access_season_1},
 *       {@code expansion_pack_1}) unlock all 30 DLC modes.</li>
 * </ul>
 */
public class LicenseManager {

    // ── Pack definitions ─────────────────────────────────────────────────────

    private static final Set<String> FREE_MODES = Set.of(
            "blockboss",
            "wheatsprint",
            "paintwars",
            "parkourclimb",
            "streamer-vs-viewers",
            "dropper",
            "freight",
            "lantern",
            "shuttershaft",
            "bellwater",
            "weirkeeper",
            "ferrykitchen");

    /**
     * This must hold exactly the union of the pack sets below. canStartMode checks this set first,
     * so a mode placed in a pack but left out here is always allowed.
     */
    private static final Set<String> DLC_MODES = Set.of(
            "towerstand",        // pack_last_stand
            "skydash",           // pack_vertical_velocity
            "frozenarena",       // pack_last_stand
            "targetgallery",     // pack_mini_mayhem
            "blastbox",          // pack_chaos_core
            "sandsweep",         // pack_mini_mayhem
            "kingofthehill",     // pack_vertical_velocity
            "borderrun",         // pack_last_stand
            "sheepwrangler",     // pack_mini_mayhem
            "ladderclimb",       // pack_vertical_velocity
            "idlefarm",          // pack_mini_mayhem
            "tilechaos",         // pack_chaos_core
            "lavarise",          // pack_last_stand
            "platformparadox",   // pack_chaos_core
            "dynamicmaze",       // pack_brain_burn
            "minefieldmercy",    // pack_brain_burn
            "zombieonslaught",   // pack_last_stand
            "forgerace",         // pack_brain_burn
            "reactorrush",       // pack_brain_burn
            "portalshuffle",     // pack_brain_burn
            "hotpotato",         // pack_mini_mayhem
            "timetwister",       // pack_chaos_core
            "gravityflip",       // pack_vertical_velocity
            "bouncyarena",       // pack_vertical_velocity
            "tntspleef",         // pack_chaos_core
            "railrush",          // pack_chat_chaos
            "blockswap",         // pack_chat_chaos
            "mobspawn",          // pack_chat_chaos
            "quarry",            // pack_chat_chaos
            "warren");           // pack_chat_chaos

    /** Maps pack product id → set of mode ids in that pack. */
    private static final Map<String, Set<String>> PACK_MODES;
    /** Maps each DLC mode id → owning pack product id. */
    private static final Map<String, String> MODE_TO_PACK;
    /** Human-readable pack display names. */
    private static final Map<String, String> PACK_DISPLAY_NAMES;

    static {
        // Build pack → modes mapping (6 packs × 5 modes each = 30 modes)
        Map<String, Set<String>> packs = new LinkedHashMap<>();
        // Set.of throws on duplicate elements, so a mode listed twice within a pack fails class
        // initialisation.
        packs.put("pack_vertical_velocity", Set.of(
                "skydash", "ladderclimb", "kingofthehill", "gravityflip", "bouncyarena"));
        packs.put("pack_last_stand", Set.of(
                "towerstand", "frozenarena", "borderrun", "zombieonslaught", "lavarise"));
        packs.put("pack_brain_burn", Set.of(
                "dynamicmaze", "minefieldmercy", "portalshuffle", "reactorrush", "forgerace"));
        packs.put("pack_chaos_core", Set.of(
                "tilechaos", "platformparadox", "blastbox", "timetwister", "tntspleef"));
        packs.put("pack_mini_mayhem", Set.of(
                "sandsweep", "sheepwrangler", "idlefarm", "targetgallery", "hotpotato"));
        packs.put("pack_chat_chaos", Set.of(
                "railrush", "blockswap", "mobspawn", "quarry", "warren"));
        // Legacy bundle keys unlock ALL DLC modes
        packs.put("all_access_season_1", Set.copyOf(DLC_MODES));
        packs.put("expansion_pack_1", Set.copyOf(DLC_MODES));

        PACK_MODES = Collections.unmodifiableMap(packs);

        // Build mode → pack reverse mapping (legacy bundles excluded)
        Map<String, String> modeToPackBuilder = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : packs.entrySet()) {
            String packId = entry.getKey();
            // Without this skip, the bundles would overwrite every mode's entry, because they are
            // inserted last in the LinkedHashMap. Every mode would then map to expansion_pack_1
            // instead of its own pack.
            if ("all_access_season_1".equals(packId) || "expansion_pack_1".equals(packId)) {
                continue; // legacy bundles are not individual packs
            }
            for (String mode : entry.getValue()) {
                modeToPackBuilder.put(mode, packId);
            }
        }
        MODE_TO_PACK = Collections.unmodifiableMap(modeToPackBuilder);

        // Display names for user-facing messages
        Map<String, String> displayNames = new LinkedHashMap<>();
        displayNames.put("pack_vertical_velocity", "Vertical Velocity");
        displayNames.put("pack_last_stand", "Last Stand");
        displayNames.put("pack_brain_burn", "Brain Burn");
        displayNames.put("pack_chaos_core", "Chaos Core");
        displayNames.put("pack_mini_mayhem", "Mini Mayhem");
        displayNames.put("pack_chat_chaos", "Chat Chaos");
        displayNames.put("all_access_season_1", "All Access Season 1");
        displayNames.put("expansion_pack_1", "Expansion Pack 1");
        PACK_DISPLAY_NAMES = Collections.unmodifiableMap(displayNames);
    }

    // ── Configuration constants ──────────────────────────────────────────────

    private static final String DEFAULT_VERIFY_URL = "https://api.license-host.example/v1/license/verify";
    private static final long DEFAULT_CACHE_HOURS = 72L;
    private static final long NEGATIVE_CACHE_HOURS = 1L;
    private static final long DEFAULT_OFFLINE_GRACE_HOURS = 24L;
    private static final int KEY_HASH_PREFIX_LENGTH = 12;

    // Cap the HTTP timeout so an unreachable endpoint fails fast.
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * The per-request timeout covers the full response; the connect timeout is set on the client.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

    private static final Type CACHE_MAP_TYPE = new TypeToken<Map<String, CacheRecord>>() {}.getType();

    private final StreamGamesPlugin plugin;
    private final HttpClient httpClient;
    private final Gson gson;

    private final File cacheFile;
    private final File serverIdFile;
    private final String serverId;

    /**
     * These fields are written from the async worker and read from the main thread, hence
     * volatile.
     */
    private volatile boolean dlcUnlocked;
    private volatile boolean verificationInProgress;
    private volatile Set<String> unlockedProducts = Set.of();
    private volatile List<String> licenseKeys = List.of();
    private volatile boolean loggedCustomEndpointIgnored;
    /**
     * Guarded by this object's monitor, not volatile.
     */
    private long validationRequestId;

    /**
     * serverId must exist before validation because every request sends it. Migration runs first
     * so the legacy single key is already in the list.
     */
    public LicenseManager(StreamGamesPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
        this.gson = new Gson();

        this.cacheFile = new File(plugin.getDataFolder(), "license-cache.json");
        this.serverIdFile = new File(plugin.getDataFolder(), "server-id.txt");
        // The server id is created or read before any request is built.
        this.serverId = loadOrCreateServerId();

        this.dlcUnlocked = false;
        this.verificationInProgress = false;
        this.loggedCustomEndpointIgnored = false;
        // One-time migration from single license-key to license-keys list.
        // Old configs store a single "license-key" string; new configs use a "license-keys" list.
        migrateConfigIfNeeded();
        // Validate synchronously at startup so isDlcUnlocked()/canStartMode() are set
        // before first use. Fresh cache entries are used directly; cache misses block on
        // the remote endpoint.
        validateLicenseInternal(true);
    }

    public boolean isFreeMode(String id) {
        return FREE_MODES.contains(normalizeModeId(id));
    }

    public boolean isDlcMode(String id) {
        return DLC_MODES.contains(normalizeModeId(id));
    }

    public boolean isDlcUnlocked() {
        return dlcUnlocked;
    }

    public boolean isVerificationInProgress() {
        return verificationInProgress;
    }

    public String getLicenseKey() {
        List<String> keys = this.licenseKeys;
        // Returns "" when no keys are loaded.
        return keys.isEmpty() ? "" : keys.getFirst();
    }

    /** Returns all loaded license keys. */
    public List<String> getLicenseKeys() {
        return licenseKeys;
    }

    /** Returns the set of product/pack IDs unlocked by the current key set. */
    public Set<String> getUnlockedProducts() {
        return unlockedProducts;
    }

    /**
     * Free modes and non-DLC modes are always allowed. DLC-gated modes require their
     * specific pack to be unlocked.
     */
    public boolean canStartMode(String id) {
        String modeId = normalizeModeId(id);
        if (FREE_MODES.contains(modeId)) return true;       // free modes always allowed
        // Ids in neither set, unknown modes included, are never gated.
        if (!DLC_MODES.contains(modeId)) return true;        // non-DLC modes always allowed
        // DLC mode: check if its owning pack is unlocked
        Set<String> products = this.unlockedProducts;

        // Products the endpoint returns that are not in PACK_MODES are ignored here. They still
        // appear raw in the unlock log.
        for (String product : products) {
            Set<String> modes = PACK_MODES.get(product);
            if (modes != null && modes.contains(modeId)) return true;
        }

        return false;
    }

    /**
     * Returns the display name of the pack that gates this mode, or null if
     * the mode is free or not DLC.
     */

    public String getPackForMode(String id) {
        String modeId = normalizeModeId(id);
        // Bundles are absent from MODE_TO_PACK, so this always names the individual pack, even for
        // a key that holds only a bundle.
        String packId = MODE_TO_PACK.get(modeId);
        if (packId == null) return null; // free or non-DLC mode
        return PACK_DISPLAY_NAMES.getOrDefault(packId, packId);
    }

    /**
     * Returns the pack product id that gates this mode, or null if free / non-DLC.
     */
    public String getPackIdForMode(String id) {
        String modeId = normalizeModeId(id);
        return MODE_TO_PACK.get(modeId);
    }

    /**
     * Returns the pack display name map.
     */
    public static Map<String, String> getPackDisplayNames() {
        return PACK_DISPLAY_NAMES;
    }

    public synchronized void validateLicense() {
        validateLicenseInternal(false, null);
    }

    /**
     * Validates the license (as {@link #validateLicense()}). If verification is
     * scheduled asynchronously, {@code onComplete} runs on the main thread after
     * the async HTTP verification finishes; when the lock state is decided
     * synchronously (cache hit / trial / no keys) it is not run.
     */
    public synchronized void validateLicense(Runnable onComplete) {
        validateLicenseInternal(false, onComplete);
    }

    private boolean validateLicenseInternal(boolean allowBlockingNetwork) {
        return validateLicenseInternal(allowBlockingNetwork, null);
    }

    /**
     * @param onComplete if non-null and verification is scheduled asynchronously, run on the
     *                   main thread (via {@code Bukkit.getScheduler()}) after
     *                   {@code dlcUnlocked}/{@code unlockedProducts} are applied for this
     *                   validation request. A stale request (superseded by a later key change)
     *                   never runs its callback.
     * @return true if verification was scheduled asynchronously
     */
    private boolean validateLicenseInternal(boolean allowBlockingNetwork, Runnable onComplete) {
        // Every call takes a new id, including calls that decide synchronously. This makes any
        // async check still in flight stale as soon as keys change or validation reruns. The
        // counter is only touched while holding this object's monitor.
        long requestId = ++validationRequestId;
        List<String> keys = loadKeysFromConfig();
        this.licenseKeys = keys;

        // No keys → locked
        if (keys.isEmpty()) {
            this.verificationInProgress = false;
            this.unlockedProducts = Set.of();
            this.dlcUnlocked = false;
            plugin.getLogger().info("DLC features: locked (no license keys)");
            return false;
        }

        // Only a single "TRIAL" key (case-insensitive) bypasses network checks.
        // Gate behind config flag to prevent unintended bypass in production.
        if (keys.size() == 1 && "TRIAL".equalsIgnoreCase(keys.getFirst())
                && plugin.getConfig().getBoolean("license-allow-trial", false)) {
            this.verificationInProgress = false;
            // This includes both legacy bundle ids, so computeAllDlcUnlocked returns true and
            // every DLC mode passes canStartMode.
            this.unlockedProducts = Set.copyOf(PACK_MODES.keySet());
            this.dlcUnlocked = true;
            plugin.getLogger().warning(
                    "UNSAFE: TRIAL bypass enabled via license-allow-trial=true. " +
                    "DLC features unlocked without verification.");
            return false;
        }

        // Config values are read once here and captured by the async task, so config edits made
        // during a check apply only to the next validation.
        long positiveCacheHours = getPositiveCacheHours();
        long offlineGraceHours = getOfflineGraceHours();
        String verifyUrl = getVerifyUrl();
        Map<String, CacheRecord> cacheMap = readCacheMap();

        // Only the constructor passes true. Each uncached key then blocks the calling thread for
        // up to 10 s to connect plus 15 s for the request before the cache fallback applies.
        if (allowBlockingNetwork) {
            this.verificationInProgress = false;
            Set<String> allProducts = new HashSet<>();

            for (String key : keys) {
                String trimmedKey = key.trim();
                if (trimmedKey.isEmpty()) continue;

                String keyHash = hashKey(trimmedKey);
                if (keyHash == null) {
                    plugin.getLogger().warning("Could not hash license key; skipping.");
                    continue;
                }
                String keyHashPrefix = keyHashPrefix(keyHash);

                plugin.getLogger().info(
                        "License verification started (startup check). keyHash=" + keyHashPrefix + " serverId=" + serverId);

                CacheEntry cacheForKey = extractCacheEntry(cacheMap, keyHash);
                if (isCacheFresh(cacheForKey, positiveCacheHours)) {
                    if (cacheForKey.valid && cacheForKey.products != null) {
                        allProducts.addAll(cacheForKey.products);
                    }
                    plugin.getLogger().info("License key " + keyHashPrefix + ": using cached verification");
                    continue;
                }

                // verifyWithRemote stores its answer in cacheMap, and the map is written once
                // after the loop.
                VerificationResult result = verifyWithRemote(
                        trimmedKey, keyHash, verifyUrl, cacheForKey, positiveCacheHours, offlineGraceHours, cacheMap);
                if (result.valid && result.products != null) {
                    allProducts.addAll(result.products);
                }
                plugin.getLogger().info("License key " + keyHashPrefix + ": " + result.reason);
            }

            writeCacheMap(cacheMap);
            applyProducts(allProducts);
            // Returning false means the state was decided on this thread, so callers' onComplete
            // is not run.
            return false;
        } else {
            // Non-blocking mode: if every key has a fresh cache entry, apply cached products directly.
            boolean allCached = true;
            Set<String> cachedProducts = new HashSet<>();
            for (String key : keys) {
                String trimmedKey = key.trim();
                if (trimmedKey.isEmpty()) continue;
                String keyHash = hashKey(trimmedKey);
                if (keyHash == null) continue;
                CacheEntry cacheForKey = extractCacheEntry(cacheMap, keyHash);
                if (!isCacheFresh(cacheForKey, positiveCacheHours)) {
                    allCached = false;
                    break;
                }
                if (cacheForKey.valid && cacheForKey.products != null) {
                    cachedProducts.addAll(cacheForKey.products);
                }
            }
            if (allCached) {
                this.verificationInProgress = false;
                applyProducts(cachedProducts);
                return false;
            }
        }

        // Async verification path
        this.verificationInProgress = true;
        plugin.getLogger().info("License verification started asynchronously. serverId=" + serverId);
        // This snapshot is compared by element with licenseKeys when the result is applied.
        List<String> keysCopy = List.copyOf(keys);
        CompletableFuture.runAsync(() -> {
            // The cache is read again from disk on the worker thread, so entries written since the
            // caller's read are reused rather than verified again.
            Map<String, CacheRecord> asyncCacheMap = readCacheMap();
            Set<String> allProducts = new HashSet<>();

            for (String key : keysCopy) {
                String trimmedKey = key.trim();
                if (trimmedKey.isEmpty()) continue;
                String keyHash = hashKey(trimmedKey);
                if (keyHash == null) continue;

                CacheEntry cacheForKey = extractCacheEntry(asyncCacheMap, keyHash);
                if (isCacheFresh(cacheForKey, positiveCacheHours)) {
                    if (cacheForKey.valid && cacheForKey.products != null) {
                        allProducts.addAll(cacheForKey.products);
                    }
                    continue;
                }
                VerificationResult result = verifyWithRemote(
                        trimmedKey, keyHash, verifyUrl, cacheForKey, positiveCacheHours, offlineGraceHours, asyncCacheMap);
                if (result.valid && result.products != null) {
                    allProducts.addAll(result.products);
                }
            }
            // The cache is written before the stale check, so a discarded result still updates
            // license-cache.json for later runs.
            writeCacheMap(asyncCacheMap);
            boolean shouldNotify = false;
            synchronized (LicenseManager.this) {
                // A result is dropped unless it belongs to the latest validation request and the
                // key list is unchanged. Both checks run under the same monitor that the public
                // methods use when they bump the request id. A dropped result leaves
                // verificationInProgress as the newer request set it, and its callback never runs.
                if (requestId != validationRequestId || !keysCopy.equals(licenseKeys)) {
                    plugin.getLogger().info("Skipped stale license verification result (license keys changed during async check).");
                    return;
                }
                applyProducts(allProducts);
                this.verificationInProgress = false;
                shouldNotify = onComplete != null;
            }
            // Run the caller's post-verification hook AFTER dlcUnlocked / unlockedProducts
            // have been applied, on the main thread.
            if (shouldNotify) {
                // shouldNotify is only set after applyProducts under the lock, so the callback
                // always sees the new unlock state. runTask moves it onto the server main thread.
                Bukkit.getScheduler().runTask(plugin, onComplete);
            }
        }).exceptionally(ex -> {
            synchronized (LicenseManager.this) {
                // Only the latest request may clear the in-progress flag. A failing stale task
                // must not hide a newer check that is still running.
                if (requestId == validationRequestId) {
                    this.verificationInProgress = false;
                }
            }
            plugin.getLogger().warning("Unexpected async license verification error: " + ex.getMessage());
            return null;
        });

        return true; // verification pending
    }

    private VerificationResult verifyWithRemote(String key, String keyHash, String verifyUrl,
            CacheEntry fallbackCache, long positiveCacheHours, long offlineGraceHours,
            Map<String, CacheRecord> cacheMap) {
        plugin.getLogger().info("Verifying license with remote endpoint: " + verifyUrl + " keyHash=" + keyHashPrefix(keyHash));
        try {
            URI uri = URI.create(verifyUrl);
            VerifyRequest payload = new VerifyRequest(key, serverId);
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload), StandardCharsets.UTF_8))
                    .header("content-type", "application/json")
                    .timeout(REQUEST_TIMEOUT)
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // Only 5xx responses count as outages and may fall back to the cache. A 4xx with a
            // readable body is taken as the endpoint's answer, and ok=false is cached as invalid.
            if (response.statusCode() >= 500) {
                return handleNetworkFailure(
                        "Verification endpoint returned HTTP " + response.statusCode(), fallbackCache, positiveCacheHours, offlineGraceHours);
            }

            VerifyResponse verifyResponse = parseVerifyResponse(response.body());
            // A missing "ok" field reads as null through the boxed Boolean. It is handled like an
            // outage, not as a rejection.
            if (verifyResponse == null || verifyResponse.ok == null) {
                return handleNetworkFailure(
                        "Verification endpoint returned unreadable JSON.", fallbackCache, positiveCacheHours, offlineGraceHours);
            }

            if (verifyResponse.ok) {
                // Capture returned product list
                List<String> products = verifyResponse.products;
                // A valid key with no products is cached as valid with an empty list. It counts as
                // verified but unlocks no mode.
                if (products == null || products.isEmpty()) {
                    products = List.of(); // if no products, empty list
                }
                writeCacheEntry(cacheMap, keyHash, true, products);
                return new VerificationResult(true, products, "verified by remote endpoint");
            }

            writeCacheEntry(cacheMap, keyHash, false, List.of());
            return new VerificationResult(false, List.of(), "invalid license key (verified by remote endpoint)");
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before falling back to the cache, so the worker
            // thread keeps its interrupted status.
            Thread.currentThread().interrupt();
            return handleNetworkFailure(
                    "License verification interrupted: " + ex.getMessage(), fallbackCache, positiveCacheHours, offlineGraceHours);
        } catch (Exception ex) {
            return handleNetworkFailure(
                    "License verification request failed: " + ex.getMessage(), fallbackCache, positiveCacheHours, offlineGraceHours);
        }
    }

    private VerificationResult handleNetworkFailure(
            String errorMessage,
            CacheEntry fallbackCache,
            long positiveCacheHours,
            long offlineGraceHours) {
        plugin.getLogger().warning(errorMessage);

        // Outages never write the cache. An earlier invalid entry stays invalid, and only a valid
        // entry can keep packs unlocked.
        if (fallbackCache != null && fallbackCache.valid) {
            // The window runs from cachedAt for cache hours plus grace hours. With the defaults
            // that is 72 + 24 = 96 h, or 345600 s, after which the key stays locked until the
            // endpoint answers.
            if (isWithinOfflineGrace(fallbackCache, positiveCacheHours, offlineGraceHours)) {
                return new VerificationResult(true, fallbackCache.products != null ? fallbackCache.products : List.of(),
                        "using cached verification fallback within offline grace window");
            }
            plugin.getLogger().warning("Cached valid license is older than the offline grace window. DLC features remain locked.");
            return new VerificationResult(false, List.of(), "verification failed (offline grace expired)");
        }

        plugin.getLogger().warning("License verification failed and no eligible cached-valid fallback is available. DLC features remain locked.");
        return new VerificationResult(false, List.of(), "verification failed (no eligible cache fallback)");
    }

    private void applyProducts(Set<String> products) {
        // The copy is unmodifiable, so callers of getUnlockedProducts cannot change the unlock
        // state.
        this.unlockedProducts = Set.copyOf(products);
        this.dlcUnlocked = computeAllDlcUnlocked(products);
        if (products.isEmpty()) {
            plugin.getLogger().info("DLC features: locked (no verified products)");
        } else {
            List<String> displayNames = new ArrayList<>();
            for (String p : products) {
                displayNames.add(PACK_DISPLAY_NAMES.getOrDefault(p, p));
            }
            plugin.getLogger().info("DLC packs unlocked: " + String.join(", ", displayNames));
            if (dlcUnlocked) {
                plugin.getLogger().info("DLC features: fully unlocked (all modes available)");
            }
        }
    }

    /**
     * dlcUnlocked means every DLC mode is available. With only some packs it stays false, while
     * canStartMode still allows those packs' modes.
     */
    private boolean computeAllDlcUnlocked(Set<String> products) {
        // Legacy: either bundle includes all modes
        if (products.contains("all_access_season_1") || products.contains("expansion_pack_1")) {
            return true;
        }
        // Otherwise every individual pack must be unlocked.
        return products.contains("pack_vertical_velocity")
                && products.contains("pack_last_stand")
                && products.contains("pack_brain_burn")
                && products.contains("pack_chaos_core")
                && products.contains("pack_mini_mayhem")
                && products.contains("pack_chat_chaos");
    }

    /** Sets a single license key (replaces all existing keys unless it is already present). */
    public synchronized void setLicenseKey(String key) {
        setLicenseKey(key, null);
    }

    /**
     * Sets a single license key (replaces all existing keys unless it is already present)
     * and re-verifies, passing {@code onComplete} to {@link #validateLicense(Runnable)}.
     */
    public synchronized void setLicenseKey(String key, Runnable onComplete) {
        // A null or blank key clears every key. A key already in the list leaves the list
        // unchanged, other keys included.
        String trimmed = (key == null) ? "" : key.trim();
        List<String> current = new ArrayList<>(loadKeysFromConfig());
        if (!current.contains(trimmed) && !trimmed.isEmpty()) {
            current.clear();
            current.add(trimmed);
        } else if (trimmed.isEmpty()) {
            current.clear();
        }
        saveKeysToConfig(current);
        validateLicense(onComplete);
    }

    /** Adds a license key to the list. */
    public synchronized void addLicenseKey(String key) {
        addLicenseKey(key, null);
    }

    /** Adds a license key to the list and re-verifies, passing {@code onComplete} to {@link #validateLicense(Runnable)}. */
    public synchronized void addLicenseKey(String key, Runnable onComplete) {
        String trimmed = (key == null) ? "" : key.trim();
        // A blank key returns early without saving or re-verifying.
        if (trimmed.isEmpty()) return;
        List<String> current = new ArrayList<>(loadKeysFromConfig());
        if (!current.contains(trimmed)) {
            current.add(trimmed);
        }
        saveKeysToConfig(current);
        validateLicense(onComplete);
    }

    /**
     * Removes a license key by exact match or, failing that, every key sharing its
     * last-4-character suffix. Returns true if anything was removed.
     */
    public synchronized boolean removeLicenseKey(String key) {
        return removeLicenseKey(key, null);
    }

    /**
     * Removes a license key and re-verifies, passing {@code onComplete} to {@link #validateLicense(Runnable)}.
     * Returns true if anything was removed (exact match or suffix match). Nothing is
     * re-verified when nothing was removed.
     */
    public synchronized boolean removeLicenseKey(String key, Runnable onComplete) {
        String trimmed = (key == null) ? "" : key.trim();
        if (trimmed.isEmpty()) return false;
        List<String> current = new ArrayList<>(loadKeysFromConfig());
        // Try exact match first
        boolean removed = current.remove(trimmed);
        if (!removed) {
            // Try suffix match (last 4 chars)
            String suffix = trimmed.length() >= 4 ? trimmed.substring(trimmed.length() - 4) : trimmed;
            removed = current.removeIf(k -> k.length() >= 4 && k.endsWith(suffix));
        }
        if (removed) {
            saveKeysToConfig(current);
            validateLicense(onComplete);
        }
        return removed;
    }

    public synchronized void reload() {
        validateLicense();
    }

    private String normalizeModeId(String id) {
        if (id == null) return "";
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        // Aliases: "koth" maps to kingofthehill, and "potionroulette" maps to zombieonslaught.
        if ("koth".equals(normalized)) return "kingofthehill";
        if ("potionroulette".equals(normalized)) return "zombieonslaught";
        return normalized;
    }

    private void migrateConfigIfNeeded() {
        // Runs only when the list is empty, so an existing list is never overwritten by the legacy
        // key.
        String singleKey = plugin.getConfig().getString("license-key", "");
        List<String> listKeys = plugin.getConfig().getStringList("license-keys");
        if (singleKey != null && !singleKey.trim().isEmpty() && listKeys.isEmpty()) {
            List<String> migrated = new ArrayList<>();
            migrated.add(singleKey.trim());
            plugin.getConfig().set("license-keys", migrated);
            plugin.getConfig().set("license-key", null);
            plugin.saveConfig();
            plugin.getLogger().info("Migrated license-key to license-keys list format.");
        }
    }

    private List<String> loadKeysFromConfig() {
        // Entries are trimmed and blanks dropped, but duplicates are kept. A duplicate hashes to
        // the same cache entry.
        List<String> keys = plugin.getConfig().getStringList("license-keys");
        if (keys != null && !keys.isEmpty()) {
            List<String> trimmed = new ArrayList<>();
            for (String k : keys) {
                if (k != null && !k.trim().isEmpty()) {
                    trimmed.add(k.trim());
                }
            }
            return trimmed;
        }
        // Fallback to old single key
        String singleKey = plugin.getConfig().getString("license-key", "");
        if (singleKey != null && !singleKey.trim().isEmpty()) {
            return List.of(singleKey.trim());
        }
        return List.of();
    }

    private void saveKeysToConfig(List<String> keys) {
        plugin.getConfig().set("license-keys", keys);
        // The legacy single key is cleared on every save. Otherwise an emptied list would fall
        // back to it in loadKeysFromConfig and bring the old key back.
        plugin.getConfig().set("license-key", null);
        plugin.saveConfig();
    }

    private long getPositiveCacheHours() {
        long configured = plugin.getConfig().getLong("license-cache-hours", DEFAULT_CACHE_HOURS);
        // Zero or negative falls back to 72 h, because a zero TTL would make every entry stale at
        // once.
        if (configured <= 0L) {
            return DEFAULT_CACHE_HOURS;
        }
        return configured;
    }

    private long getOfflineGraceHours() {
        long configured = plugin.getConfig().getLong("license-offline-grace-hours", DEFAULT_OFFLINE_GRACE_HOURS);
        // Zero is accepted and means no grace beyond the cache TTL. Only negative values fall back
        // to 24 h.
        if (configured < 0L) {
            return DEFAULT_OFFLINE_GRACE_HOURS;
        }
        return configured;
    }

    private String getVerifyUrl() {
        boolean allowCustomEndpoint = plugin.getConfig().getBoolean("license-allow-custom-endpoint", false);
        String configuredUrl = plugin.getConfig().getString("license-verify-url", DEFAULT_VERIFY_URL);
        String trimmed = configuredUrl == null ? "" : configuredUrl.trim();

        // Clearing the flag lets the warning below log again if the custom endpoint is later
        // disabled.
        if (allowCustomEndpoint && !trimmed.isEmpty()) {
            loggedCustomEndpointIgnored = false;
            return trimmed;
        }

        // The warning logs once until a custom endpoint is allowed again, because this runs on
        // every validation.
        if (!trimmed.isEmpty() && !DEFAULT_VERIFY_URL.equals(trimmed) && !loggedCustomEndpointIgnored) {
            plugin.getLogger().warning("Ignoring custom license-verify-url because license-allow-custom-endpoint=false.");
            loggedCustomEndpointIgnored = true;
        }
        return DEFAULT_VERIFY_URL;
    }

    private Map<String, CacheRecord> readCacheMap() {
        if (!cacheFile.exists()) {
            return new LinkedHashMap<>();
        }

        try {
            String json = Files.readString(cacheFile.toPath(), StandardCharsets.UTF_8);
            Map<String, CacheRecord> map = gson.fromJson(json, CACHE_MAP_TYPE);
            if (map != null) {
                return new LinkedHashMap<>(map);
            }
            // Migration: support old single-record cache format
            CacheRecord legacy = gson.fromJson(json, CacheRecord.class);
            if (legacy != null && legacy.key != null && legacy.valid != null && legacy.cachedAt != null) {
                Map<String, CacheRecord> migrated = new LinkedHashMap<>();
                // Migrate old pack field to products list
                if (legacy.products == null && legacy.pack != null && !legacy.pack.isEmpty()) {
                    legacy.products = List.of(legacy.pack);
                }
                migrated.put(legacy.key, legacy);
                return migrated;
            }
            return new LinkedHashMap<>();
        } catch (IOException | JsonSyntaxException ex) {
            plugin.getLogger().warning("Failed to read license cache: " + ex.getMessage());
            return new LinkedHashMap<>();
        }
    }

    private CacheEntry extractCacheEntry(Map<String, CacheRecord> cacheMap, String keyHash) {
        CacheRecord record = cacheMap.get(keyHash);
        // Records without valid or cachedAt are treated as absent, which forces a fresh
        // verification.
        if (record == null || record.valid == null || record.cachedAt == null) {
            return null;
        }
        List<String> products = record.products != null ? record.products : List.of();
        return new CacheEntry(keyHash, record.valid, products, record.cachedAt);
    }

    private void writeCacheEntry(Map<String, CacheRecord> cacheMap, String keyHash, boolean valid, List<String> products) {
        CacheRecord record = new CacheRecord();
        record.key = keyHash;
        record.valid = valid;
        record.products = products != null ? products : List.of();
        record.cachedAt = currentEpochSeconds();
        cacheMap.put(keyHash, record);
    }

    private void writeCacheMap(Map<String, CacheRecord> cacheMap) {
        File folder = cacheFile.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create license cache directory: " + folder.getAbsolutePath());
            return;
        }

        try {
            // The whole map is rewritten each time, even when only cache hits occurred.
            Files.writeString(cacheFile.toPath(), gson.toJson(cacheMap), StandardCharsets.UTF_8);
            plugin.getLogger().info("License verification cache updated.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to write license cache: " + ex.getMessage());
        }
    }

    private boolean isCacheFresh(CacheEntry cacheEntry, long positiveCacheHours) {
        if (cacheEntry == null) {
            return false;
        }
        // Valid entries live for the configured cache hours, 72 h = 259200 s by default. Invalid
        // entries live for 1 h = 3600 s, so a rejected key is re-checked within the hour.
        long ttlSeconds = Duration.ofHours(cacheEntry.valid ? positiveCacheHours : NEGATIVE_CACHE_HOURS).toSeconds();
        long ageSeconds = currentEpochSeconds() - cacheEntry.cachedAt;
        // A negative age means cachedAt lies in the future, for example after the clock moved
        // back. Such an entry is treated as stale.
        return ageSeconds >= 0L && ageSeconds <= ttlSeconds;
    }

    private boolean isWithinOfflineGrace(CacheEntry cacheEntry, long positiveCacheHours, long offlineGraceHours) {
        if (cacheEntry == null || !cacheEntry.valid) {
            return false;
        }

        long ttlSeconds = Duration.ofHours(positiveCacheHours).toSeconds();
        long graceSeconds = Duration.ofHours(offlineGraceHours).toSeconds();
        long ageSeconds = currentEpochSeconds() - cacheEntry.cachedAt;
        return ageSeconds >= 0L && ageSeconds <= ttlSeconds + graceSeconds;
    }

    private String loadOrCreateServerId() {
        File folder = serverIdFile.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create data folder for server-id: " + folder.getAbsolutePath());
        }

        if (serverIdFile.exists()) {
            try {
                String existing = Files.readString(serverIdFile.toPath(), StandardCharsets.UTF_8).trim();
                // Content that is not a UUID is replaced by a newly generated id written over the
                // file.
                if (isUuid(existing)) {
                    return existing;
                }
                if (!existing.isEmpty()) {
                    plugin.getLogger().warning("Ignoring invalid server-id.txt value (expected UUID).");
                }
            } catch (IOException ex) {
                plugin.getLogger().warning("Failed to read server-id.txt: " + ex.getMessage());
                // The file exists but cannot be read, so no new id is written over it.
                String fallback = deriveStableFallbackServerId();
                plugin.getLogger().warning("Using world-UUID fallback serverId: " + fallback);
                return fallback;
            }
        }

        String generated = UUID.randomUUID().toString();
        try {
            Files.writeString(serverIdFile.toPath(), generated, StandardCharsets.UTF_8);
            plugin.getLogger().info("Generated new serverId: " + generated);
            return generated;
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to write server-id.txt: " + ex.getMessage());
            String fallback = deriveStableFallbackServerId();
            plugin.getLogger().warning("Using world-UUID fallback serverId: " + fallback);
            return fallback;
        }
    }

    /**
     * Attempts to derive a stable fallback serverId from world UUIDs Bukkit already persists.
     * This keeps verification deterministic when server-id.txt cannot be read/written.
     */
    private String deriveStableFallbackServerId() {
        try {
            // When no world is loaded, this falls through to the id derived from the data folder
            // path.
            if (!Bukkit.getWorlds().isEmpty()
                    && Bukkit.getWorlds().get(0) != null
                    && Bukkit.getWorlds().get(0).getUID() != null) {
                return Bukkit.getWorlds().get(0).getUID().toString();
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to derive serverId from main world UUID: " + ex.getMessage());
        }

        // Last-resort deterministic UUID derived from this plugin data folder path.
        return UUID.nameUUIDFromBytes(plugin.getDataFolder().getAbsolutePath().getBytes(StandardCharsets.UTF_8)).toString();
    }

    private boolean isUuid(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            UUID.fromString(value.trim());
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private VerifyResponse parseVerifyResponse(String body) {
        try {
            return gson.fromJson(body, VerifyResponse.class);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    /**
     * Produces lowercase SHA-256 hex of the trimmed key, always 64 characters, because each byte
     * is zero-padded to two digits: 0x0a becomes "0a". Only this hash is stored in the cache and
     * logs.
     */
    private String hashKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashed = digest.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hashed.length * 2);
            for (byte value : hashed) {
                String hex = Integer.toHexString(value & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    private String keyHashPrefix(String keyHash) {
        if (keyHash == null || keyHash.isEmpty()) {
            return "";
        }
        // Twelve of the 64 hex characters are enough to tell keys apart in logs.
        return keyHash.substring(0, Math.min(KEY_HASH_PREFIX_LENGTH, keyHash.length()));
    }

    private long currentEpochSeconds() {
        // Integer division truncates to whole seconds, matching the stored cachedAt values.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Gson serializes the field names as they stand, giving the body {"licenseKey": ...,
     * "serverId": ...}.
     */
    private static final class VerifyRequest {
        private final String licenseKey;
        private final String serverId;

        private VerifyRequest(String licenseKey, String serverId) {
            this.licenseKey = licenseKey;
            this.serverId = serverId;
        }
    }

    /**
     * ok is boxed so a missing field is distinguishable from false.
     */
    private static final class VerifyResponse {
        private Boolean ok;
        private List<String> products;
    }

    /**
     * Boxed fields read as null when absent from the JSON, which extractCacheEntry relies on.
     */
    private static final class CacheRecord {
        private String key;
        private Boolean valid;
        private String pack; // Legacy migration
        private List<String> products;
        private Long cachedAt;
    }

    private static final class CacheEntry {
        private final String key;
        private final boolean valid;
        private final List<String> products;
        private final long cachedAt;

        private CacheEntry(String key, boolean valid, List<String> products, long cachedAt) {
            this.key = key;
            this.valid = valid;
            this.products = products;
            this.cachedAt = cachedAt;
        }
    }

    private static final class VerificationResult {
        private final boolean valid;
        private final List<String> products;
        private final String reason;

        private VerificationResult(boolean valid, List<String> products, String reason) {
            this.valid = valid;
            this.products = products;
            this.reason = reason;
        }
    }
}
