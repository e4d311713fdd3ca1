// Stand-in for the game's world creation screen, written from this project's calls.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** Its "Create New World" button enters a fresh stand-in world; closing it runs the cancel action. */
public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState = new WorldCreationUiState();
    private final Runnable onCancel;

    private CreateWorldScreen(Runnable onCancel) {
        super(Component.literal("Create New World"));
        this.onCancel = onCancel;
    }

    public static void openFresh(Minecraft minecraft, Runnable onCancel) {
        minecraft.gui.setScreen(new CreateWorldScreen(onCancel));
    }

    public WorldCreationUiState getUiState() { return uiState; }

    @Override protected void init() { addRenderableWidget(new Button(Component.literal("Create New World"), b -> create())); }

    /**
     * Unlike the game, which saves a new world and starts a local server for it, this stub only
     * builds an in-memory level and an offline player named "Player", then closes the screen.
     */
    private void create() {
        ClientLevel level = new ClientLevel();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
        minecraft.level = level;
        minecraft.player = new LocalPlayer(level, profile, new ClientPacketListener());
        minecraft.gameMode = new MultiPlayerGameMode(uiState.gameMode() == WorldCreationUiState.SelectedGameMode.CREATIVE
                ? GameType.CREATIVE : GameType.SURVIVAL);
        minecraft.gui.setScreen(null);
    }

    @Override public void onClose() { onCancel.run(); }
}
