// Stand-in de l'hôte : remplace com.mojang.brigadier.Command de Brigadier (voir README).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Action d'un nœud de commande ; renvoie un résultat entier (1 = succès simple). */
@FunctionalInterface
public interface Command<S> {

    /**
     * Lacks Brigadier's SINGLE_SUCCESS constant.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
