// Stand-in de l'hôte : remplace com.mojang.blaze3d.platform.InputConstants de Blaze3D (voir README).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Touches et boutons : un type (clavier, scancode, souris) et un code. */
public final class InputConstants {

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(prefix + "." + c, this, c));
        }
    }

    /** Une touche donnée. */
    public static final class Key {
        private final String name;

        Key(String name, Type type, int value) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
