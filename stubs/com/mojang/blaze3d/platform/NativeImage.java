// Stand-in de l'hôte : remplace com.mojang.blaze3d.platform.NativeImage de Blaze3D (voir README).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

/** Image en mémoire ; pixels stockés en ABGR (alpha en haut, rouge en bas) comme l'attend le mod. */
public class NativeImage implements AutoCloseable {

    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored here: pixels live in a Java int array that always starts zeroed,
     * whereas the real class allocates native memory and zeroes it only when useCalloc is true.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Taille invalide " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image fermée");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") hors de " + width + "x" + height);
        }
        return y * width + x;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** Copie des pixels (ABGR, ligne par ligne). */
    public int[] getPixelsRGBA() {
        if (pixels == null) throw new IllegalStateException("Image fermée");
        return pixels.clone();
    }

    /** Convertit un ABGR en ARGB. */
    public static int abgrToArgb(int abgr) {
        return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
    }

    /** Copie en image java.awt (ARGB). */
    public BufferedImage toBufferedImage() {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] argb = new int[pixels.length];
        for (int i = 0; i < argb.length; i++) argb[i] = abgrToArgb(pixels[i]);
        out.setRGB(0, 0, width, height, argb, 0, width);
        return out;
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }
}
