// Stand-in de l'hôte : remplace net.minecraft.core.HolderSet de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

import net.minecraft.tags.TagKey;

/** Ensemble ordonné d'entrées : liste directe, ou contenu d'un tag ({@link Named}). */
public interface HolderSet<T> extends Iterable<Holder<T>> {

    List<Holder<T>> contents();

    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    /** Contenu d'un tag, lié par le registre. */
    final class Named<T> implements HolderSet<T> {

        private final TagKey<T> key;
        private List<Holder<T>> contents = List.of();

        Named(TagKey<T> key) {
            this.key = key;
        }

        @Override public List<Holder<T>> contents() { return contents; }

        @Override public String toString() { return "Named{" + key + ", " + contents.size() + " entrées}"; }
    }
}
