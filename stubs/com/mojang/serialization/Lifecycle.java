// Stand-in de l'hôte : remplace com.mojang.serialization.Lifecycle de DataFixerUpper (voir README).
package com.mojang.serialization;

/** Stabilité d'une donnée. */
public final class Lifecycle {

    private static final Lifecycle STABLE = new Lifecycle("stable");

    private final String name;

    private Lifecycle(String name) {
        this.name = name;
    }

    public static Lifecycle stable() { return STABLE; }

    @Override public String toString() { return name; }
}
