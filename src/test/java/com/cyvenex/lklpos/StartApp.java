/*
 * Finds the package's launch intent, starts that activity through create and resume, then prints
 * the visible texts depth-first.
 */
package com.cyvenex.lklpos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The app's start: opens the launcher activity under Robolectric and prints its screen's texts. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The intent's component names the launcher class, which is loaded by name; asSubclass
		// throws if it is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs queued main-looper tasks so text posted after setup is shown.
		shadowOf(activity.getMainLooper()).idle();
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// INVISIBLE or GONE views are skipped with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Checked compound buttons get "(*) ", unchecked ones "( ) ".
			String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "(*) " : "( ) ") : "";
			// Empty text falls back to the bracketed hint, printing "[null]" when there is no
			// hint.
			System.out.println(mark + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
