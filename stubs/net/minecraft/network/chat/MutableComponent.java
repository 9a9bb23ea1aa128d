// Stand-in de l'hôte : remplace net.minecraft.network.chat.MutableComponent de Minecraft 1.21.1 (voir README).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/** Texte littéral suivi de parties ajoutées. */
public class MutableComponent implements Component {

    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    @Override public String getString() {
        if (siblings.isEmpty()) return text;
        StringBuilder b = new StringBuilder(text);
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    /**
     * Keeps no style, so equality covers only text and siblings, while the game's class also
     * compares style.
     */
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && m.text.equals(text) && m.siblings.equals(siblings);
    }

    @Override public int hashCode() { return text.hashCode() * 31 + siblings.hashCode(); }

    @Override public String toString() { return getString(); }
}
