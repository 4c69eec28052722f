/*
 * Shows the photo booth menu, where the user picks a frame style and a single shot or strip and
 * sees a framed sample preview. All layout uses a fixed 300 by 196 canvas scaled by uiScale. Mouse
 * input is divided by that scale before it reaches the buttons, and rendering pushes the same
 * scale. shoot sends a start payload and switches to WAITING. onBegin then either reports an error
 * and returns to MENU, or closes the screen and starts PhotoSession. updateButtons resyncs the
 * buttons after every change of style, mode or state.
 */
package com.example.client;

import com.example.arcade.PhotoFrames;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.MouseButtonEvent;
import com.example.network.PhotoNetworking;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/** The Photo Booth menu: pick a frame style and a single shot or a strip, then shoot.
 *  Once the server accepts, this screen closes and {@link PhotoSession} takes over. */
@Environment(EnvType.CLIENT)
public class PhotoBoothScreen extends CompatScreen {
    private static final int W = 300, H = 196;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd.MM.yy", Locale.ROOT);

    private enum State { MENU, WAITING }

    private final class_2338 pos;
    private State state = State.MENU;
    private int style;
    private boolean strip;
    /**
     * The date is captured once per screen and stamped into the preview frame.
     */
    private final String date = LocalDate.now().format(STAMP);
    /**
     * The raw sample is fetched lazily. sampleFramed caches its framed copy for sampleStyle, and
     * the initial -1 forces the first build.
     */
    private byte[] sample;
    private byte[] sampleFramed;
    private int sampleStyle = -1;
    private String message = "";
    private int messageColor = 0xFFE6ECFF;
    /**
     * The time the message was set. The message replaces the hint for 3000 ms after this.
     */
    private long messageMs;
    private float uiScale = 1;
    private int left, top;

    private NeonButton styleButton, singleButton, stripButton, shootButton;

    public PhotoBoothScreen(class_2338 pos) {
        super(class_2561.method_43471("block.minigamesarcade.photo_booth"));
        this.pos = pos;
    }

    private static String tr(String key, Object... args) {
        return class_2561.method_43469("minigamesarcade.photo." + key, args).getString();
    }

    /**
     * A strip costs 3 tokens and a single shot costs 1, matching the button tags.
     */
    private int cost() { return strip ? 3 : 1; }
    /**
     * Free play skips the wallet check entirely.
     */
    private boolean canPay() { return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= cost(); }
    private boolean free() { return ClientArcadeState.freePlay(); }
    private String styleName() { return tr("style." + PhotoFrames.styleKey(style)); }

    @Override
    protected void method_25426() {
        // Scales the canvas to fit inside the screen minus a 4 px margin, clamped to the range 0.3
        // to 1, so it never enlarges. For example, a 250 by 400 screen gives min(242/300, 392/196)
        // = 0.807.
        uiScale = Math.max(0.3f, Math.min(1f, Math.min((field_22789 - 8f) / W, (field_22790 - 8f) / H)));
        // Screen size expressed in canvas units, so centring happens in the same space the buttons
        // live in. For example, 250/0.807 ≈ 310 gives left = 5.
        int cw = Math.round(field_22789 / uiScale), ch = Math.round(field_22790 / uiScale);
        left = (cw - W) / 2;
        top = (ch - H) / 2;

        int rx = left + 12, ry = top + 34;
        // The label starts blank and updateButtons fills it with the style name.
        styleButton = method_37063(new NeonButton(rx, ry + 118, 120, 16, class_2561.method_43470(""),
                0xFF3EF0FF, () -> cycleStyle(1)));

        int x = left + 150, by = ry + 30;
        singleButton = method_37063(new NeonButton(x, by, 136, 18, class_2561.method_43470(tr("single")),
                0xFFFFD54F, () -> setStrip(false))
                .tag(() -> free() ? "FREE" : String.valueOf(1)));
        stripButton = method_37063(new NeonButton(x, by + 22, 136, 18, class_2561.method_43470(tr("strip", 4)),
                0xFFFF3EC8, () -> setStrip(true))
                .tag(() -> free() ? "FREE" : String.valueOf(3)));
        shootButton = method_37063(new NeonButton(x, by + 56, 136, 24, class_2561.method_43470(tr("shoot")),
                0xFF39FF6A, this::shoot));
        updateButtons();
    }

