package com.evlalio.demo;

import static com.evlalio.demo.DemoLauncher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evlalio.stubs.StandInReader;

import java.util.Collections;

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

	/**
	 * Toasts are compared by equality, so this text must match the activity's character for
	 * character.
	 */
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
		// Read before teardown, since destroying the screen clears the link; only a connected test
		// waits for the disconnect toast, or await would time out.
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

	/** Waits for the dialog with this title to show. */
	private AlertDialog dialog(String title) {
		// Checking the title as well as showing keeps a still-open earlier dialog from passing;
		// String.valueOf turns a missing title into text instead of failing the equals.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks a choice of the dialog with this title and waits for the reader to take it. */
	private void pick(String title, int choice) {
		// Clears old toasts so an earlier "Operation success" cannot end the wait before the
		// reader answers this choice.
		ShadowToast.reset();
		shadowOf(dialog(title)).clickOnItem(choice);
		toast("Operation success");
	}

	/** Presses a dialog's button, which an empty word hides. */
	private void press(AlertDialog dialog, int button) {
		// Clicking a hidden button would still run its listener, so the test fails here instead;
		// the idle then runs what the click posted.
		assertTrue(dialog.getButton(button).isShown());
		dialog.getButton(button).performClick();
		shadowOf(a.getMainLooper()).idle();
	}

	/** Types into the "Input" dialog and presses OK. */
	private AlertDialog type(String text) {
		AlertDialog input = dialog("Input");
		((EditText) shadowOf(input).getView()).setText(text);
		press(input, AlertDialog.BUTTON_POSITIVE);
		return input;
	}

	private String box() {
		return a.mEditText.getText().toString();
	}

	@Test
	public void opensWithTheFunctionRowsAndReadingOff() {
		ListView functions = (ListView) a.findViewById(R.id.function_listview);
		// Rows 0 to 17 are the positions the other tests click.
		assertEquals(18, functions.getCount());
		assertEquals("Default settings", functions.getItemAtPosition(17));
		assertEquals("OFF", a.mStatus.getText().toString());
		assertEquals("", box());
		assertEquals("Connect", ((Button) a.findViewById(R.id.demo_btn_3)).getText().toString());
		assertEquals("Clear", ((Button) a.findViewById(R.id.demo_btn_4)).getText().toString());
	}

	@Test
	public void withNothingPairedConnectOffersTheBluetoothSettings() {
		// Replaces the single pairing that host() made, so Connect finds no device.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		a.findViewById(R.id.demo_btn_3).performClick();
		AlertDialog warning = dialog("warning");
		press(warning, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(warning.isShowing());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		a.findViewById(R.id.demo_btn_3).performClick();
		press(dialog("warning"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void msrReadingTurnsOnAndOffAndShowsARefusal() {
		connect();
		row(0);
		await(() -> "ON".equals(a.mStatus.getText().toString()));
		assertEquals("Operation success", ShadowToast.getTextOfLatestToast());
		row(1);
		await(() -> "OFF".equals(a.mStatus.getText().toString()));
		// StandInReader now answers NAK, so the status must stay OFF.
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
		await(() -> box().contains(card));
		a.findViewById(R.id.demo_btn_4).performClick();
		assertEquals("", box());

		row(1);
		await(() -> "OFF".equals(a.mStatus.getText().toString()));
		StandInReader.swipe(card);
		// With reading off nothing arrives, so there is no event to await; a short sleep and one
		// idle show the box stays empty.
		Thread.sleep(200);
		shadowOf(a.getMainLooper()).idle();
		assertEquals("", box());
	}

	@Test
	public void aReaderThatGoesOffDisconnectsAndCannotBeConnected() {
		connect();
		// Going off closes the reader's feed, ending the app's read, and a later connect throws,
		// which the error toast reports.
		StandInReader.setOff(true);
		toast(DISCONNECTED);
		a.findViewById(R.id.demo_btn_3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("Connect error，for：[Failed to connect Card reader"));
	}

	@Test
	public void reviewRowsAppendTheReplyAsHexThenText() {
		connect();
		// Rows 2 to 6 review these functions; each reply starts ACK, STX, then the function, and
		// Clear runs first so startsWith sees only this reply.
		String[] functions = { "1F", "22", "51", "7E", "4E" };
		for (int i = 0; i < functions.length; i++) {
			a.findViewById(R.id.demo_btn_4).performClick();
			row(2 + i);
			String reply = "06 02 " + functions[i] + " ";
			await(() -> box().startsWith(reply));
		}
		// The last review, 0x4E, returns the serial number, which the box shows as text after the
		// hex.
		assertTrue(box().contains("SR00000001"));
	}

	@Test
	public void reviewAndChangeRowsCheckTheReadersValueAndSendTheChoice() {
		connect();
		// row, function, the reader's value as a checked item, the choice picked
		int[][] rows = { { 7, 0x1D, 1, 2 }, { 8, 0x4C, -1, 1 }, { 9, 0x58, 0, 1 }, { 10, 0x13, 0, 3 },
				{ 11, 0x17, 0, 1 }, { 14, 0x21, 0, 2 } };
		for (int[] r : rows) {
			a.findViewById(R.id.demo_btn_4).performClick();
			row(r[0]);
			assertEquals(r[2], dialog("Your Choice").getListView().getCheckedItemPosition());
			for (CharSequence choice : shadowOf(dialog("Your Choice")).getItems()) {
				assertFalse(choice.toString().isEmpty());
			}
			assertTrue(box().startsWith(String.format("06 02 %02X ", r[1])));
			// Item 2 of row 14 asks for one typed character instead of a listed value.
			if (r[0] == 14) {
				shadowOf(dialog("Your Choice")).clickOnItem(2);
				assertEquals("Can only input 1 character.", ShadowToast.getTextOfLatestToast());
				ShadowToast.reset();
				type("|");
				toast("Operation success");
			} else {
				pick("Your Choice", r[3]);
			}
		}
		// Reopening each row without sending anything checks that the reader kept the choice; the
		// negative button closes without a set.
		for (int[] r : rows) {
			row(r[0]);
			assertEquals(r[3], dialog("Your Choice").getListView().getCheckedItemPosition());
			press(dialog("Your Choice"), AlertDialog.BUTTON_NEGATIVE);
		}
	}

	@Test
	public void setPrefixAndSuffixThenReviewThem() {
		connect();
		row(15);
		assertEquals("Can only input 6 characters.", ShadowToast.getTextOfLatestToast());
		EditText text = (EditText) shadowOf(dialog("Input")).getView();
		text.setText("ab%");
		assertEquals("Can't input \"% E ? ; +\" characters", ShadowToast.getTextOfLatestToast());
		assertEquals("", text.getText().toString());
		// Eight letters are cut to six: the review below reads 07 bytes, the count 06 and then
		// "abcdef".
		type("abcdefgh");
		pick("Choose Track", 1);
		row(12);
		shadowOf(dialog("Your Choice")).clickOnItem(1);
		await(() -> box().contains("06 02 35 07 06 61 62 63 64 65 66 03 "));

		row(16);
		// An empty word opens no track dialog, so the Input dialog stays the latest.
		AlertDialog empty = type("");
		assertEquals(empty, ShadowAlertDialog.getLatestAlertDialog());
		row(16);
		type("YZ");
		pick("Choose Track", 2);
		row(13);
		shadowOf(dialog("Your Choice")).clickOnItem(2);
		// Two letters give 03 bytes: the count 02, then 59 and 5A.
		await(() -> box().contains("06 02 39 03 02 59 5A 03 "));
	}

	@Test
	public void defaultSettingsSendsFourCommandsInTurnAndRetriesARefusal() throws Exception {
		connect();
		ShadowToast.reset();
		row(17);
		toast("Operation success");
		// The four commands in turn end in a single toast.
		assertEquals(1, ShadowToast.shownToastCount());
		// the second and third commands frame a card with STX and ETX
		StandInReader.swipe("card");
		await(() -> box().contains("02 63 61 72 64 03 "));

		// With every command refused, the sequence ends in one failure toast.
		StandInReader.setRefusing(true);
		row(17);
		toast("Operation failed");
	}
}
