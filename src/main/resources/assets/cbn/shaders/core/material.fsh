#version 150

// Lights CBN's material target: a panel of colour ColorModulator lit from the point ModelOffset.xy (target
// pixels) with strength ModelOffset.z. TextureMat's diagonal holds the target's width and height, and in z 1
// for a raised panel or -1 for a recessed one.
layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 size = vec2(TextureMat[0][0], TextureMat[1][1]);
    vec2 pixel = texCoord * size;
    // The bevel runs over the outer 8 pixels, where the panel's distance to its edge is small.
    float edge = min(min(pixel.x, size.x - pixel.x), min(pixel.y, size.y - pixel.y));
    float bevel = 1.0 - clamp(edge / 8.0, 0.0, 1.0);
    // A bevel faces away from the centre (towards it when recessed); facing the light brightens it.
    vec2 outward = normalize(pixel - size * 0.5 + vec2(1e-4));
    vec2 toLight = normalize(ModelOffset.xy - pixel + vec2(1e-4));
    float light = clamp(0.75 + 0.25 * ModelOffset.z * TextureMat[2][2] * bevel * dot(outward, toLight), 0.0, 1.0);
    // Premultiplied, as the GUI blits the target.
    fragColor = vec4(ColorModulator.rgb * light, 1.0) * ColorModulator.a;
}
