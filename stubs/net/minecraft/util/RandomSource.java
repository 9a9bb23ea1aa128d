// Stand-in de l'hôte : remplace net.minecraft.util.RandomSource de Minecraft 1.21.1 (voir README).
package net.minecraft.util;

/** Générateur pseudo-aléatoire déterministe (congruentiel 48 bits) ; non partagé entre threads. */
public interface RandomSource {

    static RandomSource create() {
        return create(System.nanoTime() ^ 0x5DEECE66DL);
    }

    static RandomSource create(long seed) {
        return new Lcg(seed);
    }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("Intervalle vide : " + origin + ".." + bound);
        return origin + nextInt(bound - origin);
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** Congruentiel 48 bits (multiplicateur 0x5DEECE66D). */
    final class Lcg implements RandomSource {

        private static final long MULT = 0x5DEECE66DL;
        private static final long MASK = (1L << 48) - 1;

        private long seed;
        private double nextGaussian;
        private boolean haveGaussian;

        Lcg(long seed) {
            setSeed(seed);
        }

        @Override public void setSeed(long s) {
            seed = (s ^ MULT) & MASK;
            haveGaussian = false;
        }

        private int next(int bits) {
            seed = (seed * MULT + 0xBL) & MASK;
            return (int) (seed >>> (48 - bits));
        }

        @Override public RandomSource fork() { return new Lcg(nextLong()); }
        @Override public int nextInt() { return next(32); }

        @Override public int nextInt(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Borne non positive : " + bound);
            if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
            int bits, val;
            do {
                bits = next(31);
                val = bits % bound;
            } while (bits - val + (bound - 1) < 0);
            return val;
        }

        @Override public long nextLong() { return ((long) next(32) << 32) + next(32); }
        @Override public boolean nextBoolean() { return next(1) != 0; }
        @Override public float nextFloat() { return next(24) / (float) (1 << 24); }
        @Override public double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }

        @Override public double nextGaussian() {
            if (haveGaussian) {
                haveGaussian = false;
                return nextGaussian;
            }
            double v1, v2, s;
            do {
                v1 = 2 * nextDouble() - 1;
                v2 = 2 * nextDouble() - 1;
                s = v1 * v1 + v2 * v2;
            } while (s >= 1 || s == 0);
            double m = StrictMath.sqrt(-2 * StrictMath.log(s) / s);
            nextGaussian = v2 * m;
            haveGaussian = true;
            return v1 * m;
        }
    }
}
