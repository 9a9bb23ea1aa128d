package fr.lordatra.lordatra.server;

import fr.lordatra.lordatra.LordaTra;

// =============================================================================
// LA SOUPAPE :
//
//   On mesure l'intervalle réel entre deux ticks serveur (MSPT). Si le serveur
//   tient 20 TPS, MSPT ≈ 50 ms.
//
//       •  MSPT liss. > MSPT_OPEN   soutenu  → soupape OUVERTE
//       •  MSPT liss. < MSPT_CLOSE  soutenu  → soupape FERMÉE
//
// ANTI-FLAPPING :
//   • EMA (lissage exponentiel) du MSPT → une pointe isolée ne déclenche rien.
//   • Confirmation soutenue : la condition doit tenir SUSTAIN_TICKS ticks
//     consécutifs avant que la soupape bascule.
//   • Deux seuils (MSPT_CLOSE < MSPT_OPEN) = hystérésis → pas de va-et-vient.
// =============================================================================


/**
 * Surveillance de la PRESSION SERVEUR par le MSPT (la soupape).
 *
 * <h2>Comment ça marche</h2>
 * <p>Chaque tick serveur, on mesure le temps passé entre deux ticks (= MSPT
 * réel). On le lisse avec une EMA ({@link #EMA_ALPHA}) pour ignorer les pointes
 * isolées. Deux seuils (hystérésis) + une fenêtre de confirmation décalent la
 * soupape :
 * <ul>
 *   <li>MSPT liss. {@code > MSPT_OPEN} soutenu {@code SUSTAIN_TICKS} ticks → OUVERTE</li>
 *   <li>MSPT liss. {@code < MSPT_CLOSE} soutenu {@code SUSTAIN_TICKS} ticks → FERMÉE</li>
 * </ul>
 *
 * <h2>Valeurs</h2>
 * <ul>
 *   <li>{@code MSPT_OPEN  = 60.0} ms (~3 TPS sous le cible de 20)</li>
 *   <li>{@code MSPT_CLOSE = 52.0} ms</li>
 *   <li>{@code SUSTAIN_TICKS = 40} ticks (≈ 2 s de confirmation)</li>
 * </ul>
 *
 * <h2>API publique</h2>
 * <ul>
 *   <li>{@link #onTick()} — à appeler chaque tick serveur</li>
 *   <li>{@link #isPressureHigh()} — détresse réelle ?</li>
 *   <li>{@link #currentMspt()} — MSPT lissé</li>
 *   <li>{@link #FORCE_OPEN} — toujours ouverte (debug/tests)</li>
 * </ul>
 */
public final class PressureMonitor {

    private PressureMonitor() {}

    // =========================================================================
    // Constantes
    // =========================================================================

    /** Flag JVM d'OVERRIDE de secours : {@code -Dlordatra.force_pressure=true} force
     *  la soupape OUVERTE en permanence, quoi qu'il arrive. */
    public static final boolean FORCE_OPEN = Boolean.getBoolean("lordatra.force_pressure");

    /** Seuil d'OUVERTURE : MSPT lissé > MSPT_OPEN soutenu ⇒ pic de pression ⇒ ouverte. */
    public static final double MSPT_OPEN = 60.0;

    /** Seuil de FERMETURE : MSPT lissé < MSPT_CLOSE soutenu ⇒ recouvrement ⇒ fermée. */
    public static final double MSPT_CLOSE = 52.0;

    /** Ticks consécutifs requis pour basculer (anti-flapping). ≈ 2 s à 20 TPS. */
    public static final int SUSTAIN_TICKS = 40;

    /** Poids EMA : 0.1 = lissage doux (ignore les à-coups), suit la vraie tendance. */
    private static final double EMA_ALPHA = 0.1;

    // =========================================================================
    // État — écrit par onTick, lu par isPressureHigh/currentMspt
    // =========================================================================

    /** true = serveur surchargé → la distribution est active. */
    private static volatile boolean pressureHigh = false;

