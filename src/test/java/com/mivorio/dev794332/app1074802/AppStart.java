package com.mivorio.dev794332.app1074802;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.server.StandInServer;

/**
 * The app's start here, with Robolectric as its host (mvn -B test -Dtest=AppStart): with the stand-in server
 * running, it starts the home screen, picks each screen, hands the intents of started services to the real
 * services and binds the screens to the audio service, as Android would, and saves a picture of each screen in
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppStart.HostContext.class, AppStart.HostActivity.class})
public class AppStart {

	/** How long the host's media player takes any track to be, in ms. */
	static final int TRACK_LENGTH = 30000;

	/** The running services, by class: one of each, which every start and bind reaches, as on a device. */
	static final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
	/** The screens started, to be closed when the app is left. */
	static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets the host up and starts the audio service, which the screens bind. The host's media player takes any track
	 * to be TRACK_LENGTH long, background tasks run as soon as they are started, and the external storage is there.
	 */
	static AudioService host() {
		HostContext.binds.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_LENGTH, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		running.put(AudioService.class, service);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class), service.onBind(null));
		return service;
	}

	/**
	 * The host's contexts note each bind: Robolectric lists a bind among the started services, but Android binds
	 * without starting.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class HostContext extends ShadowContextImpl {
		static final List<Intent.FilterComparison> binds = new ArrayList<Intent.FilterComparison>();

		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			binds.add(new Intent.FilterComparison(intent));
			return super.bindService(intent, connection, flags);
		}
	}

	/**
	 * The host's activities manage their dialogs as Android does (Robolectric's own prepare a dialog only when they
	 * create it): a dialog shown again is prepared again, and an activity saves and restores its managed dialogs.
	 */
	@Implements(Activity.class)
	public static class HostActivity extends ShadowActivity {

		@ForType(Activity.class)
		interface ManagedDialogs {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(ManagedDialogs.class, realActivity).removeDialog(id);
		}
	}

	/**
	 * Delivers each started service's intent to the real service, then runs what it posted to the main thread. An
	 * IntentService handles its intent and stops; any other service is created once and keeps running.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void deliver() throws Exception {
		idle();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
			if (HostContext.binds.remove(new Intent.FilterComparison(intent))) {
				continue;
			}
			Class<? extends Service> type = (Class) Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
			} else {
				running.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()).onStartCommand(intent, 0, 1);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the home screen and picks the screen at the given row, as a tap would. */
	static ActivityController<? extends Activity> pick(int row) throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		ListView screens = (ListView) ((FrameLayout) home.get().findViewById(android.R.id.content)).getChildAt(0);
		screens.performItemClick(null, row, row);
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		opened.add(home);
		opened.add(screen);
		deliver();
		return screen;
	}

	/** The user leaves the app: the screens close, and then the services stop. */
	static void leave() {
		for (ActivityController<?> screen : opened) {
			screen.close();
		}
		opened.clear();
		for (Service service : running.values()) {
			service.onDestroy();
		}
		running.clear();
		idle();
	}

	@Test
	public void start() throws Exception {
		HttpServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
		try {
			host();
			new File("target/screens").mkdirs();
			for (int row = 0; row < 3; row++) {
				Activity screen = pick(row).get();
				View decor = screen.getWindow().getDecorView();
				Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(picture));
				try (OutputStream out = new FileOutputStream("target/screens/" + screen.getClass().getSimpleName() + ".png")) {
					picture.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		} finally {
			leave();
			server.stop(0);
		}
	}
}
