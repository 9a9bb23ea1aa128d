// Stand-in de l'hôte : remplace net.minecraft.client.OptionInstance de Minecraft 1.21.1 (voir README).
package net.minecraft.client;

import java.util.function.UnaryOperator;

/** Une option du jeu : nom (clé d'options.txt), valeur, règle de bornage. */
public class OptionInstance<T> {

    private final String key;
    private final UnaryOperator<T> validator;
    private volatile T value;

    public OptionInstance(String key, T initial, UnaryOperator<T> validator) {
        this.key = key;
        this.validator = validator;
        this.value = validator.apply(initial);
    }

    public static OptionInstance<Integer> intRange(String key, int initial, int min, int max) {
        return new OptionInstance<>(key, initial, v -> Math.max(min, Math.min(max, v)));
    }

    public static OptionInstance<Boolean> bool(String key, boolean initial) {
        return new OptionInstance<>(key, initial, v -> v != null && v);
    }

    public String key() {
        return key;
    }

    public T get() {
        return value;
    }

    /**
     * This stub clamps (40 in 2–32 gives 32); Minecraft rejects an out-of-range value, logging and
     * using the initial value.
     */
    public void set(T v) {
        value = validator.apply(v);
    }

    @Override
    public String toString() {
        return key + ":" + value;
    }
}
