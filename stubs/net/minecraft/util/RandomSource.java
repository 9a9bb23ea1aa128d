// Stand-in de l'hôte : remplace net.minecraft.util.RandomSource de Minecraft 1.21.1 (voir README).
package net.minecraft.util;

/** Générateur pseudo-aléatoire déterministe (congruentiel 48 bits) ; non partagé entre threads. */
public interface RandomSource {

    static RandomSource create(long seed) {
        return new Lcg(seed);
    }

    void setSeed(long seed);

    /** Congruentiel 48 bits (multiplicateur 0x5DEECE66D). */
    final class Lcg implements RandomSource {

        private static final long MULT = 0x5DEECE66DL;
        private static final long MASK = (1L << 48) - 1;

        private long seed;

        Lcg(long seed) {
            setSeed(seed);
        }

        @Override public void setSeed(long s) {
            seed = (s ^ MULT) & MASK;
        }
    }
}