    private void updateButtons() {
        // Returns early when the buttons have not been created yet by init.
        if (styleButton == null) return;
        boolean menu = state == State.MENU;
        // In WAITING the menu flag is false for every button. The shoot button's second flag
        // follows canPay.
        styleButton.field_22764 = menu;
        styleButton.method_25355(class_2561.method_43470("< " + styleName() + " >"));
        singleButton.field_22764 = menu;
        stripButton.field_22764 = menu;
        shootButton.field_22764 = menu;
        shootButton.field_22763 = canPay();
    }

    private void cycleStyle(int dir) {
        // floorMod wraps in both directions. For example, with styles() returning 5, stepping back
        // from style 0 gives 4.
        style = Math.floorMod(style + dir, PhotoFrames.styles());
        play(class_3417.field_15015.comp_349(), 1.4f, 0.4f);
        updateButtons();
    }

    private void setStrip(boolean s) {
        strip = s;
        play(class_3417.field_15204.comp_349(), s ? 1.4f : 1.1f, 0.5f);
        updateButtons();
    }

    private void setState(State s) {
        state = s;
        updateButtons();
    }

    private void say(String text, int color) {
        message = text;
        messageColor = color;
        messageMs = ArcadeFrame.now();
    }

    private void shoot() {
        // Repeat presses are ignored while waiting or while a photo session is already running.
        if (state != State.MENU || PhotoSession.active()) return;
        if (!canPay()) {
            say(tr("need_tokens", cost()), 0xFFFFB74D);
            play(class_3417.field_14624.comp_349(), 0.6f, 0.6f);
            return;
        }
        ClientPlayNetworking.send(new PhotoNetworking.StartPayload(pos, style, strip));
        play(class_3417.field_14627, 1.4f, 0.5f);
        // WAITING blocks further shots until onBegin answers.
        setState(State.WAITING);
    }

