/*
 * Holds copies of two bootstrap modules, canvas and lifetime, each non-empty, under 32768 bytes
 * and free of zero bytes. prepare first calls the native entry point that takes them separately.
 * If that link fails, it joins them into one module for the older calls.
 */
package com.melmetor.browser;

/** Validates the canvas and lifetime bootstrap modules and hands them to the native bridge. */
final class GpuBootstrap {
	private final byte[] canvas;
	private final byte[] lifetime;

	GpuBootstrap(byte[] canvas, byte[] lifetime) {
		validate(canvas);
		validate(lifetime);
		this.canvas = canvas.clone();
		this.lifetime = lifetime.clone();
	}

	private static void validate(byte[] source) {
		if (source == null || source.length == 0 || source.length >= 32_768)
			throw new IllegalArgumentException("WebGPU bootstrap module exceeds admission");
		for (byte value : source) {
			if (value == 0) throw new IllegalArgumentException("WebGPU bootstrap module contains NUL");
		}
	}

	byte[] legacy() {
		// canvas, a newline, then lifetime: 20000 + 1 + 12000 = 32001 bytes fits, while 20000 + 1
		// + 13000 = 33001 is refused.
		int checkedSize = canvas.length + 1 + lifetime.length;
		if (checkedSize >= 32_768)
			throw new IllegalArgumentException("Legacy WebGPU bundle cannot load separate bootstrap modules; use a current bundle");
		byte[] combined = new byte[checkedSize];
		System.arraycopy(canvas, 0, combined, 0, canvas.length);
		combined[canvas.length] = '\n';
		System.arraycopy(lifetime, 0, combined, canvas.length + 1, lifetime.length);
		return combined;
	}

	void prepare(byte[] shaders, byte[] compiler, byte[] modern) {
		try {
			NativeGpuBridge.prepareModules(shaders, compiler, canvas, lifetime, modern);
		} catch (UnsatisfiedLinkError ignored) {
			// Older native bundles lack prepareModules and take one combined bootstrap module.
			byte[] combined = legacy();
			if (modern == null) NativeGpuBridge.prepare(shaders, compiler, combined);
			else NativeGpuBridge.prepareWithCompiler(shaders, compiler, combined, modern);
		}
	}
}
