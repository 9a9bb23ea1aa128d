// Stand-in de l'hôte : remplace net.minecraft.client.KeyMapping de Minecraft 1.21.1 (voir README).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Raccourci nommé : une touche, un état enfoncé et un compteur d'appuis consommés par {@link #consumeClick()}. */
public class KeyMapping implements Comparable<KeyMapping> {

    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** Appui sur une touche : chaque raccourci qui l'utilise compte un clic. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : ALL.values()) {
            if (m.key == key) m.clickCount++;
        }
    }

    /** Touche enfoncée ou relâchée. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL.values()) {
            if (m.key == key) m.setDown(down);
        }
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.down = false;
    }

    public static List<KeyMapping> all() {
        return new ArrayList<>(ALL.values());
    }

    public boolean consumeClick() {
        synchronized (this) {
            if (clickCount == 0) return false;
            clickCount--;
            return true;
        }
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM ? key.getValue() == keyCode
                : key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
    }

    @Override
    public int compareTo(KeyMapping o) {
        int c = category.compareTo(o.category);
        return c != 0 ? c : name.compareTo(o.name);
    }
}
