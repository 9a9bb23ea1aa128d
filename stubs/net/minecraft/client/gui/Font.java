// Stand-in de l'hôte : remplace net.minecraft.client.gui.Font de Minecraft 1.21.1 (voir README).
package net.minecraft.client.gui;

/**
 * Police de l'interface : chasse fixe par caractère (6 px, 2 à 5 px pour les caractères étroits),
 * lignes de 9 px. Les codes de formatage « § » ne comptent pas dans la largeur.
 */
public class Font {

    public final int lineHeight = 9;

    /** Avance horizontale d'un caractère (px). */
    public int advance(char c) {
        switch (c) {
            case 'i': case '!': case '.': case ',': case ':': case ';': case '|': case '\'':
                return 2;
            case 'l': case '`':
                return 3;
            case 'I': case 't': case '[': case ']': case ' ':
                return 4;
            case 'f': case 'k': case '(': case ')': case '{': case '}': case '<': case '>': case '"': case '*':
                return 5;
            default:
                return 6;
        }
    }

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        boolean bold = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'l') bold = true;
                else if (code == 'r' || "0123456789abcdef".indexOf(code) >= 0) bold = false;
                continue;
            }
            w += advance(c) + (bold ? 1 : 0);
        }
        return w;
    }
}
