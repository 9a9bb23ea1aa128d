package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.ShaderInstance;

/**
 * Programme de la PEINTURE (ancien LOD, {@link LodMeshManager}).
 *
 * <p>Éclairée ({@link #ENABLED}) : les sommets portent une coordonnée de lightmap (ciel 15,
 * bloc 0) et passent par {@code position_color_lightmap} — sous shaderpack, le programme
 * éclairé {@code gbuffers_textured_lit} — : la lightmap du jeu assombrit le lointain la nuit
 * comme le vrai terrain. Sans effet sous les packs qui remplacent la lightmap.</p>
 * <p>Coupée : {@code position_color}, le lointain reste en plein jour.</p>
 *
 * <p>Le format de sommets dépend du mode : basculer {@link #ENABLED} reconstruit tous les
 * maillages de la peinture ({@link LodMeshManager} compare à chaque frame).</p>
 */
public final class LodLightPass {

    private LodLightPass() {}

    /** Peinture éclairée par la lightmap du jeu. */
    public static volatile boolean ENABLED = true;

    /** Lumière posée sur chaque sommet éclairé : plein ciel, aucune lumière de bloc. */
    static final int SKY_LIGHT = LightTexture.pack(0, 15);

    /** Format de sommets des maillages de la peinture pour le mode courant. */
    static VertexFormat format() {
        return ENABLED ? DefaultVertexFormat.POSITION_COLOR_LIGHTMAP : DefaultVertexFormat.POSITION_COLOR;
    }

    /** Shader de la peinture pour le mode courant ; null = frame sautée (shader pas prêt). */
    public static ShaderInstance shader() {
        return ENABLED ? GameRenderer.getPositionColorLightmapShader() : GameRenderer.getPositionColorShader();
    }

    /** Lie la lightmap en mode éclairé, la délie sinon. */
    public static void bindTexture() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameRenderer == null) return;
        if (ENABLED) mc.gameRenderer.lightTexture().turnOnLightLayer();
        else mc.gameRenderer.lightTexture().turnOffLightLayer();
    }
}
