/*
 * Sets up the arcade mod's client side at startup by loading client settings, registering
 * block-entity and entity renderers, and installing receivers for the server's payload types. Each
 * receiver does its work inside the client's execute call. It then either opens a new screen built
 * from the payload, or passes the payload to the screen currently held in field_1755 if that
 * screen has the expected type, and ignores the payload otherwise. Several receivers first write
 * into ClientArcadeState, the shared cache for the jackpot pot, boards, scores and the daily goal,
 * so that cache is updated even when no screen takes the payload. For arcade runs and the photo
 * booth, a successful start that finds no matching screen open sends the payload's token back to
 * the server in a forfeit or cancel payload.
 */
package com.example.client;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeGame;
import com.example.arcade.CustomPrizes;
import com.example.entity.ModEntities;
import com.example.network.ArcadeNetworking;
import com.example.network.ClawNetworking;
import com.example.network.DecorNetworking;
import com.example.network.DuelNetworking;
import com.example.network.LeaderboardNetworking;
import com.example.network.PhotoNetworking;
import com.example.network.PinballNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;
import com.example.network.StackerNetworking;
import com.example.network.WheelNetworking;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_1109;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_370;
import net.minecraft.class_437;
import net.minecraft.class_6344;
import net.minecraft.class_953;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the class as client-only through Fabric's environment annotation, so it belongs to the
 * client entrypoint and not to shared code.
 */
@Environment(EnvType.CLIENT)
public class MiniGamesArcadeClient implements ClientModInitializer {
    /**
     * Public so other client classes can log under the same "minigamesarcade" logger name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("minigamesarcade");

    /** Shared toast ids, so a repeat updates the shown toast instead of stacking. */
    private static final class_370.class_9037 JACKPOT_TOAST = new class_370.class_9037();
    /**
     * Kept separate from JACKPOT_TOAST so a daily-goal toast and a jackpot toast can both be on
     * screen at once.
     */
    private static final class_370.class_9037 DAILY_TOAST = new class_370.class_9037();

