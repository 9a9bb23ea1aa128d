// Stand-in de l'hôte : remplace net.minecraft.client.gui.components.EditBox de Minecraft 1.21.1 (voir README).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Champ de saisie d'une ligne : caractères tapés, effacement, curseur, longueur maximale. */
public class EditBox extends AbstractWidget {

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (c >= ' ' && c != '§' && c != 127) clean.append(c);
        int room = maxLength - value.length();
        if (room <= 0) return;
        String add = clean.length() > room ? clean.substring(0, room) : clean.toString();
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isActive() || !isFocused()) return false;
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused()) return false;
        // Modifiers are ignored: Ctrl with Backspace or Delete removes one character, not a word
        // as in Minecraft, and there is no Shift selection, select-all, copy, cut or paste.
        switch (keyCode) {
            case 259: // retour arrière
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    if (responder != null) responder.accept(value);
                }
                return true;
            case 261: // suppr
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    if (responder != null) responder.accept(value);
                }
                return true;
            case 263: cursor = Math.max(0, cursor - 1); return true;
            case 262: cursor = Math.min(value.length(), cursor + 1); return true;
            case 268: cursor = 0; return true;
            case 269: cursor = value.length(); return true;
            default: return false;
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The cursor stays where it was, unlike Minecraft, which moves it to the clicked
        // character.
        setFocused(true);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        int ty = getY() + (height - 8) / 2;
        int end = g.drawString(font, value, getX() + 4, ty, 0xE0E0E0, true);
        if (isFocused()) {
            int cx = getX() + 4 + font.width(value.substring(0, cursor));
            g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
        if (value.isEmpty() && !isFocused()) g.drawString(font, getMessage(), getX() + 4, ty, 0x707070, false);
        // Text never scrolls to follow the cursor as in Minecraft; overflow past the right edge
        // only gets a yellow bar.
        if (end > getX() + width) g.fill(getX() + width - 1, getY(), getX() + width, getY() + height, 0xFFFFFF55);
    }
}
