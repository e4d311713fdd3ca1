// Stand-in for the game's player, written from this project's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        setUUID(profile.id());
        inventoryMenu = new InventoryMenu();
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return profile; }

    /** Closes the open menu; the player's own inventory is open again. */
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
