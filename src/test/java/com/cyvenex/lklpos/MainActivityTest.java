package com.cyvenex.lklpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("BstExtCm550s", Context.MODE_PRIVATE);
	}

	static MainActivity open() {
		return Robolectric.setupActivity(MainActivity.class);
	}

	/** Clicks the visible view that shows this text. */
	static void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(text, views.get(0).performClick());
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A USB printer; with bulkOut its one interface has a bulk OUT endpoint. */
	static UsbDevice usbDevice(String name, int vendorId, int productId, boolean bulkOut) {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
		usbInterface.setEndpoints(bulkOut ? new Parcelable[] {
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) } : new Parcelable[0]);
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}

	static void attach(UsbDevice device, boolean permission) {
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
	}

	@Test
	public void addressesShowAndSaveAsTyped() {
		settings().edit().putString("printAddress2", "10.0.0.9").commit();
		MainActivity activity = open();
		EditText addr2 = activity.findViewById(R.id.print_addr2Et);
		assertEquals("10.0.0.9", addr2.getText().toString());
		((EditText) activity.findViewById(R.id.print_addr1Et)).setText("127.0.0.1,127.0.0.2");
		addr2.setText("");
		assertEquals("127.0.0.1,127.0.0.2", settings().getString("printAddress", null));
		assertEquals("", settings().getString("printAddress2", null));
	}

	@Test
	public void radioButtonsSaveAndShowPrinterType() {
		settings().edit().putInt("prntype2", 4).commit();
		MainActivity activity = open();
		assertTrue(((RadioButton) activity.findViewById(R.id.radio1)).isChecked());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio23)).isChecked());
		activity.findViewById(R.id.radio2).performClick();
		activity.findViewById(R.id.radio24).performClick();
		assertEquals(3, settings().getInt("prntype", 0));
		assertEquals(5, settings().getInt("prntype2", 0));
	}

	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	@Test
	public void touchListsBondedDevicesAndPickSavesOne() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		android.bluetooth.BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
		shadowOf(device).setName("Printer");
		android.bluetooth.BluetoothDevice label = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
		shadowOf(label).setName("Label");
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device, label)));
		MainActivity activity = open();
		Spinner spinner = activity.findViewById(R.id.deviceSpinner);
		assertEquals("请选择已配对的蓝牙设备...", spinner.getSelectedItem());
		// one pick, then the other on the same screen: each touch lists both devices once
		for (String pick : new String[] { "Printer#AA:BB:CC:DD:EE:FF", "Label#AA:BB:CC:DD:EE:01" }) {
			touch(spinner);
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> list = (ArrayAdapter<String>) spinner.getAdapter();
			assertEquals(3, list.getCount());
			assertTrue(list.getPosition("Printer#AA:BB:CC:DD:EE:FF") > 0 && list.getPosition("Label#AA:BB:CC:DD:EE:01") > 0);
			spinner.setSelection(list.getPosition(pick));
			idle();
			assertEquals(pick, settings().getString("btAdress", null));
		}
		assertEquals("Label#AA:BB:CC:DD:EE:01", ((Spinner) open().findViewById(R.id.deviceSpinner)).getSelectedItem());
	}

	@Test
	public void bluetoothOffOrNothingBondedShowsSettingsDialog() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		MainActivity activity = open();
		touch(activity.findViewById(R.id.deviceSpinner));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("蓝牙未打开", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		ShadowAlertDialog.reset();
		shadowOf(adapter).setEnabled(true);
		touch(activity.findViewById(R.id.deviceSpinner));
		assertEquals("蓝牙未打开", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void usbDevicesListedOnceAndPicksSavedPerFunction() {
		attach(usbDevice("/dev/bus/usb/001/002", 0x483, 0x5740, true), true);
		attach(usbDevice("/dev/bus/usb/001/003", 0x1fc9, 0x2016, true), true);
		settings().edit().putString("usbAdress2", "VID:1fc9 PID:2016").commit();
		MainActivity activity = open();
		Spinner usb1 = activity.findViewById(R.id.usbSpinner);
		Spinner usb2 = activity.findViewById(R.id.usbSpinner2);
		assertEquals(3, usb1.getCount());
		assertEquals(3, usb2.getCount());
		assertEquals("", usb1.getSelectedItem());
		assertEquals("VID:1fc9 PID:2016", usb2.getSelectedItem());
		// the same printer for both functions
		usb1.setSelection(usb2.getSelectedItemPosition());
		idle();
		assertEquals("VID:1fc9 PID:2016", settings().getString("usbAdress", null));
		usb2.setSelection(3 - usb2.getSelectedItemPosition());
		idle();
		assertEquals("VID:483 PID:5740", settings().getString("usbAdress2", null));
	}

	@Test
	public void noUsbDeviceShowsNoneOnce() {
		MainActivity activity = open();
		Spinner usb1 = activity.findViewById(R.id.usbSpinner);
		assertEquals(1, usb1.getCount());
		assertEquals(activity.getString(R.string.none_usb_device), usb1.getSelectedItem());
	}

	@Test
	public void savedAddressLocksAndLongPressToggles() {
		settings().edit().putString("printAddress", "127.0.0.1").commit();
		MainActivity activity = open();
		View addr1 = activity.findViewById(R.id.print_addr1Et);
		View hint = activity.findViewById(R.id.print_set_hit);
		assertFalse(addr1.isEnabled());
		assertFalse(activity.findViewById(R.id.radio0).isEnabled());
		assertEquals(View.VISIBLE, hint.getVisibility());
		activity.findViewById(R.id.print_addr1_label).performLongClick();
		assertTrue(addr1.isEnabled());
		assertEquals(View.INVISIBLE, hint.getVisibility());
		activity.findViewById(R.id.print_addr2Et).performLongClick();
		assertFalse(activity.findViewById(R.id.usbSpinner).isEnabled());
	}

	@Test
	public void versionShowsVersionName() {
		assertEquals("打印服务  ver:1.7.0", ((TextView) open().findViewById(R.id.tv_version)).getText().toString());
	}

	@Test
	public void testButtonsStartPrinting() {
		MainActivity activity = open();
		click(activity, "测试打印1");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrintDevActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("prntxt").contains("测试打印机成功"));
		assertFalse(intent.hasExtra("func"));
		click(activity, "测试打印2");
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("func", 0));
	}

	@Test
	public void cardButtonStartsReaderAndShowsCardNumber() {
		MainActivity activity = open();
		click(activity, "刷卡测试");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RFCardActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Atech", intent.getStringExtra("facturer"));
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
				new Intent().putExtra("posResult", "0012345678").putExtra("compid", "7").putExtra("carduid", ""));
		assertEquals("卡号:0012345678  C:7 N:", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payCodeButtonStartsPayCodeTest() {
		MainActivity activity = open();
		click(activity, "支付码测试");
		assertEquals(QRCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitButtonClosesScreen() {
		MainActivity activity = open();
		click(activity, "退出");
		assertTrue(activity.isFinishing());
	}
}
