package fr.lordatra.lordatra.client.lod;

import java.util.concurrent.ConcurrentHashMap;

/** Biome DOMINANT par chunk (index de kind). MAJORITÉ sur tout le tableau fourni.
 *  Clé : chunkZ<<32 | (chunkX&0xFFFFFFFF). */
public final class LodBiomeKinds {
    private LodBiomeKinds() {}

    private static final ConcurrentHashMap<Long, Byte> KINDS = new ConcurrentHashMap<>();
    private static final int MAX_ENTRIES = 400_000;

    private static long key(int cx, int cz) {
        return ((long) cz << 32) | (cx & 0xFFFFFFFFL);
    }

    /** Enregistre le biome DOMINANT (histogramme modulo 8 des valeurs). */
    public static void put(int cx, int cz, byte[] kinds) {
        if (kinds == null || kinds.length == 0) return;
        int[] count = new int[8];
        for (byte k : kinds) count[k & 7]++;
        int best = 0;
        for (int i = 1; i < count.length; i++) if (count[i] > count[best]) best = i;
        if (KINDS.size() > MAX_ENTRIES) KINDS.clear(); // borne dure
        KINDS.put(key(cx, cz), (byte) best);
    }

    /** Biome dominant du chunk, ou 0 si le chunk n'est pas encore enregistré. */
    public static byte kindOf(int cx, int cz) {
        Byte b = KINDS.get(key(cx, cz));
        return b != null ? b : 0;
    }

    public static int size() {
        return KINDS.size();
    }

    public static void clear() {
        KINDS.clear();
    }
}
