/*
 * Prints the text passed in the "prntxt" extra on the printer chosen in shared preferences. The
 * "func" extra picks the first or the second settings set, and the printer type then routes the
 * text one of four ways: a toast (type 1), PrintService over the network (type 2), a Bluetooth
 * RFCOMM socket (type 3), or a USB printer through DeviceConnFactoryManager (types 4 and 5). The
 * USB path registers the broadcast receiver, then opens the port, then queues serial pool tasks.
 * The last of those tasks posts PRINTER_COMMAND_EXIT, and mHandler finishes the activity on the
 * main thread. Every USB step reads the manager stored at slot id.
 */
package com.cyvenex.lklpos;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import bst.TcpClient;

import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;

import ralvatix.DeviceConnFactoryManager;
import ralvatix.ThreadPool;
import ralvatix.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

public class PrintDevActivity extends Activity {

	private static final String TAG = "PrintDevActivity";

	private static final int CONN_MOST_DEVICES = 0x11;
	private static final int CONN_PRINTER = 0x12;
	/**
	 * Message codes for mHandler: CONN_STATE_DISCONN is posted by the receiver when the printer's
	 * USB device is detached, and PRINTER_COMMAND_EXIT is posted by the last queued print task to
	 * close the activity.
	 */
	private static final int CONN_STATE_DISCONN = 0x007;
	private static final int PRINTER_COMMAND_ERROR = 0x008;
	private static final int PRINTER_COMMAND_EXIT = 23;
	private PendingIntent mPermissionIntent;
	private UsbManager usbManager;

	private ThreadPool threadPool;
	/**
	 * Slot in DeviceConnFactoryManager's manager array used for every connect, send and close
	 * here; nothing in this class reassigns it, so it stays 0.
	 */
	private int id = 0;

	private String prntxt = "";
	private String device = "";
	/**
	 * sret stays null unless the virtual-print or missing-IP branch sets it; printExit hands it
	 * back to the caller as "info".
	 */
	private String sret,server = "",version = "";
	/**
	 * The value 2 selects the second settings set ("prntype2", "printAddress2", "usbAdress2"). Any
	 * other value selects the first, including the default 0 that onCreate reads when the extra is
	 * absent.
	 */
	private int g_func = 1;

	private SharedPreferences settings;

	private TcpClient mConn = TcpClient.getInstance();

