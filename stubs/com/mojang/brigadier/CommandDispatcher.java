// Stand-in de l'hôte : remplace com.mojang.brigadier.CommandDispatcher de Brigadier (voir README).
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** Arbre des commandes : enregistrement, analyse d'une saisie et exécution. */
public class CommandDispatcher<S> {

    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getException() != null) throw parse.getException();
            if (parse.getContext().getNodes().isEmpty()) {
                throw CommandSyntaxException.at(reader, "Commande inconnue ou incomplète, voir l'erreur ci-dessous");
            }
            throw CommandSyntaxException.at(reader, "Argument incorrect pour la commande");
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw CommandSyntaxException.at(reader, "Commande inconnue ou incomplète, voir l'erreur ci-dessous");
        }
        return command.run(parse.getContext());
    }

    /**
     * Descend l'arbre mot à mot : à chaque nœud, essaie ses enfants accessibles à la source (littéraux puis
     * arguments) ; un enfant redirigé continue l'analyse chez sa cible. S'arrête au premier mot non reconnu.
     */
    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        List<CommandNode<S>> nodes = new ArrayList<>();
        CommandNode<S> current = root;
        CommandSyntaxException error = null;

        while (reader.canRead()) {
            int start = reader.getCursor();
            CommandNode<S> matched = null;
            Object value = null;
            error = null;
            // The first child that reads wins, with no backtracking. Brigadier instead parses down
            // every relevant child and keeps the path that reads furthest.
            for (CommandNode<S> child : current.getOrderedChildren()) {
                if (!child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                        throw CommandSyntaxException.at(reader, "Espace attendu pour terminer un argument");
                    }
                    matched = child;
                    break;
                } catch (CommandSyntaxException e) {
                    if (child instanceof ArgumentCommandNode) error = e;
                }
            }
            if (matched == null) {
                reader.setCursor(start);
                break;
            }
            nodes.add(matched);
            if (matched instanceof ArgumentCommandNode) arguments.put(matched.getName(), value);
            current = matched;
            if (!reader.canRead()) break;
            if (!reader.canRead(2)) {
                error = CommandSyntaxException.at(reader, "Argument attendu après l'espace");
                break;
            }
            reader.skip();
            // The redirect's modifier is never applied, so the source stays the same. Brigadier
            // runs that modifier on the redirected context at execution.
            if (matched.getRedirect() != null) current = matched.getRedirect();
        }

        Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).getCommand();
        CommandContext<S> context = new CommandContext<>(source, input, arguments, nodes, command);
        return new ParseResults<>(context, reader, error);
    }
}
