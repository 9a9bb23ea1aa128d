// Stand-in de l'hôte : remplace net.minecraft.util.Mth de Minecraft 1.21.1 (voir README).
package net.minecraft.util;

/** Petites fonctions mathématiques. */
public final class Mth {

    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180.0F;
    public static final float RAD_TO_DEG = 180.0F / PI;

    private Mth() {}

    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static double lerp2(double tx, double ty, double a00, double a10, double a01, double a11) {
        return lerp(ty, lerp(tx, a00, a10), lerp(tx, a01, a11));
    }

    public static double lerp3(double tx, double ty, double tz, double a000, double a100, double a010, double a110,
                               double a001, double a101, double a011, double a111) {
        return lerp(tz, lerp2(tx, ty, a000, a100, a010, a110), lerp2(tx, ty, a001, a101, a011, a111));
    }

    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }

    public static double clampedLerp(double a, double b, double t) {
        return t < 0.0 ? a : t > 1.0 ? b : lerp(t, a, b);
    }

    public static double map(double v, double fromA, double fromB, double toA, double toB) {
        return lerp(inverseLerp(v, fromA, fromB), toA, toB);
    }

    public static double clampedMap(double v, double fromA, double fromB, double toA, double toB) {
        return clampedLerp(toA, toB, inverseLerp(v, fromA, fromB));
    }

    public static double smoothstep(double t) { return t * t * t * (t * (t * 6.0 - 15.0) + 10.0); }

    public static float frac(float v) { return v - floor(v); }
    public static double frac(double v) { return v - lfloor(v); }
    public static int square(int v) { return v * v; }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static int positiveModulo(int v, int m) { return Math.floorMod(v, m); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }

    public static float wrapDegrees(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
