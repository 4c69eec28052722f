package net.fabricmc.api;

/** Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint the launcher runs first. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
