// Stand-in de l'hôte : remplace com.mojang.blaze3d.platform.InputConstants de Blaze3D (voir README).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/** Touches et boutons : un type (clavier, scancode, souris) et un code. */
public final class InputConstants {

    private InputConstants() {}

    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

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
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
