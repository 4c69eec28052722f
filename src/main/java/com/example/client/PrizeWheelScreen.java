/*
 * Shows a prize wheel picker with one button per tier, the player's prize balance, an optional
 * free-spin notice and a legend of what the tier being viewed can pay out. method_25426 works out
 * the panel origin (left, top) and builds the buttons, and rendering reads both, so it must run
 * before the first frame. Clicking a tier runs spin, which checks the local balance and then sends
 * a SpinPayload with the block position and tier. Each frame, hovering a tier button sets
 * viewTier, and the legend uses viewTier to pick which tier's chances and multiplier to show.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.PrizeWheel;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.WheelNetworking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3417;

/**
 * Prize wheel picker: one NeonButton per tier, a legend panel showing the win chances
 * for the selected tier, and a free-spin notice.
 */
@Environment(EnvType.CLIENT)
public class PrizeWheelScreen extends CompatScreen {
    private static final int W = 260, H = 200;
    /**
     * Indexed by tier number, but every lookup clamps the index, so any tier past the third reuses
     * the last key and color.
     */
    private static final String[] TIER_KEYS = {"bronze", "silver", "gold"};
    private static final int[] TIER_COLORS = {0xFFCD7F32, 0xFFC8D0E0, 0xFFFFD54F};

    private final class_2338 pos;
    /**
     * A negative value means no free tier: the constructor and the notice check both treat it that
     * way.
     */
    private final int freeTier;
    /**
     * The list position of each button equals its tier number, which the hover and overlay loops
     * depend on.
     */
    private final List<NeonButton> tierButtons = new ArrayList<>();
    private int viewTier; // outcome legend shown for this tier
    private int left, top;

    public PrizeWheelScreen(class_2338 pos, int freeTier) {
        super(class_2561.method_43471("block.minigamesarcade.prize_wheel"));
        // With no free tier (freeTier = -1), the legend starts on tier 0.
        this.pos = pos; this.freeTier = freeTier; this.viewTier = Math.max(0, freeTier);
    }

    @Override
    protected void method_25426() {
        // The panel is centered; for example, a 400-wide area gives left = (400 - 260) / 2 = 70.
        left = (field_22789 - W) / 2; top = (field_22790 - H) / 2;
        tierButtons.clear();
        int bw = 78;
        for (int i = 0; i < PrizeWheel.tiers(); i++) {
            final int tier = i;
            boolean free = tier == freeTier;
            class_2561 label = free ? class_2561.method_43471("minigamesarcade.wheel.free_spin")
                    : class_2561.method_43471("minigamesarcade.wheel.tier." + TIER_KEYS[Math.min(i, TIER_KEYS.length - 1)]);
            // Buttons step 84 px apart (78 wide plus a 6 px gap), so with three tiers they start
            // at offsets 8, 92 and 176, and the last ends at 254, inside the 260 panel.
            NeonButton b = method_37063(new NeonButton(left + 8 + i * (bw + 6),
                    top + 44, bw, 20, label, TIER_COLORS[Math.min(i, TIER_COLORS.length - 1)],
                    () -> spin(tier))
                    .tag(() -> free ? "" : String.valueOf(ArcadeEconomy.WHEEL_COSTS[tier])));
            tierButtons.add(b);
        }
        method_37063(new NeonButton(left + W / 2 - 40, top + H - 24, 80, 16,
                class_2561.method_43471("gui.done"), 0xFFFF3EC8, this::method_25419));
    }

