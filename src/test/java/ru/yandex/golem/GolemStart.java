package ru.yandex.golem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

/**
 * The start example (README: "Start"), kept out of the test run: plays the host, starting the
 * stand-in servers and the launcher activity of the manifest, and shows what a user sees there,
 * then after logging in as the demo user (jdoe / secret), as text and as PNG files under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GolemStart extends AppTest {

	@Test
	public void start() throws Exception {
		try (StandIns standIns = AppHost.standIns()) {
			// The launch intent comes from the manifest, so the class that starts is whatever
			// activity the manifest marks as launcher, not a fixed class.
			Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity launcher = Robolectric.buildActivity(launcherClass, launch).setup().get();
			show("launcher", AppHost.next(AppHost.accountList(launcher), com.yandex.auth.AuthenticatorActivity.class));
			show("events", AppHost.logIn("jdoe", "secret"));
		}
	}

	private static void show(String name, Activity activity) throws Exception {
		if (activity.findViewById(R.id.eventsListView) != null) {
			AppHost.waitFor(() -> ((ViewGroup) activity.findViewById(R.id.eventsListView)).getChildCount() > 0);
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
		print(root);
		// A decor view that has not been laid out has zero size, and createBitmap rejects a zero
		// width or height, so each side is at least one pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/golem-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(picture: target/golem-" + name + ".png)");
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with its whole subtree; a visible text view
		// prints its text, or prints its hint in brackets when the text is empty.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof TextView && ((TextView) view).getHint() != null) {
			System.out.println("[" + ((TextView) view).getHint() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
