/*
 * Builds the mod's main options screen, a centred column of button rows plus two sliders, all
 * reading from and writing to the config object returned by LordaTraConfig.get(). Every row
 * position comes from sectionY, so init and render agree on where buttons and section labels sit.
 * Toggle and cycle buttons change the config and then call rebuildWidgets, which re-runs init so
 * every label is rebuilt from the new state. Both sliders push values live while dragging and call
 * the config's plain setter on release. Two buttons open sub-screens with this screen as parent,
 * and the close button returns to the screen this one was opened from.
 */
package fr.lordatra.lordatra.client.gui;

import fr.lordatra.lordatra.client.LordaTraConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

public class LordaTraOptionsScreen extends Screen {

    /**
     * Screen shown again when the close button is pressed; sub-screens also receive this screen so
     * they can come back here.
     */
    private final Screen parent;
    /**
     * Read once in the constructor and drawn bottom-right on every frame.
     */
    private final String modVersion;

    // ── Layout constants ─────────────────────────────────────────────────────
    //
    // Toutes les positions de rangées sont calculées depuis ces paramètres.
    // Pour ajouter/retirer un bouton : modifier TOTAL_ROWS et passer les
    // index correspondants à sectionY().

    private static final int BTN_H     = 18;
    private static final int GAP       =  4;
    /**
     * Three buttons plus two gaps fill 308 px: (308 - 8) / 3 = 100 px each, matching the totalW
     * used by the pair and slider rows.
     */
    private static final int TRIO_W    = (308 - 2 * GAP) / 3; // 100
    private static final int LABEL_H   = 12;
    /**
     * One row is a button, a label line and two gaps: 18 + 8 + 12 = 38 px, so row n starts 38 px
     * below row n - 1.
     */
    private static final int ROW_GAP   = BTN_H + 2 * GAP + LABEL_H; // 38

    // Rangées (index) : 0 Affichage · 1 LOD · 2 FPS/RD/Minimap · 3 Shape/Side
    //                   4 Slider · 5 Carte/Options · 6 Fog · 7 Footer
    private static final int TOTAL_ROWS = 9;

    // ── Calcul de position ───────────────────────────────────────────────────

    /**
     * Position Y des boutons de la rangée {@code index}, le bloc de rangées
     * étant centré verticalement.
     */
    private int sectionY(int index) {
        // Example with height 480: blockH = 9 * 38 = 342, top = 240 - 171 + 12 = 81, so row 2 sits
        // at 81 + 76 = 157. Rows stay centred for any screen height, but a short screen can push
        // the first rows above 0.
        int blockH = TOTAL_ROWS * ROW_GAP;
        int top    = (height / 2) - blockH / 2 + LABEL_H;
        return top + index * ROW_GAP;
    }

    /** Position Y du bouton "Fermer" (rangée footer). */
    private int closeRowY() {
        // TOTAL_ROWS - 2 is row index 7, the footer; the extra 6 px separates the close button
        // from the fog slider's help area.
        return sectionY(TOTAL_ROWS - 2) + 6;
    }

    // ── Menu unifié, hub vers les sous-pages ────────────────────────────────

    public LordaTraOptionsScreen(Screen parent) {
        super(Component.literal("§b§lLordaTra §r§7Options"));
        this.parent = parent;
        // Falls back to "v?" when no mod container with that id is found, so the version string is
        // never null.
        this.modVersion = ModList.get().getModContainerById("lordatra")
            .map(c -> "v" + c.getModInfo().getVersion().toString())
            .orElse("v?");
    }

