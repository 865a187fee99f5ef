/*
 * Connects to a paired Bluetooth device over an RFCOMM socket, sends it framed configuration and
 * query commands, and reports replies to an OnReceiveListener. A ConnectionThread opens the socket
 * and passes it to a ReceiverThread, which reads replies and writes commands. Each command method
 * records its kind in operationType before writing. When a reply arrives, that value is copied
 * into currentType, and onReceive runs on the Handler's thread to notify the listener, or to open
 * a settings dialog prefilled from the reply. The dialogs call back into the same command methods,
 * so choosing an item sends the matching command.
 */
package com.evlalio.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class IDTechOpenHelper implements IDTechReader {

	/**
	 * Kind of the operation the latest reply belongs to. It is copied from operationType when
	 * bytes arrive, and reset to TYPE_OF_WAITING_SWIPE when the link drops.
	 */
	private int currentType = TYPE_OF_WAITING_SWIPE;
	/**
	 * Kind of the last command written, or -1 before any. A reply takes this value, so it must be
	 * set before the bytes are sent.
	 */
	private int operationType = -1;
	/**
	 * Step (0 to 3) of the four-command default sequence, which decides which
	 * CHANGE_TO_DEFAULT_CMD is sent next.
	 */
	private int mCount = 0;
	/**
	 * Failures in a row for the current default step. It is reset to 0 by any success reply during
	 * the sequence.
	 */
	private int failedCount = 0;
	/**
	 * Index preselected in the settings dialog; -1 preselects nothing. onReceive sets it from a
	 * review reply just before the dialog is built.
	 */
	private int mCheckedItem = -1;
	/**
	 * Set to true by the read loop on each pass and false when reading fails. The connect timer
	 * polls it to fire onConnected.
	 */
	private boolean isAvailable = false;
	/**
	 * Guards connect() so that a second connection thread is not started while one is pending or
	 * open. It is cleared on connect failure, on disconnect and in destroy().
	 */
	private boolean hasStarted = false;
	/**
	 * When true, a review reply opens a settings dialog preselected from the reply. The review
	 * methods that take a flag set it, and it stays set for later replies.
	 */
	private boolean isControl = true;
	private Context mContext = null;
	/**
	 * Created with the constructing thread's Looper, so every listener callback posted here runs
	 * on that thread, normally the UI thread.
	 */
	private Handler mHandler = new Handler();
	private OnReceiveListener receiveListener;
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	/**
	 * Service UUID used by both socket factory calls in getBluetoothSocket.
	 */
	private UUID MYUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private ConnectionThread mConnectionThread = null;
	private ReceiverThread mReceiverThread = null;

	public IDTechOpenHelper(Context c) {
		mContext = c;
	}

	/**
	 * Lists the bonded devices in a single-choice dialog and connects to the one picked. It needs
	 * mContext to be an Activity-capable context, because it shows dialogs and starts the settings
	 * activity.
	 */
	public final void onCreatedDeviceOption() {
		final Context c = mContext;
		if (mBluetoothAdapter == null) {
			connectErrorInfo("The com.evlalio.bluetooth is unsurpported in your device.", OnReceiveListener.ERROR_UNSUPPORTED);
			return;
		}

		// getBondedDevices yields an empty set when nothing is paired or the adapter is off, which
		// is why the empty case offers to open the Bluetooth settings screen.
		Set<BluetoothDevice> sets = mBluetoothAdapter.getBondedDevices();
		final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		devices.addAll(sets);
		final int size = sets.size();
		if (size==0) {
			new AlertDialog.Builder(c)
					.setTitle("warning")
					.setMessage("Bluetooth is close, whether to open com.evlalio.bluetooth?")
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							})
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									c.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
								}
							}
					).show();
		} else {
			// Names are filled from the devices list, not from the set, so a dialog index `which`
			// picks the same device in devices.get(which).
			final String[] names = new String[size];
			int i = 0;
			for (BluetoothDevice bd : devices) {
				names[i] = bd.getName();
				i++;
			}
			new AlertDialog.Builder(c)
					.setTitle("Devices")
					.setSingleChoiceItems(names, -1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// connect() only starts a background thread. onConnecting is
									// therefore reported before the outcome, which later arrives
									// as onConnected or onConnectedError.
									connect(devices.get(which));
									dialog.cancel();
									if (receiveListener != null) {
										receiveListener.onConnecting();
									}
								}
							}).setPositiveButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).show();
		}
	}

	/**
	 * Synchronized so that two callers cannot both pass the hasStarted check and each start a
	 * connection thread. A null device or a missing adapter is reported through the listener
	 * instead of thrown.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (device == null) {
			connectErrorInfo("Can't find the com.evlalio.bluetooth device<null>.", OnReceiveListener.ERROR_NO_BLUETOOTH_DEVICE);
			return;
		}
		if (mBluetoothAdapter == null) {
			connectErrorInfo("The com.evlalio.bluetooth is unsurpported in your device.", OnReceiveListener.ERROR_UNSUPPORTED);
			return;
		} else if (!hasStarted) {
			startConnectionThread(device);
		}
	}

	/**
	 * Resolves a hardware address to a device and delegates to connect(BluetoothDevice).
	 */
	public void connect(String address) {
		BluetoothDevice bd;
		if (address == null) {
			connectErrorInfo("address is illegal<null>.", OnReceiveListener.ERROR_INVALID_ADDRESS);
			return;
		}
		if (mBluetoothAdapter != null) {
			try {
				// getRemoteDevice throws IllegalArgumentException for a malformed address. This is
				// caught below and reported as ERROR_INVALID_ADDRESS.
				bd = mBluetoothAdapter.getRemoteDevice(address);
				this.connect(bd);
			} catch (IllegalArgumentException e) {
				connectErrorInfo("address is illegal<invalid>.", OnReceiveListener.ERROR_INVALID_ADDRESS);
			}
		} else {
			connectErrorInfo("The com.evlalio.bluetooth is unsurpported in your device.", OnReceiveListener.ERROR_UNSUPPORTED);
		}
	}

	/**
	 * destroy() runs first, so any old receiver and connection thread are closed before the new
	 * thread is stored.
	 */
	private void startConnectionThread(BluetoothDevice bd) {
		this.destroy();
		ConnectionThread ct = new ConnectionThread(bd);
		ct.start();
		mConnectionThread = ct;
		hasStarted = true;
	}

	/**
	 * Closes the receiver before the connection thread. hasStarted is cleared only when a
	 * connection thread existed.
	 */
	private void destroy() {
		if (mReceiverThread != null) {
			mReceiverThread.close();
			mReceiverThread = null;
		}
		if (mConnectionThread != null) {
			mConnectionThread.close();
			mConnectionThread = null;
			hasStarted = false;
		}
	}

	/**
	 * Errors are raised on worker threads but delivered through mHandler, so the listener never
	 * runs on the Bluetooth thread.
	 */
	private void connectErrorInfo(final String msg, final int reason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (receiveListener != null) {
					receiveListener.onConnectedError(reason, msg);
				}
			}
		});
	}

	/**
	 * Hands reader-thread bytes to onReceive on the Handler's thread. The bytes array is freshly
	 * allocated per read, so later reads do not overwrite it.
	 */
	private void receive(final byte[] reviewDatas, final int type) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onReceive(reviewDatas, type);
			}
		});
	}

	public void close() {
		destroy();
	}

	public int getCurrentType() {
		return currentType;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setOnReceiveListener(OnReceiveListener receiveListener) {
		this.receiveListener = receiveListener;
	}

	/**
	 * Returns false when no receiver exists yet, that is before a connection succeeds or after it
	 * is closed.
	 */
	public boolean write(byte[] bs) {
		return mReceiverThread != null ? mReceiverThread.write(bs) : false;
	}

	private BluetoothSocket getBluetoothSocket(BluetoothDevice bd)
			throws IOException {
		// API level 10 and above get an insecure RFCOMM socket; older levels get the secure
		// variant. Both use MYUUID.
		return Integer.parseInt(Build.VERSION.SDK) >= 10 ? bd
				.createInsecureRfcommSocketToServiceRecord(MYUUID) : bd
				.createRfcommSocketToServiceRecord(MYUUID);
	}

	/**
	 * Runs on the connection thread after connect() succeeds. Any previous receiver is closed so
	 * that only one reader uses a socket.
	 */
	private void manageBluetoothSocket(BluetoothSocket mBluetoothSocket) {
		if (mBluetoothSocket != null) {
			if (mReceiverThread != null) {
				mReceiverThread.close();
			}
			ReceiverThread rt = new ReceiverThread(mBluetoothSocket);
			rt.start();
			mReceiverThread = rt;
		}
	}

	/**
	 * Posted by the ReceiverThread timer once the read loop has started, so onConnected arrives
	 * after the socket can already be written.
	 */
	private void connected() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (receiveListener != null) {
					receiveListener.onConnected();
				}
			}
		});
	}

	/**
	 * Dispatches a reply by `type` (ack, nak or data) and then by currentType. The
	 * default-settings sequence and review replies get extra handling; other kinds just notify the
	 * listener.
	 */
	protected void onReceive(final byte[] bs, int type) {
		switch (type) {
		case OnReceiveListener.OPERATION_FAILED:
			switch (currentType) {
			case TYPE_OF_DEFAULT:
				// On a nak during the default sequence, the command for the current step is
				// resent, because mCount is not advanced. Example: CMD2 fails with failedCount 0 →
				// CMD2 is resent and failedCount becomes 1.
				if (mCount == 0 && failedCount < 3) {
					setDefault(CHANGE_TO_DEFAULT_CMD1);
				} else if (mCount == 1 && failedCount < 3) {
					setDefault(CHANGE_TO_DEFAULT_CMD2);
				} else if (mCount == 2 && failedCount < 3) {
					setDefault(CHANGE_TO_DEFAULT_CMD3);
				} else if (mCount == 3 && failedCount < 3) {
					setDefault(CHANGE_TO_DEFAULT_CMD4);
				} else if (failedCount>=3) {
					setDefaultType();
					if (receiveListener != null) {
						receiveListener.onReceivedFailed(currentType);
					}
				}
				// Incremented after the check, so the values 0, 1 and 2 each allow one resend.
				failedCount++;
				break;
			default:
				if (receiveListener != null) {
					receiveListener.onReceivedFailed(currentType);
				}
				break;
			}
			break;
		case OnReceiveListener.OPERATION_OK:
			switch (currentType) {
			case TYPE_OF_TRACK_SELECTION:
			case TYPE_OF_TRACK_SEPARATOR:
			case TYPE_OF_MSR_READING_DISABLE:
			case TYPE_OF_MSR_READING_ENABLE:
			case TYPE_OF_DECODING:
			case TYPE_OF_TERMINATOR:
			case TYPE_OF_KEY_MANAGEMENT:
			case TYPE_OF_ENCRYPTION:
				if (receiveListener != null) {
					receiveListener.onReceivedSuccess(currentType);
				}
				break;
			case TYPE_OF_DEFAULT:
				// Each ack sends the next step and advances mCount. Example: CMD1 ack → CMD2 with
				// mCount 1; CMD2 ack → CMD3; CMD3 ack → CMD4; the CMD4 ack (mCount 3) returns
				// mCount to 0 and reports success.
				if (mCount == 0) {
					setDefault(CHANGE_TO_DEFAULT_CMD2);
					mCount++;
				} else if (mCount == 1) {
					setDefault(CHANGE_TO_DEFAULT_CMD3);
					mCount++;
				} else if (mCount == 2) {
					setDefault(CHANGE_TO_DEFAULT_CMD4);
					mCount++;
				} else if (mCount == 3) {
					mCount = 0;
					setDefaultType();
					if (receiveListener != null) {
						receiveListener.onReceivedSuccess(currentType);
					}
				}
				// Any ack clears the failure streak, so the retry limit applies to each step
				// separately.
				failedCount = 0;
				break;
			default:
				if (receiveListener != null) {
					receiveListener.onReceivedSuccess(currentType);
				}
				break;
			}
			break;
		case OnReceiveListener.OPERATION_RECEIVE:
			// bs[4] is the setting's value byte in a review reply. A reply shorter than five bytes
			// throws here and is dropped by the empty catch, so the listener still gets the raw
			// data below.
			try {
				// Cleared first, so a value byte not listed in a switch leaves the dialog with
				// nothing preselected.
				mCheckedItem = -1;
				int reviewType = currentType;
				if (reviewType == TYPE_OF_DECODING && isControl) {
					switch (bs[4]) {
					case 0x30:
						mCheckedItem = 0;
						break;
					case 0x31:
						mCheckedItem = 1;
						break;
					case 0x32:
						mCheckedItem = 2;
						break;
					case 0x33:
						mCheckedItem = 3;
						break;
					case 0x34:
						mCheckedItem = 4;
						break;
					}
					setDecodingMethodReview();
				} else if (reviewType == TYPE_OF_ENCRYPTION && isControl) {
					// The order is reversed on purpose to match the dialog list: 0x32 preselects
					// index 0 and 0x31 preselects index 1.
					switch (bs[4]) {
					case 0x31:
						mCheckedItem = 1;
						break;
					case 0x32:
						mCheckedItem = 0;
						break;
					}
					setEncryptionReview();
				} else if (reviewType == TYPE_OF_KEY_MANAGEMENT
						&& isControl) {
					switch (bs[4]) {
					case 0x30:
						mCheckedItem = 0;
						break;
					case 0x31:
						mCheckedItem = 1;
						break;
					}
					setKeyManagementTypeReview();
				} else if (reviewType == TYPE_OF_TERMINATOR && isControl) {
					switch (bs[4]) {
					// 13 (0x0D) matches the "CR(0Dh)" item and 0 matches "NONE(00h)". Any other
					// value preselects "Others".
					case 13:
						mCheckedItem = 0;
						break;
					case 0:
						mCheckedItem = 1;
						break;
					default:
						mCheckedItem = 2;
						break;
					}
					setTerminatorReview();
				} else if (reviewType == TYPE_OF_TRACK_SELECTION && isControl) {
					switch (bs[4]) {
					case 0x30:
						mCheckedItem = 0;
						break;
					case 0x31:
						mCheckedItem = 1;
						break;
					case 0x32:
						mCheckedItem = 2;
						break;
					case 0x33:
						mCheckedItem = 3;
						break;
					case 0x34:
						mCheckedItem = 4;
						break;
					case 0x35:
						mCheckedItem = 5;
						break;
					case 0x36:
						mCheckedItem = 6;
						break;
					case 0x37:
						mCheckedItem = 7;
						break;
					case 0x38:
						mCheckedItem = 8;
						break;
					case 0x39:
						mCheckedItem = 9;
						break;
					default:
						break;
					}
					setMagneticTrackReview();
				} else if (reviewType == TYPE_OF_TRACK_SEPARATOR
						&& isControl) {
					switch (bs[4]) {
					case 13:
						mCheckedItem = 0;
						break;
					case 0:
						mCheckedItem = 1;
						break;
					default:
						mCheckedItem = 2;
						break;
					}
					setMagneticTrackSeparatorReview();
				}
			} catch (Exception e) {
			}
			if (receiveListener != null) {
				receiveListener.onReceivedData(currentType, bs);
			}
			break;
		default:
			break;
		}
		// Returns operationType to waiting-swipe after a single command's reply. During the
		// default sequence it is skipped, so the next step's reply keeps TYPE_OF_DEFAULT.
		if (currentType != TYPE_OF_DEFAULT) {
			setDefaultType();
		}
	}

	/**
	 * Argument values for inputMethod. They pick the length limit and which command the entered
	 * text feeds.
	 */
	public static final int INPUT_METHOD_POSTAMBLE = 0;
	public static final int INPUT_METHOD_PREAMBLE = 1;
	public static final int INPUT_METHOD_PREFIX = 2;
	public static final int INPUT_METHOD_SUFFIX = 3;
	public static final int INPUT_METHOD_SEPARATOR = 4;
	public static final int INPUT_METHOD_TERMINATOR = 5;

	/**
	 * Shows a text box for a command's text argument and sends that command when OK is pressed.
	 * Prefix and suffix go through a further track dialog first.
	 */
	public final void inputMethod(final int type) {
		final Context context = mContext;
		final EditText ev = new EditText(context);
		// Separator and terminator (types 4 and 5) take one character. Preamble and postamble take
		// 15, matching their truncation; prefix and suffix take 6.
		if (type > 3 || type < 0) {
			ev.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
			Toast.makeText(context, "Can only input 1 character.",
					Toast.LENGTH_SHORT).show();
		} else {
			int i = 0;
			if (type == INPUT_METHOD_POSTAMBLE || type == INPUT_METHOD_PREAMBLE) {
				i = 15;
			} else {
				i = 6;
			}
			ev.setFilters(new InputFilter[] { new InputFilter.LengthFilter(i) });
			Toast.makeText(context, "Can only input " + i + " characters.",
					Toast.LENGTH_SHORT).show();
		}
		ev.addTextChangedListener(new TextWatcher() {
			// Holds the text as it was before the current edit, so a rejected edit can be undone.
			String beforeInput = ev.getText().toString();

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				beforeInput = arg0.toString();
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Restores the previous text when the new text contains a restricted character.
				// The setText call fires this watcher again with the restored text, which passes
				// the check.
				if (IDTechUtils.hasRestrictedCharacter(arg0.toString())) {
					ev.setText(beforeInput);
					Toast.makeText(context, "Can't input \"% E ? ; +\" characters",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		new AlertDialog.Builder(context)
				.setTitle("Input")
				.setView(ev)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String str = ev.getText().toString();
								// Empty text sends nothing. This also guarantees that charAt(0)
								// below has a character.
								if (str == null || "".equals(str)) {
									return;
								}
								switch (type) {
								case INPUT_METHOD_POSTAMBLE:
									postamble(str);
									break;
								case INPUT_METHOD_PREAMBLE:
									preamble(str);
									break;
								case INPUT_METHOD_PREFIX:
									chooseTrackMethod(context,
											str,
											new int[] { PREFIX_TRACK1, PREFIX_TRACK2, PREFIX_TRACK3 }, type);
									break;
								case INPUT_METHOD_SUFFIX:
									chooseTrackMethod(context,
											str,
											new int[] { SUFFIX_TRACK1, SUFFIX_TRACK2, SUFFIX_TRACK3 }, type);
									break;
								case INPUT_METHOD_SEPARATOR:
									setMagneticTrackSeparator(str.charAt(0));
									break;
								case INPUT_METHOD_TERMINATOR:
									terminator(str.charAt(0));
									break;
								}
								dialog.cancel();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Second dialog for prefix or suffix: the chosen row's index selects the matching track
	 * constant from trackNumbers.
	 */
	private void chooseTrackMethod(Context c, final String fix,
			final int[] trackNumbers, final int type) {
		String[] tracks = { "Track1", "Track2", "Track3" };
		new AlertDialog.Builder(c).setTitle("Choose Track")
				.setSingleChoiceItems(tracks, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (type == INPUT_METHOD_PREFIX) {
									trackPrefix(trackNumbers[which], fix);
								} else if (type == INPUT_METHOD_SUFFIX) {
									trackSuffix(trackNumbers[which], fix);
								}
								dialog.cancel();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Shared single-choice dialog. The row index `which` selects the entry at the same position in
	 * cmds, so items and cmds must be the same length and in the same order.
	 */
	private void settings(final Context c, final String[] items,
			final int[] cmds, final int type) {
		// mCheckedItem is read once here, at build time, so it must be set before this call.
		AlertDialog dialog = new AlertDialog.Builder(c)
				.setTitle("Your Choice")
				.setSingleChoiceItems(items, mCheckedItem,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (type) {
								case TYPE_OF_TERMINATOR:
									// Row 2 is "Others", which opens a one-character input instead
									// of sending a fixed value.
									if (which == 2) {
										inputMethod(INPUT_METHOD_TERMINATOR);
									} else {
										terminator(cmds[which]);
									}
									break;
								case TYPE_OF_TRACK_SEPARATOR:
									if (which == 2) {
										inputMethod(INPUT_METHOD_SEPARATOR);
									} else {
										setMagneticTrackSeparator((char) cmds[which]);
									}
									break;
								// Prefix and suffix ignore cmds: the row index picks a per-track
								// review command instead.
								case TYPE_OF_PREFIX:
									switch (which) {
									case 0:
										setTrackPrefixReview(PREFIX_TRACK1_REVIEW_CMD);
										break;
									case 1:
										setTrackPrefixReview(PREFIX_TRACK2_REVIEW_CMD);
										break;
									case 2:
										setTrackPrefixReview(PREFIX_TRACK3_REVIEW_CMD);
										break;
									}
									break;
								case TYPE_OF_SUFFIX:
									switch (which) {
									case 0:
										setTrackSuffixReview(SUFFIX_TRACK1_REVIEW_CMD);
										break;
									case 1:
										setTrackSuffixReview(SUFFIX_TRACK2_REVIEW_CMD);
										break;
									case 2:
										setTrackSuffixReview(SUFFIX_TRACK3_REVIEW_CMD);
										break;
									}
									break;
								case TYPE_OF_TRACK_SELECTION:
									setMagneticTrack(cmds[which]);
									break;
								case TYPE_OF_KEY_MANAGEMENT:
									setKeyManagementType(cmds[which]);
									break;
								case TYPE_OF_ENCRYPTION:
									setEncryption(cmds[which]);
									break;
								case TYPE_OF_DECODING:
									setDecodingMethod(cmds[which]);
									break;
								}
								dialog.cancel();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		dialog.show();
	}

	/**
	 * The array order matches the byte-to-index mapping in onReceive: 0x30 → row 0, and so on up
	 * to 0x34 → row 4.
	 */
	protected void setDecodingMethodReview() {
		int[] decodings = { DECODING_RAW_DATA_IN_IDTECH_MODE, DECODING_BOTH_DIRECTIONS,
				DECODING_HEAD_IN_DIRECTION, DECODING_HEAD_AGAINST_DIRECTION, DECODING_RAW_DATA_IN_OTHER_MODE };
		String[] decodingItems = { "Raw Data Decoding in Both Directions, send out in ID TECH mode",
				"Decoding in Both Directions",
				"Moving stripe along head in direction of encoding",
				"Moving stripe along head against direction of encoding",
				"Raw Data Decoding in Both Directions, send out in other mode" };
		settings(mContext, decodingItems, decodings,
				TYPE_OF_DECODING);
	}

	protected void setEncryptionReview() {
		int[] encryptions = { ENCRYPTION_AES, ENCRYPTION_TDES };
		String[] encryptionItems = { "Enable AES Encryption", "Enable TDES Encryption" };
		settings(mContext, encryptionItems, encryptions,
				TYPE_OF_ENCRYPTION);
	}

	protected void setKeyManagementTypeReview() {
		int[] keytypes = { KEY_MANAGEMENT_FIXED, KEY_MANAGEMENT_DUKPT };
		String[] keyTypeItems = { "Fix Key",
				"DUKPT" };
		settings(mContext, keyTypeItems, keytypes,
				TYPE_OF_KEY_MANAGEMENT);
	}

	/**
	 * Ten rows in the order of bytes 0x30 to 0x39, matching the index mapping in onReceive.
	 */
	protected void setMagneticTrackReview() {
		String[] trackItems = { "Any Track",
				"Require Track 1 Only", "Require Track 2 Only",
				"Require Track 1 and Track 2", "Require Track 3 Only", "Require Track 1 and Track 3",
				"Require Track 2 and Track 3", "Require All Tracks",
				"Any Track 1 and 2", "Any Track 2 and 3" };
		settings(mContext, trackItems,
				new int[] { TRACK_ANY, TRACK_1_ONLY, TRACK_2_ONLY, TRACK_1_AND_2, TRACK_3_ONLY,
						TRACK_1_AND_3, TRACK_2_AND_3, TRACK_ALL_3, TRACK_ANY_1_AND_2, TRACK_ANY_2_AND_3 },
				TYPE_OF_TRACK_SELECTION);
	}

	protected void setMagneticTrackSeparatorReview() {
		String[] separatorItems = { "CR(0Dh)", "NONE(00h)", "Others" };
		settings(mContext, separatorItems, new int[] { TRACK_SEPARATOR_CR, TRACK_SEPARATOR_NONE, TRACK_SEPARATOR_OTHER },
				TYPE_OF_TRACK_SEPARATOR);
	}

	protected void setTerminatorReview() {
		String[] terminatorItems = { "CR(0Dh)", "NONE(00h)",
				"Others" };
		settings(mContext, terminatorItems, new int[] { TERMINATOR_CR, TERMINATOR_NONE, TERMINATOR_OTHER },
				TYPE_OF_TERMINATOR);
	}

	/**
	 * Shows a track choice and requests that track's prefix.
	 */
	public void setTrackPrefixReview() {
		// No row is preselected, because this dialog is opened directly rather than from a device
		// reply.
		mCheckedItem = -1;
		// These values only fill the cmds slot; the TYPE_OF_PREFIX branch in settings never reads
		// them.
		int[] prefixs = { 0, 1, 2 };
		String[] tracks = { "Track1", "Track2", "Track3" };
		settings(mContext, tracks, prefixs, TYPE_OF_PREFIX);
	}

	/**
	 * Shows a track choice and requests that track's suffix.
	 */
	public void setTrackSuffixReview() {
		mCheckedItem = -1;
		int[] suffixs = { 0, 1, 2 };
		String[] tracks = { "Track1", "Track2", "Track3" };
		settings(mContext, tracks, suffixs, TYPE_OF_SUFFIX);
	}

	@Override
	public void postamble(String postamble) {
		try {
			// Truncated to 15 characters, the same limit inputMethod enforces. A null argument
			// makes getBytes throw, and the empty catch below swallows it.
			if (postamble != null && postamble.length() > 15) {
				postamble = postamble.substring(0, 15);
			}
			operationType = TYPE_OF_POSTAMBLE;
			write(this.getBytes(postamble, new byte[] { 0x02, 0x53, (byte) 0xD3 }));
		} catch (Exception e) {
		}
	}

	// Header, length-prefixed string, ETX and an XOR checksum over all of it.
	private byte[] getBytes(String str, byte[] header) {
		byte[] body = this.getBytes(str);
		int headerLength = header.length, bodyLength = body.length;
		// Two extra bytes: 0x03 at size-2 and the checksum at size-1. Example: "AB" with a 3-byte
		// header gives a body of 4, so size = 4 + 3 + 2 = 9, and the frame is 02 53 D3 03 02 41 42
		// 03 plus the checksum.
		int size = bodyLength + headerLength + 2;
		byte[] bytes = new byte[size];
		bytes[size - 2] = 0x03;
		System.arraycopy(header, 0, bytes, 0, headerLength);
		System.arraycopy(body, 0, bytes, headerLength, bodyLength);
		// The checksum combines the header and body results with the trailing 0x03, so it covers
		// every byte before it.
		bytes[size - 1] = (byte) (IDTechUtils.xor(header) ^ IDTechUtils
				.xor(body)
				^ 0x03);
		return bytes;
	}

	// The decimal lengths are written as hex digits, e.g. 15 becomes 0x15.
	private byte[] getBytes(String str) {
		byte[] bs = null;
		if (str != null) {
			byte[] bs1 = str.getBytes();
			// A length of 10 is read as the hex digits "10", giving 0x10. The byte count plus one
			// (11) becomes 0x11.
			byte strlength = Byte.parseByte(String.valueOf(str.length()), 16);
			byte len = Byte.parseByte(String.valueOf(bs1.length + 1), 16);
			bs = new byte[bs1.length + 2];
			// The body starts with the byte-count field and then the character-count field. Each
			// is an encoded value, not a raw number.
			bs[0] = len;
			bs[1] = strlength;
			System.arraycopy(bs1, 0, bs, 2, bs1.length);
		}
		return bs;
	}

	@Override
	public void preamble(String preamble) {
		try {
			if (preamble != null && preamble.length() > 15) {
				preamble = preamble.substring(0, 15);
			}
			operationType = TYPE_OF_PREAMBLE;
			write(this.getBytes(preamble, new byte[] { 0x02, 0x53, (byte) 0xD2 }));
		} catch (Exception e) {
		}
	}

	@Override
	public void review() {
		// Fixed five-byte query frame with its checksum precomputed. Like the other review*
		// queries, its reply comes back as data tagged TYPE_OF_REVIEW.
		operationType = TYPE_OF_REVIEW;
		write(new byte[] { 0x02, 0x52, 0x1F, 0x03, 0x4C });
	}

	@Override
	public void reviewFirmwareVersion() {
		operationType = TYPE_OF_REVIEW_FIRMWARE_VERSION;
		write(new byte[] { 0x02, 0x52, 0x22, 0x03, 0x71 });
	}

	/**
	 * Returns a constant string and sends nothing to the device.
	 */
	public String reviewSDKVersion() {
		return "idtech-bluetooth-v1.61";
	}

	@Override
	public void reviewKSN() {
		operationType = TYPE_OF_REVIEW_KSN;
		write(new byte[] { 0x02, 0x52, 0x51, 0x03, 0x02 });
	}

	@Override
	public void reviewSecurityLevel() {
		operationType = TYPE_OF_REVIEW_SECURITY_LEVEL;
		write(new byte[] { 0x02, 0x52, 0x7E, 0x03, 0x2D });
	}

	@Override
	public void reviewSerialNumber() {
		operationType = TYPE_OF_REVIEW_SERIAL_NUMBER;
		write(new byte[] { 0x02, 0x52, 0x4E, 0x03, 0x1D });
	}

	@Override
	public void setDecodingMethod(int type) {
		// Seven-byte frame: 02 53, a setting code, 01, the value at index 4, 03, and a checksum. A
		// value outside 0x30 to 0x34 sends nothing and leaves operationType unchanged.
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 0x1D;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		switch (type) {
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
			bytes[4] = (byte) type;
			// Computed while bytes[6] is still zero, so the slot does not feed its own checksum.
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = TYPE_OF_DECODING;
			write(bytes);
			break;
		}
	}

	@Override
	public void setDefault() {
		// Sends only the first command; onReceive sends CMD2 to CMD4 as each ack arrives. The
		// counters start the sequence from step 0.
		setDefault(CHANGE_TO_DEFAULT_CMD1);
		mCount = 0;
		failedCount = 0;
	}

	@Override
	public void setEncryption(int type) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 76;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		switch (type) {
		case 0x30:
		case 0x31:
		case 0x32:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = TYPE_OF_ENCRYPTION;
			write(bytes);
			break;
		}
	}

	@Override
	public void setKeyManagementType(int type) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 88;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		switch (type) {
		case 0x30:
		case 0x31:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = TYPE_OF_KEY_MANAGEMENT;
			write(bytes);
			break;
		}
	}

	@Override
	public void setMagneticTrack(int type) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 19;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		switch (type) {
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
		case 0x39:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = TYPE_OF_TRACK_SELECTION;
			write(bytes);
			break;
		}
	}

	@Override
	public void setMagneticTrackSeparator(char c) {
		// Only characters up to 127 are sent, so the cast to byte below never changes the value.
		// Larger characters send nothing.
		if (c <= 127) {
			byte[] bytes = new byte[7];
			bytes[0] = 0x02;
			bytes[1] = 0x53;
			bytes[2] = 23;
			bytes[3] = 0x01;
			bytes[4] = (byte) c;
			bytes[5] = 0x03;
			operationType = TYPE_OF_TRACK_SEPARATOR;
			bytes[6] = IDTechUtils.xor(bytes);
			write(bytes);
		}
	}

	@Override
	public void setMSRReading(int type) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 26;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		// Every value is sent, but operationType changes only for 0x30 and 0x31. Other values
		// leave the previous kind in place for the reply.
		switch (type) {
		case 0x30:
			operationType = TYPE_OF_MSR_READING_DISABLE;
			break;
		case 0x31:
			operationType = TYPE_OF_MSR_READING_ENABLE;
			break;
		}
		bytes[4] = (byte) type;
		bytes[6] = IDTechUtils.xor(bytes);
		write(bytes);
	}

	@Override
	public void setSentinelOnTrack2(int type) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 25;
		bytes[3] = 0x01;
		bytes[5] = 0x03;
		switch (type) {
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
		case 0x35:
		case 0x36:
		case 0x37:
		case 0x38:
		case 0x39:
		case 0x3A:
		case 0x3B:
		case 0x3C:
		case 0x3D:
		case 0x3E:
		case 0x3F:
			bytes[4] = (byte) type;
			bytes[6] = IDTechUtils.xor(bytes);
			operationType = TYPE_OF_TRACK2;
			write(bytes);
			break;
		}
	}

	@Override
	public void terminator(int c) {
		byte[] bytes = new byte[7];
		bytes[0] = 0x02;
		bytes[1] = 0x53;
		bytes[2] = 0x21;
		bytes[3] = 0x01;
		// There is no range check; an int above 255 keeps only its low 8 bits in the cast.
		bytes[4] = (byte) c;
		bytes[5] = 0x03;
		operationType = TYPE_OF_TERMINATOR;
		bytes[6] = IDTechUtils.xor(bytes);
		write(bytes);
	}

	@Override
	public void trackPrefix(int track, String prefix) {
		// Capped at 6 characters, matching the inputMethod limit for prefix and suffix.
		if (prefix != null && prefix.length() > 6) {
			prefix = prefix.substring(0, 6);
		}
		byte[] bs = new byte[3];
		bs[0] = 0x02;
		bs[1] = 0x53;
		switch (track) {
		case PREFIX_TRACK1:
		case PREFIX_TRACK2:
		case PREFIX_TRACK3:
			// The track constant itself is the third header byte, before the length fields and the
			// text.
			bs[2] = (byte) track;
			operationType = TYPE_OF_PREFIX;
			write(this.getBytes(prefix, bs));
			break;
		}
	}

	@Override
	public void trackSuffix(int track, String suffix) {
		if (suffix != null && suffix.length() > 6) {
			suffix = suffix.substring(0, 6);
		}
		byte[] bs = new byte[3];
		bs[0] = 0x02;
		bs[1] = 0x53;
		switch (track) {
		case SUFFIX_TRACK1:
		case SUFFIX_TRACK2:
		case SUFFIX_TRACK3:
			bs[2] = (byte) track;
			operationType = TYPE_OF_SUFFIX;
			write(this.getBytes(suffix, bs));
			break;
		}
	}

	/**
	 * Used by the default sequence; operationType stays TYPE_OF_DEFAULT so that acks and naks
	 * reach the sequence logic in onReceive.
	 */
	protected void setDefault(byte[] cmd) {
		operationType = TYPE_OF_DEFAULT;
		write(cmd);
	}

	@Override
	public void setDecodingMethodReview(byte[] cmd, boolean isControl) {
		// Stored before writing so that the reply, handled later in onReceive, sees the flag.
		// Passing false returns the value byte to the listener without a dialog.
		this.isControl = isControl;
		operationType = TYPE_OF_DECODING;
		write(cmd);
	}

	@Override
	public void setEncryptionReview(byte[] cmd, boolean isControl) {
		this.isControl = isControl;
		operationType = TYPE_OF_ENCRYPTION;
		write(cmd);
	}

	@Override
	public void setKeyManagementTypeReview(byte[] cmd, boolean isControl) {
		this.isControl = isControl;
		operationType = TYPE_OF_KEY_MANAGEMENT;
		write(cmd);
	}

	@Override
	public void setMagneticTrackReview(byte[] cmd, boolean isControl) {
		this.isControl = isControl;
		operationType = TYPE_OF_TRACK_SELECTION;
		write(cmd);
	}

	@Override
	public void setMagneticTrackSeparatorReview(byte[] cmd, boolean isControl) {
		this.isControl = isControl;
		operationType = TYPE_OF_TRACK_SEPARATOR;
		write(cmd);
	}

	@Override
	public void setTerminatorReview(byte[] cmd, boolean isControl) {
		this.isControl = isControl;
		operationType = TYPE_OF_TERMINATOR;
		write(cmd);
	}

	@Override
	public void setTrackPrefixReview(byte[] cmd) {
		operationType = TYPE_OF_PREFIX;
		write(cmd);
	}

	@Override
	public void setTrackSuffixReview(byte[] cmd) {
		operationType = TYPE_OF_SUFFIX;
		write(cmd);
	}

	/**
	 * Resets only operationType; currentType keeps the last reply's kind until the next reply
	 * overwrites it.
	 */
	public void setDefaultType() {
		operationType = TYPE_OF_WAITING_SWIPE;
	}

	/**
	 * Owns the open socket's streams. It writes commands on the caller's thread and reads replies
	 * on its own thread until a read fails.
	 */
	private class ReceiverThread extends Thread {
		private BluetoothSocket mBluetoothSocket = null;
		private InputStream mInputStream = null;
		private OutputStream mOutputStream = null;
		private Timer mTimer = null;

		public ReceiverThread(BluetoothSocket bs) {
			try {
				mBluetoothSocket = bs;
				mInputStream = bs.getInputStream();
				mOutputStream = bs.getOutputStream();
				mTimer = new Timer();
				// Polls every 50 ms until the read loop has set isAvailable, then posts
				// onConnected once and stops the timer.
				mTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						if (isAvailable) {
							connected();
							mTimer.cancel();
						}
					}
				}, 0L, 50L);
			} catch (Exception e) {
				connectErrorInfo("Can't get stream because of "
						+ e.getMessage(), OnReceiveListener.ERROR_EXCEPTION);
			}
		}

		public void run() {
			while (true) {
				// Set on every pass so the connect timer sees the loop running.
				IDTechOpenHelper.this.isAvailable = true;
				byte[] buffer = new byte[1024];
				try {
					// read blocks until data arrives. At end of stream it returns -1, which makes
					// the array allocation below throw and takes the disconnect path.
					int length = mInputStream.read(buffer);
					byte[] bytes = new byte[length];
					System.arraycopy(buffer, 0, bytes, 0, length);
					// A chunk that is not a one- or two-byte ack/nak is treated as data from the
					// device and tagged with the pending operationType.
					if (!handleReplyMessage(bytes, length)) {
						currentType = operationType;
						receive(bytes, OnReceiveListener.OPERATION_RECEIVE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (receiveListener != null) {
								receiveListener.onDisconnected();
							}
						}
					});
					// Clearing hasStarted lets connect() start a new connection after a drop.
					isAvailable = false;
					hasStarted = false;
					currentType = TYPE_OF_WAITING_SWIPE;
					close();
					return;
				}
			}
		}

		/**
		 * Closes the socket and both streams, ignoring close errors. Clearing the fields makes
		 * later write() calls return false.
		 */
		public void close() {
			try {
				if (mBluetoothSocket != null) {
					mBluetoothSocket.close();
				}
				if (mInputStream != null) {
					mInputStream.close();
				}
				if (mOutputStream != null) {
					mOutputStream.close();
				}
			} catch (Exception e) {
			}
			mBluetoothSocket = null;
			mInputStream = null;
			mOutputStream = null;
		}

		/**
		 * Returns true only when the bytes were written and flushed; a missing stream or an
		 * IOException gives false.
		 */
		public boolean write(byte[] bs) {
			try {
				if (mOutputStream != null) {
					mOutputStream.write(bs);
					mOutputStream.flush();
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}

		// A short reply starting with ACK (6) or NAK (21) answers the last command.
		private boolean handleReplyMessage(byte[] bs, int length) {
			// Only one- or two-byte chunks are checked. A longer chunk that begins with the ack or
			// nak value is treated as data.
			if (length == 1 || length == 2) {
				if (bs[0] == OnReceiveListener.OPERATION_OK) {
					currentType = operationType;
					receive(bs, OnReceiveListener.OPERATION_OK);
					return true;
				}
				if (bs[0] == OnReceiveListener.OPERATION_FAILED) {
					currentType = operationType;
					receive(bs, OnReceiveListener.OPERATION_FAILED);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Opens the socket on its own thread because connect() blocks until the link is up or fails.
	 */
	private class ConnectionThread extends Thread {
		private BluetoothSocket mBluetoothSocket;
		private BluetoothDevice mBluetoothDevice;

		public ConnectionThread(BluetoothDevice bd) {
			try {
				String phoneModel = Build.MODEL;
				if (phoneModel != null
						&& phoneModel.toUpperCase().contains("")) {
					Method m = bd.getClass().getMethod("createRfcommSocket", Integer.TYPE);
					mBluetoothSocket = (BluetoothSocket) m.invoke(bd, 1);
				} else {
					mBluetoothSocket = getBluetoothSocket(bd);
				}
				mBluetoothDevice = bd;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				// Discovery is stopped before connecting, since an ongoing discovery slows a
				// Bluetooth connection. If the constructor failed, the socket is null and the
				// exception thrown here is reported below.
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothSocket.connect();
				manageBluetoothSocket(mBluetoothSocket);
			} catch (Exception e) {
				// Clears hasStarted so a later connect() can retry. The error is posted to the
				// listener with the device name.
				close();
				hasStarted = false;
				final String s = (mBluetoothDevice != null ? mBluetoothDevice
						.getName() : "<NULL>");
				connectErrorInfo(
						"Failed to connect " + s + " because of "
								+ e.getMessage(), OnReceiveListener.ERROR_EXCEPTION);
			}
		}

		/**
		 * Close errors are ignored; the socket reference is dropped either way.
		 */
		public void close() {
			try {
				if (mBluetoothSocket != null) {
					mBluetoothSocket.close();
				}
			} catch (Exception e) {
			}
			mBluetoothSocket = null;
		}
	}

}
