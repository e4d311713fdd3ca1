// Stand-in for the game's transformation, written from this project's calls.
package com.mojang.math;

import org.joml.Quaternionfc;
import org.joml.Vector3fc;

public record Transformation(Vector3fc translation, Quaternionfc leftRotation, Vector3fc scale,
                             Quaternionfc rightRotation) {
}
