/*
 * Runs the Logo screen by hand rather than asserting anything. It serves the folder named by the
 * serve system property on the downlibURL port, mounts external storage and starts Logo. It prints
 * the status text before and after the background work and main looper have run, then opens the
 * game screen if Logo started one. The finally block restores the executor, drops queued work and
 * stops the server even when a step throws.
 */
package com.galvatro.longba.cmge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.galvatro.lb360.com.R;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import updateserver.UpdateServer;

/**
 * Starts the app in its host, Robolectric, against the update server stand-in serving the folder
 * -Dserve (default: example/): mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		URL updateUrl = new URL(RuntimeEnvironment.getApplication().getString(R.string.downlibURL));
		// Defaults to the folder example, relative to the working directory, when -Dserve is not
		// given.
		UpdateServer server = new UpdateServer(new File(System.getProperty("serve", "example")), updateUrl.getPort());
		PausedExecutorService bg = new PausedExecutorService();
		// Queued background work runs only at bg.runAll(), so the first print shows the status
		// before any of it has run.
		ShadowPausedAsyncTask.overrideExecutor(bg);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
			TextView status = (TextView) logo.findViewById(R.id.tv_logo);
			System.out.println("Logo: " + status.getText());
			bg.runAll();
			// Drained after runAll, so results posted back from the background work reach the
			// screen before the second print.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Logo: " + status.getText());
			Intent next = shadowOf(logo).getNextStartedActivity();
			// null when Logo started no activity, in which case the game screen is not opened.
			if (next != null) {
				Robolectric.buildActivity(happysanguoandroid.class, next).setup();
				System.out.println("game screen started: libgame.so loaded");
			}
		} finally {
			ShadowPausedAsyncTask.reset();
			bg.shutdownNow();
			server.stop();
		}
	}
}
