package com.evlalio.bluetooth;

import static com.evlalio.demo.DemoLauncher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlalio.demo.DemoLauncher;
import com.evlalio.stubs.StandInReader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDTechOpenHelperTest implements OnReceiveListener {

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private IDTechOpenHelper helper;

	@Before
	public void connect() {
		StandInReader.reset();
		DemoLauncher.host();
		helper = new IDTechOpenHelper(RuntimeEnvironment.getApplication());
		helper.setOnReceiveListener(this);
		helper.connect("00:11:22:AA:BB:CC");
		assertEquals("connected", next());
	}

	@After
	public void close() {
		helper.close();
		await(() -> events.contains("disconnected"));
	}

	private String next() {
		await(() -> !events.isEmpty());
		return events.remove(0);
	}

	@Test
	public void aMalformedAddressIsRefused() {
		IDTechOpenHelper other = new IDTechOpenHelper(RuntimeEnvironment.getApplication());
		other.setOnReceiveListener(this);
		other.connect("not an address");
		assertEquals("error 3", next());
	}

	@Test
	public void settingsEndInSuccessWithTheirType() throws Exception {
		Runnable[] calls = { () -> helper.setMSRReading(IDTechReader.MSR_READING_DISABLE),
				() -> helper.setDecodingMethod(IDTechReader.DECODING_HEAD_IN_DIRECTION),
				() -> helper.setEncryption(IDTechReader.ENCRYPTION_AES),
				() -> helper.setKeyManagementType(IDTechReader.KEY_MANAGEMENT_DUKPT),
				() -> helper.setMagneticTrack(IDTechReader.TRACK_1_AND_3),
				() -> helper.setMagneticTrackSeparator(IDTechReader.TRACK_SEPARATOR_NONE),
				() -> helper.setSentinelOnTrack2(IDTechReader.TRACK2_HAS_SENTINEL_SEND_ERROR_ALT),
				() -> helper.terminator(IDTechReader.TERMINATOR_CR),
				() -> helper.trackPrefix(IDTechReader.PREFIX_TRACK3, "pre"),
				() -> helper.trackSuffix(IDTechReader.SUFFIX_TRACK1, "suf"),
				() -> helper.preamble("\u0002<"),
				() -> helper.postamble(">"),
				() -> helper.setDefault() };
		int[] types = { 4, 6, 10, 8, 2, 3, 9, 7, 1, 0, 13, 12, 11 };
		for (int i = 0; i < calls.length; i++) {
			calls[i].run();
			assertEquals("call " + i, "success " + types[i], next());
		}
		StandInReader.swipe("card");
		assertTrue(next().startsWith("data 19 "));
	}

	@Test
	public void aRefusalIsReportedWithItsOwnTypeAndDefaultsRetryFirst() {
		StandInReader.setRefusing(true);
		helper.setEncryption(IDTechReader.ENCRYPTION_TDES);
		assertEquals("failed 10", next());
		helper.setDefault();
		assertEquals("failed 11", next());
	}

	@Test
	public void aValueOutsideTheChoicesSendsNothing() {
		helper.setDecodingMethod(0x35);
		helper.trackPrefix(IDTechReader.SUFFIX_TRACK1, "x");
		helper.reviewSecurityLevel();
		assertTrue(next().startsWith("data 17 06 02 7E 01 33 03 "));
	}

	@Test
	public void reviewsEndInDataWithTheirType() {
		Runnable[] calls = { () -> helper.review(), () -> helper.reviewFirmwareVersion(),
				() -> helper.reviewKSN(), () -> helper.reviewSecurityLevel(), () -> helper.reviewSerialNumber(),
				() -> helper.setDecodingMethodReview(IDTechReader.DECODING_METHOD_REVIEW_CMD, false),
				() -> helper.setEncryptionReview(IDTechReader.ENCRYPTION_REVIEW_CMD, false),
				() -> helper.setKeyManagementTypeReview(IDTechReader.KEY_MANAGEMENT_REVIEW_CMD, false),
				() -> helper.setMagneticTrackReview(IDTechReader.SELECT_MAGNETIC_TRACK_REVIEW_CMD, false),
				() -> helper.setMagneticTrackSeparatorReview(IDTechReader.TRACK_SEPARATOR_REVIEW_CMD, false),
				() -> helper.setTerminatorReview(IDTechReader.TERMINATOR_REVIEW_CMD, false),
				() -> helper.setTrackPrefixReview(IDTechReader.PREFIX_TRACK2_REVIEW_CMD),
				() -> helper.setTrackSuffixReview(IDTechReader.SUFFIX_TRACK3_REVIEW_CMD) };
		String[] replies = { "14 06 02 1F", "15 06 02 22", "16 06 02 51", "17 06 02 7E", "18 06 02 4E",
				"6 06 02 1D 01 31", "10 06 02 4C 01 30", "8 06 02 58 01 30", "2 06 02 13 01 30",
				"3 06 02 17 01 0D", "7 06 02 21 01 0D", "1 06 02 35 01 00", "0 06 02 39 01 00" };
		for (int i = 0; i < calls.length; i++) {
			calls[i].run();
			String event = next();
			assertTrue(event, event.startsWith("data " + replies[i] + " "));
		}
	}

	@Override
	public void onConnecting() {
		events.add("connecting");
	}

	@Override
	public void onConnectedError(int type, String msg) {
		events.add("error " + type);
	}

	@Override
	public void onDisconnected() {
		events.add("disconnected");
	}

	@Override
	public void onReceivedData(int type, byte[] datas) {
		events.add("data " + type + " " + IDTechUtils.byteToHexString(datas));
	}

	@Override
	public void onReceivedFailed(int type) {
		events.add("failed " + type);
	}

	@Override
	public void onReceivedSuccess(int type) {
		events.add("success " + type);
	}

	@Override
	public void onConnected() {
		events.add("connected");
	}
}
