/*
 * Checks a development root and a declared set of asset names, then watches those files and
 * rebuilds an AssetDocument from them on a daemon worker thread. The names are an HTML entry plus
 * its dependencies, all on one mount and at most 64. Each rebuild gets the next revision number.
 * It yields either a document with a guard script placed right after the entry's head tag, or an
 * error message of at most 240 characters. The newest result sits in an AtomicReference: poll
 * takes it and clears it, so a newer rebuild replaces one that was never polled. close stops the
 * worker by closing the watch service and interrupting the thread.
 */
package com.melmetor.browser;

import com.melmetor.core.AssetUri;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Development-root reader with event-driven snapshot staging. */
public final class DevelopmentAssets implements AutoCloseable {
	/**
	 * A successful rebuild carries a document and an empty error; a failed one carries a null
	 * document and a message.
	 */
	public record Update(long revision, AssetDocument document, String error) {}

	private final Path root;
	private final String entry;
	private final List<String> dependencies;
	/**
	 * Absolute, normalized paths of the declared assets. It is filled only in the constructor,
	 * before the worker starts, and open refuses any path not in it.
	 */
	private final Set<Path> files = new HashSet<>();
	private final WatchService watcher;
	private final AtomicReference<Update> latest = new AtomicReference<>();
	private final Thread worker;
	private volatile boolean closed;
	/**
	 * Changed only on the worker thread, in snapshot and in run.
	 */
	private long revision;

