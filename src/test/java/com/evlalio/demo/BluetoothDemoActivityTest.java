package com.evlalio.demo;

import static com.evlalio.demo.DemoLauncher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;

import com.evlalio.stubs.StandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDemoActivityTest {

	private static final String DISCONNECTED = "BlueTooth device is unconnected。";

	private ActivityController<BluetoothDemoActivity> screen;
	private BluetoothDemoActivity a;

	@Before
	public void open() {
		StandInReader.reset();
		screen = DemoLauncher.launch();
		a = screen.get();
	}

	/** Leaving the screen closes the link. */
	@After
	public void leave() {
		boolean linked = StandInReader.linked();
		screen.pause().stop().destroy();
		if (linked) {
			await(() -> ShadowToast.showedToast(DISCONNECTED));
			assertFalse(StandInReader.linked());
		}
	}

	private void connect() {
		a.findViewById(R.id.demo_btn_3).performClick();
		ShadowAlertDialog devices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Devices", devices.getTitle().toString());
		assertEquals("Card reader", devices.getItems()[0].toString());
		devices.clickOnItem(0);
		assertEquals("Connecting..，please wait……", ShadowToast.getTextOfLatestToast());
		await(() -> ShadowToast.showedToast("Connect Success"));
	}

	private void row(int position) {
		ListView functions = (ListView) a.findViewById(R.id.function_listview);
		functions.performItemClick(null, position, position);
	}

	private void toast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void opensWithTheFunctionRowsAndReadingOff() {
		ListView functions = (ListView) a.findViewById(R.id.function_listview);
		assertEquals(18, functions.getCount());
		assertEquals("Default settings", functions.getItemAtPosition(17));
		assertEquals("OFF", a.mStatus.getText().toString());
		assertEquals("", a.mEditText.getText().toString());
		assertEquals("Connect", ((Button) a.findViewById(R.id.demo_btn_3)).getText().toString());
		assertEquals("Clear", ((Button) a.findViewById(R.id.demo_btn_4)).getText().toString());
	}

	@Test
	public void msrReadingTurnsOnAndOffAndShowsARefusal() {
		connect();
		row(0);
		await(() -> "ON".equals(a.mStatus.getText().toString()));
		assertEquals("Operation success", ShadowToast.getTextOfLatestToast());
		row(1);
		await(() -> "OFF".equals(a.mStatus.getText().toString()));
		StandInReader.setRefusing(true);
		row(0);
		toast("Operation failed");
		assertEquals("OFF", a.mStatus.getText().toString());
	}

	@Test
	public void aSwipeShowsWhileReadingIsOnAndClearEmptiesTheBox() throws Exception {
		String card = "%B4111111111111111^CARDHOLDER/A^2912?";
		connect();
		row(0);
		await(() -> "ON".equals(a.mStatus.getText().toString()));
		StandInReader.swipe(card);
		await(() -> a.mEditText.getText().toString().contains(card));
		a.findViewById(R.id.demo_btn_4).performClick();
		assertEquals("", a.mEditText.getText().toString());

		row(1);
		await(() -> "OFF".equals(a.mStatus.getText().toString()));
		StandInReader.swipe(card);
		Thread.sleep(200);
		shadowOf(a.getMainLooper()).idle();
		assertEquals("", a.mEditText.getText().toString());
	}

	@Test
	public void aReaderThatGoesOffDisconnectsAndCannotBeConnected() {
		connect();
		StandInReader.setOff(true);
		toast(DISCONNECTED);
		a.findViewById(R.id.demo_btn_3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("Connect error，for：[Failed to connect Card reader"));
	}
}