    /** Horodatage (nanoTime) du dernier tick — pour mesurer le MSPT entre deux. */
    private static long lastTickNanos = 0L;

    /** MSPT lissé (EMA), en ms. */
    private static double emaMspt = 50.0;

    /** Ticks > seuil haut consécutifs (avant ouverture). */
    private static int aboveCount = 0;

    /** Ticks < seuil bas consécutifs (avant fermeture). */
    private static int belowCount = 0;

    // =========================================================================
    // onTick() — appelée chaque tick serveur
    // =========================================================================

    /** Met à jour l'EMA du MSPT et évalue la soupape. Sort tôt si la distribution
     *  est désactivée et qu'aucun override n'est posé. */
    public static void onTick() {
        // Apart from pressureHigh the state fields are not volatile, so onTick and reset are meant
        // for a single thread.
        long now = System.nanoTime();

        // The first call after start or reset only records the time. emaMspt keeps its 50 ms seed,
        // which is 20 TPS.
        if (lastTickNanos == 0L) {           // Premier tick : on amorce le chrono.
            lastTickNanos = now;
            return;
        }

        double mspt = (now - lastTickNanos) / 1_000_000.0;   // MSPT de CE tick (ms)
        lastTickNanos = now;
        // Example: one capped 1000 ms tick from 50 lifts the EMA to 0.1*1000 + 0.9*50 = 145 ms.
        // With 50 ms ticks after it, the EMA drops under 60 after 22 ticks. aboveCount peaks at
        // 22, below 40, so the valve stays closed.
        if (mspt > 1_000.0) mspt = 1_000.0;  // plafonne les gels/GC ponctuels

        // EMA : lissage exponentiel — une pointe isolée ne fait pas basculer la soupape.
        emaMspt = EMA_ALPHA * mspt + (1.0 - EMA_ALPHA) * emaMspt;

        // Sortie immédiate si la distribution est désactivée (par config)
        // ET qu'aucun override de secours n'est posé.
        boolean distributionOn;
        // A config that throws is treated as distribution off.
        try { distributionOn = LordaTraServerConfig.get().isDistributionEnabled(); }
        catch (Throwable t) { distributionOn = false; }  // config indisponible → autonome

        // The EMA keeps updating while distribution is off, so currentMspt stays current. The
        // counters are zeroed so a later switch-on starts a fresh 40-tick window.
        if (!distributionOn && !FORCE_OPEN) {
            if (pressureHigh) {
                pressureHigh = false;
                LordaTra.LOGGER.info(
                    "[PressureMonitor] Soupape mise en veille (distribution désactivée) — serveur autonome.");
            }
            aboveCount = 0;
            belowCount = 0;
            return;
        }

        // ---- Hystérésis soutenue sur le MSPT lissé -----------------------------
        if (!pressureHigh) {
            // Example: with steady 70 ms ticks from 50, the EMA passes 60 on the 7th tick (70 -
            // 20*0.9^7 ≈ 60.4). 40 counted ticks are then needed, so the valve opens around tick
            // 46.
            if (emaMspt > MSPT_OPEN) {
                if (++aboveCount >= SUSTAIN_TICKS) {
                    pressureHigh = true;
                    aboveCount = 0;
                    LordaTra.LOGGER.info(
                        "[PressureMonitor] ▲ SOUPAPE OUVERTE — MSPT lissé {} ms > {} ms soutenu. Distribution activée.",
                        String.format("%.1f", emaMspt), MSPT_OPEN);
                }
            } else {
                // Any tick at or below 60 restarts the count. Between 52 and 60 the current state
                // holds in both directions.
                aboveCount = 0;
            }
        } else {
            if (emaMspt < MSPT_CLOSE) {
                if (++belowCount >= SUSTAIN_TICKS) {
                    pressureHigh = false;
                    belowCount = 0;
                    LordaTra.LOGGER.info(
                        "[PressureMonitor] ▼ SOUPAPE FERMÉE — MSPT lissé {} ms < {} ms soutenu. Serveur autonome.",
                        String.format("%.1f", emaMspt), MSPT_CLOSE);
                }
            } else {
                belowCount = 0;
            }
        }
    }