	public DevelopmentAssets(boolean developmentEnabled, Path root, String entry, List<String> dependencies) throws IOException {
		if (!developmentEnabled) throw new IllegalStateException("CBN development reload is disabled");
		this.root = root.toAbsolutePath().normalize();
		rejectLinks(this.root);
		if (!Files.isDirectory(this.root, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Development root must exist");
		this.entry = entry;
		this.dependencies = List.copyOf(dependencies);
		AssetUri first = AssetUri.parse(entry);
		if (!AssetResolver.mime(first.path()).equals("text/html")) throw new IllegalArgumentException("Entry must be HTML");
		LinkedHashSet<String> names = new LinkedHashSet<>();
		names.add(entry);
		names.addAll(dependencies);
		// Counted after duplicates are removed, so an entry repeated among the dependencies counts
		// once; an entry plus 64 distinct dependencies gives 65 and is refused.
		if (names.size() > 64) throw new IllegalArgumentException("At most 64 declared development assets");
		LinkedHashSet<Path> parents = new LinkedHashSet<>();
		for (String name : names) {
			AssetUri uri = AssetUri.parse(name);
			if (!uri.mount().equals(first.mount())) throw new IllegalArgumentException("Mixed development mounts");
			AssetResolver.mime(uri.path());
			Path file = checked(uri.path());
			files.add(file);
			// Parents are kept unique so each directory is registered with the watcher only once.
			parents.add(file.getParent());
		}
		watcher = FileSystems.getDefault().newWatchService();
		try {
			for (Path parent : parents)
				parent.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
		} catch (IOException | RuntimeException ex) {
			// Registration failed before the worker started, so the watcher is closed here and the
			// exception is rethrown.
			watcher.close();
			throw ex;
		}
		worker = new Thread(this::run, "CBN development assets");
		// As a daemon, the worker does not keep the JVM alive.
		worker.setDaemon(true);
		worker.start();
	}

	public Update poll() {
		// getAndSet hands each update out at most once, and revisions can jump when the worker
		// published twice between polls.
		return closed ? null : latest.getAndSet(null);
	}

	private static void rejectLinks(Path path) throws IOException {
		// Walks from the path up to the filesystem root. A component that does not exist is only
		// tested for being a symbolic link.
		for (Path p = path; p != null; p = p.getParent()) {
			if (Files.isSymbolicLink(p)) throw new IOException("Linked development paths are not allowed");
			// A real path that differs from the normalized absolute path means some component
			// resolves somewhere else.
			if (Files.exists(p, LinkOption.NOFOLLOW_LINKS) && !p.toRealPath().equals(p.toAbsolutePath().normalize()))
				throw new IOException("Redirected development paths are not allowed");
			if (Files.exists(p, LinkOption.NOFOLLOW_LINKS)
				&& Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther())
				throw new IOException("Special development paths are not allowed");
		}
	}

	private Path checked(String relative) throws IOException {
		Path path = root.resolve(relative).normalize();
		// startsWith rejects names such as "../x" and absolute names, which resolve outside the
		// root; equals rejects names that normalize to the root itself, such as ".".
		if (!path.startsWith(root) || path.equals(root)) throw new IOException("Asset outside development root");
		rejectLinks(path);
		return path;
	}

	private InputStream open(String relative) throws IOException {
		// Rechecked on every open because files and links can change between rebuilds.
		Path path = checked(relative);
		if (!files.contains(path)) throw new IOException("Undeclared development asset");
		if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Missing development asset: " + relative);
		return Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS);
	}

	private void snapshot() {
		Update update;
		try {
			AssetResolver resolver = new AssetResolver(AssetUri.parse(entry).mount(), this::open, List.of());
			AssetDocument document = resolver.document(entry, dependencies).transformEntry(html -> {
				// Requires whitespace or ">" after "head", so "<head lang=en>" matches but
				// "<header>" does not.
				Matcher head = Pattern.compile("<head(?:\\s[^>]*)?>", Pattern.CASE_INSENSITIVE).matcher(html);
				if (!head.find()) throw new IllegalArgumentException("Development entry needs an explicit head");
				// Clears CBNDevReady and stores the message of any error event, cut to 240
				// characters, or a fixed text for an unhandled rejection in __cbnDevError.
				// Listening in the capture phase also catches resource load errors, which do not
				// bubble.
				String guard = "<script>window.CBNDevReady=false;window.__cbnDevError='';addEventListener('error',function(e){window.__cbnDevError=String(e.message||'Asset load failed').slice(0,240)},true);addEventListener('unhandledrejection',function(){window.__cbnDevError='Unhandled promise rejection'});</script>";
				return html.substring(0, head.end()) + guard + html.substring(head.end());
			});
			update = new Update(++revision, document, "");
		} catch (Exception ex) {
			// A failed rebuild still uses up a revision number, so callers can tell successive
			// rejections apart.
			update = new Update(++revision, null, message(ex));
		}
		// Once closed, results are no longer published.
		if (!closed) latest.set(update);
	}

	static String message(Throwable ex) {
		String text = ex.getMessage();
		// Falls back to the class name when there is no message; a 300-character message keeps its
		// first 240 characters.
		return text == null ? ex.getClass().getSimpleName() : text.substring(0, Math.min(text.length(), 240));
	}

	private void run() {
		// The first revision is built at once, before any change is seen.
		snapshot();
		long firstEvent = 0L;
		long lastEvent = 0L;
		try {
			while (!closed) {
				try {
					// The 100 ms timeout lets the debounce check below run even when no events
					// arrive.
					WatchKey key = watcher.poll(100, TimeUnit.MILLISECONDS);
					if (key != null) {
						boolean relevant = false;
						for (WatchEvent<?> event : key.pollEvents()) {
							Object context = event.context();
							// OVERFLOW means events may have been lost, so it always counts;
							// otherwise the event's name is resolved against its watched directory
							// and compared with the declared files.
							if (event.kind() == StandardWatchEventKinds.OVERFLOW || (context instanceof Path path && files.contains(((Path)key.watchable()).resolve(path))))
								relevant = true;
						}
						// A key that cannot be reset is no longer watched, so the worker publishes
						// an error and stops.
						if (!key.reset()) {
							latest.set(new Update(++revision, null, "Development asset directory disappeared; reopen the preview"));
							break;
						}
						if (relevant) {
							lastEvent = System.nanoTime();
							if (firstEvent == 0L) firstEvent = lastEvent;
						}
					}
					// Rebuild after 250 ms without changes, or at the latest 1 s after the first change.
					long now = System.nanoTime();
					// With edits every 200 ms starting at 0, the quiet gap never reaches 250 ms,
					// so the rebuild runs on the first pass at or after 1000 ms. A single edit
					// rebuilds on the first pass at or after 250 ms.
					if (firstEvent != 0L && (now - lastEvent >= 250_000_000L || now - firstEvent >= 1_000_000_000L)) {
						snapshot();
						firstEvent = 0L;
						lastEvent = 0L;
					}
				} catch (ClosedWatchServiceException ignored) {
					break;
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		} finally {
			// Runs on every way out of the loop.
			try { watcher.close(); } catch (IOException ignored) {}
		}
	}

	@Override
	public void close() {
		// Set first, so poll returns null and snapshot stops publishing from this point.
		closed = true;
		latest.set(null);
		// Closing the watch service makes the worker's poll throw ClosedWatchServiceException, and
		// the interrupt ends a wait in progress; close does not wait for the worker to finish.
		try { watcher.close(); } catch (IOException ignored) {}
		worker.interrupt();
	}
}
