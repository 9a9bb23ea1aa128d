// Stand-in de l'hôte : remplace com.mojang.brigadier.exceptions.CommandSyntaxException de Brigadier (voir README).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** Erreur d'analyse ou d'exécution d'une commande, avec la position fautive dans la saisie. */
public class CommandSyntaxException extends Exception {

    private static final int CONTEXT_AMOUNT = 10;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    /** Erreur située à la position courante du lecteur. */
    public static CommandSyntaxException at(StringReader reader, String rawMessage) {
        return new CommandSyntaxException(rawMessage, reader.getString(), reader.getCursor());
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " à la position " + cursor + " : " + context;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    /** Jusqu'à 10 caractères avant l'erreur, suivis de la marque {@code <--[ICI]} ; null sans saisie. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        StringBuilder sb = new StringBuilder();
        if (c > CONTEXT_AMOUNT) sb.append("...");
        sb.append(input, Math.max(0, c - CONTEXT_AMOUNT), c);
        sb.append("<--[ICI]");
        return sb.toString();
    }
}