	/**
	 * Only set when PrinterServiceConn receives the service binder.
	 */
	private PrintService.PrintBinder binder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.printdev);
		super.onCreate(savedInstanceState);

		settings = getSharedPreferences("BstExtCm550s", Context.MODE_PRIVATE);
		// An unset type defaults to 2, so text goes to PrintService over the network unless
		// configured otherwise.
		int _type = settings.getInt("prntype", 2);
		int _type2 = settings.getInt("prntype2", 2);

		// Any exception in the routing below, such as a missing extras bundle, is only printed by
		// the catch at the end, and the activity then stays open.
		Bundle bundel = getIntent().getExtras();
		try {
			prntxt = bundel.getString("prntxt");
			Log.d("PrintDev",prntxt);
			g_func = bundel.getInt("func",0);
			if (g_func == 2){
				if (_type2 == 1){
					Toast.makeText(getApplicationContext(),prntxt,Toast.LENGTH_LONG).show();
					sret = "虚拟打印";
					this.finish();
					return;
				} else if (_type2 == 2){
					String prnIp2 = settings.getString("printAddress2","");
					// An empty second address falls back to the first printer's "printAddress";
					// the user is asked to set an IP only when both are empty.
					if (prnIp2 == null || prnIp2.equals("")){
						prnIp2 = settings.getString("printAddress","");
						if (prnIp2 == null || prnIp2.equals("")){
							Toast.makeText(getApplicationContext(),"请在服务程序中设置打印 IP 。",Toast.LENGTH_SHORT).show();
							sret = "打印失败！未设置打印IP";
						}else{
							Log.d("PrintDev",prnIp2);
							Intent intent = new Intent(PrintDevActivity.this,PrintService.class);
							intent.putExtra("prntxt",prntxt);
							// The service splits "ips" on commas and sends the text to each
							// address on port 9100.
							intent.putExtra("ips",prnIp2.trim());
							startService(intent);
						}
					}else{
						Log.d("PrintDev",prnIp2);
						Intent intent = new Intent(PrintDevActivity.this,PrintService.class);
						intent.putExtra("prntxt",prntxt);
						intent.putExtra("ips",prnIp2.trim());
						startService(intent);
					}
					// The activity finishes at once; the service prints on its own thread after
					// this.
					this.finish();
					return;
				} else if (_type2 == 3){
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					sendBTprint();
					this.finish();
				} else if (_type2 == 4 || _type2 == 5) {
					GP_Print(_type2);
				}
			}
			else{
				if (_type == 1){
					Toast.makeText(getApplicationContext(),prntxt,Toast.LENGTH_LONG).show();
					sret = "虚拟打印";
					this.finish();
					return;
				} else if (_type == 2){
					String prnIp = settings.getString("printAddress","");
					if (prnIp == null || prnIp.equals("")){
						Toast.makeText(getApplicationContext(),"请在服务程序中设置打印 IP 。",Toast.LENGTH_SHORT).show();
						sret = "打印失败！未设置打印IP";
					}else{
						Log.d("PrintDev",prnIp);
						Intent intent = new Intent(PrintDevActivity.this,PrintService.class);
						intent.putExtra("prntxt",prntxt);
						intent.putExtra("ips",prnIp.trim());
						startService(intent);
					}
					this.finish();
					return;
				} else if (_type == 3){
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					sendBTprint();
					this.finish();
				} else if (_type == 4 || _type == 5) {
                    GP_Print(_type);
                }
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothDevice mBluetoothDevice = null;
	private BluetoothSocket mBluetoothSocket = null;
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	OutputStream mOutputStream = null;

	/**
	 * Runs on the calling thread. It connects, writes the text and a fixed trailing byte sequence,
	 * then closes the stream and the socket, showing a toast for a failure at any stage. A stored
	 * value shorter than 17 characters, including the empty default, makes substring throw before
	 * the first try, and onCreate's catch then logs it.
	 */
	public void sendBTprint(){
		String prnIp = settings.getString("btAdress","");
		// the MAC address is the last 17 characters of the stored value
		String btAdress = prnIp.substring(prnIp.length()-17);
		try {
			mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(btAdress);
			mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			mBluetoothSocket.connect();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),"连接BT失败" + e.toString(),Toast.LENGTH_LONG).show();
			// Without a socket there is nothing to write to or close.
			if (mBluetoothSocket == null)
				return;
		}
		// If the socket was created but connect failed, these writes throw IOException and are
		// reported as a print failure.
		try{
			mOutputStream = mBluetoothSocket.getOutputStream();
			// The text is encoded as GBK and ends with one newline.
			mOutputStream.write((prntxt + "\n").getBytes("GBK"));
			mOutputStream.flush();

			mOutputStream = mBluetoothSocket.getOutputStream();
			byte bytes[] = new byte[] { 0x0A, 0x0A, 0x1D, 0x56, 0x01 };
			mOutputStream.write(bytes);
			mOutputStream.flush();
		}catch(IOException x){
			Toast.makeText(getApplicationContext(),"BT打印失败" + x.toString(),Toast.LENGTH_LONG).show();
		}
		try {
			mOutputStream.close();
			mBluetoothSocket.close();
		} catch (IOException x) {
			Toast.makeText(getApplicationContext(),"BT关闭失败" + x.toString(),Toast.LENGTH_LONG).show();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Returns sret under "info" with RESULT_OK before finishing.
	 */
	public void printExit(View v) {
		Intent intent = new Intent();
		intent.putExtra("info", sret);
		setResult(RESULT_OK, intent);
		PrintDevActivity.this.finish();
	}

	/**
	 * Reads the USB device path for the selected settings set, with a fixed default. It prints at
	 * once only if permission is already held and the port opens. Without permission, it requests
	 * it; on a grant the receiver opens the port, but nothing there starts a print.
	 */
	private void GP_Print(int _type) {
		if (g_func == 2) {
			usbName = settings.getString("usbAdress2","/dev/bus/usb/003/003");
		} else {
			usbName = settings.getString("usbAdress","/dev/bus/usb/003/003");
		}

		usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
		// The receiver must be registered before the permission request so the grant broadcast is
		// caught.
		initBroadcast();

		UsbDevice usbDevice1 = Utils.getUsbDeviceFromDev(this, usbName);
		// When no device matches the path, the method stops here and the activity stays open.
		if (usbDevice1 == null) {
			Utils.toast(this, "没有找到打印机，请检查连接；或重新设置！");
			return;
		}

		boolean isFind = false;
		if (usbManager.hasPermission(usbDevice1)) {
			isFind = usbConn(usbDevice1);
		} else {
			mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
					ACTION_USB_PERMISSION), 0);
			usbManager.requestPermission(usbDevice1, mPermissionIntent);
		}

		if (isFind) {
			Log.d(TAG, "onCreate：连接： " + isFind);
			if (_type == 4){
				btnReceiptPrint(null);
			} else if (_type == 5){
				btnLabelPrint(null);
			}
		}
	}

	/**
	 * Refuses to print unless slot id holds a connected manager. Otherwise it queues two tasks on
	 * the serial pool: the first sends the label commands, and the second posts
	 * PRINTER_COMMAND_EXIT 100 ms later. The serial order makes the activity finish only after the
	 * send has been attempted.
	 */
	public void btnLabelPrint(View view) {
		if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null ||
				!DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
			Utils.toast(this, getString(R.string.str_cann_printer));
			return;
		}
		threadPool = ThreadPool.getInstantiation();
		threadPool.addSerialTask(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					DeviceConnFactoryManager deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id];
					if(deviceConnFactoryManager!=null){
						Log.d(TAG, deviceConnFactoryManager.usbDevice().getDeviceName());
						// A failure while sending is shown as a toast; the exit task still runs and
						// finishes the activity.
						deviceConnFactoryManager.sendDataImmediately(sendLabel());
					}else{
						Log.d(TAG, "Device null!!!");
					}
				} catch (Exception e) {
					// Code 16 makes mHandler show the text as a toast on the main thread, since
					// this task runs on a pool thread.
					mHandler.obtainMessage(16, "USB打印失败" + e.toString()).sendToTarget();
				}
			}
		});

		threadPool.addSerialTask(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.obtainMessage(PRINTER_COMMAND_EXIT).sendToTarget();
			}
		});
	}

	/**
	 * Sends each line as a raw user command ending in CRLF. The "!end!" sentinel keeps trailing
	 * empty lines that split would drop. For example, "A\n\n" becomes "A\n\n\r\n!end!", which
	 * splits to "A", "", "" and "!end!", so three commands are added. A user line that is exactly
	 * "!end!" is skipped as well.
	 */
	Vector<Byte> sendLabel() {
		LabelCommand tsc = new LabelCommand();

		String[] lines = (prntxt + "\r\n!end!").split("\\r?\\n"); // 多行打印
		for (String lin : lines) {
			if (!lin.equals("!end!"))
				tsc.addUserCommand(lin + "\r\n");
		}

		return tsc.getCommand();
	}
	/**
	 * Queues three serial tasks: initialize the printer and send the text, then the final
	 * print-and-feed command after another 200 ms, then the exit message 100 ms after that.
	 */
	public void btnReceiptPrint(View view){
		if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null ||
				!DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].getConnState()) {
			Utils.toast(this, getString(R.string.str_cann_printer));
			return;
		}
		threadPool = ThreadPool.getInstantiation();
		threadPool.addSerialTask(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					DeviceConnFactoryManager deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id];
					if(deviceConnFactoryManager!=null){
						Log.d(TAG, deviceConnFactoryManager.usbDevice().getDeviceName());
						deviceConnFactoryManager.sendDataImmediately(sendReceiptStart());
						deviceConnFactoryManager.sendDataImmediately(sendReceipt());
					}else{
						Log.d(TAG, "Device null!!!");
					}
				} catch (Exception e) {
					mHandler.obtainMessage(16, "USB打印失败" + e.toString()).sendToTarget();
				}
			}
		});
		threadPool.addSerialTask(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					DeviceConnFactoryManager deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id];
					if(deviceConnFactoryManager!=null){
						deviceConnFactoryManager.sendDataImmediately(sendReceiptEnd());
					}else{
						Log.d(TAG, "Device null!!!");
					}
				} catch (Exception e) {
					mHandler.obtainMessage(16, "USB打印失败" + e.toString()).sendToTarget();
				}
			}
		});
		threadPool.addSerialTask(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.obtainMessage(PRINTER_COMMAND_EXIT).sendToTarget();
			}
		});
	}

	/**
	 * Splits lines the same way as sendLabel and adds each as text ending in "\n".
	 */
	Vector<Byte> sendReceipt(){
		EscCommand esc = new EscCommand();

		String[] lines = (prntxt + "\r\n!end!").split("\\r?\\n"); // 多行打印
		for (String lin : lines) {
			if (!lin.equals("!end!"))
				esc.addText(lin + "\n");
		}

		return esc.getCommand();
	}
	Vector<Byte> sendReceiptStart(){
		EscCommand esc = new EscCommand();
		esc.addInitializePrinter();
		return esc.getCommand();
	}
	Vector<Byte> sendReceiptEnd(){
		EscCommand esc = new EscCommand();
		esc.addPrintAndLineFeed();
		return esc.getCommand();
	}
	/**
	 * Listens for the permission reply, attach and detach, the printer-state query and the
	 * manager's connection-state broadcasts; onDestroy unregisters it.
	 */
	private void initBroadcast(){
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_QUERY_PRINTER_STATE);
		filter.addAction(ACTION_CONNECT_STATE);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		registerReceiver(receiver, filter);
	}

	/**
	 * Must match the action of the PendingIntent built in GP_Print for the grant to reach the
	 * receiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static final String ACTION_QUERY_PRINTER_STATE = "action_query_printer_state";
	private static final String ACTION_CONNECT_STATE = DeviceConnFactoryManager.ACTION_CONN_STATE;

	class PrinterServiceConn implements ServiceConnection {

		public void onServiceDisconnected(ComponentName name) {

		}

		// 在绑定服务时执行
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (PrintService.PrintBinder) service;
		}

	}

	private String usbName = "";

	/**
	 * Builds a USB manager for slot id with this activity as context, then opens the port of the
	 * manager in that slot and returns whether it opened.
	 */
	private boolean usbConn(UsbDevice usbDevice) {
		new DeviceConnFactoryManager.Build()
				.setId(id)
				.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.USB)
				.setUsbDevice(usbDevice)
				.setContext(this)
				.build();
		return DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
			String action = intent.getAction();
			switch (action) {
				case ACTION_USB_PERMISSION:
					synchronized (this) {
						UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							if (usbDevice != null) {
								usbConn(usbDevice);
							}
						} else {
							Log.e(TAG, "No access to USB");
						}
					}
					break;
				case UsbManager.ACTION_USB_DEVICE_DETACHED:
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// If slot id is empty, this lookup throws, and the outer catch ignores it.
					UsbDevice usb = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].usbDevice();
					if (usbDevice.equals(usb)) {
						mHandler.obtainMessage(CONN_STATE_DISCONN).sendToTarget();
					}
					break;
				case ACTION_CONNECT_STATE:
					int type = intent.getIntExtra("state", -1);
					// This local id shadows the field, so the disconnect case compares against
					// PrintDevActivity.this.id explicitly.
					int id = intent.getIntExtra("id", -1);
					Log.e(TAG, "connection is :" + type);
					switch (type) {
						case DeviceConnFactoryManager.CONN_STATE_CONNECTING:
							Utils.toast(PrintDevActivity.this, "conn_state_connecting");
							break;
						case DeviceConnFactoryManager.CONN_STATE_DISCONNECT:
							// A disconnect is shown only for this activity's slot; connecting and
							// failure toasts appear for any slot.
							if (PrintDevActivity.this.id == id) {
								Log.e(TAG, "connection is lost");
								Utils.toast(PrintDevActivity.this, "conn_state_disconnect");
							}
							break;
						case DeviceConnFactoryManager.CONN_STATE_FAILED:
							Utils.toast(PrintDevActivity.this, "conn_fail");
							break;
					}
					break;
			}
			} catch (Exception e){
			}
		}
	};

	/**
	 * The handler is created while the activity is constructed, so messages from pool threads and
	 * the receiver are handled on the main thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CONN_STATE_DISCONN:
					DeviceConnFactoryManager deviceConnFactoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id];
					// Closes only a manager that still reports itself connected, so a repeated
					// detach message does nothing.
					if (deviceConnFactoryManager != null && deviceConnFactoryManager.getConnState()){
						DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].closePort(id);
						Utils.toast(PrintDevActivity.this, "disconnect_success");
					}
					break;
				case PRINTER_COMMAND_ERROR:
					Utils.toast(PrintDevActivity.this, getString(R.string.str_choice_printer_command));
					break;
				case 9: // connect to the network printer given by "Ip" and "Port"
					String ip = msg.getData().getString("Ip");
					String port = msg.getData().getString("Port");
					new DeviceConnFactoryManager.Build()
							.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
							.setIp(ip)
							.setId(id)
							.setPort(Integer.parseInt(port))
							.build();
					threadPool = ThreadPool.getInstantiation();
					threadPool.addSerialTask(new Runnable() {
						@Override
						public void run() {
							DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
						}
					});
					break;
				case 16: // show the text carried in the message
					Utils.toast(PrintDevActivity.this, (String) msg.obj);
					break;
				case CONN_PRINTER:
					Utils.toast(PrintDevActivity.this, getString(R.string.str_cann_printer));
					break;
				case PRINTER_COMMAND_EXIT:
					Log.d(TAG, "打印结束！！！");
					PrintDevActivity.this.finish();
					break;
				// Any unlisted code builds a network connection to a fixed address on port 9100
				// and opens it on the serial pool.
				default:
					new DeviceConnFactoryManager.Build()
							.setConnMethod(DeviceConnFactoryManager.CONN_METHOD.WIFI)
							.setIp("192.168.2.227")
							.setId(id)
							.setPort(9100)
							.build();
					threadPool.addSerialTask(new Runnable() {
						@Override
						public void run() {
							DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort();
						}
					});
					break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Types 1 to 3 never register the receiver, so unregistering throws for them and the
			// exception is ignored.
			unregisterReceiver(receiver);
		} catch (Exception e){
		}
		if (usbManager != null) usbManager = null;
	}

	private class UIHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(getApplicationContext(),sret,Toast.LENGTH_LONG).show();
		}
	}
}
