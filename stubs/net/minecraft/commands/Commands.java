// Stand-in de l'hôte : remplace net.minecraft.commands.Commands de Minecraft 1.21.1 (voir README).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Dispatcher des commandes du serveur ; sa construction inscrit {@code op} comme le jeu, puis poste {@link RegisterCommandsEvent}. */
public class Commands {

    private static final Logger LOGGER = LogManager.getLogger("Commands");

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        registerOp();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** {@code op <nom>} : le joueur connecté de ce nom devient opérateur du serveur. */
    private void registerOp() {
        // The target is read as one unquoted word and matched to a connected player's name,
        // whereas the game's op command takes a game-profile argument that also accepts selectors
        // and several targets.
        ArgumentType<String> playerName = StringReader::readUnquotedWord;
        dispatcher.register(literal("op").requires(s -> s.hasPermission(3))
            .then(argument("targets", playerName).executes(ctx -> {
                PlayerList players = ctx.getSource().getServer().getPlayerList();
                ServerPlayer player = players.getPlayerByName(ctx.getArgument("targets", String.class));
                if (player == null) {
                    ctx.getSource().sendFailure(Component.literal("Ce joueur n'existe pas"));
                    return 0;
                }
                // This stub makes no already-operator check, so naming a current operator still
                // reports success and returns 1, whereas the game's command fails because nothing
                // changed.
                players.op(player.getGameProfile());
                ctx.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                    + " est désormais opérateur du serveur"), true);
                return 1;
            })));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Exécute une saisie (le « / » initial est facultatif) ; les erreurs partent en retour d'échec. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        return performCommand(dispatcher.parse(input, source), input);
    }

    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()));
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Commande « {} » en échec", command, e);
            source.sendFailure(Component.literal("Une erreur inattendue s'est produite en exécutant la commande : "
                + e.getMessage()));
            return 0;
        }
    }
}
