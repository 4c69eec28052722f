package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.PartyMode;
import com.example.block.MiniJukeboxBlock;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

/**
 * Mini Jukebox. Plays an inserted music disc through a jukebox song player, or one of the built-in
 * chiptune tracks. While something is playing it runs a party around itself: nearby machines are
 * scanned, nearby players get a short effect, and nearby mobs hop on the beat.
 */
public class MiniJukeboxBlockEntity extends CompatBlockEntity {

    /** Client-side hook run every client tick while playing; a no-op until the client sets it. */
    public static java.util.function.BiConsumer<net.minecraft.class_1937, MiniJukeboxBlockEntity> clientTicker = (level, be) -> {};

    /** Selected chiptune track index. */
    private int track;
    /** Whether a chiptune track is playing. */
    private boolean chip;
    /** The inserted jukebox-song item. */
    private net.minecraft.class_1799 disc = net.minecraft.class_1799.field_8037;
    /** Whether the inserted disc is playing. */
    private boolean discPlaying;
    /** World time the current audio started — also the zero of the beat clock. */
    private long start;
    /** The current song was started by the machine's own redstone power (released on power loss). */
    private boolean byRedstone;
    /** Saved song position to resume on the first server tick after loading; -1 when none. */
    private long pendingSongTicks = -1L;
    /** Plays the inserted disc's song. */
    private final net.minecraft.class_9794 songPlayer;

    /** Machines found by the last scan. */
    private final java.util.List<net.minecraft.class_2338> machines =
            new java.util.ArrayList<>();
    /** Mobs in range that may hop on the beat (at most 24). */
    private final java.util.List<net.minecraft.class_1308> dancers =
            new java.util.ArrayList<>();
    /**
     * Next world time at which serverTick rescans. 0 forces a scan on the very next tick.
     */
    private long nextScan;
    /**
     * Index of the last beat fired. -1 lets beat 0 fire on the first tick after a start.
     */
    private long lastBeat = -1;
    /** Whether this jukebox is currently registered with {@link PartyMode}. */
    private boolean registered;

    // Set while the block is being removed, so song-change callbacks are ignored.
    private boolean removing;

    /**
     * The song player reports changes back through onSongChanged, which ignores them once removing
     * is set.
     */
    public MiniJukeboxBlockEntity(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        super(ModBlockEntities.MINI_JUKEBOX, pos, state);
        songPlayer = new net.minecraft.class_9794(this::onSongChanged, pos);
    }

    /** Whether a chiptune track or the disc is playing. */
    public boolean isPlaying() { return chip || discPlaying; }

    public boolean chiptune()   { return chip; }
    /** The inserted disc is playing and no chiptune track is. */
    public boolean discMode()   { return !chip && discPlaying; }
    public int track()          { return track; }
    public boolean hasDisc()    { return !disc.method_7960(); }

    /** World tick the audio began. */
    public long startTick()     { return start; }

    /**
     * Ticks per beat of the playing audio: from the disc's BPM (120 if the disc is unknown), or the
     * chiptune track's tempo.
     */
    public double ticksPerBeat() {
        if (!chip) {
            var d = com.example.arcade.ArcadeDiscs.of(disc);
            // Divides 1200 by beats per minute. For example, 120 BPM gives 10 ticks per beat and
            // 90 BPM gives about 13.33.
            return 1200.0 / (d != null ? d.bpm() : 120);
        }
        return com.example.arcade.AmbientMusic.ticksPerBeat(track);
    }

    /** The playing audio's beats per bar. */
    public int meter() {
        if (!chip) {
            var d = com.example.arcade.ArcadeDiscs.of(disc);
            // An unknown disc falls back to four beats per bar, alongside the 120 BPM default
            // above.
            return d != null ? d.meter() : 4;
        }
        return com.example.arcade.AmbientMusic.meter(track);
    }

    /** Machines found by the last scan. */
    public java.util.List<net.minecraft.class_2338> machines() { return machines; }

    /**
     * Comparator signal: derived from the chiptune track, else from the loaded disc's song, else 0.
     */
    public int comparatorOutput() {
        // Chiptune output stays in 1..15. Track 0 gives 1, track 14 gives 15, and track 15 wraps
        // back to 1.
        if (chip) return 1 + Math.floorMod(track, 15);
        if (!disc.method_7960()) {
            var song = net.minecraft.class_9793.method_60753(this.field_11863.method_30349(), disc);
            // A disc that resolves to no song gives 0.
            return song.map(h -> h.comp_349().comp_2838()).orElse(0);
        }
        return 0;
    }