    public void onBegin(PhotoNetworking.BeginPayload begin) {
        // A successful grant that arrives outside WAITING is cancelled back using its token rather
        // than left open.
        if (state != State.WAITING) {
            if (begin.status() == PhotoNetworking.OK || begin.status() == PhotoNetworking.FREE)
                ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(begin.token()));
            return;
        }
        // Every status other than OK or FREE becomes an error message, and unknown statuses fall
        // to err.invalid.
        if (begin.status() != PhotoNetworking.OK && begin.status() != PhotoNetworking.FREE) {
            String key = switch (begin.status()) {
                case PhotoNetworking.NO_FUNDS -> "err.funds";
                case PhotoNetworking.BUSY -> "err.busy";
                case PhotoNetworking.COOLDOWN -> "err.cooldown";
                default -> "err.invalid";
            };
            say(tr(key), 0xFFFFB74D);
            play(class_3417.field_14624.comp_349(), 0.6f, 0.6f);
            setState(State.MENU);
            return;
        }
        // The screen is closed before the session starts, and the style picked here is passed on.
        field_22787.method_1507(null);
        PhotoSession.start(field_22787, pos, begin, style);
    }

    private MouseButtonEvent toCanvas(MouseButtonEvent e) {
        // Divides by uiScale so clicks hit-test against canvas-space widgets. For example, at
        // scale 0.5 a click at 100 becomes 200.
        return new MouseButtonEvent(e.x() / uiScale, e.y() / uiScale, e.buttonInfo());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        return super.mouseClicked(toCanvas(click), doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        return super.mouseReleased(toCanvas(click));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        // Drag deltas are scaled as well, so drags match the canvas.
        return super.mouseDragged(toCanvas(click), dx / uiScale, dy / uiScale);
    }

    @Override
    public void method_16014(double mx, double my) {
        super.method_16014(mx / uiScale, my / uiScale);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Esc closes the screen in any state.
        if (key == 256) {  // Esc
            method_25419();
            return true;
        }
        // Shortcuts work only in MENU. In WAITING, keys fall through to the superclass.
        if (state == State.MENU) {
            if (key == 263 || key == 65) { cycleStyle(-1); return true; }   // ←/A
            if (key == 262 || key == 68 || key == 70) { cycleStyle(1); return true; }  // →/D/F
            if (key == 77 || key == 83) { setStrip(!strip); return true; }  // M/S toggles mode
            if (key == 32 || key == 257 || key == 335) { shoot(); return true; }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void play(class_3414 sound, float pitch, float volume) {
        field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        long t = ArcadeFrame.now();
        // Everything drawn until popMatrix, widgets included, uses canvas coordinates. The mouse
        // is divided to match.
        g.pose().pushMatrix();
        g.pose().scale(uiScale, uiScale);
        int vmx = (int) Math.floor(mouseX / uiScale), vmy = (int) Math.floor(mouseY / uiScale);
        drawPanel(g, t);
        super.extractRenderState(g, vmx, vmy, delta);
        // The selection outline and the shoot-button shade are drawn after the widgets so they sit
        // on top.
        drawSelection(g, t);
        g.pose().popMatrix();
    }

    private byte[] preview() {
        if (sample == null) sample = PhotoCapture.samplePhoto();
        // The framed copy is rebuilt only when the style changes. apply writes into a clone, so
        // the raw sample stays unframed for later styles.
        if (sampleStyle != style || sampleFramed == null) {
            byte[] f = sample.clone();
            PhotoFrames.apply(f, style, date, 0x2A);
            sampleFramed = f;
            sampleStyle = style;
        }
        return sampleFramed;
    }

    private void drawPanel(GuiGraphicsExtractor g, long t) {
        int ox = left, oy = top;
        g.fillGradient(ox, oy, ox + W, oy + H, 0xF0201030, 0xF00C0614);

        /* neon rails */
        for (int i = 0; i < 7; i++) {
            int col = (i % 2 == 0) ? 0xFFB0122E : 0xFF7A0A20;
            g.fill(ox + i * 2, oy, ox + i * 2 + 2, oy + H, col);
        }
        g.outline(ox, oy, W, H, ArcadeFrame.withAlpha(0xFF3EC8, 192));

        ArcadeFrame.neonTitle(g, field_22793, tr("title"), ox + W / 2f, oy + 14, 1.4f, t);

        /* the sample photo, in the selected frame */
        int px = ox + 18, py = oy + 34;
        // A black border 3 px wider on every side of the 108 px preview.
        g.fill(px - 3, py - 3, px + 108 + 3, py + 108 + 3, 0xFF000000);
        PhotoTextures.draw(g, "preview", preview(), px, py, 108);
        g.outline(px - 3, py - 3, 108 + 6, 108 + 6, ArcadeFrame.withAlpha(0x3EF0FF, 144));

        int x = ox + 150;
        ArcadeFrame.drawWallet(g, field_22793, x, py, 136, ClientArcadeState.wallet(), free());

        if (state == State.WAITING)
            ArcadeFrame.glowTextCentered(g, field_22793, tr("inserting"), x + 68, py + 92, 0xFF3EF0FF, 80);

        // A message shows for 3 s, after which the menu hint returns.
        boolean fresh = ArcadeFrame.now() - messageMs < 3000 && !message.isEmpty();
        String line = fresh ? message : tr("hint.menu");
        int lw = field_22793.method_1727(line);
        // Shrinks the line to fit 288 px. For example, a width of 360 gives 0.8. max(1, lw) avoids
        // dividing by zero on an empty line.
        float ls = Math.min(1f, 288f / Math.max(1, lw));
        ArcadeFrame.scaledText(g, field_22793, line, ox + W / 2f, oy + H - 12, ls,
                fresh ? messageColor : 0xFF8A93A8, false);
    }

    private void drawSelection(GuiGraphicsExtractor g, long t) {
        if (state != State.MENU) return;
        // The rainbow outline marks whichever mode, strip or single, is currently chosen.
        NeonButton sel = strip ? stripButton : singleButton;
        g.outline(sel.method_46426() - 2, sel.method_46427() - 2, sel.method_25368() + 4, sel.method_25364() + 4,
                ArcadeFrame.rainbow(t, 0f));
        // Shades the shoot button while the player cannot pay.
        if (!canPay()) g.fill(shootButton.method_46426(), shootButton.method_46427(),
                shootButton.method_46426() + shootButton.method_25368(),
                shootButton.method_46427() + shootButton.method_25364(), 0x80200008);
    }
}
