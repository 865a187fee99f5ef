package com.evlalio.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The start. Robolectric is the Android host and runs only under JUnit, so this launcher is run as
 * mvn -B test -Dtest=DemoLauncher. It does the host's part (Bluetooth on, and the
 * stand-in reader of stubs/, StandInReader, paired as "Card reader"), starts BluetoothDemoActivity
 * as the launcher intent would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLauncher {

	/** The host's part: Bluetooth on and the stand-in reader paired. */
	public static void host() {
		// The address is the one IDTechOpenHelperTest connects to, and connect() expects the name
		// "Card reader".
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
		shadowOf(reader).setName("Card reader");
		shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
	}

	/** Idles the main looper, where the reader's replies are handled, until done holds. */
	public static void await(BooleanSupplier done) {
		// Five seconds, after which the assertion below fails the test instead of letting it hang.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Replies are posted from the reader thread at any time, so the looper is idled on
			// every pass, not once.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Gives the reader thread time to answer between checks.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the screen as the launcher intent would. */
	static ActivityController<BluetoothDemoActivity> launch() {
		host();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.evlalio.demo", BluetoothDemoActivity.class.getName());
		// setup() takes the activity through create, start and resume, so its views are ready.
		return Robolectric.buildActivity(BluetoothDemoActivity.class, intent).setup();
	}

	@Test
	public void start() {
		BluetoothDemoActivity a = launch().get();
		System.out.println("Status: " + ((TextView) a.findViewById(R.id.demo_text4)).getText());
		System.out.println("Text box: [" + a.mEditText.getText() + "]");
		System.out.println("Buttons: [" + ((Button) a.findViewById(R.id.demo_btn_3)).getText() + "] ["
				+ ((Button) a.findViewById(R.id.demo_btn_4)).getText() + "]");
		ListView functions = (ListView) a.findViewById(R.id.function_listview);
		for (int i = 0; i < functions.getCount(); i++) {
			System.out.println("Row " + i + ": " + functions.getItemAtPosition(i));
		}
	}
}
