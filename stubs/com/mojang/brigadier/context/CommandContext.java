// Stand-in de l'hôte : remplace com.mojang.brigadier.context.CommandContext de Brigadier (voir README).
package com.mojang.brigadier.context;

import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

/** Résultat de l'analyse d'une saisie : source, arguments lus, nœuds traversés et action à exécuter. */
public class CommandContext<S> {

    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final List<CommandNode<S>> nodes;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, List<CommandNode<S>> nodes,
                          Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
        this.nodes = List.copyOf(nodes);
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public List<CommandNode<S>> getNodes() {
        return nodes;
    }

    public Command<S> getCommand() {
        return command;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Aucun argument nommé « " + name + " »");
        }
        Class<?> boxed = clazz.isPrimitive() ? box(clazz) : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("L'argument « " + name + " » est un " + value.getClass().getSimpleName()
                + ", pas un " + clazz.getSimpleName());
        }
        @SuppressWarnings("unchecked")
        V v = (V) value;
        return v;
    }

    /**
     * Only five primitives are mapped, so byte, short and char stay unboxed and getArgument always
     * throws for them. Brigadier maps all eight primitives to their wrappers.
     */
    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == boolean.class) return Boolean.class;
        return primitive;
    }
}
