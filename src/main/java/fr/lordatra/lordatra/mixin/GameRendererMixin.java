package fr.lordatra.lordatra.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.lordatra.lordatra.client.lod.ViewBobCapture;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Capture le balancement (view bob) de chaque frame pour le rendu LOD.
 *
 * <p>La capture est remise \u00e0 z\u00e9ro en t\u00eate de {@code bobHurt}, puis on capte
 * ce que {@code bobView} a pos\u00e9 sur la PoseStack (ou rien, s'il n'est pas
 * appel\u00e9).</p>
 */
@Mixin(GameRenderer.class)
public class GameRendererMixin {

    /** {@code require=0} : un renommage n'effondre pas le chargement. */
    @Inject(method = "bobHurt", at = @At("HEAD"), require = 0)
    private void lordatra$resetViewBob(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        ViewBobCapture.clear();
    }

    @Inject(method = "bobView", at = @At("TAIL"), require = 0)
    private void lordatra$captureViewBob(PoseStack poseStack, float partialTick, CallbackInfo ci) {
        ViewBobCapture.set(poseStack.last().pose());
    }
}
