// Stand-in de l'hôte : remplace net.minecraft.commands.CommandSource de Minecraft 1.21.1 (voir README).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Destinataire des retours d'une commande (console, joueur...). */
public interface CommandSource {

    /** Ne reçoit rien. */
    ;

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }

    default boolean shouldInformAdmins() {
        return true;
    }
}
