// Stand-in de l'hôte : remplace net.minecraft.commands.CommandSourceStack de Minecraft 1.21.1 (voir README).
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Qui exécute une commande : sortie des retours, niveau de permission, serveur et entité éventuelle. */
public class CommandSourceStack {

    private static final Logger LOGGER = LogManager.getLogger("Commands");

    private final CommandSource source;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final String textName;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, MinecraftServer server, int permissionLevel, String textName,
                              Entity entity) {
        this.source = source;
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.entity = entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Retour de réussite ; {@code broadcastToAdmins} le consigne aussi au journal du serveur si l'auteur est une entité. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        boolean toSource = source.acceptsSuccess();
        boolean toLog = broadcastToAdmins && entity != null && source.shouldInformAdmins();
        if (!toSource && !toLog) return;
        Component text = message.get();
        if (toSource) source.sendSystemMessage(text);
        if (toLog) LOGGER.info("[{}: {}]", textName, text.getString());
    }

    /** Retour d'échec, en rouge. */
    public void sendFailure(Component message) {
        if (source.acceptsFailure()) {
            source.sendSystemMessage(Component.literal("§c" + message.getString()));
        }
    }
}
