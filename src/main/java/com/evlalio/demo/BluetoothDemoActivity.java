/*
 * Demo screen that drives a Bluetooth card reader through one IDTechOpenHelper, which it also
 * registers as its own receive listener. A connect button, a clear button and a list of functions
 * each call the helper, and the helper's callbacks report results back here. Received data is
 * appended to a text box, success and failure show toasts, and an ON/OFF label tracks whether
 * mag-card reading is enabled. The helper is built and wired in onCreate and closed in onDestroy.
 */
package com.evlalio.demo;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalio.bluetooth.IDTechOpenHelper;
import com.evlalio.bluetooth.IDTechReader;
import com.evlalio.bluetooth.IDTechUtils;
import com.evlalio.bluetooth.OnReceiveListener;

/**
 * Implements OnReceiveListener itself so the helper can call back into these methods after each
 * command.
 */
public class BluetoothDemoActivity extends Activity implements OnReceiveListener {

	/** print receive result */
	EditText mEditText = null;
	/** display MSR status */
	TextView mStatus = null;
	/**
	 * Created in onCreate and closed in onDestroy; every click handler and list entry uses this
	 * one instance.
	 */
	IDTechOpenHelper mIDTechHelper = null;

	/**
	 * called when activity created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_demo);

		mEditText = findViewById(R.id.demo_edittext1);
		mStatus = findViewById(R.id.demo_text4);
		mEditText.setText("");
		// The label starts at OFF and only changes when an MSR enable or disable command reports
		// success.
		mStatus.setText("OFF");

		// init bluetooth.
		mIDTechHelper = new IDTechOpenHelper(this);

		//set listener.
		mIDTechHelper.setOnReceiveListener(this);

		// The connect button asks the helper to begin choosing or connecting a device; progress
		// and the outcome come back through onConnecting, onConnected or onConnectedError.
		Button btnConnect = findViewById(R.id.demo_btn_3);
		Button btnClear = findViewById(R.id.demo_btn_4);
		ListView lv = findViewById(R.id.function_listview);

		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mIDTechHelper.onCreatedDeviceOption();
			}
		});

		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.setText("");
			}
		});

		// The list entries are read from the functions string array, and their order must match
		// the switch positions in itemClickListener.
		String funcs[] = this.getResources().getStringArray(R.array.functions);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, funcs);
		lv.setAdapter(adapter);
		// set listening.
		lv.setOnItemClickListener(itemClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Each list position maps to one helper call, so reordering or adding entries in the
			// functions array needs the same change here; positions past 17 do nothing.
			switch (position) {
			case 0:
				// enable reader
				mIDTechHelper.setMSRReading(IDTechReader.MSR_READING_ENABLE);
				break;
			case 1:
				// disable reader
				mIDTechHelper.setMSRReading(IDTechReader.MSR_READING_DISABLE);
				break;

			case 2:
				mIDTechHelper.review();  // All configuration
				break;

			case 3:
				mIDTechHelper.reviewFirmwareVersion();    // Firmware version.
				break;
			case 4:
				mIDTechHelper.reviewKSN();   // KSN.
				break;
			case 5:
				mIDTechHelper.reviewSecurityLevel();    // Security level.
				break;
			case 6:
				mIDTechHelper.reviewSerialNumber();    // Serial number
				break;

			case 7:
				 // decoding type
				mIDTechHelper.setDecodingMethodReview(IDTechReader.DECODING_METHOD_REVIEW_CMD, true);
				break;
			case 8:
				//  encryption method
				mIDTechHelper.setEncryptionReview(IDTechReader.ENCRYPTION_REVIEW_CMD, true);
				break;
			case 9:
				 // key management
				mIDTechHelper.setKeyManagementTypeReview(IDTechReader.KEY_MANAGEMENT_REVIEW_CMD, true);
				break;
			case 10:
				 // Magnetic selection
				mIDTechHelper.setMagneticTrackReview(IDTechReader.SELECT_MAGNETIC_TRACK_REVIEW_CMD, true);
				break;
			case 11:
				// Magnetic separator
				mIDTechHelper.setMagneticTrackSeparatorReview(IDTechReader.TRACK_SEPARATOR_REVIEW_CMD, true);
				break;
			case 12:
				 // Track prefix
				mIDTechHelper.setTrackPrefixReview();
				break;
			case 13:
				  // Track suffix
				mIDTechHelper.setTrackSuffixReview();
				break;
			case 14:
				   // Preamble or Postamble
				mIDTechHelper.setTerminatorReview(IDTechReader.TERMINATOR_REVIEW_CMD, true);
				break;
			case 15:
				// select input method
				mIDTechHelper.inputMethod(IDTechOpenHelper.INPUT_METHOD_PREFIX);
				break;

			case 16:
				// select input method
				mIDTechHelper.inputMethod(IDTechOpenHelper.INPUT_METHOD_SUFFIX);
				break;

			case 17:
				mIDTechHelper.setDefault();   // default setting.
				break;
			default:break;
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {

		// Closes the reader connection before the activity is torn down.
		mIDTechHelper.close(); // close connect.
		super.onDestroy();
	}

	@Override
	public void onConnecting() {
		/** bluetooth is connecting.. */
		Toast.makeText(this, "Connecting..，please wait……", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onConnectedError(int type, String msg) {
		Toast.makeText(this, "Connect error，for：[" + msg + "]", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onDisconnected() {
		/** call when bluetooth is disconnected */
		Toast.makeText(this, "BlueTooth device is unconnected。", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onReceivedData(int type, byte[] datas) {

		switch (type) {
		default:
			// Decodes the bytes with the platform default charset; for {0x41,0x42} the box gains
			// "41 42 " then a newline, "AB" and another newline, appended after the existing text.
			String temp = "\n" + new String(datas, 0, datas.length) + "\n";
			mEditText.setText(mEditText.getText().toString() + IDTechUtils.byteToHexString(datas) + temp);
			break;
		}
	}

	@Override
	public void onReceivedFailed(int type) {
		switch (type) {
		default:
			// failed.
			Toast.makeText(this, "Operation failed", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onReceivedSuccess(int type) {

		// Only the two MSR reading types update the status label; every success type still shows
		// the toast below.
		switch (type) {
		case IDTechReader.TYPE_OF_MSR_READING_DISABLE:
			mStatus.setText("OFF");
			break;
		case IDTechReader.TYPE_OF_MSR_READING_ENABLE:
			mStatus.setText("ON");
			break;
		default:
			break;
		}
		Toast.makeText(this, "Operation success", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConnected() {

		Toast.makeText(this, "Connect Success", Toast.LENGTH_SHORT).show();
	}
}
