/*
 * Keeps up to four named preview slots registered with a native viewport host, and each frame
 * turns the frame's viewport placements into GUI drawing of items, blocks and entities. draw
 * matches each placement to a slot, applies the host policy and geometry checks, then has the slot
 * resolve its request into client-side objects. Resolution of changed targets shares one time
 * budget across all slots. The result is drawn as a flat sprite, an inventory item or a clipped 3D
 * model through a per-slot picture-in-picture renderer. All public methods must run on the
 * constructing thread; the expected order is register, repeated draw calls, then close.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.browser.NativeViewports;
import com.melmetor.browser.ViewportMapping;
import com.melmetor.core.NativeDisplay;
import com.melmetor.core.PreviewOptions;
import com.melmetor.core.SurfaceLayout;
import com.melmetor.minecraft.mixin.CbnBlockDisplayAccess;
import com.melmetor.minecraft.mixin.CbnDisplayAccess;
import com.melmetor.minecraft.mixin.CbnItemDisplayAccess;
import com.mojang.math.Transformation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.GuiEntityRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.TagValueInput;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Draws host-granted native previews of items, blocks and entities into browser viewport slots. */
public final class CbnDisplayViewports implements AutoCloseable {
  /**
   * Shared by every instance; hands out negative entity ids counting down from -1, and wraps from
   * Integer.MIN_VALUE back to -1.
   */
  private static final AtomicInteger PREVIEW_IDS = new AtomicInteger(-1);

  /**
   * Captured at construction; check() rejects calls from any other thread.
   */
  private final Thread owner = Thread.currentThread();
  private final NativeViewports viewports;
  /**
   * Tested in draw with each placement's kind and source; a false result clears the slot instead
   * of drawing it.
   */
  private final BiPredicate<NativeDisplay.Kind, String> allowed;
  /**
   * When false, any non-blank options.nbt makes resolve fail with an "NBT previews not granted"
   * status.
   */
  private final boolean allowNbt;
  /**
   * A System.nanoTime deadline shared by all slots; a changed request is only resolved once now
   * has reached it.
   */
  private long nextResolve;
  private final Map<String, Slot> slots = new LinkedHashMap<>();
  /**
   * Level seen on the last draw; a different client level clears every slot, because resolved
   * entities were created against the old one.
   */
  private ClientLevel level;
  private boolean closed;
  private boolean enabled = true;
  private int lastDrawn;
  /**
   * Origin for the animation clock used for ageInTicks, player preview poses and spin.
   */
  private final long started = System.nanoTime();

  public CbnDisplayViewports(
      NativeViewports viewports, BiPredicate<NativeDisplay.Kind, String> allowed) {
    // Delegates with NBT previews disabled.
    this(viewports, allowed, false);
  }

  public CbnDisplayViewports(
      NativeViewports viewports,
      BiPredicate<NativeDisplay.Kind, String> allowed,
      boolean allowNbt) {
    // Null arguments fail here with a NullPointerException rather than later during draw.
    this.viewports = Objects.requireNonNull(viewports);
    this.allowed = Objects.requireNonNull(allowed);
    this.allowNbt = allowNbt;
  }

  /** One independently host-granted native preview. */
  public final class Slot implements AutoCloseable {
    private final String name;
    /**
     * Host grant registered in the constructor; draw only uses placements it accepts, and close
     * releases it.
     */
    private final NativeViewports.Slot grant;
    /**
     * kind, render, source, properties and options cache the last request; resolve compares them
     * to the incoming request to skip unchanged targets.
     */
    private NativeDisplay.Kind kind;
    private NativeDisplay.Render render;
    private String source;
    private String status = "Waiting for HTML placement";
    private Map<String, String> properties = Map.of();
    private PreviewOptions options = PreviewOptions.DEFAULT;
    private BlockEntity blockEntity;
    private CbnPlayerPreview playerPreview;
    /**
     * Most recent custom render state, kept so a reported renderer failure stops further 3D
     * attempts for this slot.
     */
    private CbnPreviewRenderState lastPreview;
    /**
     * Created on the first 3D draw and kept across clear(); only close() releases it.
     */
    private GuiEntityRenderer pipRenderer;
    private Entity entity;
    private ItemStack item;
    private BlockState blockState;
    /**
     * Reused for item sprites; the random is reseeded to 0 before each pick, so the same particle
     * material is chosen every frame.
     */
    private final ItemStackRenderState spriteState = new ItemStackRenderState();
    private final RandomSource spriteRandom = RandomSource.create(0L);

