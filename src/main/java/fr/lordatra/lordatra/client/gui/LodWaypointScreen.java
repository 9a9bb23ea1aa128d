/*
 * Asks for a name for a new waypoint at fixed world X/Z coordinates, which the constructor stores
 * together with the screen to return to. Confirming with the button or Enter passes the trimmed
 * name to LodWaypoints.add and then returns to the parent screen, while the cancel button just
 * returns.
 */
package fr.lordatra.lordatra.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Petite fenêtre modale demandant un nom pour un nouveau point de repère, avant
 * de le poser sur les coordonnées visées. Validation par bouton ou Entrée,
 * Échap pour annuler.
 */
public class LodWaypointScreen extends Screen {

    private final Screen parent;
    private final int wx, wz;
    private EditBox nameBox;

    public LodWaypointScreen(Screen parent, int worldX, int worldZ) {
        super(Component.literal("§b§lLordaTra §r§7— Nouveau point de repère"));
        this.parent = parent;
        this.wx = worldX;
        this.wz = worldZ;
    }

    @Override
    protected void init() {
        int cx = width / 2, cy = height / 2;
        // The box and the two buttons share one 200-pixel column centred on screen: with a width
        // of 400, the box spans 100–300 and the buttons span 100–196 and 204–300.
        nameBox = new EditBox(font, cx - 100, cy - 10, 200, 20, Component.literal("Nom du repère"));
        nameBox.setMaxLength(48);
        nameBox.setValue("");
        addRenderableWidget(nameBox);
        setInitialFocus(nameBox);
        addRenderableWidget(Button.builder(Component.literal("§aPoser"), b -> confirm())
                .bounds(cx - 100, cy + 18, 96, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Annuler"), b -> onClose())
                .bounds(cx + 4, cy + 18, 96, 20).build());
    }

    private void confirm() {
        // A blank name reaches add as an empty string, since nothing is checked here.
        LodWaypoints.add(wx, wz, nameBox.getValue().trim());
        onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Entrée/KPEnter valident ; le reste suit le traitement normal de l'écran
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Returning true stops Enter from also reaching the focused widget.
            confirm();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderBackground(g, mouseX, mouseY, partial);
        // The coordinates line sits 34 pixels above centre, just above the box at cy - 10.
        g.drawCenteredString(font, "§fPoint de repère à §aX " + wx + "  §aZ " + wz, width / 2, height / 2 - 34, 0xFFFFFF);
        super.render(g, mouseX, mouseY, partial);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game is not paused while the name is being typed.
        return false;
    }
}
