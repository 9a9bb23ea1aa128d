package fr.lordatra.lordatra.server;

/**
 * Bord partagé entre la région locale et une région voisine.
 *
 * @param dX décalage X de la région voisine ({@code -1}, {@code 0} ou {@code +1})
 * @param dZ décalage Z de la région voisine ({@code -1}, {@code 0} ou {@code +1})
 * @param axisX orientation du bord
 * @param localBorder coordonnée fixe du bord côté local
 * @param neighborBorder coordonnée fixe correspondante dans la région voisine
 * @param name nom du côté (debug)
 */
record DegradedChunkRegistry$1Border(int dX, int dZ, boolean axisX, int localBorder, int neighborBorder, String name) {}
