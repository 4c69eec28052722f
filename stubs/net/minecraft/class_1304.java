package net.minecraft;

/** Stand-in for Minecraft's EquipmentSlot (class_1304): hands and armor, with their player-inventory slot. */
public enum class_1304 {
    field_6173(0), field_6171(40), field_6166(36), field_6172(37), field_6174(38), field_6169(39);

    /** The slot of a player's inventory this equipment lives in (main hand: the selected hotbar slot). */
    final int inventorySlot;

    class_1304(int inventorySlot) {
        this.inventorySlot = inventorySlot;
    }
}
