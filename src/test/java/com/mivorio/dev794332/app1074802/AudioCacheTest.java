/*
 * Each test starts an HttpServer on localhost, serves TRACK, a 404, an HTML type or a body that
 * pauses midway, and runs AsyncTasks inline. runNext imitates Android: it takes the next intent a
 * service started, builds that IntentService and calls its onHandleIntent on the test thread, then
 * idles the main looper so posted work and broadcasts run. record returns a list that fills with
 * matching local broadcasts, so a test can check which broadcasts arrived and in what order.
 * tearDown undoes the process-wide state: the server, the services built, the receivers and the
 * cache registry.
 */
package com.mivorio.dev794332.app1074802;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Drives AudioCacheService, FileDownloader and the cache file services with tracks served on localhost
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	private static final String ACTIONS = "com.mivorio.dev794332.app1074802.AudioCache.action.";
	private static final String EXTRA = "com.mivorio.dev794332.app1074802.extra.";
	private static final String CACHE = "audio_cache.dat";
	/**
	 * A 3 MiB body; the slow path's first chunk of 2 MiB plus one byte is sized against it.
	 */
	private static final byte[] TRACK = new byte[3 * 1024 * 1024];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Released by the slow test or by tearDown; the handler gives up waiting after 10 s.
	 */
	private final CountDownLatch slowTrackResume = new CountDownLatch(1);
	/**
	 * Holds one entry per request, so tests can check both the Accept header and how many requests
	 * reached the server.
	 */
	private final List<String> acceptHeaders = new ArrayList<>();
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
			// Paths under /page answer text/html, which the downloader must refuse; every other
			// path, including /missing, claims audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			try (OutputStream body = exchange.getResponseBody()) {
				if (path.startsWith("/missing")) {
					// A length of -1 sends the status with no body.
					exchange.sendResponseHeaders(404, -1);
				} else if (path.startsWith("/slow")) {
					// Sends a little more than the first progress step, then waits for the test
					exchange.sendResponseHeaders(200, 2 * TRACK.length);
					body.write(TRACK, 0, 2 * 1024 * 1024 + 1);
					body.flush();
					slowTrackResume.await(10, TimeUnit.SECONDS);
					body.write(TRACK);
					// The total written is (2 MiB + 1) + 3 MiB + (1 MiB − 1) = 6 MiB, exactly the
					// announced 2 × TRACK.length.
					body.write(TRACK, 0, TRACK.length - 2 * 1024 * 1024 - 1);
				} else {
					exchange.sendResponseHeaders(200, TRACK.length);
					body.write(TRACK);
				}
			} catch (Exception cancelled) {
				// The client hung up
			}
		});
		server.start();
		// AsyncTasks then run on the thread that executes them instead of a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = startCacheService();
	}

	// The broadcast manager and the registry of cache maps are process-wide, so each test leaves them as it found them
	@After
	public void tearDown() {
		// Releases a slow handler still waiting, so stopping the server does not hang on it.
		slowTrackResume.countDown();
		server.stop(0);
		for (ServiceController<AudioCacheService> controller : services) {
			controller.destroy();
		}
		for (BroadcastReceiver receiver : receivers) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
		// Every cache name the tests use is dropped from the registry, so the next test's service
		// does not find a map left in memory.
		for (String name : Arrays.asList(CACHE, "Audio628739_cache.dat", "Audio628742_cache.dat")) {
			AudioCacheService.registerCache(name, null);
		}
	}

	/**
	 * Each controller is kept so that tearDown destroys it, including the restarted service in the
	 * save and load test.
	 */
	private AudioCacheService startCacheService() {
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		return services.get(services.size() - 1).get();
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private static Intent action(String action, String extra, String value) {
		return new Intent(ACTIONS + action).putExtra(EXTRA + extra, value);
	}

	private List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction("com.mivorio.dev794332.app1074802." + action);
		}
		// An intent matches only when the filter has all of its categories, so broadcasts that
		// carry the default category still reach this receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receivers.add(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		});
		LocalBroadcastManager.getInstance(app).registerReceiver(receivers.get(receivers.size() - 1), filter);
		return received;
	}

	private static List<String> actionNames(List<Intent> intents) {
		List<String> names = new ArrayList<>();
		for (Intent intent : intents) {
			// For example, "…AudioCacheLoader.broadcast.LOADED" becomes "LOADED".
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the next intent a service started to the real service, as Android would, and delivers its broadcasts */
	private IntentService runNext() throws Exception {
		// Runs posted work first, since that work can start the next service.
		idle();
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return null;
		}
		// Fails when the started service is not an IntentService.
		Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		IntentService started = Robolectric.buildIntentService(type, intent).create().get();
		// onHandleIntent is protected in IntentService, so it is called by reflection on the test
		// thread instead of the service's own worker.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(started, intent);
		idle();
		return started;
	}

	private void runAll() throws Exception {
		while (runNext() != null) {
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 × 20 ms = 10 s, idling the main looper each turn so broadcasts arrive,
		// then fails if the condition still does not hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void downloadIntentFetchesTheTrackIntoTheCacheFolder() throws Exception {
		List<Intent> statuses = record("AudioCache.broadcast.STATUS_CHANGE");
		String track = url("/track.mp3");
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", track), 0, 1);
		// The foreground notification and the QUEUED state appear before any downloader has run.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(track).state);
		runAll();

		CacheItem item = service.getCacheItem(track);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertEquals(new File(service.getDirectory(), "track.mp3").getPath(), item.fileName);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(item.fileName).toPath()));
		assertEquals(Arrays.asList("audio/*"), acceptHeaders);
		List<String> states = new ArrayList<>();
		for (Intent status : statuses) {
			states.add(status.getStringExtra(EXTRA + "STATUS"));
		}
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteIntentRemovesTheFileAndResetsTheItem() throws Exception {
		String track = url("/track.mp3");
		// The item is first downloaded by calling the service directly rather than by intent.
		service.downloadFile(track);
		runAll();
		File file = new File(service.getItemPath(track));
		assertTrue(file.exists());
		List<Intent> deleted = record("AudioCache.broadcast.DELETED");

		// The delete takes effect without a started service; idling delivers the DELETED
		// broadcast.
		service.onStartCommand(action("DELETE", "FROM_URI", track), 0, 2);
		idle();
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(track).cached);
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(track).state);
		assertEquals(1, deleted.size());
	}

	@Test
	public void theIndexIsSavedAndLoadedAgain() throws Exception {
		// Both the LOAD_CACHE intent and selectCache look for the missing file, which gives the
		// two FILE_NOT_FOUND broadcasts before SAVED and the restarted service's LOADED.
		List<Intent> results = record("AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheSaver.broadcast.SAVED");
		String track = url("/track.mp3");
		// First run: there is no file yet
		service.onStartCommand(action("LOAD_CACHE", "FILENAME", CACHE), 0, 1);
		assertTrue(runNext() instanceof AudioCacheLoader);
		service.selectCache(CACHE);
		runAll();
		service.setItemIndexStatus(track, 42, CacheItem.CacheState.PAUSED);
		service.onStartCommand(new Intent(ACTIONS + "SAVE_CACHE"), 0, 2);
		IntentService saver = runNext();
		// The saver runs in the foreground while it writes.
		assertNotNull(shadowOf(saver).getLastForegroundNotification());

		// A new process finds the saved index
		AudioCacheService.registerCache(CACHE, null);
		AudioCacheService restarted = startCacheService();
		restarted.selectCache(CACHE);
		runAll();
		assertEquals(42, restarted.getCacheItem(track).index);
		assertEquals(CacheItem.CacheState.PAUSED, restarted.getCacheItem(track).state);
		assertEquals(Arrays.asList("FILE_NOT_FOUND", "FILE_NOT_FOUND", "SAVED", "LOADED"), actionNames(results));
	}

	@Test
	public void mergeAndDeleteTakesInAnOldCacheFileAndDeletesIt() throws Exception {
		String legacy = "Audio628739_cache.dat";
		// Capacity 16 and no deletion listener; the map is written straight to the app's files as
		// an older cache.
		AudioCacheMap old = new AudioCacheMap(16, null);
		old.setIndexStatus("http://localhost/a.mp3", 7, CacheItem.CacheState.DOWNLOADED);
		old.writeFile(app, legacy);
		service.selectCache(CACHE);
		runAll();
		service.setItemIndex("http://localhost/b.mp3", 3);

		// The merge keeps a from the old file and b from memory, and deletes the old file.
		service.mergeAndDelete(legacy);
		runAll();
		assertEquals(7, service.getCacheItem("http://localhost/a.mp3").index);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem("http://localhost/a.mp3").state);
		assertEquals(3, service.getCacheItem("http://localhost/b.mp3").index);
		assertFalse(app.getFileStreamPath(legacy).exists());
		// Never merged again
		service.mergeAndDelete(legacy);
		// No service was started for the second merge.
		assertNull(runNext());
	}

	@Test
	public void selectingACacheNotYetLoadedKeepsTheItemsHeldOnlyInMemory() throws Exception {
		// The item is set before any cache is selected, and it survives a load that finds no file.
		service.setItemIndex("http://localhost/b.mp3", 3);
		service.selectCache(CACHE);
		runAll();
		assertEquals(3, service.getCacheItem("http://localhost/b.mp3").index);
	}

	@Test
	public void aDownloadForACacheNotInMemoryIsRecordedByTheUpdater() throws Exception {
		String track = url("/track.mp3");
		service.selectCache(CACHE);
		runAll();
		// Started for the other cache while that one was current, before a restart
		File target = new File(app.getFilesDir(), "kept.mp3");
		// This download names a cache other than the current one, so its result cannot go into the
		// map in memory.
		Intent download = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", track)
				.putExtra(EXTRA + "TO_PATH", target.getPath()).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "Audio628742_cache.dat");
		Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
		List<Intent> downloaded = record("AudioCache.broadcast.DOWNLOADED");

		// The downloader hands the result to an AudioCacheUpdater, which runs in the foreground
		// and leaves the current map unchanged.
		IntentService updater = runNext();
		assertTrue(updater instanceof AudioCacheUpdater);
		assertNotNull(shadowOf(updater).getLastForegroundNotification());
		assertFalse(service.hasItem(track));
		assertEquals(track, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
		// Selecting the named cache shows the download with the target path given in the intent.
		service.selectCache("Audio628742_cache.dat");
		runAll();
		CacheItem item = service.getCacheItem(track);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertEquals(target.getPath(), item.fileName);
	}

	@Test
	public void refusedTypesAndHttpErrorsEndInError() throws Exception {
		List<Intent> errors = record("AudioCache.broadcast.ERROR");
		String page = url("/page.mp3");
		String missing = url("/missing.mp3");
		service.downloadFile(page);
		service.downloadFile(missing);
		// The page is refused for its content type and the missing file for its 404; the ERROR
		// broadcasts come in that order, and no partial file is left.
		runAll();
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
		assertFalse(service.getCacheItem(page).cached);
		assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void aCancelStopsTheDownloadMidway() throws Exception {
		List<Intent> cancelled = record("FileDownloader.broadcast.CANCELLED");
		String track = url("/slow.mp3");
		service.downloadFile(track);
		idle();
		// The downloader's own worker thread fetches until the server pauses
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
		// onStartCommand hands the intent to the IntentService's real worker thread, which reads
		// until the server pauses.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		// The progress maximum is the announced 6 MiB, and the progress is at least the 2 MiB
		// already sent.
		assertEquals(2 * TRACK.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
		assertEquals("slow.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		service.cancelDownload(track);
		idle();
		// The cancel is handled on the main thread, and the stopped service is destroyed
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		downloader.destroy();
		idle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(track).state);
		assertTrue(shadowOf(service).isForegroundStopped());
		// Lets the server finish, so the worker's next read sees the cancel.
		slowTrackResume.countDown();
		// Waits up to 10 s for both CANCELLED broadcasts, which the worker thread sends.
		waitFor(() -> cancelled.size() == 2);
		// The stopped download leaves no partial file.
		assertFalse(new File(service.getItemPath(track)).exists());
	}

	@Test
	public void aCancelMatchingNoRunningDownloadIsNotTakenForADownload() throws Exception {
		List<Intent> errors = record("FileDownloader.broadcast.ERROR");
		String track = url("/track.mp3");
		service.downloadFile(track);
		// Sent before the downloader's worker takes the download up, so it matches nothing running
		service.cancelDownload(track);
		runAll();
		// The item stays DOWNLOADED and no ERROR is broadcast.
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(track).state);
		assertTrue(errors.isEmpty());
	}

	@Test
	public void aFileAlreadyThereIsNotFetchedAgain() throws Exception {
		List<Intent> broadcasts = record("AudioCache.broadcast.ALREADY_IN_CACHE", "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.DOWNLOADED");
		String track = url("/track.mp3");
		service.downloadFile(track);
		runAll();
		// A second request for a file already on disk starts no service and sets the item back to
		// READY.
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", track), 0, 2);
		assertNull(runNext());
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(track).state);

		// Without OVERWRITE the downloader keeps a file already at its target
		File existing = new File(app.getFilesDir(), "existing.mp3");
		Files.write(existing.toPath(), new byte[] {1});
		Intent download = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/other.mp3"))
				.putExtra(EXTRA + "TO_PATH", existing.getPath()).putExtra(EXTRA + "OVERWRITE", false);
		Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
		idle();
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(existing.toPath()));
		// Only the first download reached the server; the file already at the target was kept
		// without a request.
		assertEquals(1, acceptHeaders.size());
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADED"), actionNames(broadcasts));
	}

	@Test
	public void aDownloadNotStartedLeavesNoForegroundNotification() throws Exception {
		// An empty URL is refused before any foreground notification.
		assertFalse(service.downloadFile(""));
		assertNull(shadowOf(service).getLastForegroundNotification());
		String track = url("/track.mp3");
		service.downloadFile(track);
		runAll();
		// Already on disk
		assertTrue(service.downloadFile(track));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theMapEvictsItsOldestEntriesAndAMergeKeepsTheNewerEntry() throws Exception {
		List<String> deletions = new ArrayList<>();
		// The listener records each deleted key and whether its file deletion succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deletions.add(key + " " + success));
		File first = new File(app.getFilesDir(), "first.mp3");
		assertTrue(first.createNewFile());
		map.setPath("first", first.getPath());
		map.setStatus("second", CacheItem.CacheState.QUEUED);
		// With capacity 2 the third entry evicts the oldest, "first", and its file is deleted.
		map.setStatus("third", CacheItem.CacheState.QUEUED);
		assertFalse(map.containsItem("first"));
		assertTrue(map.containsItem("second") && map.containsItem("third"));
		assertFalse(first.exists());
		assertEquals(Arrays.asList("first true"), deletions);

		AudioCacheMap newer = new AudioCacheMap(2, null);
		newer.setIndexStatus("third", 9, CacheItem.CacheState.DOWNLOADED);
		// The merge takes the incoming entry for "third" and leaves "second", which the other map
		// lacks, as it was.
		map.mergeFrom(newer);
		assertEquals(9, map.getItem("third").index);
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("third"));
		assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("second"));
	}

}
