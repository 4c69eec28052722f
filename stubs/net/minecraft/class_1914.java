/*
 * Unlike the game's trade, keeps no second price item, use count, demand or special price.
 */
package net.minecraft;

/** Stand-in for Minecraft's TradeOffer (class_1914): one villager trade. */
public class class_1914 {
    private final class_9306 firstBuyItem;
    private final class_1799 sellItem;
    private final int maxUses;
    private final int merchantExperience;
    private final float priceMultiplier;

    public class_1914(class_9306 firstBuyItem, class_1799 sellItem, int maxUses, int merchantExperience, float priceMultiplier) {
        this.firstBuyItem = firstBuyItem;
        this.sellItem = sellItem;
        this.maxUses = maxUses;
        this.merchantExperience = merchantExperience;
        this.priceMultiplier = priceMultiplier;
    }

    public class_9306 getFirstBuyItem() {
        return firstBuyItem;
    }

    /** A fresh copy of the stack the trade gives. */
    public class_1799 copySellItem() {
        return sellItem.method_7972();
    }

    public int getMaxUses() {
        return maxUses;
    }

    public int getMerchantExperience() {
        return merchantExperience;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }
}
