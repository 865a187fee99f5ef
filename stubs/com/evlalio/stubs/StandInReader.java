/*
 * STAND-IN: the Bluetooth magnetic-stripe card reader is a device that cannot be had here. This is
 * a plain stand-in for it, a Robolectric shadow of BluetoothSocket registered in
 * robolectric.properties: once connected it reads the command frames that the app writes and
 * answers them as the reader does, keeping what each set changes. It is not the reader's firmware.
 *
 * Its defaults, which the set 0x18 puts back: MSR reading '1' (on), decoding '1' (both
 * directions), track selection '0' (any track), Track II format '1', encryption '0' (off), key
 * management '0' (fixed key), track separator and terminator CR (0x0D), and empty track prefixes
 * and suffixes, preamble and postamble.
 */
package com.evlalio.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(BluetoothSocket.class)
public class StandInReader extends ShadowBluetoothSocket {

	private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
	/** The sets that take one character from '0' to the one given; the other settings take any data. */
	private static final Map<Integer, Character> CHOICES = Map.of(0x1A, '1', 0x1D, '4', 0x13, '9',
			0x19, '?', 0x4C, '2', 0x58, '1');
	/** What the reader holds as its own: firmware version, serial number, KSN and security level. */
	private static final Map<Integer, byte[]> OWN = Map.of(0x22, "Stand-in reader V1.00".getBytes(),
			0x4E, "SR00000001".getBytes(), 0x51, new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0x98,
					0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x01 }, 0x7E, "3".getBytes());
	private static final Map<Integer, byte[]> settings = new LinkedHashMap<Integer, byte[]>();
	private static volatile boolean refusing, off;
	private static volatile StandInReader link;

	static {
		defaults();
	}

	/** Puts the reader back as it was made: its defaults, on and answering. */
	public static void reset() {
		refusing = false;
		off = false;
		defaults();
	}

	/** While set, the reader answers every command with NAK. */
	public static void setRefusing(boolean refuse) {
		refusing = refuse;
	}

	/** Turns the reader off, which drops an open link, or on again. */
	public static void setOff(boolean isOff) {
		off = isOff;
		StandInReader r = link;
		if (isOff && r != null) {
			r.drop();
		}
	}

	public static boolean linked() {
		return link != null;
	}

	/** A card swiped: the connected reader sends its track text, while MSR reading is on. */
	public static void swipe(String tracks) throws IOException {
		StandInReader r = link;
		ByteArrayOutputStream card = new ByteArrayOutputStream();
		synchronized (StandInReader.class) {
			if (r == null || settings.get(0x1A)[0] != '1') {
				return;
			}
			card.write(text(settings.get(0xD2)));
			card.write(tracks.getBytes());
			card.write(text(settings.get(0xD3)));
		}
		r.send(card.toByteArray());
	}

	private static synchronized void defaults() {
		settings.clear();
		int[] functions = { 0x1A, 0x1D, 0x13, 0x19, 0x4C, 0x58, 0x17, 0x21 };
		byte[] values = { '1', '1', '0', '1', '0', '0', '\r', '\r' };
		for (int i = 0; i < functions.length; i++) {
			settings.put(functions[i], new byte[] { values[i] });
		}
		for (int f : new int[] { 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0xD2, 0xD3 }) {
			settings.put(f, new byte[] { 0 });
		}
	}

	@Implementation
	protected void connect() throws IOException {
		if (off) {
			throw new IOException("the card reader is off");
		}
		super.connect();
		link = this;
		Thread t = new Thread(this::serve, "stand-in card reader");
		t.setDaemon(true);
		t.start();
	}

	@Implementation
	protected void close() throws IOException {
		super.close();
		drop();
	}

	/** Ends the link: the app's read of it ends. */
	private synchronized void drop() {
		if (link == this) {
			link = null;
		}
		try {
			getInputStreamFeeder().close();
		} catch (IOException e) {
		}
	}

	private synchronized void send(byte[] reply) throws IOException {
		PipedOutputStream out = getInputStreamFeeder();
		out.write(reply);
		out.flush();
	}

	/** Answers each whole frame that the app writes, and NAK to what is not one. */
	private void serve() {
		byte[] b = new byte[1024];
		try {
			InputStream in = getOutputStreamSink();
			for (int n; (n = in.read(b)) > 0;) {
				for (int at = 0, end; at < n; at = end < 0 ? n : end) {
					end = frameEnd(b, at, n);
					send(end < 0 ? new byte[] { NAK } : answer(Arrays.copyOfRange(b, at, end)));
				}
			}
		} catch (IOException e) {
			// the link is closed
		}
		drop();
	}

	/**
	 * The index past the frame that starts at at: STX, 'S' or 'R', the function, for a set but 0x18
	 * a length and that many data bytes, ETX and the checksum. -1 when no whole frame starts there.
	 */
	private static int frameEnd(byte[] b, int at, int n) {
		if (n - at < 5 || b[at] != STX) {
			return -1;
		}
		int etx = at + 3;
		if (b[at + 1] == 'S' && b[at + 2] != 0x18) {
			etx = at + 4 + count(b[at + 3]);
		} else {
			while (etx < n && b[etx] != ETX) {
				etx++;
			}
		}
		return etx + 1 < n && b[etx] == ETX ? etx + 2 : -1;
	}

	private static synchronized byte[] answer(byte[] f) {
		int last = f.length - 1, function = f[2] & 0xFF;
		if (refusing || xor(f, 0, last) != f[last]) {
			return new byte[] { NAK };
		}
		if (f[1] == 'S') {
			if (function == 0x18 && last == 4) {
				defaults();
				return new byte[] { ACK };
			}
			byte[] data = Arrays.copyOfRange(f, 4, last - 1);
			Character max = CHOICES.get(function);
			if (!settings.containsKey(function) || max != null && (data.length != 1 || data[0] < '0' || data[0] > max)) {
				return new byte[] { NAK };
			}
			settings.put(function, data);
			return new byte[] { ACK };
		}
		byte[] data = function == 0x1F ? all() : settings.containsKey(function) ? settings.get(function) : OWN.get(function);
		return f[1] != 'R' || data == null ? new byte[] { NAK } : review(function, data);
	}

	/** ACK, then STX, the function, the length, the data, ETX and the XOR from STX on. */
	private static byte[] review(int function, byte[] data) {
		byte[] r = new byte[data.length + 6];
		r[0] = ACK;
		r[1] = STX;
		r[2] = (byte) function;
		r[3] = length(data.length);
		System.arraycopy(data, 0, r, 4, data.length);
		r[r.length - 2] = ETX;
		r[r.length - 1] = xor(r, 1, r.length - 1);
		return r;
	}

	/** Every setting, each as function, length and data. */
	private static byte[] all() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : settings.entrySet()) {
			all.write(e.getKey());
			all.write(length(e.getValue().length));
			all.write(e.getValue(), 0, e.getValue().length);
		}
		return all.toByteArray();
	}

	/** A stored text is its length, then its characters. */
	private static byte[] text(byte[] data) {
		return data.length > 1 ? Arrays.copyOfRange(data, 1, data.length) : new byte[0];
	}

	/** A length is written in decimal digits read as hex: 15 is 0x15. */
	private static byte length(int n) {
		return (byte) ((n / 10 % 10) << 4 | n % 10);
	}

	private static int count(byte length) {
		return (length >> 4 & 0xF) * 10 + (length & 0xF);
	}

	private static byte xor(byte[] b, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++) {
			x ^= b[i];
		}
		return x;
	}
}
