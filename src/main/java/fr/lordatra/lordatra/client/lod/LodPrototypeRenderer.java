package fr.lordatra.lordatra.client.lod;

import fr.lordatra.lordatra.client.LordaTraConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Point d'entrée du rendu LOD distant : repousse le brouillard du terrain et dessine les meshes LOD
 * (via {@link LodMeshManager}) après les blocs cutout. Drapeau {@link #ENABLED} pour le couper.
 */
public final class LodPrototypeRenderer {

    private LodPrototypeRenderer() {}

    /** Interrupteur global du rendu LOD. */
    public static volatile boolean ENABLED = true;

    public static void register() {
        NeoForge.EVENT_BUS.register(LodPrototypeRenderer.class);
        LodMeshManager.register();
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!ENABLED) return;
        if (!LordaTraConfig.get().isLodEnabled()) return;
        if (LodMeshManager.lodBlockedInCurrentDim(Minecraft.getInstance())) return;
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        event.setNearPlaneDistance(2048.0F);
        event.setFarPlaneDistance(4096.0F);
        event.setCanceled(true); // remplace le brouillard vanilla
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (!ENABLED) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) return;
        if (!LordaTraConfig.get().isLodEnabled()) return;
        if (LodMeshManager.lodBlockedByShaderpack()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        LodFog.push();
        try {
            LodMeshManager.onFrame(event, mc);
        } finally {
            LodFog.pop();
        }
    }
}
