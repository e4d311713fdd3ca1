// Stand-in for the game's entity model, written from this project's calls.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) { this.root = root; }

    /** The root and every part under it. */
    public List<ModelPart> allParts() { return root.getAllParts(); }

    /** Poses the parts for the given state. */
    public void setupAnim(S state) { }
}