    private Slot(String name) {
      this.name = name;
      grant = viewports.register(name);
    }

    public String status() {
      check();
      return status;
    }

    public BlockState resolvedBlockState() {
      check();
      return blockState;
    }

    public BlockEntity resolvedBlockEntity() {
      check();
      return blockEntity;
    }

    public boolean previewIsBaby() {
      check();
      // False when nothing is resolved or the resolved entity is not living.
      return entity instanceof LivingEntity living && living.isBaby();
    }

    /** Shows or hides this slot's native viewport. */
    public void visible(boolean value) {
      check();
      grant.visible(value);
    }

    /**
     * Drops both the resolved objects and the cached request; with kind set to null, the next
     * resolve treats any request as changed. options and pipRenderer are left as they are.
     */
    private void clear() {
      entity = null;
      item = null;
      blockState = null;
      blockEntity = null;
      playerPreview = null;
      lastPreview = null;
      kind = null;
      render = null;
      source = null;
      properties = Map.of();
      spriteState.clear();
    }

    @Override
    public void close() {
      check();
      grant.close();
      // Two-argument remove only drops the entry while the name still maps to this slot.
      slots.remove(name, this);
      clear();
      if (pipRenderer != null) {
        pipRenderer.close();
        pipRenderer = null;
      }
    }

