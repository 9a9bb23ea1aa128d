package fr.lordatra.lordatra.client.lod;

import org.joml.Matrix4f;

public final class ViewBobCapture {
    private ViewBobCapture() {}

    /** Dernière matrice reçue, ou null après clear(). */
    private static volatile Matrix4f current = null;
    /** Vrai dès qu'une capture est arrivée au moins une fois. */
    private static volatile boolean everCaptured = false;

    /** Efface la matrice capturée. */
    public static void clear() {
        current = null;
    }

    /** Copie la matrice reçue et note qu'une capture a eu lieu. */
    public static void set(Matrix4f m) {
        if (m == null) return;
        current = new Matrix4f(m);
        everCaptured = true;
    }

    /** Dernière matrice capturée, ou null. */
    public static Matrix4f get() {
        return current;
    }

    /** Vrai tant que rien n'a jamais été capturé — persiste au-delà de clear(). */
    public static boolean neverCaptured() {
        return !everCaptured;
    }
}
