package com.evlalio.demo;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDemoActivityTest {

	@Test
	public void opensWithTheFunctionRowsAndReadingOff() {
		BluetoothDemoActivity a = DemoLauncher.launch().get();
		ListView functions = (ListView) a.findViewById(R.id.function_listview);
		assertEquals(18, functions.getCount());
		assertEquals("Default settings", functions.getItemAtPosition(17));
		assertEquals("OFF", a.mStatus.getText().toString());
		assertEquals("", a.mEditText.getText().toString());
		assertEquals("Connect", ((Button) a.findViewById(R.id.demo_btn_3)).getText().toString());
		assertEquals("Clear", ((Button) a.findViewById(R.id.demo_btn_4)).getText().toString());
	}
}
