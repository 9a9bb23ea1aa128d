package fr.lordatra.lordatra.client;

import fr.lordatra.lordatra.network.payload.GenRequestPayload;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side proactive generation requests.
 *
 * <p>Every {@link #SCAN_PERIOD_TICKS} ticks, the client scans a square ring
 * around the local player, starting just outside the render distance and
 * expanding up to the LOD pregen radius (capped at {@link #MAX_RADIUS}), and
 * sends a {@link GenRequestPayload} for each chunk not loaded on the client
 * and not requested within the cooldown.
 *
 * <p>Dimensions with a ceiling are skipped.
 */
public final class ProactiveGenClient {

    private ProactiveGenClient() {}

    /** Enable gate. Defaults off. */
    public static volatile boolean ENABLED = false;

    /** Max requests sent per scan. */
    private static final int REQUESTS_PER_SCAN = 2;
    /** Scan every N client ticks. */
    private static final int SCAN_PERIOD_TICKS = 10;
    /** Hard safety cap on scan radius. */
    private static final int MAX_RADIUS = 256;
    /** Re-request cooldown per (cx, cz). If a chunk is still missing after
     *  this, it is requested again. */
    private static final long REQUEST_COOLDOWN_MS = 30_000L;

    /** Recipe hash sent with each request. 0 = not set yet, no requests sent. */
    private static volatile long clientRecipeHash = 0L;

    /** Chunks we've sent a request for recently, with the timestamp so we
     *  can re-send after cooldown expires. */
    private static final ConcurrentHashMap<Long, Long> requested = new ConcurrentHashMap<>();
    private static int tickCounter = 0;
    /** Current scan radius — starts at render distance + 1 and expands one ring
     *  when a ring yields no new request, spreading the load over several scans. */
    private static int ringRadius = 1;
    /** Last seen player chunk position — the ring radius is reset whenever
     *  the player enters another chunk. */
    private static int lastPcx = Integer.MIN_VALUE;
    private static int lastPcz = Integer.MIN_VALUE;
    /** Dim hash of the last scanned level — detects a dimension change. */
    private static long lastDimHash = 0L;

    public static void register() {
        NeoForge.EVENT_BUS.register(ProactiveGenClient.class);
    }

    /** Sets the recipe hash stamped in outgoing requests. */
    public static void setRecipeHash(long hash) {
        clientRecipeHash = hash;
    }

    /** Clear cached request state. */
    public static void clear() {
        requested.clear();
        ringRadius = 1;
        // MIN_VALUE makes the next scan treat the player as having changed chunk.
        lastPcx = Integer.MIN_VALUE;
        lastPcz = Integer.MIN_VALUE;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Skip dimensions with a ceiling. Try/catch guards the case where the
        // level state is mid-transition.
        try {
            var dt = mc.level.dimensionType();
            if (dt.hasCeiling()) return;
        } catch (Throwable ignored) {
            return;
        }
        if (clientRecipeHash == 0L) return; // no recipe hash yet

        // Clear state on dim change — old "requested" keys would be stale.
        long dimHash = mc.level.dimension().location().toString().hashCode() & 0xFFFFFFFFL;
        if (dimHash != lastDimHash) {
            clear();
            lastDimHash = dimHash;
        }

        // The dimension check runs before this counter, so leaving a dimension clears state on the
        // very next tick, not on the next scan.
        if (++tickCounter % SCAN_PERIOD_TICKS != 0) return;

        // Player moved to another chunk — restart from the innermost ring.
        int pcx = mc.player.chunkPosition().x;
        int pcz = mc.player.chunkPosition().z;
        if (pcx != lastPcx || pcz != lastPcz) {
            ringRadius = 1;
            lastPcx = pcx;
            lastPcz = pcz;
        }

        int rdInner = Math.max(1, mc.options.getEffectiveRenderDistance());
        int maxR    = Math.min(MAX_RADIUS, LordaTraConfig.get().getLodPregenRadius());
        // Starts at render distance + 1 and expands one ring at a time.
        if (ringRadius < rdInner + 1) ringRadius = rdInner + 1;

        long now  = System.currentTimeMillis();
        int  sent = 0;
        // Scan current ring. Expand when ring yields nothing new.
        int guard = 0;
        // Only rings from rdInner + 1 to maxR are scanned. With render distance 12 and pregen
        // radius 32, that is rings 13 to 32. The guard caps a single scan at maxR + 1 ring steps.
        // If maxR is at or below the render distance, nothing is ever sent.
        while (sent < REQUESTS_PER_SCAN && ringRadius <= maxR && guard++ <= maxR) {
            int n = scanRing(mc, pcx, pcz, ringRadius, REQUESTS_PER_SCAN - sent, now);
            sent += n;
            if (n == 0) {
                // Nothing new in this ring — expand to next.
                ringRadius++;
            } else {
                // A partly served ring keeps its radius. The next scan skips the chunks already
                // sent because they are still in cooldown.
                break; // made progress, wait for next scan
            }
        }
        // Once the outer edge is passed, scanning restarts at the innermost ring. This re-polls
        // chunks whose cooldown has expired.
        if (ringRadius > maxR) ringRadius = rdInner + 1; // loop back to re-poll edges
    }

    private static int scanRing(Minecraft mc, int pcx, int pcz, int radius, int budget, long now) {
        int n = 0;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                // Keeps only the perimeter of the square, which is 8 * radius chunks. For radius
                // 13 that is 104 chunks.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                if (n >= budget) return n;
                int cx = pcx + dx;
                int cz = pcz + dz;
                // Skip chunks already loaded on the client.
                try {
                    // If this check throws, the chunk is treated as missing and gets requested.
                    if (mc.level.getChunkSource().hasChunk(cx, cz)) continue;
                } catch (Throwable ignored) {}
                long key = ChunkPos.asLong(cx, cz);
                Long last = requested.get(key);
                if (last != null && now - last < REQUEST_COOLDOWN_MS) continue;
                sendRequest(cx, cz);
                // The timestamp is stored even when sendRequest dropped the packet, so a failed
                // send waits out the full cooldown.
                requested.put(key, now);
                n++;
            }
        }
        return n;
    }

    private static void sendRequest(int cx, int cz) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        try {
            GenRequestPayload req = new GenRequestPayload(
                    mc.level.dimension().location(), cx, cz, clientRecipeHash);
            PacketDistributor.sendToServer(req);
        } catch (Throwable ignored) {
            // Drop silently if the request cannot be sent.
        }
    }
}
