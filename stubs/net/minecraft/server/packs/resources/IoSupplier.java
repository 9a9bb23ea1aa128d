// Stand-in de l'hôte : remplace net.minecraft.server.packs.resources.IoSupplier de Minecraft 1.21.1 (voir README).
package net.minecraft.server.packs.resources;

import java.io.IOException;

/** Fournisseur qui peut échouer en entrée-sortie. */
@FunctionalInterface
public interface IoSupplier<T> {

    T get() throws IOException;
}
