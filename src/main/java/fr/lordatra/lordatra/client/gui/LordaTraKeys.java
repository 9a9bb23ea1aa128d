package fr.lordatra.lordatra.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import fr.lordatra.lordatra.client.lod.LodMapSource;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * Raccourcis clavier d'LordaTra (catégorie LordaTra dans les contrôles) :
 * <ul>
 *   <li><b>M</b> — ouvre la carte LOD (en monde, sans autre écran ouvert).</li>
 *   <li><b>+</b> (pavé) — zoom « + » de la minimap ; <b>−</b> (pavé) —
 *       zoom « − ».</li>
 * </ul>
 * Toutes rebindables dans les contrôles.
 */
public final class LordaTraKeys {

    /** Catégorie des raccourcis dans les contrôles du jeu. */
    public static final String CATEGORY = "key.categories.lordatra";

    private LordaTraKeys() {}

    public static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.lordatra.open_map", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M, CATEGORY);

    /** Zoom « + » de la minimap (pavé +). */
    public static final KeyMapping MINIMAP_IN = new KeyMapping(
            "key.lordatra.minimap_zoom_in", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_KP_ADD, CATEGORY);

    /** Zoom « − » de la minimap (pavé −). */
    public static final KeyMapping MINIMAP_OUT = new KeyMapping(
            "key.lordatra.minimap_zoom_out", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_KP_SUBTRACT, CATEGORY);

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(LordaTraKeys::onRegisterKeys);
        NeoForge.EVENT_BUS.register(LordaTraKeys.class);
    }

    private static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MAP);
        event.register(MINIMAP_IN);
        event.register(MINIMAP_OUT);
    }

    /** Traite les appuis de touches accumulés depuis le dernier tick. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        try {
            // Zoom de la minimap, palier affiché dans la barre d'action.
            while (MINIMAP_IN.consumeClick()) announceZoom(1);
            while (MINIMAP_OUT.consumeClick()) announceZoom(-1);
            while (OPEN_MAP.consumeClick()) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player == null || mc.screen != null) return;
                mc.setScreen(new LodMapScreen(null));
            }
        } catch (Throwable ignored) {
            // Une erreur de raccourci ne doit jamais casser le tick client.
        }
    }

    private static void announceZoom(int dir) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;
            String label = LodMapSource.zoomMinimap(dir);
            mc.player.displayClientMessage(
                    Component.literal("§7Minimap : §f" + label), true);
        } catch (Throwable ignored) {
        }
    }
}
