// Stand-in de l'hôte : remplace net.minecraft.server.level.TicketType de Minecraft 1.21.1 (voir README).
package net.minecraft.server.level;

import java.util.Comparator;

/** Sorte de ticket de chargement : nom, ordre des valeurs, durée de vie en ticks (0 = illimitée). */
public final class TicketType<T> {
    private final String name;
    private final long timeout;

    private TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
