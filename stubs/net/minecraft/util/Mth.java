// Stand-in de l'hôte : remplace net.minecraft.util.Mth de Minecraft 1.21.1 (voir README).
package net.minecraft.util;

/** Petites fonctions mathématiques. */
public final class Mth {

    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
}
