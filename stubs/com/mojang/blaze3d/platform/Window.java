// Stand-in de l'hôte : remplace com.mojang.blaze3d.platform.Window de Blaze3D (voir README).
package com.mojang.blaze3d.platform;

/** Fenêtre du jeu : le client sans écran n'en a pas ; seul son type sert (setDefaultUniforms). */
public final class Window {
}
