// Stand-in de l'hôte : remplace net.neoforged.neoforge.client.gui.IConfigScreenFactory de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.IExtensionPoint;
import net.neoforged.fml.ModContainer;

/** Point d'extension : l'écran de configuration ouvert depuis la liste des mods. */
@FunctionalInterface
public interface IConfigScreenFactory extends IExtensionPoint {

    Screen createScreen(ModContainer container, Screen modListScreen);
}
