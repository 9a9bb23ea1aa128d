// Stand-in de l'hôte : remplace net.minecraft.network.chat.Component de Minecraft 1.21.1 (voir README).
package net.minecraft.network.chat;

/** Texte affichable (chat, titres, boutons). Les codes « § » restent dans le texte. */
public interface Component {

    /** Texte brut, parties ajoutées comprises. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
