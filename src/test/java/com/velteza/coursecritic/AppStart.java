/*
 * Walks the app's startup path under Robolectric. It builds SplashActivity and lets Host run the
 * services it started. It then builds MainActivity from the intent the splash launched, and
 * finally the activity of the current tab. After each step, show prints the visible texts and
 * saves a PNG of the window, so the output shows what each screen displays.
 */
package com.velteza.coursecritic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.velteza.coursecritic.ui.MainActivity;
import com.velteza.coursecritic.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (not a test): runs the app from SplashActivity under Robolectric against the server
 * replacement, doing the host's part, prints what the screen shows and saves it under target/.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("Server replacement at " + Host.server().getBaseUrl());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show("Splash", splash);
		// The splash's startup service runs only here; its finished status makes the splash start
		// MainActivity, which the next line reads back.
		Host.runStartedServices();

		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabHost host = main.getTabHost();
		// The shadow keeps the tab specs in a private field, which is read here by reflection.
		List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
		StringBuilder labels = new StringBuilder("Tabs:");
		for (TabHost.TabSpec tab : tabs) {
			labels.append(" [").append(shadowOf(tab).getIndicatorLabel()).append(']');
		}
		System.out.println(labels);
		show("Main", main);

		// Robolectric's TabHost records its tabs without embedding them: the host runs the current one.
		Intent current = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		Activity tab = Robolectric.buildActivity(Class.forName(current.getComponent().getClassName())
				.asSubclass(Activity.class), current).setup().get();
		show("Tab " + host.getCurrentTabTag(), tab);
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, so drawing into it renders the whole
		// window.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// Spaces become dashes and letters become lowercase; for example, "Main" is saved as
		// target/start-main.png.
		File file = new File("target", "start-" + name.replace(' ', '-').toLowerCase() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file);
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with all its children, so only visible texts print,
		// depth first in layout order.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
