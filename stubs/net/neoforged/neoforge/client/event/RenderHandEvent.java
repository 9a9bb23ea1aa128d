// Stand-in de l'hôte : remplace net.neoforged.neoforge.client.event.RenderHandEvent de NeoForge 21.1 (voir README).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.neoforged.bus.api.Event;

/** Rendu du bras en première personne, posté à chaque image avant de dessiner la main. */
public class RenderHandEvent extends Event {

    private final PoseStack poseStack;
    private final float partialTick;

    public RenderHandEvent(PoseStack poseStack, float partialTick) {
        this.poseStack = poseStack;
        this.partialTick = partialTick;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public float getPartialTick() {
        return partialTick;
    }
}
