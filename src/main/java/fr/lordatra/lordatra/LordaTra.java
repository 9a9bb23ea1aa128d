/*
 * Serves as the mod's entry point: NeoForge builds one instance at load time, passing the mod
 * event bus and the container, and the constructor wires everything up in a fixed order.
 * Networking, server events, the status command and the gravity engine are registered on both
 * sides, and then two setup listeners are attached. Client-only shaders, keys and the
 * config-screen factory are added only under a physical-client check. A long INFO banner and two
 * BUILD CHECK lines then record settings in the log. The client setup listener later queues the
 * registration of renderers, overlays and client handlers, once saved advanced settings have been
 * applied.
 */
package fr.lordatra.lordatra;

import fr.lordatra.lordatra.client.AutoRenderDistance;
import fr.lordatra.lordatra.client.ClusterClientEvents;
import fr.lordatra.lordatra.client.CpuBenchmark;
import fr.lordatra.lordatra.client.GenerationWallRenderer;
import fr.lordatra.lordatra.client.GridOverlayRenderer;
import fr.lordatra.lordatra.client.ProactiveGenClient;
import fr.lordatra.lordatra.client.gui.FpsOverlay;
import fr.lordatra.lordatra.client.gui.MinimapOverlay;
import fr.lordatra.lordatra.client.gui.LordaTraAdvancedScreen;
import fr.lordatra.lordatra.client.gui.LordaTraKeys;
import fr.lordatra.lordatra.client.gui.LordaTraOptionsScreen;
import fr.lordatra.lordatra.client.gui.WaypointHud;
import fr.lordatra.lordatra.client.lod.DhIntegration;
import fr.lordatra.lordatra.client.lod.LodFadeShaders;
import fr.lordatra.lordatra.client.lod.LodPregenScheduler;
import fr.lordatra.lordatra.client.lod.LodPrototypeRenderer;
import fr.lordatra.lordatra.client.lod.VoxelLodRenderer;
import fr.lordatra.lordatra.network.ClusterNetwork;
import fr.lordatra.lordatra.server.ChunkPreloader;
import fr.lordatra.lordatra.server.ClusterServerEvents;
import fr.lordatra.lordatra.server.PressureMonitor;
import fr.lordatra.lordatra.server.command.ClusterStatusCommand;
import fr.lordatra.lordatra.server.gravity.GravityEngine;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The id in the annotation is its own literal, not a reference to MOD_ID. The two currently read
 * the same; if one is changed the other must follow, or the logger name and the declared mod id
 * drift apart.
 */
@Mod("lordatra")
public class LordaTra {