    @Override
    protected void init() {
        LordaTraConfig cfg = LordaTraConfig.get();

        int cx     = width / 2;
        // Left edge of a 308 px block centred on cx (cx - 154); the trio, pair and full-width
        // slider rows all start here.
        int trioStart = cx - (3 * TRIO_W + 2 * GAP) / 2;

        // ── Rangée 0 : Mode d'affichage ──────────────────────────────────────
        int yDisp = sectionY(0);
        // Exactly one mode shows the check mark because each label compares against the current
        // mode; clicking sets the mode and rebuilds so the marks move.
        addTrio(trioStart, yDisp,
            checkLabel("§d📺Stream", "", cfg.getDisplayMode() == LordaTraConfig.DisplayMode.STREAMER),
            () -> { cfg.setDisplayMode(LordaTraConfig.DisplayMode.STREAMER); rebuildWidgets(); },

            checkLabel("§e🔧Dev", "", cfg.getDisplayMode() == LordaTraConfig.DisplayMode.DEV),
            () -> { cfg.setDisplayMode(LordaTraConfig.DisplayMode.DEV);      rebuildWidgets(); },

            checkLabel("§7👁Discret", "", cfg.getDisplayMode() == LordaTraConfig.DisplayMode.DISCRET),
            () -> { cfg.setDisplayMode(LordaTraConfig.DisplayMode.DISCRET);  rebuildWidgets(); }
        );

        // ── Rangée 1 : LOD + Voxel ───────────────────────────────────────────
        int yLod  = sectionY(1);
        int totalW = 308;
        // Two halves of the 308 px row: (308 - 4) / 2 = 152 px, the second starting 156 px right
        // of trioStart.
        int pairW  = (totalW - GAP) / 2;
        addRenderableWidget(Button.builder(toggleLabel("LOD", cfg.isLodEnabled()), b -> {
            cfg.setLodEnabled(!cfg.isLodEnabled());
            rebuildWidgets();
        }).bounds(trioStart, yLod, pairW, BTN_H).build());
        addRenderableWidget(Button.builder(toggleLabel("Voxel", cfg.isLodTextured()), b -> {
            cfg.setLodTextured(!cfg.isLodTextured());
            rebuildWidgets();
        }).bounds(trioStart + pairW + GAP, yLod, pairW, BTN_H).build());

        // ── Rangée 2 : FPS · RenderDist auto · Minimap (tiers) ──────────────
        addRenderableWidget(Button.builder(
            Component.literal("FPS : " + fpsModeLabel(cfg.getFpsOverlay())),
            b -> { cfg.cycleFpsOverlay(); rebuildWidgets(); }
        ).bounds(trioStart, sectionY(2), TRIO_W, BTN_H).build());
        // Same three-column arithmetic as addTrio, written out inline for row 2.
        addRenderableWidget(Button.builder(
            toggleLabel("RD auto", cfg.isAutoRenderDistance()),
            b -> { cfg.setAutoRenderDistance(!cfg.isAutoRenderDistance()); rebuildWidgets(); }
        ).bounds(trioStart + TRIO_W + GAP, sectionY(2), TRIO_W, BTN_H).build());
        addRenderableWidget(Button.builder(
            toggleLabel("Minimap", cfg.isMinimap()),
            b -> { cfg.setMinimap(!cfg.isMinimap()); rebuildWidgets(); }
        ).bounds(trioStart + 2 * (TRIO_W + GAP), sectionY(2), TRIO_W, BTN_H).build());

        // ── Rangée 3 : Forme + Position de la minimap (moitiés) ─────────────
        addRenderableWidget(Button.builder(
            Component.literal("§7Forme : §f" + shapeLabel(cfg.getMinimapShape())),
            b -> { cfg.cycleMinimapShape(); rebuildWidgets(); }
        ).bounds(cx - 155, sectionY(3), 150, BTN_H).build());
        // Any side other than GAUCHE is labelled as the right side.
        addRenderableWidget(Button.builder(
            Component.literal("§7Position : §f" + (cfg.getMinimapSide() == LordaTraConfig.MinimapSide.GAUCHE ? "à gauche" : "à droite")),
            b -> { cfg.cycleMinimapSide(); rebuildWidgets(); }
        ).bounds(cx + 5, sectionY(3), 150, BTN_H).build());

        // ── Rangée 4 : Slider distance LOD ───────────────────────────────────
        int yDist = sectionY(4);
        // Spans the full 308 px row; its help line is drawn below the button, inside the row's
        // label space.
        addRenderableWidget(new LodDistanceSlider(trioStart, yDist, totalW, BTN_H, cfg));

        // ── Rangée 5 : Carte LOD + Options avancées (moitiés) ────────────────
        addRenderableWidget(Button.builder(
            Component.literal("§b🗺 Carte §7(M)"),
            b -> minecraft.setScreen(new LodMapScreen(this))
        ).bounds(cx - 155, sectionY(5), 150, BTN_H).build());
        // Passing this lets the advanced screen return here instead of to the original parent.
        addRenderableWidget(Button.builder(
            Component.literal("§7⚙ Options avancées"),
            b -> minecraft.setScreen(new LordaTraAdvancedScreen(this))
        ).bounds(cx + 5, sectionY(5), 150, BTN_H).build());

        // ── Rangée 6 : Portée brume LOD ──────────────────────────────────────
        addRenderableWidget(new FogStartSlider(trioStart, sectionY(6), totalW, BTN_H, cfg));

        // ── Rangée 7 : Fermer ────────────────────────────────────────────────
        addRenderableWidget(Button.builder(
            Component.literal("Fermer"),
            b -> minecraft.setScreen(parent)
        ).bounds(cx - 75, closeRowY(), 150, 20).build());
    }

