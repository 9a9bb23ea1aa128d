// Stand-in de l'hôte : remplace com.mojang.authlib.GameProfile de Minecraft 1.21.1 (voir README).
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/** Identité d'un joueur : UUID et nom. */
public class GameProfile {
    private final UUID id;
    private final String name;

    /**
     * Accepts a null id or name, where authlib's constructor rejects them.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && Objects.equals(p.id, id) && Objects.equals(p.name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile[" + name + ", " + id + "]";
    }
}
