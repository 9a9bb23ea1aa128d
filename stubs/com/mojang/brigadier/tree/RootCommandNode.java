// Stand-in de l'hôte : remplace com.mojang.brigadier.tree.RootCommandNode de Brigadier (voir README).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Racine sans nom de l'arbre des commandes. */
public class RootCommandNode<S> extends CommandNode<S> {

    public RootCommandNode() {
        super(null, s -> true, null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        throw CommandSyntaxException.at(reader, "La racine ne se lit pas");
    }
}
