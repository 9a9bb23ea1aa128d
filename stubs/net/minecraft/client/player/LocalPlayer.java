// Stand-in de l'hôte : remplace net.minecraft.client.player.LocalPlayer de Minecraft 1.21.1 (voir README).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** Le joueur du client ; les messages reçus s'affichent aussi sur la console du client. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        // Unlike Minecraft, this also prints to standard output, minus § codes.
        System.out.println((actionBar ? "[barre] " : "[chat] ") + message.getString().replaceAll("§.", ""));
    }
}
