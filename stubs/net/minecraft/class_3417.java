package net.minecraft;

/**
 * Stand-in for Minecraft's SoundEvents (class_3417): the vanilla sounds this mod plays. Note-block voices and a few
 * others are registry references, as in the game; the rest are plain sound events.
 */
public final class class_3417 {
    /**
     * A vanilla sound not listed here has no field in this stub, unlike the game's class, which
     * holds every vanilla sound event, so code naming any other sound will not compile against it.
     */
    public static final class_6880.class_6883<class_3414> field_14622 = reference("block.note_block.pling");
    public static final class_6880.class_6883<class_3414> field_14624 = reference("block.note_block.bass");
    public static final class_6880.class_6883<class_3414> field_14708 = reference("block.note_block.snare");
    public static final class_6880.class_6883<class_3414> field_14725 = reference("block.note_block.chime");
    public static final class_6880.class_6883<class_3414> field_14776 = reference("block.note_block.xylophone");
    public static final class_6880.class_6883<class_3414> field_14793 = reference("block.note_block.bell");
    public static final class_6880.class_6883<class_3414> field_14903 = reference("block.note_block.guitar");
    public static final class_6880.class_6883<class_3414> field_14989 = reference("block.note_block.flute");
    public static final class_6880.class_6883<class_3414> field_15015 = reference("ui.button.click");
    public static final class_6880.class_6883<class_3414> field_15047 = reference("block.note_block.basedrum");
    public static final class_6880.class_6883<class_3414> field_15114 = reference("block.note_block.harp");
    public static final class_6880.class_6883<class_3414> field_15152 = reference("entity.generic.explode");
    public static final class_6880.class_6883<class_3414> field_15204 = reference("block.note_block.hat");
    public static final class_6880.class_6883<class_3414> field_17266 = reference("event.raid.horn");
    public static final class_6880.class_6883<class_3414> field_18308 = reference("block.note_block.iron_xylophone");
    public static final class_6880.class_6883<class_3414> field_18309 = reference("block.note_block.cow_bell");
    public static final class_6880.class_6883<class_3414> field_18310 = reference("block.note_block.didgeridoo");
    public static final class_6880.class_6883<class_3414> field_18311 = reference("block.note_block.bit");
    public static final class_6880.class_6883<class_3414> field_18312 = reference("block.note_block.banjo");
    public static final class_3414 field_14562 = register("entity.zombie.break_wooden_door");
    public static final class_3414 field_14574 = register("block.stone.place");
    public static final class_3414 field_14576 = register("entity.player.hurt");
    public static final class_3414 field_14582 = register("entity.villager.no");
    public static final class_3414 field_14593 = register("entity.silverfish.hurt");
    public static final class_3414 field_14600 = register("entity.arrow.shoot");
    public static final class_3414 field_14615 = register("entity.pig.ambient");
    public static final class_3414 field_14616 = register("block.grass.break");
    public static final class_3414 field_14627 = register("entity.experience_orb.pickup");
    public static final class_3414 field_14628 = register("block.wool.place");
    public static final class_3414 field_14633 = register("entity.zombie.ambient");
    public static final class_3414 field_14649 = register("entity.generic.eat");
    public static final class_3414 field_14658 = register("block.piston.extend");
    public static final class_3414 field_14671 = register("block.beacon.activate");
    public static final class_3414 field_14702 = register("entity.firework_rocket.shoot");
    public static final class_3414 field_14703 = register("block.dispenser.launch");
    public static final class_3414 field_14706 = register("entity.egg.throw");
    public static final class_3414 field_14709 = register("entity.player.levelup");
    public static final class_3414 field_14711 = register("entity.zombie.step");
    public static final class_3414 field_14718 = register("block.wood.hit");
    public static final class_3414 field_14733 = register("entity.skeleton.death");
    public static final class_3414 field_14741 = register("entity.cat.ambient");
    public static final class_3414 field_14745 = register("entity.husk.step");
    public static final class_3414 field_14746 = register("entity.bat.death");
    public static final class_3414 field_14750 = register("entity.generic.small_fall");
    public static final class_3414 field_14784 = register("entity.chicken.egg");
    public static final class_3414 field_14786 = register("entity.silverfish.ambient");
    public static final class_3414 field_14800 = register("entity.firework_rocket.launch");
    public static final class_3414 field_14808 = register("block.wooden_button.click_on");
    public static final class_3414 field_14815 = register("entity.villager.yes");
    public static final class_3414 field_14824 = register("entity.pig.saddle");
    public static final class_3414 field_14833 = register("entity.generic.extinguish_fire");
    public static final class_3414 field_14869 = register("entity.phantom.flap");
    public static final class_3414 field_14873 = register("entity.snowball.throw");
    public static final class_3414 field_14879 = register("entity.ender_pearl.throw");
    public static final class_3414 field_14891 = register("block.beacon.power_select");
    public static final class_3414 field_14917 = register("entity.firework_rocket.twinkle");
    public static final class_3414 field_14930 = register("entity.zombie.death");
    public static final class_3414 field_14931 = register("block.end_portal_frame.fill");
    public static final class_3414 field_14970 = register("entity.creeper.primed");
    public static final class_3414 field_14974 = register("entity.phantom.death");
    public static final class_3414 field_14982 = register("entity.item.pickup");
    public static final class_3414 field_14983 = register("entity.arrow.hit_player");
    public static final class_3414 field_15008 = register("entity.villager.hurt");
    public static final class_3414 field_15026 = register("block.stone.break");
    public static final class_3414 field_15037 = register("entity.pig.hurt");
    public static final class_3414 field_15044 = register("block.metal.break");
    public static final class_3414 field_15053 = register("block.stone.step");
    public static final class_3414 field_15057 = register("entity.creeper.hurt");
    public static final class_3414 field_15079 = register("block.grass.place");
    public static final class_3414 field_15088 = register("entity.zombie.hurt");
    public static final class_3414 field_15095 = register("entity.item.frame.remove_item");
    public static final class_3414 field_15134 = register("block.lever.click");
    public static final class_3414 field_15137 = register("entity.witch.ambient");
    public static final class_3414 field_15148 = register("entity.slime.squish");
    public static final class_3414 field_15149 = register("entity.phantom.hurt");
    public static final class_3414 field_15151 = register("entity.item.break");
    public static final class_3414 field_15174 = register("entity.elder_guardian.curse");
    public static final class_3414 field_15188 = register("entity.firework_rocket.large_blast");
    public static final class_3414 field_15192 = register("entity.creeper.death");
    public static final class_3414 field_15195 = register("ui.toast.challenge_complete");
    public static final class_3414 field_15197 = register("ui.cartography_table.take_result");
    public static final class_3414 field_15200 = register("entity.parrot.fly");
    public static final class_3414 field_15211 = register("block.gravel.break");
    public static final class_3414 field_15215 = register("block.wood.break");
    public static final class_3414 field_15224 = register("entity.player.attack.crit");
    public static final class_3414 field_15228 = register("block.piston.contract");
    public static final class_3414 field_17265 = register("block.bell.use");
    public static final class_3414 field_17481 = register("item.book.page_turn");
    public static final class_3414 field_17484 = register("ui.stonecutter.take_result");
    public static final class_3414 field_17611 = register("block.composter.fill_success");
    public static final class_3414 field_19198 = register("entity.fox.screech");
    public static final class_3414 field_20607 = register("entity.bee.loop");
    public static final class_3414 field_20614 = register("item.honey_bottle.drink");
    public static final class_3414 field_20677 = register("entity.villager.work_toolsmith");
    public static final class_3414 field_21074 = register("entity.hoglin.step");
    public static final class_3414 field_21872 = register("block.bone_block.break");
    public static final class_3414 field_21874 = register("block.bone_block.hit");
    public static final class_3414 field_21891 = register("block.ancient_debris.break");
    public static final class_3414 field_21919 = register("block.netherite_block.break");
    public static final class_3414 field_23116 = register("block.respawn_anchor.charge");
    public static final class_3414 field_23118 = register("block.respawn_anchor.set_spawn");
    public static final class_3414 field_23201 = register("entity.strider.happy");
    public static final class_3414 field_23204 = register("entity.strider.hurt");
    public static final class_3414 field_23207 = register("entity.strider.eat");
    public static final class_3414 field_24062 = register("block.chain.hit");
    public static final class_3414 field_24063 = register("block.chain.place");
    public static final class_3414 field_26960 = register("block.copper.break");
    public static final class_3414 field_26979 = register("block.amethyst_block.break");
    public static final class_3414 field_26980 = register("block.amethyst_block.chime");
    public static final class_3414 field_28290 = register("entity.axolotl.idle_air");
    public static final class_3414 field_37313 = register("entity.frog.ambient");
    public static final class_3414 field_38075 = register("entity.warden.death");
    public static final class_3414 field_38370 = register("entity.allay.ambient_without_item");
    public static final class_3414 field_38830 = register("entity.allay.item_given");

    private class_3417() {
    }

    private static class_3414 register(String id) {
        class_2960 key = class_2960.method_60656(id);
        return class_2378.method_10230(class_7923.field_41172, key, class_3414.method_47908(key));
    }

    private static class_6880.class_6883<class_3414> reference(String id) {
        class_2960 key = class_2960.method_60656(id);
        return class_2378.registerReference(class_7923.field_41172, key, class_3414.method_47908(key));
    }
}
