// Stand-in de l'hôte : remplace com.mojang.brigadier.tree.LiteralCommandNode de Brigadier (voir README).
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Nœud qui attend un mot exact. */
public class LiteralCommandNode<S> extends CommandNode<S> {

    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brigadier matches the literal's characters, then a space or the end; this stub compares
        // a read word.
        String word = reader.readUnquotedWord();
        if (!word.equals(literal)) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "« " + literal + " » attendu");
        }
        return literal;
    }
}
