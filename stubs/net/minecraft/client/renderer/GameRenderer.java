// Stand-in de l'hôte : remplace net.minecraft.client.renderer.GameRenderer de Minecraft 1.21.1 (voir README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.fml.loading.MixinWeaver;

/** Rendu du monde sans GPU : caméra, lightmap, shaders standards et balancement de vue. */
public class GameRenderer {

    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance POSITION_COLOR_LIGHTMAP =
            new ShaderInstance("position_color_lightmap", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP);
    private static final ShaderInstance POSITION_COLOR_TEX_LIGHTMAP =
            new ShaderInstance("position_color_tex_lightmap", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
    private static final ShaderInstance RENDERTYPE_CUTOUT = new ShaderInstance("rendertype_cutout", DefaultVertexFormat.BLOCK);
    private static final ShaderInstance RENDERTYPE_LINES = new ShaderInstance("rendertype_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL);

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private static final float HURT_TICKS = 10.0F;
    private float lastHealth = -1.0F;
    private long hurtAtTick = Long.MIN_VALUE / 2;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionColorLightmapShader() { return POSITION_COLOR_LIGHTMAP; }
    public static ShaderInstance getPositionColorTexLightmapShader() { return POSITION_COLOR_TEX_LIGHTMAP; }
    public static ShaderInstance getRendertypeCutoutShader() { return RENDERTYPE_CUTOUT; }
    public static ShaderInstance getRendertypeLinesShader() { return RENDERTYPE_LINES; }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** Secousse de dégâts : roulis bref (10 ticks) après une perte de points de vie du joueur. */
    public void bobHurt(PoseStack poseStack, float partialTick) {
        MixinWeaver.head(this, "bobHurt", new CallbackInfo("bobHurt", false), poseStack, partialTick);
        LocalPlayer p = minecraft.player;
        if (p == null) return;
        float health = p.getHealth();
        // This stub detects damage from a drop in health since the previous call and uses a fixed
        // 10-tick span with no hurt direction. In Minecraft the tilt comes from the entity's
        // hurtTime and hurtDuration, is turned by its hurt direction, is scaled by the damage tilt
        // option, and gets an extra roll while dying.
        if (lastHealth >= 0.0F && health < lastHealth) hurtAtTick = p.tickCount;
        lastHealth = health;
        float t = (p.tickCount - hurtAtTick) + partialTick;
        if (t < 0.0F || t >= HURT_TICKS) return;
        float k = 1.0F - t / HURT_TICKS;
        k = Mth.sin(k * k * k * k * (float) Math.PI);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-k * 14.0F));
    }

    /** Balancement de marche (même pendule que {@code HandBob} du mod). */
    public void bobView(PoseStack poseStack, float partialTick) {
        LocalPlayer p = minecraft.player;
        if (p == null) return;
        float d = p.walkDist - p.walkDistO;
        float f1 = -(p.walkDist + d * partialTick);
        float f2 = Mth.lerp(partialTick, p.oBob, p.bob);
        poseStack.translate(Mth.sin(f1 * (float) Math.PI) * f2 * 0.5F, -Math.abs(Mth.cos(f1 * (float) Math.PI) * f2), 0.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.sin(f1 * (float) Math.PI) * f2 * 3.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(Math.abs(Mth.cos(f1 * (float) Math.PI - 0.2F) * f2) * 5.0F));
        MixinWeaver.tail(this, "bobView", new CallbackInfo("bobView", false), poseStack, partialTick);
    }
}
