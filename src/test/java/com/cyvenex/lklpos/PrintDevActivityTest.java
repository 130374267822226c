package com.cyvenex.lklpos;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import ralvatix.DeviceConnFactoryManager;

import static com.cyvenex.lklpos.MainActivityTest.attach;
import static com.cyvenex.lklpos.MainActivityTest.click;
import static com.cyvenex.lklpos.MainActivityTest.idle;
import static com.cyvenex.lklpos.MainActivityTest.settings;
import static com.cyvenex.lklpos.MainActivityTest.usbDevice;
import static com.cyvenex.lklpos.MainActivityTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintDevActivityTest {
	private static final String TEXT = "小票 No.1\n合计 12.50\n";

	private static PrintDevActivity print(String text, int func) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintDevActivity.class).putExtra("prntxt", text);
		if (func != 0)
			intent.putExtra("func", func);
		return Robolectric.buildActivity(PrintDevActivity.class, intent).setup().get();
	}

	private static byte[] read(InputStream in, int count) throws Exception {
		byte[] bytes = new byte[count];
		int n = 0;
		while (n < count)
			n += in.read(bytes, n, count - n);
		return bytes;
	}

	private static byte[] gbk(String text) throws Exception {
		return text.getBytes("GBK");
	}

	@Test
	public void toastOnlyShowsTextAndCloses() {
		settings().edit().putInt("prntype", 1).commit();
		PrintDevActivity activity = print(TEXT, 0);
		assertEquals(TEXT, ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/** Starts the service that the activity started, with that very intent. */
	private static Intent startedService(Intent serviceIntent) {
		ServiceController<PrintService> service = Robolectric.buildService(PrintService.class, serviceIntent);
		service.create().startCommand(0, 1);
		return serviceIntent;
	}

	private static String lastInfo() {
		Application app = RuntimeEnvironment.getApplication();
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if ("com.bstapp.PRINTER_RECEIVER".equals(sent.get(i).getAction()))
				return sent.get(i).getStringExtra("info");
		return null;
	}

	@Test
	public void networkPrintsToEveryAddress() throws Exception {
		settings().edit().putString("printAddress", " 127.0.0.1,,127.0.0.1 ").commit();
		try (ServerSocket printer = new ServerSocket(9100)) {
			PrintDevActivity activity = print(TEXT, 0);
			assertTrue(activity.isFinishing());
			Intent intent = startedService(shadowOf(activity).getNextStartedService());
			assertEquals("127.0.0.1,,127.0.0.1", intent.getStringExtra("ips"));
			for (int i = 0; i < 2; i++) {
				try (Socket socket = printer.accept()) {
					assertArrayEquals(gbk(TEXT), socket.getInputStream().readAllBytes());
				}
			}
		}
		waitUntil(() -> "127.0.0.1,,127.0.0.1 打印完成".equals(lastInfo()));
	}

	@Test
	public void networkAddressRules() throws Exception {
		// function 2 falls back to the first address
		settings().edit().putInt("prntype2", 2).putString("printAddress", "127.0.0.1").commit();
		PrintDevActivity activity = print(TEXT, 2);
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals("127.0.0.1", intent.getStringExtra("ips"));
		// a printer that refuses the connection
		startedService(intent);
		waitUntil(() -> lastInfo() != null);
		assertTrue(lastInfo(), lastInfo().startsWith("127.0.0.1 打印异常："));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("打印[127.0.0.1]  "));
		// blank text is not queued
		PrintService service = Robolectric.buildService(PrintService.class,
				new Intent().putExtra("prntxt", " \n ").putExtra("ips", "127.0.0.1")).create().startCommand(0, 1).get();
		assertTrue(service.prn_queue.isEmpty());
		// no address at all
		settings().edit().clear().commit();
		activity = print(TEXT, 0);
		assertEquals("请在服务程序中设置打印 IP 。", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void eachServiceJobPrintsToItsOwnAddresses() throws Exception {
		try (ServerSocket first = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"));
				ServerSocket second = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.2"))) {
			second.setSoTimeout(10000);
			ServiceController<PrintService> service = Robolectric.buildService(PrintService.class,
					new Intent().putExtra("prntxt", "no address")).create().startCommand(0, 1);
			service.withIntent(new Intent().putExtra("prntxt", "job 1").putExtra("ips", "127.0.0.1")).startCommand(0, 2);
			service.withIntent(new Intent().putExtra("prntxt", "job 2").putExtra("ips", "127.0.0.2")).startCommand(0, 3);
			try (Socket socket = second.accept()) {
				assertArrayEquals(gbk("job 2"), socket.getInputStream().readAllBytes());
			}
			try (Socket socket = first.accept()) {
				assertArrayEquals(gbk("job 1"), socket.getInputStream().readAllBytes());
			}
		}
	}

	@Test
	public void bluetoothSendsGbkTextThenCut() throws Exception {
		BluetoothSocket socket = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		settings().edit().putInt("prntype", 3).putString("btAdress", "Printer#AA:BB:CC:DD:EE:FF").commit();
		assertTrue(print(TEXT, 0).isFinishing());
		byte[] text = gbk(TEXT + "\n");
		byte[] sent = read(shadowOf(socket).getOutputStreamSink(), text.length + 5);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(text);
		expected.write(new byte[] { 0x0A, 0x0A, 0x1D, 0x56, 0x01 });
		assertArrayEquals(expected.toByteArray(), sent);
		// an address shorter than a MAC leaves the screen open
		settings().edit().putString("btAdress", "AA:BB").commit();
		assertFalse(print(TEXT, 0).isFinishing());
	}

	private static InputStream usbPrinterData(UsbDevice device) {
		DeviceConnFactoryManager manager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0];
		assertEquals(device, manager.usbDevice());
		assertTrue(manager.getConnState());
		UsbDeviceConnection connection = ReflectionHelpers.getField(manager, "usbConnection");
		return shadowOf(connection).getOutgoingDataStream();
	}

	@Test
	public void usbReceiptSendsEscCommandsAndCloses() throws Exception {
		UsbDevice device = usbDevice("/dev/bus/usb/001/004", 0x483, 0x5740, true);
		attach(device, true);
		settings().edit().putInt("prntype", 4).putString("usbAdress", "VID:483 PID:5740").commit();
		PrintDevActivity activity = print(TEXT, 0);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(new byte[] { 0x1B, 0x40 });
		expected.write(gbk("小票 No.1\n合计 12.50\n\n"));
		expected.write(0x0A);
		assertArrayEquals(expected.toByteArray(), read(usbPrinterData(device), expected.size()));
		waitUntil(activity::isFinishing);
	}

	@Test
	public void usbLabelSendsTestScriptLines() throws Exception {
		UsbDevice device = usbDevice("/dev/bus/usb/001/005", 0x1fc9, 0x2016, true);
		attach(device, true);
		settings().edit().putInt("prntype2", 5).putString("usbAdress2", "VID:1fc9 PID:2016").commit();
		MainActivity main = MainActivityTest.open();
		main.findViewById(R.id.radio4).performClick();
		click(main, "测试打印2");
		Intent intent = shadowOf(main).getNextStartedActivity();
		String script = intent.getStringExtra("prntxt");
		PrintDevActivity activity = Robolectric.buildActivity(PrintDevActivity.class, intent).setup().get();
		byte[] expected = gbk(script.replace("\n", "\r\n") + "\r\n");
		assertArrayEquals(expected, read(usbPrinterData(device), expected.length));
		waitUntil(activity::isFinishing);
	}

	@Test
	public void noUsbPrinterStaysOpenAndExitReturnsInfo() {
		settings().edit().putInt("prntype", 4).commit();
		PrintDevActivity activity = print(TEXT, 0);
		assertEquals("没有找到打印机，请检查连接；或重新设置！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		click(activity, "返回");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().hasExtra("info"));
	}

	@Test
	public void usbPermissionGrantOpensPortAndDetachClosesIt() {
		UsbDevice device = usbDevice("/dev/bus/usb/001/006", 0x483, 0x5740, true);
		attach(device, false);
		settings().edit().putInt("prntype", 4).putString("usbAdress", "VID:483 PID:5740").commit();
		PrintDevActivity activity = print(TEXT, 0);
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		idle();
		usbPrinterData(device);
		assertEquals("conn_state_connecting", ShadowToast.getTextOfLatestToast());
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
		assertFalse(DeviceConnFactoryManager.getDeviceConnFactoryManagers()[0].getConnState());
		assertEquals("conn_state_disconnect", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void usbPrinterWithoutBulkOutFailsToConnect() {
		attach(usbDevice("/dev/bus/usb/001/007", 0x483, 0x5741, false), true);
		settings().edit().putInt("prntype", 5).putString("usbAdress", "VID:483 PID:5741").commit();
		print(TEXT, 0);
		assertEquals("conn_fail", ShadowToast.getTextOfLatestToast());
	}
}
