// Stand-in de l'hôte : remplace net.minecraft.core.HolderSet de Minecraft 1.21.1 (voir README).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** Ensemble ordonné d'entrées : liste directe, ou contenu d'un tag ({@link Named}). */
public interface HolderSet<T> extends Iterable<Holder<T>> {

    List<Holder<T>> contents();

    default int size() { return contents().size(); }

    default Holder<T> get(int i) { return contents().get(i); }

    default Stream<Holder<T>> stream() { return contents().stream(); }

    default boolean contains(Holder<T> holder) { return contents().contains(holder); }

    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        return direct(List.of(holders));
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> copy = List.copyOf(holders);
        return () -> copy;
    }

    /** Contenu d'un tag, lié par le registre. */
    final class Named<T> implements HolderSet<T> {

        private final TagKey<T> key;
        private List<Holder<T>> contents = List.of();

        Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() { return key; }

        @Override public List<Holder<T>> contents() { return contents; }

        @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }

        void bind(List<Holder<T>> c) { this.contents = List.copyOf(c); }

        @Override public String toString() { return "Named{" + key + ", " + contents.size() + " entrées}"; }
    }
}