    private void spin(int tier) {
        boolean free = tier == freeTier || ClientArcadeState.freePlay();
        // A paid spin the balance can't cover only plays a sound and returns, leaving the screen
        // open and sending nothing.
        if (!free && ClientArcadeState.prizes() < ArcadeEconomy.WHEEL_COSTS[tier]) {
            field_22787.method_1483().method_4873(
                    class_1109.method_4757(class_3417.field_14624.comp_349(), 0.6F, 0.6F));
            return;
        }
        ClientPlayNetworking.send(new WheelNetworking.SpinPayload(pos, tier));
        field_22787.method_1483().method_4873(
                class_1109.method_4757(class_3417.field_15015.comp_349(), 1.2F, 0.6F));
        // This is the same call the done button runs.
        method_25419();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long t = ArcadeFrame.now();
        // Nothing resets viewTier when the pointer leaves, so the last hovered tier stays in the
        // legend.
        for (int i = 0; i < tierButtons.size(); i++) if (tierButtons.get(i).method_25367()) viewTier = i;
        int x0 = left, y0 = top;
        g.fillGradient(0, 0, field_22789, field_22790, 0x90050310, 0xB0100420);
        g.fillGradient(x0, y0, x0 + W, y0 + H, 0xF0201030, 0xF00C0614);
        int bulbs = 34;
        for (int i = 0; i < bulbs; i++) {
            // Each of the 34 bulbs sits at a fraction of the perimeter 2*(260+200) = 920, about 27
            // px apart. Bulb 10 has d ≈ 270.6, past the 260 top edge, so it sits on the right edge
            // 10.6 px down.
            float p = (float) i / bulbs, per = 2 * (W + H);
            float d = p * per, bx, by;
            if (d < W) { bx = x0 + d; by = y0; }
            else if (d < W + H) { bx = x0 + W; by = y0 + (d - W); }
            else if (d < 2 * W + H) { bx = x0 + W - (d - W - H); by = y0 + H; }
            else { bx = x0; by = y0 + H - (d - 2 * W - H); }
            // One bulb in three is lit, and the lit set moves by one bulb each time t/140 goes up,
            // which gives a chasing pattern.
            boolean on = ((t / 140) + i) % 3 == 0;
            ArcadeFrame.disc(g, bx, by, 2.2F, on ? 0xFFFFE9A0 : 0xFF6A4A20);
        }
        g.outline(x0, y0, W, H, ArcadeFrame.withAlpha(0xFFD54F, 0xC0));
        ArcadeFrame.neonTitle(g, field_22793, class_2561.method_43471("minigamesarcade.wheel.title").getString(),
                x0 + W / 2F, y0 + 14, 1.4F, t);
        int balance = ClientArcadeState.prizes();
        String bal = class_2561.method_43469("minigamesarcade.wheel.balance", balance).getString();
        // The 16 px covers the icon and gap, so centering bwid centers the icon and text as one
        // group.
        int bwid = field_22793.method_1727(bal) + 16;
        ArcadeFrame.prizeIcon(g, x0 + W / 2F - bwid / 2F, y0 + 27, 10F);
        g.text(field_22793, bal, (int) (x0 + W / 2F - bwid / 2F + 13), y0 + 29, 0xFFFFE070, true);
        if (freeTier >= 0) {
            String free = class_2561.method_43471("minigamesarcade.wheel.free_notice").getString();
            // The notice color switches each time t/300 goes up by one.
            int c = (t / 300) % 2 == 0 ? 0xFF7FFFFF : 0xFFFFFFFF;
            g.centeredText(field_22793, free, x0 + W / 2, y0 + 68, c);
        }
        // outcome legend for the previewed tier
        legend(g, x0 + 10, y0 + 80, W - 20, t);
        // Buttons are drawn after the background and legend. The loop below runs afterwards, so
        // its dimming and ring land on top of the buttons.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // overlays on unaffordable tiers + viewed ring
        for (int i = 0; i < tierButtons.size(); i++) {
            NeonButton b = tierButtons.get(i);
            // Buttons are dimmed under the same rule spin uses to refuse a spin.
            if (i != freeTier && !ClientArcadeState.freePlay() && balance < ArcadeEconomy.WHEEL_COSTS[i])
                g.fill(b.method_46426(), b.method_46427(), b.method_46426() + b.method_25368(),
                        b.method_46427() + b.method_25364(), 0x80200008);
            if (i == viewTier)
                g.outline(b.method_46426() - 2, b.method_46427() - 2, b.method_25368() + 4, b.method_25364() + 4,
                        ArcadeFrame.rainbow(t, 0F));
        }
    }

    private void legend(GuiGraphicsExtractor g, int x, int y, int w, long t) {
        int tier = viewTier, mult = ArcadeEconomy.WHEEL_TIER_MULT[tier];
        Map<String, float[]> chances = new LinkedHashMap<>();
        Map<String, ArcadeEconomy.WheelSegment> first = new LinkedHashMap<>();
        // Segments that share an id are merged into one legend row with their chances added
        // together. The first segment seen for an id gives the row its color, kind and name, and
        // the LinkedHashMap keeps rows in first-seen order.
        for (int i = 0; i < 16; i++) {
            var s = PrizeWheel.segments().get(i);
            chances.computeIfAbsent(s.id(), k -> new float[1])[0] += PrizeWheel.chance(i, tier);
            first.putIfAbsent(s.id(), s);
        }
        g.fill(x, y, x + w, y + 92, 0x60000000);
        g.outline(x, y, w, 92, 0x40FFFFFF);
        // Rows are 11 px apart, eight per column, in two columns: 8 × 11 = 88 fits in the 92 px
        // panel.
        int col = 0, row = 0, colW = w / 2;
        for (var e : first.entrySet()) {
            var s = e.getValue(); float pct = chances.get(e.getKey())[0];
            int cx = x + 6 + col * colW, cy = y + 5 + row * 11;
            g.fill(cx, cy + 1, cx + 6, cy + 7, s.color());
            String name = prize(s, mult);
            g.text(field_22793, name, cx + 9, cy,
                    s.kind() == ArcadeEconomy.WheelKind.JACKPOT ? ArcadeFrame.rainbow(t, 0F) : 0xFFE8E0F0, false);
            // Values of 1 or more drop the decimals (12.4 becomes "12%"), while smaller ones keep
            // one digit (0.8 becomes "0.8%").
            String p = pct >= 1 ? String.format("%.0f%%", pct) : String.format("%.1f%%", pct);
            // Right-aligned 12 px short of the column edge.
            g.text(field_22793, p, cx + colW - 12 - field_22793.method_1727(p), cy, 0xFF9A90B0, false);
            if (++row >= 8) { row = 0; col++; }
        }
    }

    private String prize(ArcadeEconomy.WheelSegment s, int mult) {
        // Ticket and token amounts are scaled by the tier multiplier, so amount 5 at mult 3 shows
        // 15. Plush, skin and diamond rows show the multiplier itself as the count, and the
        // jackpot text never changes.
        return switch (s.kind()) {
            case TICKETS -> class_2561.method_43469("minigamesarcade.wheel.legend.tickets", s.amount() * mult).getString();
            case TOKENS -> class_2561.method_43469("minigamesarcade.wheel.legend.tokens", s.amount() * mult).getString();
            case SPIN_AGAIN, BANKRUPT -> class_2561.method_43471(s.nameKey()).getString();
            case PLUSH -> class_2561.method_43469("minigamesarcade.wheel.legend.plush", mult).getString();
            case SKIN -> class_2561.method_43469("minigamesarcade.wheel.legend.skin", mult).getString();
            case DIAMOND -> class_2561.method_43469("minigamesarcade.wheel.legend.diamond", mult).getString();
            case JACKPOT -> class_2561.method_43471("minigamesarcade.wheel.legend.jackpot").getString();
        };
    }

    /**
     * Returns false unconditionally; no screen state affects it.
     */
    @Override public boolean method_25421() { return false; }
}
