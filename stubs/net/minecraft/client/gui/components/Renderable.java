// Stand-in de l'hôte : remplace net.minecraft.client.gui.components.Renderable de Minecraft 1.21.1 (voir README).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Élément qui se dessine. */
@FunctionalInterface
public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
