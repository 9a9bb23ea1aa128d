// Stand-in de l'hôte : remplace com.mojang.brigadier.arguments.IntegerArgumentType de Brigadier (voir README).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Argument entier borné. */
public final class IntegerArgumentType implements ArgumentType<Integer> {

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < minimum) {
            reader.setCursor(start);
            // Brigadier throws its built-in integerTooLow and integerTooHigh exceptions; this stub
            // throws a plain French message instead.
            throw CommandSyntaxException.at(reader,
                "L'entier ne doit pas être inférieur à " + minimum + ", " + value + " trouvé");
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader,
                "L'entier ne doit pas être supérieur à " + maximum + ", " + value + " trouvé");
        }
        return value;
    }
}
