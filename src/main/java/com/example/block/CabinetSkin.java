package com.example.block;

import net.minecraft.class_3542;

/** Paint job of an arcade cabinet ({@link ArcadeCabinetBlock#SKIN}), applied by cabinet skin items and dyes. */
public enum CabinetSkin implements class_3542 {
    CLASSIC("classic"), NEON("neon"), CREEPER("creeper"), RUBY("ruby"), GOLD("gold");

    private final String name;

    CabinetSkin(String name) {
        this.name = name;
    }

    @Override
    public String method_15434() {
        return name;
    }
}
