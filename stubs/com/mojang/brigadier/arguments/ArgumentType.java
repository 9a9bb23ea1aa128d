// Stand-in de l'hôte : remplace com.mojang.brigadier.arguments.ArgumentType de Brigadier (voir README).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Type d'un argument : lit sa valeur dans la saisie. */
public interface ArgumentType<T> {

    T parse(StringReader reader) throws CommandSyntaxException;
}
