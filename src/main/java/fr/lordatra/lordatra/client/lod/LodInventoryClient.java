package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.LordaTra;
import fr.lordatra.lordatra.network.payload.LodInventoryPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Annonce au serveur de l'inventaire LOD du client ({@link LodInventoryPayload}) : les chunks déjà
 * détenus sur disque, pour que le serveur n'envoie que ceux qui manquent.
 *
 * <p>L'annonce attend la fin de la relecture du cache disque ({@link VoxelLodStore#isFullyLoaded()}),
 * une fois par entrée dans un monde. Encodage lu par {@code LodInventoryServer.onInventory} :</p>
 * <ul>
 *   <li>régions de 8×8 chunks, clé {@code (rx & 0xFFFFFFFF) | (rz << 32)} ;</li>
 *   <li>un bit par chunk détenu : {@code (cz & 7) << 3 | (cx & 7)} ;</li>
 *   <li>au plus {@link LodInventoryPayload#REGIONS_PER_PACKET} régions par paquet, le dernier
 *       paquet porte {@code last = true} (le serveur comble alors les manques autour du joueur).</li>
 * </ul>
 * <p>Un chunk connu seulement en version grossière (atlas, prédiction) n'est pas annoncé : le serveur
 * peut ainsi en envoyer la version fine.</p>
 */
final class LodInventoryClient {

    /**
     * Holder of static state only; never instantiated.
     */
    private LodInventoryClient() {}

    /** Paquets envoyés au plus par tick. */
    private static final int PACKETS_PER_TICK = 4;

    private enum State { WAITING, BUILDING, SENDING, DONE }

    /**
     * Written by the tick thread and, under the class lock, by the build thread, so it is
     * volatile.
     */
    private static volatile State state = State.WAITING;
    /** Incrémenté à chaque remise à zéro : un calcul lancé pour un monde précédent est jeté. */
    private static volatile int generation = 0;
    /** Monde courant au moment de la remise à zéro. */
    private static volatile Object joinLevel = null;
    private static volatile List<LodInventoryPayload> outbox = null;
    /**
     * Not volatile. The build thread sets it before its volatile write of state = SENDING, so the
     * tick thread sees the reset value once it reads SENDING.
     */
    private static int nextPacket = 0;
    private static volatile int announcedChunks = 0, announcedRegions = 0, skippedCoarse = 0;
    private static volatile long doneMs = 0L;

    /** Entrée dans un monde (ou changement de dimension) : l'inventaire sera annoncé de nouveau. */
    static synchronized void reset() {
        // A build already running still carries the old number. Its check in the build thread then
        // fails and its packets are dropped.
        generation++;
        state = State.WAITING;
        outbox = null;
        nextPacket = 0;
        announcedChunks = 0;
        announcedRegions = 0;
        skippedCoarse = 0;
        doneMs = 0L;
        // startWhenReady waits until the client level is this very object.
        joinLevel = Minecraft.getInstance().level;
    }

    /** Tick client (monde et joueur présents). */
    static void onClientTick() {
        // BUILDING and DONE need nothing per tick. Only the build thread moves BUILDING on.
        switch (state) {
            case WAITING -> startWhenReady();
            case SENDING -> sendSome();
            default -> { }
        }
    }

    /** Lance le calcul de l'inventaire dès que la relecture du cache est terminée. */
    private static void startWhenReady() {
        Minecraft mc = Minecraft.getInstance();
        // Monde pas encore pris en compte par la remise à zéro : on attend.
        if (mc.level == null || mc.level != joinLevel) return;
        if (mc.getConnection() == null) return;
        if (!VoxelLodStore.isFullyLoaded()) return;
        final ResourceLocation dim = mc.level.dimension().location();
        final VoxelDiskStore disk = VoxelLodStore.disk();
        // Captured before the thread starts, so a reset() during the build is detected afterwards.
        final int gen = generation;
        // Set on the tick thread before the thread starts, so the next tick cannot start a second
        // build.
        state = State.BUILDING;
        Thread t = new Thread(() -> {
            try {
                List<LodInventoryPayload> packets = build(dim, disk);
                // Test et écritures sous le verrou de reset() : un changement de monde ne peut s'y glisser.
                synchronized (LodInventoryClient.class) {
                    if (gen != generation) return; // monde changé entre-temps
                    outbox = packets;
                    nextPacket = 0;
                    state = State.SENDING;
                }
            } catch (Throwable ex) {
                LordaTra.LOGGER.warn("[LordaTra/Inventory] Inventaire non calculé : {}", ex.toString());
                // doneMs stays 0 here, which status() reports as abandoned.
                synchronized (LodInventoryClient.class) { if (gen == generation) state = State.DONE; }
            }
        }, "LordaTra-Inventory-Build");
        // A daemon thread does not hold the JVM open on exit.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Regroupe les chunks détenus en régions 8×8 et découpe la liste en paquets. */
    private static List<LodInventoryPayload> build(ResourceLocation dim, VoxelDiskStore disk) {
        Map<Long, Long> masks = new HashMap<>();
        int chunks = 0, coarse = 0;
        if (disk != null && disk.isOk()) {
            for (long k : disk.keys()) {
                int cx = VoxelDiskStore.keyCx(k), cz = VoxelDiskStore.keyCz(k);
                // Version grossière en mémoire (et pas une fine rétrogradée par l'éviction) : à raffiner.
                if (VoxelLodCache.isRefinable(cx, cz) && !VoxelLodCache.isDegraded(cx, cz)) { coarse++; continue; }
                // An arithmetic shift is floor division by 8. Chunk cx = -1 lands in region rx =
                // -1, with cx & 7 = 7.
                int rx = cx >> 3, rz = cz >> 3;
                // rx is masked to 32 bits so its sign bits cannot spill into rz's half. Example:
                // rx = -1, rz = 2 gives 0x00000002FFFFFFFF.
                long regionKey = (rx & 0xFFFFFFFFL) | ((long) rz << 32);
                // Bit index 0..63, row cz & 7, column cx & 7. Example: cx = 10, cz = 3 gives (3 <<
                // 3) | 2 = bit 26.
                long bit = 1L << (((cz & 7) << 3) | (cx & 7));
                // Chunks of the same region OR their bits into one mask.
                masks.merge(regionKey, bit, (a, b) -> a | b);
                chunks++;
            }
        }
        long[] keys = new long[masks.size()];
        int n = 0;
        for (long k : masks.keySet()) keys[n++] = k;
        // HashMap order is unspecified. Sorting gives the packets a fixed order of keys.
        Arrays.sort(keys);
        List<LodInventoryPayload> packets = new ArrayList<>();
        // The isEmpty() term forces one packet even with no region at all: from = 0, to = 0, empty
        // arrays, last = true. The server therefore always receives a last packet.
        for (int from = 0; from < keys.length || packets.isEmpty(); from += LodInventoryPayload.REGIONS_PER_PACKET) {
            int to = Math.min(keys.length, from + LodInventoryPayload.REGIONS_PER_PACKET);
            long[] k = Arrays.copyOfRange(keys, from, to);
            long[] m = new long[k.length];
            for (int i = 0; i < k.length; i++) m[i] = masks.get(k[i]);
            // Only the packet that reaches the end of the keys has last = true. Two and a half
            // packets' worth of regions give three packets, the third marked last.
            packets.add(new LodInventoryPayload(dim, k, m, to >= keys.length));
        }
        // Counters written on the build thread for the log and status(). They are volatile for the
        // tick thread.
        announcedChunks = chunks;
        announcedRegions = keys.length;
        skippedCoarse = coarse;
        return packets;
    }

    /** Envoie quelques paquets par tick ; le dernier porte {@code last}. */
    private static void sendSome() {
        List<LodInventoryPayload> list = outbox;
        // Nothing to send: the announcement ends without a doneMs.
        if (list == null) { state = State.DONE; return; }
        Minecraft mc = Minecraft.getInstance();
        // No connection yet: retry next tick without advancing nextPacket.
        if (mc.getConnection() == null) return;
        int sent = 0;
        // At most PACKETS_PER_TICK per tick. A large inventory is spread over several ticks.
        while (nextPacket < list.size() && sent < PACKETS_PER_TICK) {
            try {
                PacketDistributor.sendToServer(list.get(nextPacket));
            } catch (Throwable t) {
                LordaTra.LOGGER.warn("[LordaTra/Inventory] Envoi de l'inventaire interrompu : {}", t.toString());
                // A failed send abandons the rest, so the server gets no last packet. doneMs stays
                // 0.
                outbox = null;
                state = State.DONE;
                return;
            }
            nextPacket++;
            sent++;
        }
        if (nextPacket >= list.size()) {
            outbox = null;
            state = State.DONE;
            // A non-zero doneMs is what status() reads as success.
            doneMs = System.currentTimeMillis();
            LordaTra.LOGGER.info("[LordaTra/Inventory] Inventaire annoncé au serveur : {} chunks détenus ({} régions, {} paquet(s)) ; {} chunks grossiers laissés à raffiner.",
                    announcedChunks, announcedRegions, list.size(), skippedCoarse);
        }
    }

    /** Résumé pour le diagnostic. */
    static String status() {
        return switch (state) {
            case WAITING -> "en attente de la relecture du cache";
            case BUILDING -> "calcul en cours";
            case SENDING -> "envoi en cours (" + nextPacket + " paquet(s) envoyé(s))";
            // doneMs 0 means the build or a send failed, not that nothing was announced.
            case DONE -> doneMs == 0L ? "abandonnée (voir le log)"
                    : "annoncé : " + announcedChunks + " chunks en " + announcedRegions + " régions, "
                      + skippedCoarse + " grossiers à raffiner, il y a " + (System.currentTimeMillis() - doneMs) / 1000 + " s";
        };
    }
}
