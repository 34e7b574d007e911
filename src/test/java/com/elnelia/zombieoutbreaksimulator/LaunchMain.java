/*
 * Launches the activity with Play services and billing in place and waits for the game's setup. It
 * then lets 1300 ms of main-thread time pass and prints five sections to standard output: every
 * log line with its tag, the window's view tree, each shown dialog with its title and whether it
 * still shows, the text of each toast, and the class of each bound service connection.
 */
package com.elnelia.zombieoutbreaksimulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the game's Java side in its host, as the README's start command: not a test (surefire runs only
 * *Test classes), it prints what the app logs and what its window shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMain {

	@Test
	public void launch() throws Exception {
		GameHost.installPlayServices();
		GameHost.registerBilling();
		MainActivity activity = GameHost.launch().get();
		GameHost.awaitSetup(activity);
		// Runs main-thread tasks posted up to 1300 ms ahead, so delayed work after setup shows in
		// the printout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));

		System.out.println("==== App log");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.tag + ": " + item.msg);
		}
		System.out.println("==== Window");
		print(activity.getWindow().getDecorView(), "");
		System.out.println("==== Dialogs");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println(dialog.getClass().getSimpleName() + (dialog.isShowing() ? " showing: " : " closed: ")
					+ shadowOf(dialog).getTitle());
		}
		System.out.println("==== Toasts");
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// The toast's text is read from its shadow's private "text" field.
			System.out.println((String) ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		System.out.println("==== Bound services");
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			System.out.println(connection.getClass().getName());
		}
	}

	/**
	 * Prints one line per view, depth first, indenting children two spaces deeper than their
	 * parent. Each line gives the class, the resource entry name after "#" when the view has an
	 * id, the visibility, width by height, and quoted text for a TextView.
	 */
	private static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Any value other than VISIBLE or INVISIBLE prints as "gone".
		String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
		System.out.println(indent + view.getClass().getName() + id + " " + visibility + " "
				+ view.getWidth() + "x" + view.getHeight() + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
