/*
 * Keeps a live development preview that only the thread which built it may use. Each poll takes at
 * most one new revision from DevelopmentAssets and opens a candidate AsyncBrowser on its document.
 * It then probes the page with a script at most every 100 ms. The candidate is returned, and
 * ownership passes to the caller, only when the page answers ready and its frame matches the size
 * last requested. A browser failure, an error caught by the guard script, or 8 seconds without
 * readiness discards the candidate and sets status. A newer revision replaces any pending
 * candidate.
 */
package com.melmetor.browser;

import com.melmetor.core.ViewSize;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * Host-thread-owned live development lifecycle. A new revision is handed over
 * only after its page reports ready at the requested frame size.
 */
public final class DevelopmentReload implements AutoCloseable {
	private final Thread owner = Thread.currentThread();
	private final DevelopmentAssets assets;
	private final Path gameDirectory;
	private AsyncBrowser candidate;
	private CompletableFuture<String> probe;
	private ViewSize size;
	private double scale;
	private long deadline;
	private long nextProbe;
	private long revision;
	private String status = "Waiting for development assets";
	private boolean closed;

	public DevelopmentReload(DevelopmentAssets assets, Path gameDirectory) {
		this.assets = assets;
		this.gameDirectory = gameDirectory;
	}

	public String status() {
		return status;
	}

	public AsyncBrowser poll(ViewSize requestedSize, double requestedScale) {
		check();
		if (closed) return null;
		DevelopmentAssets.Update update = assets.poll();
		if (update != null) {
			// The pending candidate is dropped even when the new revision is a failure.
			discard();
			revision = update.revision();
			if (update.document() == null) {
				status = "Reload rejected: " + update.error();
				return null;
			}
			candidate = new AsyncBrowser(gameDirectory, requestedSize, requestedScale, update.document(), true);
			size = requestedSize;
			scale = requestedScale;
			// The candidate has 8 seconds to become ready.
			deadline = System.nanoTime() + 8_000_000_000L;
			nextProbe = 0L;
			status = "Preparing development revision " + revision;
		}
		if (candidate == null) return null;
		long now = System.nanoTime();
		if (candidate.failure() != null || now > deadline) {
			status = "Reload rejected: " + (candidate.failure() == null
				? "page readiness timed out" : DevelopmentAssets.message(candidate.failure()));
			discard();
			return null;
		}
		if (!requestedSize.equals(size) || requestedScale != scale) {
			size = requestedSize;
			scale = requestedScale;
			candidate.resize(size, scale);
			// A probe still in flight may answer for the old size, so its result is ignored and a
			// new probe is sent.
			probe = null;
		}
		if (probe != null && probe.isDone()) {
			String result;
			try {
				result = probe.join();
			} catch (RuntimeException ex) {
				status = "Reload rejected: " + DevelopmentAssets.message(ex);
				discard();
				return null;
			}
			probe = null;
			if (result.startsWith("error:")) {
				status = "Reload rejected: " + result.substring("error:".length());
				discard();
				return null;
			}
			// A "waiting" answer or a stale frame size clears the probe so another is sent once
			// nextProbe passes.
			if (result.equals("ready") && size.equals(candidate.frameSize())) {
				AsyncBrowser ready = candidate;
				// Cleared before returning, so a later discard or close does not close the browser
				// now owned by the caller.
				candidate = null;
				status = "Live development revision " + revision;
				return ready;
			}
		}
		if (probe == null && now >= nextProbe) {
			// A probe sent at t=0 and done by 40 ms is followed by the next one at 100 ms.
			nextProbe = now + 100_000_000L;
			// Answers "error:" plus the guard's message, "ready", or "waiting". The page must set
			// CBNDevReady to true itself, since the guard sets it to false.
			probe = candidate.evaluate("window.__cbnDevError ? 'error:'+window.__cbnDevError : (document.readyState==='complete' && window.CBNDevReady===true ? 'ready' : 'waiting')");
		}
		return null;
	}

	private void discard() {
		if (candidate != null) candidate.close();
		candidate = null;
		probe = null;
	}

	private void check() {
		if (Thread.currentThread() != owner) throw new IllegalStateException("Development preview belongs to its host thread");
	}

	@Override
	public void close() {
		check();
		// A second close does nothing.
		if (closed) return;
		closed = true;
		// The reload owns the assets and closes them with itself.
		assets.close();
		discard();
	}
}
