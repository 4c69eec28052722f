package com.example.client;

import com.example.network.ArcadeNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A game screen that receives run-start and score events from the server.
 */
@Environment(EnvType.CLIENT)
public interface ArcadeRunScreen {
    /**
     * Game screens implement this to receive the server's run-start and scores payloads.
     */
    boolean onRunStarted(ArcadeNetworking.RunStartedPayload p);
    void onServerScores(ArcadeNetworking.ScoresPayload p);
}
