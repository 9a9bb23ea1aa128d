// Stand-in de l'hôte : remplace net.minecraft.client.KeyMapping de Minecraft 1.21.1 (voir README).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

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

    public boolean consumeClick() {
        synchronized (this) {
            if (clickCount == 0) return false;
            clickCount--;
            return true;
        }
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    @Override
    public int compareTo(KeyMapping o) {
        int c = category.compareTo(o.category);
        return c != 0 ? c : name.compareTo(o.name);
    }
}
