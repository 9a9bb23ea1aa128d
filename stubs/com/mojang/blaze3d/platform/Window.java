// Stand-in de l'hôte : remplace com.mojang.blaze3d.platform.Window de Blaze3D (voir README).
package com.mojang.blaze3d.platform;

/** Fenêtre sans écran : seulement la taille de son framebuffer. */
public final class Window {

    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