    /**
     * Fabric calls this once when the client mod loads; every renderer and receiver for the
     * session is registered here or in the helpers it calls.
     */
    @Override
    public void onInitializeClient() {
        LOGGER.info("Mini Games Arcade client loaded");
        // Settings load before any other registration, so code registered after it can read them.
        ArcadeClientConfig.load();
        CabinetItemModels.register();
        BlockRenderLayers.register();
        AmbientMusicPlayer.register();

        BlockEntityRendererRegistry.register(ModBlockEntities.ARCADE_CABINET,
                ctx -> new CabinetScreenRenderer());
        // Runs at the end of every client tick, whether or not any cabinet is being rendered.
        ClientTickEvents.END_CLIENT_TICK.register(client -> CabinetScreenRenderer.tickCleanup(client));
        BlockEntityRendererRegistry.register(ModBlockEntities.CLAW_MACHINE, ClawMachineRenderer::new);

        // The helpers only register things, so their order here matters only between registrations
        // that depend on each other; registerMachines also calls registerPinball.
        registerDuelAndClaw();
        registerMachines();
        registerSignsAndLeaderboards();

        // Caches the boards and pot for the cabinet's position before building ArcadeMenuScreen,
        // so the menu finds its data already present when it is created.
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.OpenArcadePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    ClientArcadeState.setBoards(payload.pos(), payload.boards());
                    ClientArcadeState.setPot(payload.pot());
                    context.client().method_1507(new ArcadeMenuScreen(payload.pos()));
                }));

        // Run start (or refusal).
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.RunStartedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // The pot is updated before the screen check, so even a refused or unclaimed
                    // run still updates the shown jackpot.
                    ClientArcadeState.setPot(payload.pot());
                    class_437 current = context.client().field_1755;
                    // Short-circuit: onRunStarted is only called when the open screen is an
                    // ArcadeRunScreen, and accepted is false for any other screen or when no
                    // screen is open.
                    boolean accepted = current instanceof ArcadeRunScreen run && run.onRunStarted(payload);
                    // No run screen took the started run → forfeit it on the server.
                    if (!accepted && payload.ok()) {
                        ClientPlayNetworking.send(
                                new ArcadeNetworking.ForfeitRunPayload(payload.pos(), payload.token()));
                    }
                }));

        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.ScoresPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // byId returns null for an id this client does not know. In that case the
                    // scores are not cached, but the pot is still set and the run screen is still
                    // notified.
                    ArcadeGame game = ArcadeGame.byId(payload.game());
                    if (game != null) ClientArcadeState.setScores(payload.pos(), game, payload.scores());
                    ClientArcadeState.setPot(payload.pot());
                    if (context.client().field_1755 instanceof ArcadeRunScreen run) {
                        run.onServerScores(payload);
                    }
                }));

        // Shop screen: the kind picks the machine.
        ClientPlayNetworking.registerGlobalReceiver(ShopNetworking.OpenShopPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    ClientArcadeState.setPot(payload.pot());
                    class_310 client = context.client();
                    // The switch covers only the change and muncher kinds; every other kind value,
                    // including unknown ones, falls to the default and opens PrizeCounterScreen.
                    client.method_1507(switch (payload.kind()) {
                        case ShopNetworking.KIND_CHANGE -> new ChangeMachineScreen(payload.pos());
                        case ShopNetworking.KIND_MUNCHER -> new MuncherScreen(payload.pos());
                        default -> new PrizeCounterScreen(payload.pos());
                    });
                }));

        // Replaces the client's prize list with the server's entries; the replaceBuiltin and admin
        // flags are handed to CustomPrizes unchanged.
        ClientPlayNetworking.registerGlobalReceiver(PrizeAdminNetworking.SyncPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        CustomPrizes.applySync(payload.replaceBuiltin(), payload.admin(), payload.entries())));
        // Connection gone → drop the synced prize config.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> client.execute(CustomPrizes::resetClient));

        ClientPlayNetworking.registerGlobalReceiver(ShopNetworking.ShopResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    class_437 current = context.client().field_1755;
                    // A result that arrives after the shop screen has closed, or while some other
                    // screen is open, is dropped.
                    if (current instanceof ArcadeShopScreen shop) shop.onResult(payload);
                }));

        // Jackpot won — toast with the winner named.
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.JackpotWonPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // The pot is set to the fixed value 100 here rather than read from the
                    // payload, so any pot value sent earlier is overwritten.
                    ClientArcadeState.setPot(100);
                    ArcadeGame game = ArcadeGame.byId(payload.game());
                    class_2561 title = class_2561.method_43471("minigamesarcade.jackpot.toast_title");
                    // The game name falls back in three steps. A known game uses its titleKey. An
                    // unknown id with a "minigamesarcade.game.<id>" entry in the loaded language
                    // uses that entry. Otherwise the raw id is shown as literal text. For example,
                    // an id "foo" with no language entry shows as "foo".
                    class_2561 body = class_2561.method_43469("minigamesarcade.jackpot.toast_body",
                            payload.winner(), payload.amount(),
                            game != null ? class_2561.method_43471(game.titleKey())
                                    : (class_2477.method_10517().method_4678("minigamesarcade.game." + payload.game())
                                            ? class_2561.method_43471("minigamesarcade.game." + payload.game())
                                            : class_2561.method_43470(payload.game())));
                    // Passing the shared JACKPOT_TOAST id lets a second jackpot arriving while the
                    // first toast is shown replace its text.
                    class_370.method_27024(context.client().method_1566(), JACKPOT_TOAST, title, body);
                    // Plays a sound through method_1483 right after the toast, using the two float
                    // arguments 2.0F and 0.6F.
                    context.client().method_1483().method_4873(class_1109.method_4757(
                            class_3417.field_14725.comp_349(), 2.0F, 0.6F));
                }));
    }

    /** Duel and claw machine packets. */
    private static void registerDuelAndClaw() {
        // A duel start always opens a fresh DuelScreen built from the whole payload, replacing
        // whatever screen was open.
        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.StartPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().method_1507(new DuelScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.StatePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // State and end packets are applied only when the open DuelScreen's matchId
                    // equals the payload's match, so packets from a different or earlier match are
                    // ignored.
                    if (context.client().field_1755 instanceof DuelScreen duel
                            && duel.matchId() == payload.match()) duel.onState(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.EndPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    if (context.client().field_1755 instanceof DuelScreen duel
                            && duel.matchId() == payload.match()) duel.onEnd(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(DuelNetworking.NoticePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // Notices go to the lobby screen when it is open. Otherwise the key and
                    // argument are formatted and sent to field_1724 with the flag true. If
                    // field_1724 is null, the notice is dropped.
                    if (context.client().field_1755 instanceof DuelLobbyScreen lobby) {
                        lobby.onNotice(payload);
                    } else if (context.client().field_1724 != null) {
                        context.client().field_1724.method_7353(
                                class_2561.method_43469(payload.key(), payload.arg()), true);
                    }
                }));
        // The claw screen is built from the machine's position and the layout sent with the
        // payload.
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.OpenClawPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().method_1507(new ClawScreen(payload.pos(), payload.layout()))));
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawStartedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // Start and result packets reach ClawScreen only while it is the open screen;
                    // otherwise they are dropped without any reply.
                    if (context.client().field_1755 instanceof ClawScreen claw) claw.onStarted(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(ClawNetworking.ClawResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    if (context.client().field_1755 instanceof ClawScreen claw) claw.onResult(payload);
                }));
    }

    /** Neon signs and leaderboards. */
    private static void registerSignsAndLeaderboards() {
        BlockEntityRendererRegistry.register(ModBlockEntities.NEON_SIGN, NeonSignRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.LEADERBOARD, LeaderboardRenderer::new);
        // The edit screen is filled with the sign's current two lines and color as sent by the
        // server.
        ClientPlayNetworking.registerGlobalReceiver(DecorNetworking.OpenSignPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client().method_1507(
                        new NeonSignEditScreen(payload.pos(), payload.line1(), payload.line2(),
                                payload.color()))));
    }

    /** Pinball screen packets. */
    private static void registerPinball() {
        // The screen receives the player's best score, the top list and the pot all at once from
        // the open payload; none of these go into ClientArcadeState.
        ClientPlayNetworking.registerGlobalReceiver(PinballNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client()
                        .method_1507(new PinballScreen(
                                payload.pos(), payload.best(), payload.top(), payload.pot()))));
        ClientPlayNetworking.registerGlobalReceiver(PinballNetworking.StartedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // Started and result packets are dropped unless PinballScreen is the open
                    // screen.
                    if (context.client().field_1755 instanceof PinballScreen s) s.onStarted(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(PinballNetworking.ResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    if (context.client().field_1755 instanceof PinballScreen s) s.onResult(payload);
                }));
    }

    /**
     * Registers renderers and receivers for the remaining machines, interleaved with each
     * machine's own client register call.
     */
    private static void registerMachines() {
        EntityRendererRegistry.register(ModEntities.SKEE_BALL, class_953::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.SKEE_LANE, SkeeLaneRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.PRIZE_WHEEL, PrizeWheelRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.STACKER_MACHINE, StackerMachineRenderer::new);
        // The skee ball uses the one-argument class_953 constructor reference, while the hoop ball
        // passes two extra arguments (0.55f and false) through a lambda.
        EntityRendererRegistry.register(ModEntities.HOOP_BALL,
                ctx -> new class_953(ctx, 0.55f, false));
        BlockEntityRendererRegistry.register(ModBlockEntities.HOOP_MACHINE, HoopMachineRenderer::new);
        BlockEntityRendererRegistry.register(ModBlockEntities.BOWLING_LANE, BowlingLaneRenderer::new);
        ClientHoop.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.DANCE_MACHINE, DanceMachineRenderer::new);
        ClientDance.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.AIR_HOCKEY, AirHockeyRenderer::new);
        ClientAirHockey.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.WHACK_MACHINE, WhackMachineRenderer::new);
        ClientRace.register();
        ClientGarden.register();
        ClientStatsBook.register();
        ClientBowling.register();
        ClientSessionGuard.register();
        SoundTunerClient.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.MINI_JUKEBOX, MiniJukeboxRenderer::new);
        ClientJukebox.register();
        BlockEntityRendererRegistry.register(ModBlockEntities.PRIZE_SHELF, PrizeShelfRenderer::new);
        EntityRendererRegistry.register(ModEntities.SEAT, class_6344::new);
        PhotoCapture.register();
        PhotoSession.register();
        ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // Mid-capture: don't open a new booth screen.
                    if (!PhotoSession.active()) {
                        context.client().method_1507(new PhotoBoothScreen(payload.pos()));
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.BeginPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    class_437 current = context.client().field_1755;
                    // A begin reply goes to the booth screen if one is open. If none is open and
                    // the status is OK or FREE, the token is cancelled. Any other status with no
                    // booth screen open sends nothing back.
                    if (current instanceof PhotoBoothScreen booth) {
                        booth.onBegin(payload);
                    } else if (payload.status() == PhotoNetworking.OK || payload.status() == PhotoNetworking.FREE) {
                        // Booth screen is gone: release the session token.
                        ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(payload.token()));
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(PhotoNetworking.PrintedPayload.TYPE,
                (payload, context) -> context.client().execute(() -> PhotoSession.onPrinted(payload)));
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().method_1507(new StackerScreen(payload.pos(), false))));
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.BeginPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // As with arcade runs, the pot is updated before the screen check, so it stays
                    // current even if the stacker screen has closed.
                    ClientArcadeState.setPot(payload.pot());
                    class_437 current = context.client().field_1755;
                    // Begin, result and end packets are forwarded only while StackerScreen is
                    // open; unlike runs and photos, an unclaimed begin sends nothing back to the
                    // server.
                    if (current instanceof StackerScreen stacker) stacker.onBegin(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.ResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    class_437 current = context.client().field_1755;
                    if (current instanceof StackerScreen stacker) stacker.onResult(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(StackerNetworking.EndPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    class_437 current = context.client().field_1755;
                    if (current instanceof StackerScreen stacker) stacker.onEnd(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(WheelNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().method_1507(new PrizeWheelScreen(payload.pos(), payload.freeTier()))));
        ClientSkee.register();
        registerPinball();
        ClientPlayNetworking.registerGlobalReceiver(LeaderboardNetworking.OpenConfigPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().method_1507(new LeaderboardConfigScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(PlinkoNetworking.OpenPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                        context.client().method_1507(new PlinkoScreen(payload.pos()))));
        ClientPlayNetworking.registerGlobalReceiver(PlinkoNetworking.ResultPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    class_437 current = context.client().field_1755;
                    // A plinko result with no PlinkoScreen open is dropped; no state is cached for
                    // it.
                    if (current instanceof PlinkoScreen plinko) plinko.onResult(payload);
                }));
        ClientPlayNetworking.registerGlobalReceiver(ArcadeNetworking.DailyPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // The daily goal is cached on every packet, and the toast is shown only on the
                    // packet that marks the goal just completed.
                    ClientArcadeState.setDaily(payload.game(), payload.target(), payload.done(),
                            payload.streak(), payload.bonus());
                    if (payload.justCompleted()) {
                        ArcadeGame game = ArcadeGame.byId(payload.game());
                        class_370.method_27024(context.client().method_1566(), DAILY_TOAST,
                                class_2561.method_43471("minigamesarcade.daily.toast_title"),
                                class_2561.method_43469("minigamesarcade.daily.toast_body",
                                        payload.bonus(), payload.streak(),
                                        game == null ? class_2561.method_43470(payload.game())
                                                : class_2561.method_43471(game.titleKey())));
                    }
                }));
    }
}
