package com.example;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's main entrypoint: registers content, networking, managers, villagers, loot and commands. */
public class MiniGamesArcade implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("minigamesarcade");

    @Override
    public void onInitialize() {
        LOGGER.info("Mini Games Arcade starting");
    }
}
