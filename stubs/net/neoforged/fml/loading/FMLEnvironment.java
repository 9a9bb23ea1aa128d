// Stand-in de l'hôte : remplace net.neoforged.fml.loading.FMLEnvironment de NeoForge 21.1 (voir README).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Environnement de lancement ; le point d'entrée (client ou serveur) fixe {@link #dist} avant de charger le mod. */
public final class FMLEnvironment {

    public static Dist dist = Dist.DEDICATED_SERVER;
}
