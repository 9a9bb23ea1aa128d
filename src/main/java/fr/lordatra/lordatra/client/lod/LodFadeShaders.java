package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.lordatra.lordatra.LordaTra;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Shaders « core » du LOD voxel ({@code assets/lordatra/shaders/core/}).
 *
 * <p>Ils dessinent le terrain lointain comme {@code position_color}, avec en plus un FONDU
 * tramé par dessin (uniforme {@code LodFade}, 1 = tout, 0 = rien) : quand un vrai chunk se
 * charge, la tuile LOD qu'il remplace s'efface en quelques centaines de millisecondes au lieu
 * de disparaître d'un coup (et réapparaît de même quand il se décharge).</p>
 * <ul>
 *   <li>{@code lod_voxel} — sommets position + couleur (ombrage cuit dans la couleur) ;</li>
 *   <li>{@code lod_voxel_normals} — position + couleur + normale (« Normales Iris ») :
 *       l'ombrage vient des normales, que les shaderpacks savent éclairer.</li>
 * </ul>
 * <p>Tant qu'un shader n'est pas chargé, son accesseur renvoie {@code null} et le renderer
 * retombe sur {@code position_color} de Minecraft, sans fondu.</p>
 */
public final class LodFadeShaders {

    private LodFadeShaders() {}

    private static volatile ShaderInstance voxel = null;
    private static volatile ShaderInstance voxelNormals = null;

    /** Inscrit le chargement des shaders sur le bus du mod (côté client seulement). */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(RegisterShadersEvent.class, LodFadeShaders::onRegisterShaders);
    }

    private static void onRegisterShaders(RegisterShadersEvent event) {
        load(event, "lod_voxel", DefaultVertexFormat.POSITION_COLOR, s -> voxel = s);
        load(event, "lod_voxel_normals", DefaultVertexFormat.POSITION_COLOR_NORMAL, s -> voxelNormals = s);
    }

    private static void load(RegisterShadersEvent event, String name, VertexFormat format,
                             Consumer<ShaderInstance> onLoaded) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(LordaTra.MOD_ID, name);
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), id, format), s -> {
                onLoaded.accept(s);
                LordaTra.LOGGER.info("[LordaTra/Shaders] Shader LOD « {} » chargé.", id);
            });
        } catch (Throwable t) {
            // Sans ce shader, le LOD reste dessiné avec position_color (sans fondu).
            LordaTra.LOGGER.warn("[LordaTra/Shaders] Shader LOD « {} » non chargé : {} — repli sur position_color.",
                    id, t.toString());
        }
    }

    /** Shader position + couleur avec fondu, ou null s'il n'est pas chargé. */
    static ShaderInstance voxel() {
        return voxel;
    }

    /** Shader position + couleur + normale avec fondu, ou null s'il n'est pas chargé. */
    static ShaderInstance voxelNormals() {
        return voxelNormals;
    }

    /** Vrai si {@code shader} est l'un des shaders du LOD (ceux qui ont les uniformes de fondu). */
    static boolean isOwn(ShaderInstance shader) {
        return shader != null && (shader == voxel || shader == voxelNormals);
    }

    /** Pose la visibilité (0..1) du prochain dessin. Sans effet sur un shader qui n'est pas à nous. */
    static void setFade(ShaderInstance shader, float visibility) {
        if (!isOwn(shader)) return;
        shader.safeGetUniform("LodFade").set(Math.max(0.0F, Math.min(1.0F, visibility)));
    }

    /** Envoie au programme déjà appliqué les uniformes qui changent à chaque dessin. */
    static void uploadPerDraw(ShaderInstance shader) {
        if (!isOwn(shader)) return;
        shader.safeGetUniform("LodFade").upload();
    }
}
