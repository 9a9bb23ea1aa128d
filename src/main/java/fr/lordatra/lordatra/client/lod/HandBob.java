package fr.lordatra.lordatra.client.lod;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Balancement des bras en first person, calqué sur le bob vanilla
 * (walkDist/bob), réduit par [AMPLITUDE]. Inactif si l'option Bob View est ON :
 * vanilla porte déjà l'animation.
 */
public final class HandBob {
    private HandBob() {}

    /** Kill-switch du hand-bob. Lu à chaque frame par {@link #apply}. */
    public static volatile boolean ENABLED = true;

    /** Réduction d'amplitude appliquée au bob vanilla. */
    public static volatile float AMPLITUDE = 0.7f;

    /** Applique le balancement au pose stack de rendu du bras. */
    public static void apply(PoseStack pose, Player player, float partialTick) {
        if (!ENABLED || pose == null || player == null) return;
        // A throw after translate leaves the transforms already applied on the pose.
        try {
            Minecraft mc = Minecraft.getInstance();
            // avec BOB VIEW ON : vanilla applique déjà l'animation. On ne DOUBLE pas.
            if (mc.options.bobView().get()) return;

            float d = player.walkDist - player.walkDistO;
            // The phase extends walkDist by this partial tick's share of the last tick's step, so
            // the swing stays smooth between ticks.
            float walkPhase = -(player.walkDist + d * partialTick);
            float bobAmount = Mth.lerp(partialTick, player.oBob, player.bob) * AMPLITUDE;
            // Returns before any transform, so a still player leaves the pose untouched. AMPLITUDE
            // 0.7 keeps 70% of the vanilla bob.
            if (bobAmount <= 0.0001f) return; // immobile → bras fixes

            // balancier latéral (X) + remontée (Y), même pendule que le bob vanilla.
            pose.translate(
                Mth.sin(walkPhase * (float) Math.PI) * bobAmount * 0.5F,
                -Math.abs(Mth.cos(walkPhase * (float) Math.PI) * bobAmount),
                0.0F
            );
            // roulis + tangage
            pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(walkPhase * (float) Math.PI) * bobAmount * 3.0F));
            // abs keeps the pitch one-sided, and the 0.2 offset shifts it slightly out of phase
            // with the sway.
            pose.mulPose(Axis.XP.rotationDegrees(Math.abs(Mth.cos(walkPhase * (float) Math.PI - 0.2F) * bobAmount) * 5.0F));
        } catch (Throwable ignored) {
            // jamais fatal au rendu
        }
    }
}
