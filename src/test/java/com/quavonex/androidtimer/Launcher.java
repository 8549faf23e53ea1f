/*
 * A runner rather than a test: it boots the app in Robolectric through Host and opens MainActivity
 * with the launcher intent. It draws the decor view into a bitmap, writes it to
 * target/launcher.png, and prints every visible non-empty text in the view tree. Native graphics
 * mode makes the saved image show real pixels.
 */
package com.quavonex.androidtimer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, Android's host here: through Host it does the host's part (creates
 * TimerService and hands its binder to bindService), launches MainActivity with the launcher intent,
 * saves the window as target/launcher.png and prints the texts on screen. Not a test: the README's
 * start command runs it, the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Host.startTimerService();
		MainActivity activity = Host.launchMain(null);

		View window = activity.getWindow().getDecorView();
		// The decor view has been laid out by Host.launchMain, so its width and height are known
		// here.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/launcher.png");
		// The relative path is resolved against the working directory, and the target folder must
		// already exist for the file to open.
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window saved as " + png.getAbsolutePath());
		printTexts(window);
	}

	private static void printTexts(View view) {
		// Only visible views with text are printed, so hidden and empty labels are left out.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