    /**
     * Within this class it only names the logger below. Being public, static and final, it is
     * reachable from anywhere without an instance.
     */
    public static final String MOD_ID = "lordatra";
    /**
     * One static log4j logger named by MOD_ID, so every message below lands under that logger name
     * and can be filtered or leveled as one group in the log4j configuration.
     */
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    /**
     * Called by NeoForge on both the physical client and the dedicated server, before any setup
     * event fires. Anything that must hook the mod bus has to happen here, since the bus is handed
     * only to this constructor. The order below puts network payloads first and the client-only
     * block last.
     */
    public LordaTra(IEventBus modEventBus, ModContainer modContainer) {
        // Register network payloads
        LOGGER.debug("[Network] LordaTra constructor — calling ClusterNetwork.register()");
        // Receives the mod bus, not NeoForge.EVENT_BUS, and ClusterServerEvents gets the same bus.
        // The command class is instead put on NeoForge.EVENT_BUS. Because a Class is registered
        // rather than an instance, only its static @SubscribeEvent methods are picked up.
        // GravityEngine.register takes no bus at all.
        ClusterNetwork.register(modEventBus);

        // Register server event handlers
        ClusterServerEvents.register(modEventBus);

        // Register cluster status command
        NeoForge.EVENT_BUS.register(ClusterStatusCommand.class);

        // Register gravity engine
        GravityEngine.register();

        // Lifecycle setup listeners
        modEventBus.addListener(this::commonSetup);
        // addListener infers the event type from each method's parameter, so commonSetup hears
        // FMLCommonSetupEvent and clientSetup hears FMLClientSetupEvent. Both listeners are added
        // on every side. However, the client setup event is only posted on a physical client, so
        // clientSetup never runs on a dedicated server even though it is registered there.
        modEventBus.addListener(this::clientSetup);

        // Client-only features
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // FMLEnvironment.dist reports the physical side, so this block is skipped on a
            // dedicated server and the client-only classes it names are never touched there. The
            // config factory lambda builds a fresh LordaTraOptionsScreen each time it is asked. It
            // passes the screen it receives as parent and ignores the container argument.
            LodFadeShaders.register(modEventBus);
            // Like the shader registration, this takes the mod bus. It therefore has to run here
            // in the constructor, where that bus is in scope, rather than in clientSetup, which
            // only receives its event.
            LordaTraKeys.register(modEventBus);
            // Bouton « Config » de la liste des mods → écran d'options LordaTra
            modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (container, parent) -> new LordaTraOptionsScreen(parent));
        }

        // From here to the end of the constructor everything is logging. These INFO lines are
        // fixed text describing behaviour implemented in other classes, and nothing here checks or
        // enforces what they say. They run on every start on both sides, and rewording or removing
        // them changes only the log. The backslash-u sequences are Java unicode escapes turned
        // into characters by the compiler.
        LOGGER.info("[OmniGen] \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
        LOGGER.info("[LordaTra] v0.3.37.17-BETA — Distributed Chunk Generation (NeoForge 1.21.1)");
        LOGGER.info("[LordaTra] ─── v0.3.37.16 : FIX GOULOT FPS — la zone « par chunk » suivait un plancher ────");
        LOGGER.info("[LordaTra]     fixe (~4000 draw calls quelle que soit la jauge). Calée sur la render dist. ──");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.37.15 : SUPER-R\u00c9GIONS \u2014 1 appel de dessin pour 32\u00d732 chunks \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]     (profil spark : drawWithShader = 51 % du thread de rendu → draw calls ÷16). ──");
        LOGGER.info("[LordaTra] ─── v0.3.37.14 : PEINTURE VOXÉLISÉE + TEXTURÉE — le client comble les trous ──");
        LOGGER.info("[LordaTra]     du serveur, avec volume et vraies textures. Budgets LOD indexés sur le temps. ──");
        LOGGER.info("[LordaTra] ─── v0.3.37.13 : INTÉGRATION IRIS — normales + shader terrain + saut des ombres ──");
        LOGGER.info("[LordaTra]     (le LOD est enfin éclairé comme du vrai terrain sous shaderpack). ──");
        LOGGER.info("[LordaTra] ─── v0.3.37.12 : PALIERS LINÉAIRES — la cellule LOD grossit d'UN bloc par anneau ──");
        LOGGER.info("[LordaTra]     (1×1, 2×2, 3×3, 4×4… au lieu de 1,2,4,8,16) → transitions 2× plus douces. ──");
        LOGGER.info("[LordaTra] ─── v0.3.37.11 : BUILD DE STABILISATION — fixes TPS serveur confirmés déployés, ──");
        LOGGER.info("[LordaTra]     stack fusion multi-chunks + éviction RAM sélective + backfill re-queue à valider. ──");
        LOGGER.info("[LordaTra] ─── v0.3.37.10 : FIX TPS MAJEUR — la prégen ne BLOQUE plus le thread serveur ──");
        LOGGER.info("[LordaTra]     (getChunkFuture depuis le main thread = managedBlock = 95% du tick en attente).");
        LOGGER.info("[LordaTra]     + LordaTra Diag : profileur serveur maison (rapports dans lordatra_diag/).");
        LOGGER.info("[LordaTra] ─── v0.3.37.9 : STORE VOXEL DISQUE (map prégénérée streamée), jonction Iris-proof ──");
        LOGGER.info("[LordaTra]     (sink 0.5), relais LOD en Y (îles volantes), garde TPS sur le force-load. ──");
        LOGGER.info("[LordaTra] ─── v0.3.37.8 : LOD proche bloc-parfait 1×1 (res 16), streaming voxel serveur, ──");
        LOGGER.info("[LordaTra]     océan/peinture sans chevauchement, jonction sans débord, glace rendue. ──");
        LOGGER.info("[LordaTra]  • FIX BIOME INLINE : la BiomeSource overworld était encodée en PRESET");
        LOGGER.info("[LordaTra]    {preset:overworld} → le worker ne pouvait pas la décoder (registre");
        LOGGER.info("[LordaTra]    multi_noise_biome_source_parameter_list non synchronisé) → FixedBiomeSource");
        LOGGER.info("[LordaTra]    → seams. Fix : encodage INLINE via MultiNoiseBiomeSource.DIRECT_CODEC");
        LOGGER.info("[LordaTra]    (serveur) + décodage symétrique (worker). Règle seams ET latence.");
        LOGGER.info("[LordaTra]  • FIX LATENCE : désérialisation chunk déchargée du thread Netty vers");
        LOGGER.info("[LordaTra]    LORDATRA_INJECT_POOL (le retour serveur ne bloque plus le réseau).");
        LOGGER.info("[LordaTra]  • FIX GRILLE : block5x5=false — le worker fait du vrai 3×3 aligné sur la");
        LOGGER.info("[LordaTra]    grille serveur (avant : 5×5 décentré → chunks re-dispatchés en boucle).");
        // Each note line is its own info call, so each becomes a separate log record with its own
        // timestamp and logger prefix. The bracketed tag at the start of each string is plain
        // text, not a logger name, so the mix of tags does not change where the lines are routed.
        LOGGER.info("[LordaTra] ─── v0.3.24 : Grille virtuelle alignée — artefacts aux frontières de blocs ─");
        LOGGER.info("[LordaTra]  • GRID ALIGNMENT : le serveur ancre tous les blocs 5×5 sur une grille fixe");
        LOGGER.info("[LordaTra]    (pas=5, origine=monde). Deux workers calculant des blocs adjacents ont les");
        LOGGER.info("[LordaTra]    mêmes frontières absolues → même seed + même position = même résultat →");
        LOGGER.info("[LordaTra]    seams aux frontières inter-blocs structurellement impossibles.");
        LOGGER.info("[LordaTra]  • MULTI-RESULT : le worker retourne les 9 chunks intérieurs du bloc (ring");
        LOGGER.info("[LordaTra]    3×3) en un seul paquet gridMode. Le serveur distribue les 9 résultats");
        LOGGER.info("[LordaTra]    aux 9 futures individuels → 9× moins de paquets réseau par bloc 5×5.");
        LOGGER.info("[LordaTra]  • DEDUP GRILLE : si un chunk du ring 3×3 est demandé alors que le centre");
        LOGGER.info("[LordaTra]    est déjà en vol, le serveur retourne un future individuel complété");
        LOGGER.info("[LordaTra]    automatiquement à la réception des extraChunks — zéro double-dispatch.");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.25 : Perf + stabilit\u00e9 production \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]  • RING EXT PARALLEL : les 16 chunks du buffer extérieur 5×5 sont générés");
        LOGGER.info("[LordaTra]    en parallèle via ForkJoinPool.commonPool() + CompletableFuture.allOf().");
        LOGGER.info("[LordaTra]    Réduction latence ring ext : ~320ms séquentiel → ~50ms parallèle.");
        LOGGER.info("[LordaTra]  • FIX RECTANGLE VIDE : injectWorkerResult() vérifie maintenant le payload");
        LOGGER.info("[LordaTra]    avant injection. Guard1: données < 64B → fallback vanilla immédiat.");
        LOGGER.info("[LordaTra]    Guard2: toutes sections null/air après désérialisation → fallback vanilla.");
        LOGGER.info("[LordaTra]    Élimine les rectangles de vide parfait (void rectangle bug).");
        LOGGER.info("[LordaTra]  • FIX LOGIN PING : suppression du PingPayload de diagnostic au login.");
        LOGGER.info("[LordaTra]    Élimine l'UnsupportedOperationException NeoForge au login de chaque joueur.");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.26 : WorkerHandshakeGuard \u2014 autokick sans mod \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]  • AUTOKICK : tout joueur sans LordaTra client est kické après 20s avec");
        LOGGER.info("[LordaTra]    un message explicatif (télécharger le mod sur Modrinth).");
        LOGGER.info("[LordaTra]  • OP BYPASS : les OPs (niveau ≥ 2) ne sont jamais kickés.");
        LOGGER.info("[LordaTra]  • CONFIG : workerKickEnabled / workerKickDelaySeconds / opBypassKick");
        LOGGER.info("[LordaTra]    dans config/lordatra-server.properties.");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.27 : Fix zones grises \u2014 buildSurface toujours appliqu\u00e9 \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.28 : Mode 3\u00d73 \u2014 r\u00e9duction 2.7\u00d7 du temps de g\u00e9n\u00e9ration \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]  • GRILLE 3×3 : le bloc worker passe de 5×5 (25 chunks) à 3×3 (9 chunks).");
        LOGGER.info("[LordaTra]    Buffer anti-seam de 1 chunk — suffisant pour Beardifier (lit à ±1 chunk).");
        LOGGER.info("[LordaTra]    8 chunks buffer en parallèle + 1 centre séquentiel → ~70ms vs ~500ms.");
        LOGGER.info("[LordaTra]    Grille alignée conservée : floorDiv(cx,3)*3+1 → zéro seam inter-bloc.");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.27 : Fix zones grises \u2014 buildSurface toujours appliqu\u00e9 \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]  • FIX ZONES GRISES : buildSurface n'est plus skipé pour les chunks");
        LOGGER.info("[LordaTra]    distribués. Le marker DISTRIBUTED_CHUNKS étant en RAM uniquement,");
        LOGGER.info("[LordaTra]    il disparaissait au rechargement → buildSurface re-appliqué par");
        LOGGER.info("[LordaTra]    Minecraft avec le marker manquant → surface pierre/roche visible.");
        LOGGER.info("[LordaTra]    buildSurface est idempotent : l'appeler toujours est correct.");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.29 : Fix Nether \u2014 SENTINEL cross-dim + biome y correct \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.32 : Mode AUTO \u2014 benchmark CPU au login \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]  • AUTO MODE : au login, CpuBenchmark mesure la vitesse du CPU client");
        LOGGER.info("[LordaTra]    (~400ms, thread daemon) et détermine le nombre de slots optimal.");
        LOGGER.info("[LordaTra]    Formule : slots = min(TARGET_800ms / latence_estimée, cpus/2, 16).");
        LOGGER.info("[LordaTra]    Exemple : i5-9600K (6c/6t) → 6 slots | i9-13900K (24c) → 16 slots.");
        LOGGER.info("[LordaTra]  • L'écran Options affiche 3 boutons : AUTO / ECO (2) / TURBO (8).");
        LOGGER.info("[LordaTra]    AUTO est le nouveau défaut pour les nouvelles installations.");
        LOGGER.info("[LordaTra]    Les configs existantes avec ECO ou TURBO sont préservées.");
        LOGGER.info("[LordaTra]  • Protection anti-kick : pendant le benchmark, 2 slots temporaires");
        LOGGER.info("[LordaTra]    sont déclarés au serveur. Heartbeat mis à jour à la fin du bench.");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.31 : Fix spike 14s \u2014 queue illimit\u00e9e OVERFLOW_POOL \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]  • FIX SPIKE 14S : VANILLA_FALLBACK_OVERFLOW_POOL passe de CallerRunsPolicy");
        LOGGER.info("[LordaTra]    + queue bornée (64) à queue illimitée + AbortPolicy.");
        LOGGER.info("[LordaTra]    Avec l'ancienne config, quand la queue était pleine (burst de timeouts");
        LOGGER.info("[LordaTra]    orTimeout(20s) simultanés), le thread appelant (ForkJoin worker Minecraft)");
        LOGGER.info("[LordaTra]    exécutait super.fillFromNoise() directement → managedBlock deadlock");
        LOGGER.info("[LordaTra]    → 14s 'Can't keep up'. La queue illimitée garantit que super.fill()");
        LOGGER.info("[LordaTra]    ne s'exécute JAMAIS sur un thread ForkJoin — seulement sur les 4");
        LOGGER.info("[LordaTra]    threads dédiés lordatra-fallback-overflow-*.");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.30 : Dispatch imm\u00e9diat \u2014 suppression ExclusionZone \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]  • DISPATCH IMMÉDIAT : suppression de l'ExclusionZone et Anti-seam v3.");
        LOGGER.info("[LordaTra]    Ces mécanismes créaient des chaînes allOf() en cascade → chaque chunk");
        LOGGER.info("[LordaTra]    attendait ses 8 voisins avant dispatch → 500ms–2s de latence par chunk");
        LOGGER.info("[LordaTra]    même à pied → rollbacks constants. La grille alignée 3×3 (v0.3.24+)");
        LOGGER.info("[LordaTra]    garantit l'absence de seams structurels sans aucune attente.");
        LOGGER.info("[LordaTra]  • anarchicGeneration=false par défaut (mode PRO) : terrain cohérent.");
        LOGGER.info("[LordaTra]    (mettre anarchicGeneration=true pour le dispatch sans délai, seams possibles en multi.)");
        LOGGER.info("[LordaTra]  • FIX SENTINEL CROSS-DIM : noiseKey fallback était toujours");
        LOGGER.info("[LordaTra]    'minecraft:overworld'. bundleAckedWorkers partagé Overworld/Nether");
        LOGGER.info("[LordaTra]    → SENTINEL envoyé pour Nether AVANT que le client ait reçu le bundle");
        LOGGER.info("[LordaTra]    Nether → client utilisait cache Overworld pour chunks Nether → terrain");
        LOGGER.info("[LordaTra]    invalide → 30 timeouts → BLACKLIST dim=the_nether → vanilla storm → kick.");
        LOGGER.info("[LordaTra]    Fix: noiseKey = 'minecraft:nether' / 'minecraft:end' selon dimension.");
        LOGGER.info("[LordaTra]  • FIX BIOME NETHER y=0 : sampling biome à y=16 (espace biome) = y=64");
        LOGGER.info("[LordaTra]    blocs échantillonnait la couche bedrock-plafond → retournait 'plains'.");
        LOGGER.info("[LordaTra]    Fix: Nether/End → y=0 (couche basale, sans plafond bedrock).");
        LOGGER.info("[LordaTra]    Fallback biome: nether_wastes (Nether), the_end (End), plains (Overworld).");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.33 : Fix A burst + Grille visuelle debug \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]  • FIX A : dispatch plafonné au débit soutenable des workers dans la fenêtre");
        LOGGER.info("[LordaTra]    orTimeout(20s). Un worker froid (avgGen ~3s) ne reçoit plus 14 tâches qu'il");
        LOGGER.info("[LordaTra]    ne peut vider → fin des expirations groupées → fallback vanilla en lot.");
        LOGGER.info("[LordaTra]    Deadline adaptatif markSent(+min(25s,4×avgGen)). Dégrade froid→chaud, 1→N.");
        LOGGER.info("[LordaTra]  • GRILLE DEBUG : overlay monde de la grille 3×3 (Options→Debug→Grille 3×3).");
        LOGGER.info("[LordaTra]    Limites blocs (cyan), état chunk (jaune=en cours/vert=généré), centre");
        LOGGER.info("[LordaTra]    (croix magenta), teinte par worker. Persisté, off par défaut.");
        LOGGER.info("[OmniGen] \u2500\u2500\u2500 v0.3.34 : Priorit\u00e9 proximit\u00e9 + cap solo + logs DEBUG \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        LOGGER.info("[LordaTra]  • PRIORITÉ PROXIMITÉ : les chunks dans 5 chunks du joueur passent en tête de");
        LOGGER.info("[LordaTra]    file (offerFirst). Le chunk sous le joueur, attendu par le Server thread");
        LOGGER.info("[LordaTra]    via .join() ChunkMap, n'est plus noyé derrière 20 chunks lointains lors");
        LOGGER.info("[LordaTra]    d'un burst de mouvement rapide → fin du 'Can't keep up 11s' à 1 worker.");
        LOGGER.info("[LordaTra]  • CAP SOLO : monde solo (serveur intégré) plafonne le pool à 4 threads pour");
        LOGGER.info("[LordaTra]    réserver des cœurs au rendu. QUEUE_BUFFER plafonné à 4.");
        LOGGER.info("[LordaTra]  • LOGS DEBUG : chunk/heartbeat passés en DEBUG — Server thread allégé.");
        LOGGER.info("[LordaTra]  • SEUIL DISTRIBUTION ≥2 : à 0-1 worker, génération LOCALE serveur (vanilla)");
        LOGGER.info("[LordaTra]    au lieu de distribuer. Élimine les rollbacks en exploration rapide à 1");
        LOGGER.info("[LordaTra]    worker (réseau + débit mono = plus lent que local). Distribue dès 2 workers.");
        // Closes the notes block. The BUILD CHECK call that follows uses log4j {} placeholders,
        // filled left to right from the trailing arguments: ten placeholders for ten arguments.
        // For example, timeout_solo prints 25 and distrib_min_workers prints 2. Adding a label
        // without an argument, or the reverse, shifts every later value.
        LOGGER.info("[OmniGen] \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");

        // BUILD CHECK — si ces valeurs sont toutes à jour, le nouveau build est bien chargé.
        LOGGER.info(
            "[LordaTra] ▶ BUILD CHECK — timeout_solo={}s | timeout_multi={}s | blacklist_seuil={} | blacklist_retry={}s | preload={}/tick | coussin={} | max_slots={} | distrib_min_workers={} | mspt_open={} | mspt_close={}",
            25L, 8L, 100, 30L, ChunkPreloader.MAX_PRELOAD_PER_TICK, ChunkPreloader.PRELOAD_CUSHION_TARGET, CpuBenchmark.MAX_SLOTS, 2,
            PressureMonitor.MSPT_OPEN, PressureMonitor.MSPT_CLOSE);
        // A separate call whose single placeholder takes the literal 4. Like 25, 8, 100, 30 and 2
        // in the line above, it is printed exactly as written and not read from any class, so it
        // has to be edited by hand for the label to stay accurate. Only the ChunkPreloader,
        // CpuBenchmark and PressureMonitor fields are read when the line is logged.
        LOGGER.info(
            "[LordaTra] ▶ BUILD CHECK (suite) — min_neighbors_distrib={}", 4);
        // Read once, when the constructor runs. The message goes out at WARN rather than INFO, so
        // it stands apart from the banner in filtered logs whenever the flag is set.
        if (PressureMonitor.FORCE_OPEN) {
            LOGGER.warn(
                "[LordaTra] ⚠ MODE TEST — soupape FORCÉE OUVERTE (FORCE_OPEN). Distribution permanente. NON représentatif.");
        }
        // Marks the end of the BUILD CHECK block in the log. It has no effect beyond the output.
        LOGGER.info("[OmniGen] \u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");

        // Last step of the constructor. Reaching it only means the calls above returned without
        // throwing, not that setup has happened, since both setup events fire later on the mod
        // bus.
        LOGGER.info("[LordaTra] Mod initialized — Distributed Generation system loading.");
    }

    /**
     * Attached to the mod bus in the constructor. NeoForge posts FMLCommonSetupEvent on both sides
     * after the constructor has run.
     */
    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the runnable to the main thread, where queued tasks run one after
        // another, instead of running it on the parallel worker that dispatches setup events. The
        // returned future is dropped here.
        event.enqueueWork(() -> {
            // Holds only a log line. Any common work that must not run alongside other mods' setup
            // belongs inside this runnable rather than before the enqueueWork call.
            LOGGER.info("[LordaTra] Common setup complete.");
        });
    }

    /**
     * Posted only on the physical client. Everything it does goes through enqueueWork, so all
     * client registrations run serially on the main thread rather than concurrently with other
     * mods' setup.
     */
    private void clientSetup(FMLClientSetupEvent event) {
        // Order inside the runnable is client events, saved advanced settings, the HUD and world
        // renderers, detection, the LOD pieces, overlays, then the last helpers. Each call runs
        // only if the ones before it returned normally, since an exception ends the runnable at
        // that point.
        event.enqueueWork(() -> {
            // Register client event handlers
            ClusterClientEvents.register();
            // Apply saved advanced settings
            LordaTraAdvancedScreen.applySaved();
            // Runs after applySaved, so the saved advanced settings are already in effect when
            // this and every later registration executes.
            WaypointHud.register();
            GridOverlayRenderer.register();
            GenerationWallRenderer.register();

            // Detect DH integration + register LOD renderers
            DhIntegration.detect();
            // Runs after DhIntegration.detect, so whatever detection records is already set when
            // the LOD prototype, voxel renderer and pregen scheduler register. Moving these three
            // above the detect call would change that.
            LodPrototypeRenderer.register();
            VoxelLodRenderer.register();
            LodPregenScheduler.register();
            // Each of these register calls takes no arguments, so each one hooks itself up on its
            // own. The mod bus given to the constructor is not reachable from this method.
            FpsOverlay.register();
            MinimapOverlay.register();
            AutoRenderDistance.register();
            ProactiveGenClient.register();

            // Last line of the queued work. It is logged only when every registration above has
            // completed without throwing.
            LOGGER.info("[LordaTra] Client setup complete — worker thread pool will initialize on server join.");
        });
    }
}
