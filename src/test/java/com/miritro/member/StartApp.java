/*
 * Starts MemberServer, resolves the launcher intent the package manager reads from the manifest
 * and builds that activity with the same intent through setup(). The visible text views of its
 * window are printed, then the decor view is measured and laid out at 480 by 800 pixels, drawn
 * into a bitmap of that size and written as a PNG before the server is stopped.
 */
package com.miritro.member;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritro.member.server.MemberServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the server stand-in with its seed, opens the manifest's launcher activity the way
 * its host does, prints what the screen shows and writes target/start.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MemberServer server = MemberServer.start();
		System.out.println("server stand-in: " + System.getProperty("miritro.server"));
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class name comes from the launch intent's component, and asSubclass throws at once
		// if that class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("screen " + activity.getClass().getSimpleName() + ":");
		print(root);
		// An explicit EXACTLY measure and a layout give the view tree the same 480 by 800 size as
		// the bitmap before it is drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/start.png");
		server.stop();
	}

	private static void print(View view) {
		// A view that is INVISIBLE or GONE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// The hint is appended in brackets only when the text is empty, so an empty field with
			// hint "phone" prints "  EditText: [phone]".
			System.out.println("  " + text.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getHint() != null && text.getText().length() == 0 ? "[" + text.getHint() + "]" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
