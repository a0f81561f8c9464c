/*
 * Runs the app inside a Robolectric test. It starts the local GameServer, publishes the server's
 * base URL as the hundredtoone.baseUrl property and fixes the device id. It then builds
 * MainActivity and dumps its view tree and a picture of it. An optional press is simulated as a
 * touch at the centre of the chosen button's cell. After that the main looper is drained, and any
 * activity or dialog that opened is dumped too.
 */
package com.dallenor.hundredtoone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import gameserver.GameServer;

/**
 * Starts the program here: the game server's stand-in, then the launcher activity under
 * Robolectric (the app's host on these machines). Prints the screen's views and saves a PNG of it
 * under target/. With -Dpress=ROW,COLUMN it presses that button of the main menu (row 2 is the
 * footer) and shows what opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 is passed, and the actual address is read back from getBaseUrl.
		GameServer server = GameServer.start(0);
		// Set before any activity is built, so code that reads it at start-up sees it.
		System.setProperty("hundredtoone.baseUrl", server.getBaseUrl());
		// A fixed ANDROID_ID keeps anything derived from the device id the same across runs.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
			Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		System.out.println("Game server stand-in at " + server.getBaseUrl());

		// setup() takes the activity through create, start and resume, so the checks in onResume
		// start here.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		show(main, "main-screen");

		String press = System.getProperty("press");
		if (press != null && !press.isEmpty()) {
			int row = Integer.parseInt(press.split(",")[0]);
			int col = Integer.parseInt(press.split(",")[1]);
			// Rows 0 and 1 are the main menu's 2 by 3 grid; row 2 is the footer's single row of 2
			// buttons.
			View menu = main.findViewById(row < 2 ? R.id.main_menu : R.id.footer_menu);
			int rows = row < 2 ? 2 : 1;
			int cols = row < 2 ? 3 : 2;
			// Aims at the centre of the cell. For example, press=1,2 on the main menu puts x at
			// 2.5/3 of the width and y at 1.5/2, three quarters, of the height.
			float x = menu.getWidth() * (col + 0.5f) / cols;
			float y = menu.getHeight() * ((row % 2) + 0.5f) / rows;
			if (row == 2) y = menu.getHeight() / 2f;
			touch(menu, MotionEvent.ACTION_DOWN, x, y);
			touch(menu, MotionEvent.ACTION_UP, x, y);
			idle();
			// Robolectric records started intents instead of launching them, so the target
			// activity is built here from the same intent.
			Intent next = shadowOf(main).getNextStartedActivity();
			if (next != null) {
				Activity opened = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
				idle();
				show(opened, "pressed-screen");
			}
			// Covers buttons that open a dialog instead of a screen, such as propound or settings.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog:");
				print(dialog.getWindow().getDecorView(), "  ");
			}
		}
		server.stop();
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void idle() throws InterruptedException {
		// Draining repeatedly with short sleeps, about two seconds in all (100 × 20 ms), gives
		// work posted from other threads time to reach the main looper.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
		print(root, "  ");
		// Drawing relies on the native graphics mode set on the class. With the 360x640 dp hdpi
		// qualifier the screen is 540 by 960 pixels.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/" + name + ".png");
	}

	private static void print(View v, String indent) {
		// An invisible view hides its whole subtree from the dump.
		if (v.getVisibility() != View.VISIBLE) return;
		String text = (v instanceof TextView) ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Framework containers are not printed, but their children are still visited. Leaves and
		// the app's own views are printed whenever visible.
		if (!(v instanceof ViewGroup) || v.getClass().getName().startsWith("com.dallenor"))
			System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