    // ---- chiptune wheel ----

    /** Switch to a chiptune track, stopping the disc. */
    public void playTrack(int index, boolean redstone) {
        if (this.field_11863 == null || this.field_11863.method_8608()) return;
        // floorMod keeps any index, negatives included, in range. With 8 tracks, -1 becomes 7 and
        // 9 becomes 1.
        this.track = Math.floorMod(index, com.example.arcade.AmbientMusic.TRACKS.length);
        this.chip = true;
        // Recorded so that powerOff stops this track only if the signal started it.
        this.byRedstone = redstone;
        // Stop the disc only when it is actually playing.
        if (this.discPlaying || this.songPlayer.method_60754()) {
            this.discPlaying = false;
            this.songPlayer.method_60755(this.field_11863, this.method_11010());
        }
        // Restart the beat clock; it always moves forward, even for a second selection in the same tick.
        long now = this.field_11863.method_8510();
        // Keeps start strictly increasing. Two selections at tick 100 with start 50 give 100, then
        // 101. While start is ahead of now, the beat index is -1, which matches the reset
        // lastBeat, so no beat fires early.
        this.start = now > this.start ? now : this.start + 1;
        changed();
    }

    /**
     * Step to the next track (or restart the current one if no chiptune was playing) and return its
     * index.
     */
    public int nextTrack() {
        // With no chiptune playing, the stored track is replayed instead of advanced.
        playTrack(this.chip ? Math.floorMod(this.track + 1, com.example.arcade.AmbientMusic.TRACKS.length) : this.track, false);
        return this.track;
    }

    /** Stop all music. */
    public void turnOff() {
        if (this.field_11863 == null || this.field_11863.method_8608()) return;
        if (this.discPlaying) {
            this.songPlayer.method_60755(this.field_11863, this.method_11010());
        }
        this.discPlaying = false;
        this.chip = false;
        this.byRedstone = false;
        changed();
    }

    // ---- redstone ----

    /**
     * A rising redstone edge from the block. start whatever is loaded: the inserted disc first,
     * else the current chiptune track.
     */
    public void powerOn() {
        // A rising edge during playback neither restarts the music nor takes it over, so
        // byRedstone keeps its value.
        if (isPlaying() || this.field_11863 == null) return;
        if (!disc.method_7960()) {
            playDisc();
            // Must come after playDisc, which clears byRedstone.
            byRedstone = true; // a powered start, so removing the signal stops it
        } else {
            playTrack(track, true);
        }
    }

    /** The matching falling edge. stop, but only what was started BY the signal. */
    public void powerOff() {
        // Music started by hand or by nextTrack keeps playing when the signal drops.
        if (byRedstone) turnOff();
    }

    // ---- disc ----

    /** Load a disc and try to play it. */
    public void insertDisc(net.minecraft.class_1799 one) {
        if (this.field_11863 == null || this.field_11863.method_8608() || one.method_7960()) return;
        this.disc = one;
        // On success playDisc has already called changed(). Otherwise the new disc still needs
        // HAS_RECORD set and a sync sent.
        if (!playDisc()) changed(); // the disc has no song to play
    }

    /** Start the loaded disc's song from the top. */
    private boolean playDisc() {
        if (this.field_11863 == null) return false;
        var song = net.minecraft.class_9793.method_60753(this.field_11863.method_30349(), this.disc);
        // A disc without a song returns false and leaves the current playback untouched.
        if (song.isEmpty() || this.field_11863 == null) return false;
        this.chip = false;
        this.byRedstone = false;
        // The beat clock restarts at the disc's first tick.
        this.start = this.field_11863.method_8510();
        this.songPlayer.method_60757(this.field_11863, song.get());
        this.discPlaying = true;
        changed();
        return true;
    }

    /** Stop the music and drop the loaded disc. */
    public void ejectDisc() {
        if (this.field_11863 == null || this.field_11863.method_8608() || this.disc.method_7960()) return;
        if (this.discPlaying) {
            this.songPlayer.method_60755(this.field_11863, this.method_11010());
        }
        this.discPlaying = false;
        // The stack is kept before the field is cleared, so the dropped item is the one that was
        // loaded.
        var out = this.disc;
        this.disc = net.minecraft.class_1799.field_8037;
        net.minecraft.class_2248.method_36992(this.field_11863, this.field_11867, net.minecraft.class_2350.field_11036, out);
        changed();
    }