    /**
     * Any shape other than ROND or RECTANGLE, including values added to the enum later, is shown
     * as square.
     */
    private static String shapeLabel(LordaTraConfig.MinimapShape s) {
        switch (s) {
            case ROND:
                return "ronde";
            case RECTANGLE:
                return "rectangle";
            default:
                return "carrée";
        }
    }

    /** Ajoute 3 boutons côte à côte. */
    private void addTrio(int startX, int y,
                         Component l1, Runnable a1,
                         Component l2, Runnable a2,
                         Component l3, Runnable a3) {
        // Column x positions are startX, startX + 104 and startX + 208 with the default widths.
        addRenderableWidget(Button.builder(l1, b -> a1.run()).bounds(startX, y, TRIO_W, BTN_H).build());
        addRenderableWidget(Button.builder(l2, b -> a2.run()).bounds(startX + TRIO_W + GAP, y, TRIO_W, BTN_H).build());
        addRenderableWidget(Button.builder(l3, b -> a3.run()).bounds(startX + 2 * (TRIO_W + GAP), y, TRIO_W, BTN_H).build());
    }

    // ── Rendu ────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float delta) {
        // Widgets are drawn first, so the title and section labels below are painted over the
        // background but never under buttons.
        super.render(gfx, mouseX, mouseY, delta);

        int cx = width / 2;

        // Titre en haut (au-dessus du premier label de section)
        int titleY = sectionY(0) - LABEL_H - 16;
        // Title sits 16 px above where the row 0 section label starts, keeping it clear of that
        // label.
        gfx.drawCenteredString(font, title, cx, titleY, 0xFFFFFF);

        // Labels de section
        sectionLabel(gfx, cx, sectionY(0), "§d— Affichage —");
        // Only rows 0 and 1 get a section heading; the remaining rows rely on their button text.
        sectionLabel(gfx, cx, sectionY(1), "§a— LOD —");

