// Stand-in de l'hôte : remplace net.minecraft.client.gui.GuiGraphics de Minecraft 1.21.1 (voir README).
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Peint l'interface dans une image java.awt (un pixel d'interface = un pixel d'image) :
 * rectangles pleins, texte (codes « § » de couleur) et blits de textures enregistrées.
 */
public class GuiGraphics {

    private static final int[] FORMAT_COLORS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };
    private static volatile boolean awtText = true;
    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private static final java.awt.Font BOLD = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 9);

    private final BufferedImage target;
    private final Graphics2D g;
    /**
     * Nothing exposes this stack, unlike the pose() accessor of Minecraft's GuiGraphics, so
     * callers cannot push transforms onto these coordinates.
     */
    private final PoseStack pose = new PoseStack();
    /**
     * These counters exist only in this stub; Minecraft's GuiGraphics keeps no tallies of what it
     * drew.
     */
    private int fills, texts, blits;

    public GuiGraphics(BufferedImage target) {
        this.target = target;
        this.g = target.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public int guiWidth() { return target.getWidth(); }
    public int guiHeight() { return target.getHeight(); }

    /** Nombre de rectangles, textes et blits peints (pour les tests et diagnostics). */
    public int fillCount() { return fills; }
    public int textCount() { return texts; }
    public int blitCount() { return blits; }

    private int tx(float x, float y) {
        return Math.round(pose.last().pose().transformPosition(new Vector3f(x, y, 0)).x());
    }

    private int ty(float x, float y) {
        return Math.round(pose.last().pose().transformPosition(new Vector3f(x, y, 0)).y());
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        int ax = tx(x0, y0), ay = ty(x0, y0), bx = tx(x1, y1), by = ty(x1, y1);
        int minX = Math.min(ax, bx), maxX = Math.max(ax, bx), minY = Math.min(ay, by), maxY = Math.max(ay, by);
        if (minX == maxX || minY == maxY || (argb >>> 24) == 0) return;
        g.setColor(new Color(argb, true));
        g.fillRect(minX, minY, maxX - minX, maxY - minY);
        fills++;
    }

    // ── Texte ─────────────────────────────────────────────────────────────

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    /** Dessine le texte ; rend l'abscisse de fin. Une couleur sans alpha est opaque. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) {
            int sc = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            paintText(font, text, x + 1, y + 1, sc, true);
        }
        texts++;
        return paintText(font, text, x, y, color, false);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    private int paintText(Font font, String text, int x, int y, int color, boolean isShadow) {
        int alpha = color & 0xFF000000;
        int cur = color;
        boolean bold = false;
        int px = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                int idx = "0123456789abcdef".indexOf(code);
                if (idx >= 0) {
                    int rgb = FORMAT_COLORS[idx];
                    cur = alpha | (isShadow ? (rgb & 0xFCFCFC) >> 2 : rgb);
                    bold = false;
                } else if (code == 'r') {
                    cur = color;
                    bold = false;
                } else if (code == 'l') {
                    bold = true;
                }
                continue;
            }
            int adv = font.advance(c);
            paintGlyph(c, tx(px, y), ty(px, y), adv, cur, bold);
            px += adv + (bold ? 1 : 0);
        }
        return px;
    }

    /**
     * Glyphs come from the AWT sans-serif font at size 9, or from filled blocks once AWT fonts
     * fail, never from Minecraft's bitmap font.
     */
    private void paintGlyph(char c, int x, int y, int adv, int argb, boolean bold) {
        if (c == ' ') return;
        g.setColor(new Color(argb, true));
        if (awtText) {
            try {
                g.setFont(bold ? BOLD : PLAIN);
                g.drawString(String.valueOf(c), x, y + 7);
                return;
            } catch (Throwable noFonts) {
                awtText = false; // pas de polices sur la machine : pavés à la place des glyphes
            }
        }
        g.fillRect(x, y + 1, Math.max(1, adv - 1), 7);
    }

    // ── Textures ──────────────────────────────────────────────────────────

    /**
     * Copie la zone (u, v, largeur, hauteur) d'une texture enregistrée, vue à la taille
     * {@code texWidth × texHeight}, en (x, y).
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int texWidth, int texHeight) {
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
        NativeImage img = tex == null ? null : tex.uploadedPixels();
        // A missing or pixel-less texture draws nothing here, whereas Minecraft's texture manager
        // loads unregistered textures and falls back to its missing-texture pattern.
        if (img == null || width <= 0 || height <= 0) return;
        BufferedImage src = img.toBufferedImage();
        double sx = img.getWidth() / (double) texWidth, sy = img.getHeight() / (double) texHeight;
        int dx0 = tx(x, y), dy0 = ty(x, y);
        int dx1 = tx(x + width, y + height), dy1 = ty(x + width, y + height);
        g.drawImage(src, dx0, dy0, dx1, dy1,
                (int) Math.round(u * sx), (int) Math.round(v * sy),
                (int) Math.round((u + width) * sx), (int) Math.round((v + height) * sy), null);
        blits++;
    }

    /** Libère le contexte java.awt (l'image reste valable). */
    public void flush() {
        // Disposing the AWT context means later drawing on this instance goes to a disposed
        // context, whereas Minecraft's flush only submits batched geometry and drawing can go on.
        g.dispose();
    }
}