    /** Song player callback: keep the disc state in step with the player. */
    private void onSongChanged() {
        if (removing) return;
        boolean now = songPlayer.method_60754();
        // Ignored while a chiptune track plays, so a stop reported by the player cannot clear
        // chiptune state.
        if (discPlaying != now && !chip) {
            discPlaying = now;
            changed();
        }
    }

    /**
     * Mirror the playing/record state onto the block, notify comparators and clients, and start or
     * stop the party. Called on every observable change.
     */
    private void changed() {
        // Marked dirty in every case. The rest only runs with a level and past the guard below.
        this.method_5431();
        if (this.field_11863 == null || this.field_11863.method_8608()) return;
        var state = this.method_11010();
        if (state.method_26204() instanceof MiniJukeboxBlock) {
            var next = state.method_11657(MiniJukeboxBlock.PLAYING, this.isPlaying())
                    .method_11657(MiniJukeboxBlock.HAS_RECORD, !disc.method_7960());
            // The block state is written only when PLAYING or HAS_RECORD actually changes.
            if (next != state) {
                this.field_11863.method_8652(this.field_11867, next, 3);
                this.method_31664(next);
            }
            // Runs on every change, not only on a state change. A track switch that keeps PLAYING
            // true still reaches comparators reading comparatorOutput.
            this.field_11863.method_8455(this.field_11867, state.method_26204());
        }
        // Push the state to clients.
        this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 2);
        // A started set scans right away; a stopped one forgets its machines and dancers.
        if (this.isPlaying()) {
            // nextScan 0 makes the next server tick rescan. lastBeat -1 lets beat 0 fire again
            // after a restart.
            this.nextScan = 0;
            this.lastBeat = -1;
        } else {
            machines.clear();
            dancers.clear();
        }
        if (this.field_11863 instanceof net.minecraft.class_3218 sl) {
            if (this.isPlaying()) {
                // start is called on every change while playing. registered only records that a
                // stop is owed.
                PartyMode.start(sl, this);
                registered = true;
            } else if (registered) {
                PartyMode.stop(sl, this);
                registered = false;
            }
        }
    }

    /** Server-side: tick the song, keep the party registered, scan and fire beats. */
    public static void serverTick(net.minecraft.class_1937 level, net.minecraft.class_2338 pos, net.minecraft.class_2680 state, MiniJukeboxBlockEntity be) {
        if (!(level instanceof net.minecraft.class_3218 server)) return;
        // The position saved at load is applied once and then cleared, whether or not the disc
        // still has a song.
        if (be.pendingSongTicks >= 0) {
            net.minecraft.class_9793.method_60753(be.field_11863.method_30349(), be.disc)
                    .ifPresent(s -> be.songPlayer.method_60758(s, be.pendingSongTicks));
            be.pendingSongTicks = -1;
        }
        // Ticked while the player still reports a song, even after discPlaying is cleared.
        if (be.discPlaying || be.songPlayer.method_60754()) be.songPlayer.method_60760(level, state);
        if (!be.isPlaying()) return;
        // registered is not saved, so after a load the party is rejoined here.
        if (!be.registered) {
            PartyMode.start(server, be);
            be.registered = true;
        }
        long now = level.method_8510();
        // Every 40 ticks: rescan machines, dancers and nearby players.
        if (now >= be.nextScan) {
            be.nextScan = now + 40;
            be.rescan(server);
        }
        // Fire once per beat of the playing audio.
        long beat = (long) Math.floor((now - be.start) / be.ticksPerBeat());
        if (beat != be.lastBeat) {
            be.lastBeat = beat;
            be.onBeat(server);
        }
    }

    /** Client-side: run the client hook while playing. */
    public static void clientTick(net.minecraft.class_1937 level, net.minecraft.class_2338 pos, net.minecraft.class_2680 state, MiniJukeboxBlockEntity be) {
        if (be.isPlaying()) clientTicker.accept(level, be);
    }

    /** The periodic scan: nearby machines, mobs that may dance, and players in range. */
    private void rescan(net.minecraft.class_3218 level) {
        // Radius in blocks. Mobs use a box r wide on each side; players use squared distance to
        // the block centre.
        int r = 12;
        machines.clear();
        com.example.arcade.PartyMode.scanMachines(level, field_11867, r, machines);
        // Collect up to 24 eligible mobs in range.
        var box = new net.minecraft.class_238(field_11867).method_1014(r);
        dancers.clear();
        for (var mob : level.method_8390(net.minecraft.class_1308.class, box,
                m -> m.method_5805() && !m.method_5987() && !m.method_5765() && !m.method_5782())) {
            // Capped at 24, so extra mobs in the box are skipped in the order the world returns
            // them.
            if (dancers.size() >= 24) break;
            dancers.add(mob);
        }
        // Give every non-spectator player within range a short effect.
        double r2 = (double) r * r;
        for (var p : level.method_18456()) {
            if (!p.method_7325() && p.method_5707(net.minecraft.class_243.method_24953(field_11867)) <= r2) {
                // The effect lasts 60 ticks and scans run every 40, so it is renewed before it
                // ends while a player stays in range.
                p.method_6092(new net.minecraft.class_1293(net.minecraft.class_1294.field_5904, 60, 0, true, false, true));
            }
        }
    }

    /** One beat: sometimes a random dancer on the ground hops. */
    private void onBeat(net.minecraft.class_3218 level) {
        // About a 35% chance of a hop per beat.
        if (dancers.isEmpty() || level.method_8409().method_43057() >= 0.35f) return;
        var v = dancers.get(level.method_8409().method_43048(dancers.size()));
        // Dancers are cached for up to 40 ticks. If the picked mob has died, been removed, changed
        // level or left the ground, that beat passes without a hop.
        if (!v.method_5805() || v.method_31481() || v.method_37908() != level || !v.method_24828()) return;
        v.method_5762(0, 0.3, 0);              // the leap
        if (v instanceof net.minecraft.class_1646) {
            // Villagers also get entity event 14.
            level.method_8421(v, (byte) 14);
        }
    }

    /** Leave the party when the block entity is removed. */
    @Override
    public void method_11012() {
        super.method_11012();
        // A jukebox that never joined does not call stop.
        if (registered && field_11863 instanceof net.minecraft.class_3218 sl) {
            PartyMode.stop(sl, this);
            registered = false;
        }
    }

    /** The block-removal hook: stop the music, drop the disc and leave the party. */
    @Override
    public void preRemoveSideEffects(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        if (this.field_11863 != null && !this.field_11863.method_8608()) {
            // Set first so callbacks from stopping the song below do not run changed() on a block
            // being removed.
            removing = true;
            if (this.discPlaying) {
                this.songPlayer.method_60755(this.field_11863, state);
            }
            this.discPlaying = false;
            this.chip = false;
            if (!this.disc.method_7960()) {
                net.minecraft.class_2248.method_9577(this.field_11863, pos, this.disc);
                // Cleared after the drop so the disc cannot drop twice.
                this.disc = net.minecraft.class_1799.field_8037;
            }
            if (field_11863 instanceof net.minecraft.class_3218 level) {
                PartyMode.stop(level, this);
                registered = false;
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    // ---- persistence ----

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.track = Math.floorMod(input.getIntOr("track", 0), com.example.arcade.AmbientMusic.TRACKS.length);
        this.chip = input.getBooleanOr("chip", false);
        this.disc = input.read("disc", net.minecraft.class_1799.field_24671).orElse(net.minecraft.class_1799.field_8037);
        // A saved playing flag without a disc is ignored.
        this.discPlaying = input.getBooleanOr("disc_playing", false) && !this.disc.method_7960();
        this.start = input.getLongOr("start", 0L);
        this.byRedstone = input.getBooleanOr("by_redstone", false);
        // Resume a playing disc from where it was, on the next server tick.
        long songTicks = input.getLongOr("song_ticks", -1L);
        // -1 means nothing to resume. A position is kept only if the disc was playing and one was
        // saved.
        this.pendingSongTicks = this.discPlaying && songTicks >= 0 ? songTicks : -1;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("track", this.track);
        output.putBoolean("chip", this.chip);
        if (!this.disc.method_7960()) output.store("disc", net.minecraft.class_1799.field_24671, this.disc);
        output.putBoolean("disc_playing", this.discPlaying);
        output.putLong("start", this.start);
        output.putBoolean("by_redstone", this.byRedstone);
        // Written only while the disc plays. Without it, loading leaves pendingSongTicks at -1.
        if (this.discPlaying) output.putLong("song_ticks", this.songPlayer.method_60761());
    }

    @Override
    public net.minecraft.class_2596<net.minecraft.class_2602> method_38235() {
        return net.minecraft.class_2622.method_38585(this);
    }

    @Override
    public net.minecraft.class_2487 method_16887(net.minecraft.class_7225.class_7874 registries) {
        return this.method_58692(registries);
    }
}