        // Version en bas à droite
        gfx.drawString(font, modVersion, width - 4 - font.width(modVersion), height - 12, 0x777777, false);
    }

    /** Dessine un label au-dessus du bouton commençant à {@code rowBtnY}. */
    private void sectionLabel(GuiGraphics gfx, int cx, int rowBtnY, String text) {
        // One pixel higher than a full label line, leaving a 1 px gap above the button.
        int labelY = rowBtnY - LABEL_H - 1;
        gfx.drawCenteredString(font, Component.literal(text), cx, labelY, 0xD8D8D8);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static Component checkLabel(String name, String sub, boolean active) {
        String mark = active ? "§a✔ " : "§8• ";
        // An empty sub adds nothing; every call in this screen passes an empty string.
        String s    = sub.isEmpty() ? "" : " §8" + sub;
        return Component.literal(mark + name + s);
    }

    private static String fpsModeLabel(int mode) {
        // Mode 0 and any unknown value both read as hidden, so an out-of-range config value still
        // gets a label.
        return switch (mode) {
            case 0 -> "§8Masqué";
            case 1 -> "§aSimple";
            case 2 -> "§aDétaillé";
            default -> "§8Masqué";
        };
    }

    private static Component toggleLabel(String name, boolean on) {
        return on
            ? Component.literal("§a✔ §f" + name)
            : Component.literal("§8✘ " + name);
    }

    private static final class LodDistanceSlider extends AbstractSliderButton {
        private final LordaTraConfig cfg;

        /**
         * Slider fraction 0 maps to MIN and 1 to MAX; every pixel and value conversion below uses
         * this range.
         */
        private static final int MIN = LordaTraConfig.VIEW_DIST_MIN;
        private static final int MAX = LordaTraConfig.VIEW_DIST_MAX;

        // Palette barre
        private static final int COL_BG       = 0xFF101012;
        private static final int COL_VANILLA  = 0xFF3A6EA5;
        private static final int COL_FILL     = 0xFF3FA34D;
        private static final int COL_RECO     = 0xC04FC3F7;
        private static final int COL_BORDER   = 0xFF000000;
        private static final int COL_KNOB     = 0xFFD0D0D0;

        LodDistanceSlider(int x, int y, int w, int h, LordaTraConfig cfg) {
            super(x, y, w, h, Component.empty(),
                (cfg.getLodViewDistance() - MIN) / (double)(MAX - MIN));
            this.cfg = cfg;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Shows the snapped value from current(), not the raw slider position.
            setMessage(Component.literal("§fDistance LOD : §a" + current() + " §7chunks"));
        }

        private int recommendedRenderDist(int lod) {
            // Lower LOD distances allow a higher suggested vanilla render distance; any LOD above
            // 256 gets 7.
            if (lod <= 16)  return 10;
            if (lod <= 32)  return 9;
            if (lod <= 64)  return 8;
            if (lod <= 256) return 8;  // <= 256
            return 7;                  // > 256
        }

        /** Render distance effective de vanilla (chunks). -1 si inaccessible. */
        private int currentRenderDist() {
            // Any failure yields -1, which hides the vanilla segment and the current-distance text
            // in renderWidget.
            try {
                return Minecraft.getInstance().options.getEffectiveRenderDistance();
            } catch (Throwable ignored) {
                return -1;
            }
        }

        @Override
        protected void applyValue() {
            // Called while dragging with the snapped value; the persistent setter is left to
            // onRelease.
            cfg.setLodViewDistanceLive(current());
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            cfg.setLodViewDistance(current());
        }

        private int current() {
            int raw = (int)Math.round(MIN + value * (MAX - MIN));
            // Rounds then snaps down to a multiple of 16: a raw 47 becomes 32 and 63 becomes 48,
            // then the result is clamped back into MIN..MAX.
            return Math.max(MIN, Math.min(MAX, (raw / 16) * 16));
        }

        private int pxFor(int chunks, int innerW) {
            int c = Math.max(MIN, Math.min(MAX, chunks));
            // Clamps first so out-of-range inputs land on an edge, then maps linearly; a value
            // halfway between MIN and MAX gives innerW / 2.
            return (int)Math.round(((c - MIN) / (double)(MAX - MIN)) * innerW);
        }

        @Override
        public void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partial) {
            int x0 = getX();
            int y0 = getY();
            int x1 = getX() + getWidth();
            int y1 = getY() + getHeight();

            // Bordure + fond
            gfx.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, COL_BORDER);
            gfx.fill(x0, y0, x1, y1, COL_BG);

            int innerW = getWidth();
            int lod    = current();
            int rd     = currentRenderDist();
            int reco   = recommendedRenderDist(lod);

            int lodPx       = pxFor(lod, innerW);
            // Uses min(rd, lod) and clamps to lodPx, so the blue segment never passes the green
            // one; an unreadable render distance leaves it empty.
            int vanillaPx   = (rd < 0) ? 0 : Math.max(0, Math.min(lodPx, pxFor(Math.min(rd, lod), innerW)));

            // Segment vanilla (render distance actuelle)
            if (vanillaPx > 0) gfx.fill(x0, y0, x0 + vanillaPx, y1, COL_VANILLA);
            // Segment "gain LOD"
            if (lodPx > vanillaPx) gfx.fill(x0 + vanillaPx, y0, x0 + lodPx, y1, COL_FILL);

            // Trait vertical pour la RD conseillée du LOD courant
            int recoPx = pxFor(reco, innerW);
            // A 2 px line centred on the recommended distance; recommendations below MIN are drawn
            // at the left edge because pxFor clamps them.
            gfx.fill(x0 + recoPx - 1, y0, x0 + recoPx + 1, y1, COL_RECO);

            // Knob (position réelle de la valeur LOD courante)
            int knobX = x0 + Math.max(0, Math.min(innerW - 4, lodPx - 2));
            gfx.fill(knobX, y0 - 1, knobX + 4, y1 + 1, COL_KNOB);

            // Label centré
            Minecraft mc = Minecraft.getInstance();
            // Vertical offset assumes an 8 px font height to centre the text in the bar.
            gfx.drawCenteredString(mc.font, getMessage(), x0 + getWidth() / 2,
                y0 + (getHeight() - 8) / 2, 0xFFFFFF);

            // Ligne d'aide sous le slider : RD conseillée pour la valeur LOD courante + RD actuelle
            String rdStr  = (rd >= 0) ? ("  §8(actuel §7" + rd + "§8)") : "";
            // Drawn 3 px below the bar, so it depends on the row layout leaving room under the
            // slider.
            Component recoLine = Component.literal("§7RD conseillée : §b" + reco + rdStr);
            gfx.drawCenteredString(mc.font, recoLine, x0 + getWidth() / 2, y1 + 3, 0xB0B0B0);
        }
    }

    /**
     * Slider "portée avant brume" : pourcentage de l'horizon (5 à 95 %) avant le
     * début de la brume. Appliqué en direct pendant le glissement, enregistré au
     * relâchement.
     */
    private static final class FogStartSlider extends AbstractSliderButton {
        private final LordaTraConfig cfg;

        private static final int MIN = LordaTraConfig.FOG_START_MIN;
        private static final int MAX = LordaTraConfig.FOG_START_MAX;

        FogStartSlider(int x, int y, int w, int h, LordaTraConfig cfg) {
            super(x, y, w, h, Component.empty(),
                (cfg.getFogStartPercent() - MIN) / (double)(MAX - MIN));
            this.cfg = cfg;
            updateMessage();
        }

        private int current() {
            // Unlike the LOD slider there is no snapping, so every whole percent between MIN and
            // MAX can be chosen.
            return MIN + (int)Math.round(value * (MAX - MIN));
        }

        @Override
        protected void updateMessage() {
            int v = current();
            // Thresholds are inclusive: 25 reads as close fog, 30 as marked fog, 70 as balanced
            // and 71 as almost none.
            String hint = v <= 25 ? "§7brume proche, horizon court"
                        : v <= 45 ? "§7brume marquée"
                        : v <= 70 ? "§7équilibré"
                        : "§7presque aucune brume";
            setMessage(Component.literal("§fPortée avant brume : §a" + v + " %§f de l'horizon  " + hint));
        }

        @Override
        protected void applyValue() {
            // Live update during the drag; the persistent setter runs on release.
            cfg.setFogStartPercentLive(current());
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            cfg.setFogStartPercent(current());
            // Calls the base release handler after saving the value.
            super.onRelease(mouseX, mouseY);
        }
    }
}
