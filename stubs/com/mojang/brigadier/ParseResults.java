// Stand-in de l'hôte : remplace com.mojang.brigadier.ParseResults de Brigadier (voir README).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Analyse d'une saisie : contexte construit, lecteur arrêté là où l'analyse s'est arrêtée, erreur éventuelle. */
public class ParseResults<S> {

    private final CommandContext<S> context;
    private final StringReader reader;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContext<S> context, StringReader reader, CommandSyntaxException exception) {
        this.context = context;
        this.reader = reader;
        this.exception = exception;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    /** Erreur d'un argument qui n'a pas pu être lu ; null si la saisie s'est arrêtée sur un mot inconnu. */
    public CommandSyntaxException getException() {
        return exception;
    }
}