    // =========================================================================
    // isPressureHigh()
    // =========================================================================

    /** true = le serveur est sous pression réelle → distribuer aux clients.
     *  FORCE_OPEN n'est vrai que si l'override de secours a été posé (-D...). */
    public static boolean isPressureHigh() {
        // FORCE_OPEN wins even when distribution is disabled, since onTick only clears
        // pressureHigh. The property is read once at class load, so setting it later has no
        // effect.
        return FORCE_OPEN || pressureHigh;
    }

    /** MSPT lissé (ms/tick). 20.0 TPS stable ≈ 50 ms ; au-dessus de {@link #MSPT_OPEN} = sous pression. */
    public static double currentMspt() { return emaMspt; }

    // =========================================================================
    // TPS soutenable — mesuré sur la durée tickStart→tickEnd du tick serveur.
    //   ⇒ durée ≤ 50 ms = TPS soutenable 20.
    // Mesuré côté serveur uniquement → indépendant des workers du réseau.
    // =========================================================================

    /** Heure d'entrée du dernier tick (ns). 0 = pas encore vu. */
    private static volatile long    tickStartNanos = 0L;
    /** EMA (alpha 0.1) de la durée du tick (ms) = base du TPS soutenable. */
    private static volatile double  emaTickMs      = 0.0;
    /** Pire tick (ms) depuis le dernier {@link #resetMaxTick()}. */
    private static volatile double  maxTickMs      = 0.0;

    /** Marque l'entrée du tick serveur. */
    public static void onTickStart() { tickStartNanos = System.nanoTime(); }

    /** Marque la fin du tick et met à jour l'EMA + le maximum. */
    public static void onTickEnd() {
        // tickStartNanos is read once so a concurrent onTickStart cannot change the start
        // mid-computation. Without a new onTickStart, a second onTickEnd measures from the old
        // start again.
        long s = tickStartNanos;
        if (s == 0L) return;
        double ms = (System.nanoTime() - s) / 1e6;
        // Negative or over-60 s durations are dropped, not capped, unlike the 1000 ms cap in
        // onTick.
        if (ms < 0 || ms > 60_000) return;           // garde-fou horloge / pause absurde
        // emaTickMs starts at 0, so early values read low. It reaches about 90% of a steady
        // duration after 22 ticks.
        emaTickMs = EMA_ALPHA * ms + (1.0 - EMA_ALPHA) * emaTickMs;
        if (ms > maxTickMs) maxTickMs = ms;
    }

    /** EMA de la durée du tick (ms). Base du TPS soutenable. */
    public static double currentTickMs() { return emaTickMs; }

    /** Pire tick (ms) depuis le dernier {@link #resetMaxTick()}. */
    public static double maxTickMs() { return maxTickMs; }

    /** Réinitialise le maximum. */
    public static void resetMaxTick() { maxTickMs = 0.0; }

    /**
     * TPS SOUTENABLE = 1000 / (durée de tick lissée), plafonné à 20.
     * Si le serveur tient son cycle → 20.0. S'il le dépasse (charge) → baisse.
     *
     * @return TPS serveur soutenable (dans [0.1, 20])
     */
    public static double sustainableTps() {
        double t = emaTickMs;
        // Example: an EMA of 80 ms gives 1000/80 = 12.5 TPS. The 0.1 floor applies from 10 000 ms
        // up, and anything at or below 50 ms reports 20.
        return (t <= 50.0) ? 20.0 : Math.max(0.1, 1000.0 / t);
    }

    // =========================================================================
    // reset()
    // =========================================================================

    /** Remet l'état de la soupape à zéro. */
    public static void reset() {
        // Does not touch the tick-duration EMA, its maximum or the tick start time.
        pressureHigh  = false;
        lastTickNanos = 0L;
        emaMspt       = 50.0;
        aboveCount    = 0;
        belowCount    = 0;
    }
}
