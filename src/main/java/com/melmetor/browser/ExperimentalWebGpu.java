/*
 * Static entry points that pass GPU runtime setup, preview opening and native output control to
 * NativeRuntime and NativeGpuBridge; the class holds no state. For the packaged runtime,
 * stagePackaged returns a directory that preparePackaged installs. warmup and nativeStatus run on
 * AsyncBrowser's owner executor, so their results arrive as futures. Native output state arrives
 * as nine longs, which outputState maps into a NativeOutput record.
 */
package com.melmetor.browser;

import com.melmetor.core.ViewSize;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** Entry points of the experimental WebGPU runtime. */
public final class ExperimentalWebGpu {
	/**
	 * Only static methods are used, so no instance is made.
	 */
	private ExperimentalWebGpu() {}

	/** Prepares the GPU runtime from a bundle checked against its manifest hash. */
	public static void prepare(Path gameDirectory, Path bundle, String manifestSha256, Path compilerDirectory) throws IOException {
		NativeRuntime.prepareGpu(gameDirectory, bundle, manifestSha256, compilerDirectory);
	}

	/** Stages the packaged GPU runtime and returns the staged directory. */
	public static CompletableFuture<Path> stagePackaged(Path gameDirectory) {
		return NativeRuntime.stagePackagedGpu(gameDirectory);
	}

	/** Installs a directory staged by {@link #stagePackaged(Path)}. */
	public static void preparePackaged(Path gameDirectory, Path stagedDirectory) throws IOException {
		NativeRuntime.preparePackagedGpu(gameDirectory, stagedDirectory);
	}

	/** Activates the GPU runtime on the owner executor. */
	public static CompletableFuture<Void> warmup(Path gameDirectory) {
		return CompletableFuture.runAsync(() -> {
			// A checked IOException cannot leave a Runnable, so it is wrapped and the future fails
			// with it as the cause.
			try { NativeRuntime.warmGpu(gameDirectory); }
			catch (IOException e) { throw new CompletionException(e); }
		}, AsyncBrowser.ownerExecutor());
	}

	/** Opens a GPU-backed browser view for the given document. */
	public static GpuBrowser open(Path gameDirectory, ViewSize size, double deviceScale, AssetDocument document) {
		return new GpuBrowser(gameDirectory, size, deviceScale, document);
	}

	public static boolean available() {
		return NativeRuntime.gpuAvailable();
	}

	public static void canvasComposition(boolean extended) {
		NativeRuntime.canvasComposition(extended);
	}

	public static String unavailableReason() {
		return NativeRuntime.gpuUnavailableReason();
	}

	public static void selectNativeOutput(boolean allowHdr) {
		NativeRuntime.selectNativeOutput(allowHdr);
	}

	public record NativeOutput(int width, int height, long generation, boolean scRgb, boolean suspended,
		long presentedFrames, long pending, long displayQueries, long reservedBytes) {}

	public static NativeOutput observeNativeOutput(boolean refreshDisplay) {
		return outputState(NativeGpuBridge.observeNativeOutput(refreshDisplay));
	}

	public static NativeOutput nativeOutputState() {
		return outputState(NativeGpuBridge.nativeOutputState());
	}

	private static NativeOutput outputState(long[] values) {
		// Exactly nine values are required. toIntExact throws if width or height overflow an int,
		// and any nonzero flag reads as true.
		if (values == null || values.length != 9) throw new IllegalStateException("Native output metadata unavailable");
		return new NativeOutput(Math.toIntExact(values[0]), Math.toIntExact(values[1]), values[2], values[3] != 0L,
			values[4] != 0L, values[5], values[6], values[7], values[8]);
	}

	public static boolean presentNativeOutput() {
		return NativeGpuBridge.presentNativeOutput();
	}

	public static void nativeOutputVisible(boolean visible) {
		NativeGpuBridge.nativeOutputVisible(visible);
	}

	public static void closeNativeOutput() {
		NativeGpuBridge.closeNativeOutput();
	}

	/** Reads the native status text on the owner executor. */
	public static CompletableFuture<String> nativeStatus() {
		// Fails at once, without using the executor, when the GPU runtime is not active; the
		// native bytes are decoded as UTF-8.
		if (!available()) return CompletableFuture.failedFuture(new IllegalStateException("GPU runtime is not active"));
		return CompletableFuture.supplyAsync(() -> new String(NativeGpuBridge.status(), StandardCharsets.UTF_8), AsyncBrowser.ownerExecutor());
	}
}
