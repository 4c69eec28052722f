package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_827;

import org.jetbrains.annotations.Nullable;

/**
 * Block-entity renderer split into three phases:
 * <ol>
 *   <li>{@link #createRenderState()} — allocate a state object,</li>
 *   <li>{@link #extractRenderState} — snapshot the live block entity into it,</li>
 *   <li>{@link #submit} — emit draw calls through the {@link SubmitNodeCollector}
 *       using only the state.</li>
 * </ol>
 *
 * <p>{@link #method_3569} bridges the vanilla {@code class_827} render call by
 * running all three phases in one go.
 */
@Environment(EnvType.CLIENT)
public interface BlockEntityRenderer<T extends class_2586, S extends BlockEntityRenderState>
        extends class_827<T> {

    /** Allocate a new static render state for this renderer. */
    S createRenderState();

    /**
     * Snapshot static state from the live block entity.
     * Default fills the common fields; override (and chain {@code super}) to add
     * more.
     */
    default void extractRenderState(T blockEntity, S state, float tickDelta, class_243 cameraPos,
                                    ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        state.blockPos = blockEntity.method_11016();
        state.blockState = blockEntity.method_11010();
        state.blockEntityType = blockEntity.method_11017();
    }

    /**
     * Emit draw calls from the collector, using only the extracted {@code state}.
     */
    void submit(S state, class_4587 pose, SubmitNodeCollector collector, CameraRenderState camera);

    /**
     * Vanilla render hook: allocates the state, snapshots the block entity and
     * submits against the given buffer source. {@link CameraRenderState#INSTANCE}
     * supplies the camera.
     */
    @Override
    default void method_3569(T blockEntity, float tickDelta, class_4587 pose,
                             class_4597 bufferSource, int packedLight, int lightmapLight) {
        // Each call allocates a fresh state, so nothing carries over between block entities. Light
        // is set before extraction, so an override of extractRenderState can read or replace it.
        S state = createRenderState();
        state.lightCoords = packedLight;
        CameraRenderState camera = CameraRenderState.INSTANCE;
        // Overwrites the position on the shared CameraRenderState.INSTANCE on every render call.
        // It always reflects the block entity rendered most recently.
        camera.pos = class_310.method_1551().field_1773.method_19418().method_19326();
        // No crumbling overlay is passed on this path, since CrumblingOverlay cannot be created.
        extractRenderState(blockEntity, state, tickDelta, camera.pos, null);
        // The collector is the shared instance, rebound to this call's buffer source.
        submit(state, pose, SubmitNodeCollector.of(bufferSource), camera);
    }

    /**
     * Defaults to false. Return true to make the vanilla off-screen test pass for this renderer.
     */
    default boolean shouldRenderOffScreen() {
        return false;
    }

    /**
     * Vanilla off-screen render test; forwards to {@link #shouldRenderOffScreen()}.
     */
    @Override
    default boolean method_3563(T blockEntity) {
        return shouldRenderOffScreen();
    }
}