    /**
     * Returns false only when a changed request must wait for the shared budget. Unchanged,
     * successful and failed requests all return true, with the outcome recorded in status.
     * Example: if two slots change in one frame, the first resolves and moves nextResolve 250 ms
     * ahead, and the second waits.
     */
    private boolean resolve(NativeDisplay request) {
      if (kind == request.kind()
          && render == request.render()
          && Objects.equals(source, request.source())
          && properties.equals(request.blockState())
          && options.equals(request.options())) {
        return true;
      }
      // Changed targets are resolved at most once per 250 ms across all slots.
      long now = System.nanoTime();
      if (now < nextResolve) {
        status = "Waiting for preview update budget";
        return false;
      }
      // The deadline is moved before any work, so a request that fails still uses up the budget.
      nextResolve = now + 250_000_000L;
      clear();
      kind = request.kind();
      render = request.render();
      source = request.source();
      properties = request.blockState();
      options = request.options();
      try {
        // Checked before parsing, so NBT text is never read unless the host enabled it.
        if (!allowNbt && !options.nbt().isBlank()) {
          throw new IllegalArgumentException("NBT previews not granted by host");
        }
        CompoundTag nbt = CbnPreviewNbt.parse(options.nbt());
        // Malformed ids throw here and end in the catch below as an "Unavailable" status.
        Identifier id = Identifier.parse(source);
        switch (kind) {
          case ITEM -> {
            var value =
                BuiltInRegistries.ITEM
                    .getOptional(id)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown item ID"));
            item = new ItemStack(value);
            if (item.isEmpty())
              throw new IllegalArgumentException("Item has no visible model");
            // The id and a count of 1 are written into the tag so the stack codec reads a complete
            // stack carrying the supplied components.
            if (!nbt.isEmpty()) {
              nbt.putString("id", source);
              nbt.putInt("count", 1);
              // level is non-null here because draw returns before resolving when no world is
              // loaded.
              item =
                  ItemStack.CODEC
                      .parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), nbt)
                      .getOrThrow(
                          message ->
                              new IllegalArgumentException(
                                  "Invalid item NBT/components: " + message));
            }
          }
          case ENTITY -> {
            // Entities are accepted only as 3D, except the player, which may also use the sprite
            // render.
            if (render != NativeDisplay.Render.MODEL_3D
                && !(source.equals("minecraft:player") && render == NativeDisplay.Render.SPRITE))
              throw new IllegalArgumentException(
                  "Entities have no inventory icon or single sprite; choose 3D");
            // Without NBT the local player itself is shown. With NBT a RemotePlayer with the same
            // profile is created, so the NBT is loaded into that copy and never into the local
            // player.
            if (source.equals("minecraft:player")) {
              entity =
                  nbt.isEmpty()
                      ? Minecraft.getInstance().player
                      : new RemotePlayer(
                          level, Minecraft.getInstance().player.getGameProfile());
              playerPreview = new CbnPlayerPreview(options);
            } else
              entity =
                  BuiltInRegistries.ENTITY_TYPE
                      .getOptional(id)
                      .orElseThrow(() -> new IllegalArgumentException("Unknown entity ID"))
                      .create(level, EntitySpawnReason.COMMAND);
            // Entity type creation can return null; that case is reported as unavailable.
            if (entity == null)
              throw new IllegalArgumentException("This entity needs host-supplied preview data");
            if (!nbt.isEmpty()) {
              // Identity, position, motion, rotation and passenger keys are stripped from the
              // supplied NBT before loading.
              for (String key : List.of("id", "UUID", "Pos", "Motion", "Rotation", "Passengers"))
                nbt.remove(key);
              entity.load(
                  TagValueInput.create(
                      ProblemReporter.DISCARDING,
                      level.registryAccess(),
                      nbt));
              entity.setSilent(true);
              entity.setPos(0.0, 0.0, 0.0);
            }
          }
          case BLOCK -> {
            var block =
                BuiltInRegistries.BLOCK
                    .getOptional(id)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown block ID"));
            var state = block.defaultBlockState();
            // Each requested property must exist on the block, and its value must parse; either
            // failure throws and the whole request becomes unavailable.
            for (Map.Entry<String, String> entry : properties.entrySet()) {
              Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
              if (property == null)
                throw new IllegalArgumentException("Unknown block property: " + entry.getKey());
              state = applyProperty(state, property, entry.getValue());
            }
            blockState = state;
            // Inventory render draws the block's item; blockState stays set as well. An air item
            // means the block has no item form.
            if (render == NativeDisplay.Render.INVENTORY) {
              item = new ItemStack(block.asItem());
              if (item.isEmpty())
                throw new IllegalArgumentException("This block has no inventory item");
              if (!nbt.isEmpty()) {
                nbt.putString("id", BuiltInRegistries.ITEM.getKey(block.asItem()).toString());
                nbt.putInt("count", 1);
                item =
                    ItemStack.CODEC
                        .parse(
                            level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                            nbt)
                        .getOrThrow(
                            message ->
                                new IllegalArgumentException(
                                    "Invalid item NBT/components: " + message));
              }
              break;
            }
            // Sprite render keeps only the block state; draw takes its particle material, so
            // block-entity NBT cannot apply.
            if (render == NativeDisplay.Render.SPRITE) {
              if (!nbt.isEmpty())
                throw new IllegalArgumentException(
                    "Block Sprite is a material only; choose 3D for block-entity NBT");
              blockState = state;
              break;
            }
            // A block entity is built at the origin and kept only when a block-entity renderer
            // exists for it. If such a renderer exists and the shape is not MODEL, the block
            // entity alone is drawn. With a MODEL shape, the code falls through and also builds a
            // block display for the model.
            if (block instanceof EntityBlock special) {
              blockEntity = special.newBlockEntity(BlockPos.ZERO, state);
              if (blockEntity != null) {
                blockEntity.setLevel(level);
                if (!nbt.isEmpty())
                  blockEntity.loadWithComponents(
                      TagValueInput.create(
                          ProblemReporter.DISCARDING,
                          level.registryAccess(),
                          nbt));
              }
              var renderer =
                  blockEntity == null
                      ? null
                      : Minecraft.getInstance()
                          .getBlockEntityRenderDispatcher()
                          .getRenderer(blockEntity);
              // Without a renderer the block entity is dropped, and the block must then have a
              // MODEL shape.
              if (renderer == null) blockEntity = null;
              else if (state.getRenderShape() != RenderShape.MODEL) break;
            } else if (!nbt.isEmpty())
              throw new IllegalArgumentException(
                  "This block has no block entity for NBT; choose Inventory for item components");
            if (state.getRenderShape() != RenderShape.MODEL)
              throw new IllegalArgumentException("No registered special block-entity renderer");
            // The model is drawn through a block display entity, translated by half a block on x
            // and z, and ticked once before being kept as the slot's entity.
            var display =
                new Display.BlockDisplay(
                    BuiltInRegistries.ENTITY_TYPE
                        .getOptional(Identifier.parse("minecraft:block_display"))
                        .orElseThrow(),
                    level);
            ((CbnBlockDisplayAccess) display).cbn$blockState(state);
            // Centre the block model horizontally on the origin.
            ((CbnDisplayAccess) display)
                .cbn$transformation(
                    new Transformation(
                        new Vector3f(-0.5f, 0f, -0.5f),
                        new Quaternionf(),
                        new Vector3f(1f),
                        new Quaternionf()));
            display.tick();
            entity = display;
          }
        }
        // A 3D item becomes an item display entity in the FIXED context; clearing item sends draw
        // down the 3D branch instead of the flat item branch.
        if (kind == NativeDisplay.Kind.ITEM && render == NativeDisplay.Render.MODEL_3D) {
          var display =
              new Display.ItemDisplay(
                  BuiltInRegistries.ENTITY_TYPE
                      .getOptional(Identifier.parse("minecraft:item_display"))
                      .orElseThrow(),
                  level);
          ((CbnItemDisplayAccess) display).cbn$item(item);
          ((CbnItemDisplayAccess) display).cbn$context(ItemDisplayContext.FIXED);
          display.tick();
          entity = display;
          item = null;
        }
        // Every preview entity except the local player gets a fresh id from the shared negative
        // counter.
        if (entity != null && entity != Minecraft.getInstance().player)
          entity.setId(PREVIEW_IDS.getAndUpdate(n -> n == Integer.MIN_VALUE ? -1 : n - 1));
        String mode =
            switch (render) {
              case MODEL_3D -> "3D";
              case INVENTORY -> "Inventory";
              case SPRITE -> "Sprite";
            };
        // Example: a chest shown in 3D reads "Ready: block / 3D · minecraft:chest", with a
        // property list, an NBT marker or player options appended below.
        status = "Ready: " + kind.name().toLowerCase(Locale.ROOT) + " / " + mode + " · " + source;
        if (!properties.isEmpty()) status += " [" + NativeDisplay.stateText(properties) + "]";
        if (!options.nbt().isBlank()) status += " · NBT";
        // Player model, pose and sprite or parts are listed only when the options differ from the
        // defaults.
        if (playerPreview != null && !options.equals(PreviewOptions.DEFAULT))
          status +=
              " · "
                  + options.model()
                  + " / "
                  + options.pose()
                  + " / "
                  + (render == NativeDisplay.Render.SPRITE ? options.sprite() : options.parts());
      } catch (RuntimeException | LinkageError ex) {
        // Resolved objects are dropped but the cached request is kept, so the same failing request
        // is not retried until it changes; draw then finds nothing to draw.
        entity = null;
        item = null;
        blockState = null;
        blockEntity = null;
        playerPreview = null;
        status = "Unavailable: " + ex.getMessage();
      }
      return true;
    }
  }

  /**
   * Allows at most four slots with distinct names; the thread check runs first, so a wrong thread
   * throws before the limit is checked.
   */
  public Slot register(String name) {
    check();
    if (closed || slots.size() >= 4 || slots.containsKey(name))
      throw new IllegalStateException("Preview limit/duplicate or closed");
    Slot slot = new Slot(name);
    slots.put(name, slot);
    return slot;
  }

  /** Number of previews drawn during the latest draw call. */
  public int lastDrawn() {
    check();
    return lastDrawn;
  }

  /** Temporarily suppresses renderer work without dropping stable slot registrations. */
  public void enabled(boolean value) {
    check();
    enabled = value;
  }

  /** Draws the previews placed in the given frame. */
  public void draw(
      GuiGraphicsExtractor g, AsyncBrowser.SurfaceFrame frame, SurfaceLayout output) {
    check();
    lastDrawn = 0;
    if (closed) return;
    Minecraft client = Minecraft.getInstance();
    // A change to a new world, or to no world, clears every slot before anything else runs.
    if (level != client.level) {
      level = client.level;
      slots.values().forEach(Slot::clear);
    }
    if (closed || !enabled || frame == null) return;
    // Every slot reports the missing world instead of drawing.
    if (level == null) {
      slots.values().forEach(s -> s.status = "Join a world to preview registered models");
      return;
    }
    ViewportMapping mapping = ViewportMapping.full(frame, output);
    for (NativeViewports.Placement placement : frame.viewports()) {
      Slot slot = slots.get(placement.name());
      NativeDisplay request = placement.display();
      // Skips placements with an unregistered name, with no display request, or that the slot's
      // grant does not accept.
      if (slot == null
          || request == null
          || !slot.grant.accepts(placement)) continue;
      if (!allowed.test(request.kind(), request.source())) {
        slot.clear();
        slot.status = "Preview denied by host policy";
        continue;
      }
      // Only fully opaque, square-cornered placements are drawn.
      if (placement.opacity() != 1.0 || placement.radius() != 0.0) {
        slot.status = "3D previews require an opaque rectangular native slot";
        continue;
      }
      ViewportMapping.Projected region = mapping.project(placement);
      if (region == null) continue;
      Matrix3x2fStack pose = g.pose();
      // Only draw under a uniform, axis-aligned GUI transform.
      if (pose.m00() <= 0.0f
          || Math.abs(pose.m00() - pose.m11()) > 1.0e-6
          || Math.abs(pose.m01()) > 1.0e-6
          || Math.abs(pose.m10()) > 1.0e-6) continue;
      // A request deferred by the resolve budget is retried on a later frame.
      if (!slot.resolve(request)) continue;
      // Once a custom render state reports a failure, the slot stops drawing until a new request
      // clears lastPreview.
      if (slot.lastPreview != null && slot.lastPreview.failure != null) {
        slot.status = "Renderer unavailable: " + slot.lastPreview.failure;
        continue;
      }
      // Nothing is resolved, for example after a failed resolve, so there is nothing to draw.
      if (slot.item == null && slot.entity == null && slot.blockState == null) continue;
      // The finally block below disables the scissor on every path, including each continue inside
      // the try.
      g.enableScissor(
          region.clipLeft(), region.clipTop(), region.clipRight(), region.clipBottom());
      try {
        if (request.render() == NativeDisplay.Render.SPRITE) {
          // Player sprites are drawn by the player preview into the whole region.
          if (slot.playerPreview != null) {
            slot.playerPreview.sprite(
                g, (int) region.x(), (int) region.y(), (int) region.width(), (int) region.height());
            lastDrawn++;
            continue;
          }
          Material.Baked material;
          // Block sprites use the particle material of the block state's model.
          if (slot.blockState != null) {
            // Block sprites come straight from the block state model.
            material =
                client
                    .getModelManager()
                    .getBlockStateModelSet()
                    .get(slot.blockState)
                    .particleMaterial();
          } else {
            // Item sprites come from the item model resolved in the GUI context; the render state
            // is cleared first because it is reused every frame.
            slot.spriteState.clear();
            client
                .getItemModelResolver()
                .updateForTopItem(slot.spriteState, slot.item, ItemDisplayContext.GUI, level, client.player, 0);
            slot.spriteRandom.setSeed(0L);
            material = slot.spriteState.pickParticleMaterial(slot.spriteRandom);
          }
          if (material == null) {
            slot.status = "No representative sprite in this model";
            continue;
          }
          // The sprite is 80% of the region's smaller side, capped at 512 before scaling, and
          // centred. Example: a 300×200 region gives edge 160 at offsets 70 and 20.
          int edge = (int) (Math.min(512.0, Math.min(region.width(), region.height())) * 0.8);
          g.blitSprite(
              RenderPipelines.GUI_TEXTURED,
              material.sprite(),
              (int) (region.x() + (region.width() - edge) / 2.0),
              (int) (region.y() + (region.height() - edge) / 2.0),
              edge,
              edge);
        } else if (slot.item != null) {
          // Flat items are drawn by scaling the 16-unit GUI item to the same centred edge, with
          // the pose pushed and always popped.
          double edge = Math.min(512.0, Math.min(region.width(), region.height())) * 0.8;
          g.pose().pushMatrix();
          try {
            g.pose()
                .translate(
                    (float) (region.x() + (region.width() - edge) / 2.0),
                    (float) (region.y() + (region.height() - edge) / 2.0));
            g.pose().scale((float) edge / 16.0f, (float) edge / 16.0f);
            g.item(slot.item, 0, 0);
          } finally {
            g.pose().popMatrix();
          }
        } else {
        // The region corners are mapped through the GUI pose and rounded inward (ceil for the low
        // corner, floor for the high one), so the captured rectangle stays inside the region.
        Vector2f lo = pose.transformPosition((float) region.x(), (float) region.y(), new Vector2f());
        Vector2f hi =
            pose.transformPosition(
                (float) (region.x() + region.width()),
                (float) (region.y() + region.height()),
                new Vector2f());
        int x0 = (int) Math.ceil(lo.x);
        int y0 = (int) Math.ceil(lo.y);
        int x1 = (int) Math.floor(hi.x);
        int y1 = (int) Math.floor(hi.y);
        // Cap the captured area at 1024 physical pixels per side.
        double guiScale = client.getWindow().getGuiScale();
        // Empty rectangles are rejected too. Example: at GUI scale 2, a 600-unit width is 1200
        // physical pixels and is refused.
        if (x1 <= x0
            || y1 <= y0
            || (x1 - x0) * guiScale > 1024.0
            || (y1 - y0) * guiScale > 1024.0) {
          slot.status = "Preview exceeds 1024 physical pixels; reduce its size";
          continue;
        }
        EntityRenderState state =
            slot.entity == null
                ? null
                : client
                    .getEntityRenderDispatcher()
                    .getRenderer(slot.entity)
                    .createRenderState(slot.entity, 1.0f);
        // A block entity preview derives its render state from the block entity, passing in the
        // display entity's state, which is null for block-entity-only blocks.
        if (slot.blockEntity != null) state = CbnBlockEntityPreview.extract(slot.blockEntity, state);
        double seconds = (System.nanoTime() - started) / 1_000_000_000.0;
        // Custom player poses and parts apply only when the options differ from the defaults.
        if (slot.playerPreview != null
            && state instanceof AvatarRenderState avatar
            && !slot.options.equals(PreviewOptions.DEFAULT)) {
          state = slot.playerPreview.extract(avatar, seconds);
        }
        if (state instanceof CbnPreviewRenderState preview) slot.lastPreview = preview;
        // Shadows, outline, name tag, score, fire and leashes are removed so only the model is
        // drawn.
        state.shadowPieces.clear();
        state.shadowRadius = 0.0F;
        state.outlineColor = 0;
        state.nameTag = null;
        state.scoreText = null;
        state.displayFireAnimation = false;
        state.leashStates = List.of();
        // Animation time advances at 20 ticks per second of wall-clock time.
        state.ageInTicks = (float) (seconds * 20.0);
        if (state instanceof LivingEntityRenderState living) {
          // Living models face the camera with no head turn.
          living.bodyRot = 180.0f;
          living.yRot = 0.0f;
          living.xRot = 0.0f;
        }
        // Items and blocks are framed as a 1.5×1.5 box. Entities use their bounding height, at
        // least 0.25, and a width of at least that height or 2.2 times their bounding width.
        // Example: height 1.8 and width 0.6 give a 1.8×1.8 box, so a 200×300 rectangle gets a
        // scale of 0.78 × min(300/1.8, 200/1.8) ≈ 86.7.
        double height =
            request.kind() != NativeDisplay.Kind.ENTITY ? 1.5 : Math.max(0.25, state.boundingBoxHeight);
        double width =
            request.kind() != NativeDisplay.Kind.ENTITY
                ? 1.5
                : Math.max(height, state.boundingBoxWidth * 2.2);
        float scale = (float) (0.78 * Math.min((y1 - y0) / height, (x1 - x0) / width));
        // A zero-height bounding box or other bad input can make the scale infinite, NaN or
        // non-positive; such a preview is skipped.
        if (!Float.isFinite(scale) || scale <= 0.0f) continue;
        // With spin set, yaw advances 25 degrees per second on the shared clock.
        float yaw =
            (float)
                Math.toRadians(
                    request.yaw() + (request.spin() ? seconds * 25.0 : 0.0));
        float pitch = (float) Math.toRadians(request.pitch());
        // The model is first turned half a turn about Z plus the requested roll, then pitched,
        // then yawed.
        Quaternionf rotation =
            new Quaternionf()
                .rotateZ((float) Math.PI + (float) Math.toRadians(slot.options.roll()))
                .rotateX(pitch)
                .rotateY(yaw);
        // Vertical pivot: 0 for items, 0.5 for blocks, half the framing height for entities,
        // unless a custom render state supplies its own centre.
        float center =
            request.kind() == NativeDisplay.Kind.ITEM
                ? 0.0f
                : request.kind() == NativeDisplay.Kind.BLOCK ? 0.5f : (float) height / 2.0f;
        if (state instanceof CbnPreviewRenderState preview) center = preview.centerY;
        if (slot.pipRenderer == null)
          slot.pipRenderer = new GuiEntityRenderer(client.getEntityRenderDispatcher());
        // Each slot captures through its own picture-in-picture renderer.
        EntityRenderState capturedState = state;
        float capturedCenter = center;
        // The entity draw is handed to CbnModelPip as a callback, together with this slot's own
        // renderer and the whole-pixel rectangle computed above.
        CbnModelPip.extract(
            slot.pipRenderer,
            () ->
                g.entity(
                    capturedState,
                    scale,
                    new Vector3f(0.0f, capturedCenter, 0.0f),
                    rotation,
                    new Quaternionf().rotateX(pitch),
                    x0,
                    y0,
                    x1,
                    y1));
        }
        lastDrawn++;
      } catch (RuntimeException | LinkageError ex) {
        // A render failure drops the resolved objects but keeps the cached request, so the slot
        // draws nothing until its request changes; the exception is logged with kind and source.
        slot.entity = null;
        slot.item = null;
        slot.blockState = null;
        slot.blockEntity = null;
        slot.playerPreview = null;
        slot.status = "Renderer unavailable: " + ex.getClass().getSimpleName() + " · " + ex.getMessage();
        LoggerFactory.getLogger("CBN/Displays")
            .warn("Cannot preview {} {}", request.kind(), request.source(), ex);
      } finally {
        g.disableScissor();
      }
    }
  }

  /**
   * Parses the text value with the property's own parser, so the value's type matches the
   * property; an unparsable value throws and ends the resolve as unavailable.
   */
  private static <T extends Comparable<T>> BlockState applyProperty(
      BlockState state, Property<T> property, String value) {
    return property
        .getValue(value)
        .map(parsed -> state.setValue(property, parsed))
        .orElseThrow(
            () ->
                new IllegalArgumentException(
                    "Invalid value for " + property.getName() + ": " + value));
  }

  /**
   * Called first by every public method, including the slot's, so a wrong thread fails before any
   * state changes.
   */
  private void check() {
    if (Thread.currentThread() != owner)
      throw new IllegalStateException("Display previews belong to their game thread");
  }

  @Override
  public void close() {
    check();
    if (closed) return;
    for (Slot slot : List.copyOf(slots.values())) slot.close();
    level = null;
    closed = true;
  }
}
