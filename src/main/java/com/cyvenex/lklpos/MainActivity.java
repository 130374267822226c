/*
 * Provides a settings screen that picks printer and reader devices and keeps each choice in one
 * SharedPreferences file, so other screens can read them by key. Text fields, radio groups and
 * spinners restore their saved values in onCreate and write changes back immediately through their
 * listeners. The Bluetooth spinner is rebuilt from bonded devices on each touch. Both USB spinners
 * share one adapter that getUsbDeviceList fills. Buttons start the card, printer and QR screens
 * with request codes, and onActivityResult shows what a card screen returned.
 */
package com.cyvenex.lklpos;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {
	/**
	 * Every saved setting goes through this one preferences file, read in onCreate and written by
	 * the listeners.
	 */
	private SharedPreferences settings;
	private Spinner mSpinner = null;
	/**
	 * Backing list for the Bluetooth spinner: entry 0 is the saved device or a prompt, and bonded
	 * devices are appended after it as "name#address".
	 */
	private List<String> mpairedDeviceList = new ArrayList<String>();
	private ArrayAdapter<String> mArrayAdapter;
	private BluetoothAdapter mBluetoothAdapter = null;
	private Builder dialog = null;
	Set<BluetoothDevice> pairedDevices = null;

	private Spinner mUsbSpinner;
	private Spinner mUsbSpinner2;
	private ArrayAdapter<String> mUsbDeviceArrayAdapter;

	/**
	 * Last Bluetooth spinner position handled; onItemSelected skips saving when the reported
	 * position equals it.
	 */
	int iCurrentSelection; // 当前选中的值
	int iUsbSelect;
	int iUsbSelect2;

	RadioGroup radiogroup;
	RadioButton radio1;
	RadioButton radio2;
	RadioButton radio3;
	RadioButton radio4;
	RadioButton radio5;

	RadioGroup radiogroup2;
	RadioButton radio21;
	RadioButton radio22;
	RadioButton radio23;
	RadioButton radio24;
	RadioButton radio25;

	private EditText etAddr1;
	private EditText etAddr2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		settings = getSharedPreferences("BstExtCm550s", Context.MODE_PRIVATE);
		mSpinner = (Spinner) findViewById(R.id.deviceSpinner);
		mUsbSpinner = (Spinner) findViewById(R.id.usbSpinner);
		mUsbSpinner2 = (Spinner) findViewById(R.id.usbSpinner2);
		etAddr1 = (EditText) findViewById(R.id.print_addr1Et);

		// Kept in a local as well, because it later decides whether the screen opens locked.
		String bAddr=settings.getString("printAddress", "");
		etAddr1.setText(bAddr);
		etAddr1.setSelection(etAddr1.length());

		// Saves the whole field on every keystroke; apply() writes to disk in the background, so
		// typing is not blocked.
		etAddr1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String address = etAddr1.getText().toString();
				Editor editor = settings.edit();
				editor.putString("printAddress", address);
				editor.apply();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		etAddr2 = (EditText) findViewById(R.id.print_addr2Et);
		etAddr2.setText(settings.getString("printAddress2", ""));
		etAddr2.setSelection(etAddr2.length());
		etAddr2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String address = etAddr2.getText().toString();
				Editor editor = settings.edit();
				editor.putString("printAddress2", address);
				editor.apply();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// One builder is reused: it is shown both when Bluetooth is off and when no devices are
		// bonded, and "是" opens the system settings screen.
		dialog = new Builder(this);
		dialog.setTitle("蓝牙未打开");
		dialog.setMessage("是否要打开设置界面？");
		dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			}
		});
		dialog.setNeutralButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Entry 0 holds the saved device string, or the prompt text when none was saved yet.
		mpairedDeviceList.add(settings.getString("btAdress", "请选择已配对的蓝牙设备..."));

		mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
				mpairedDeviceList);
		mSpinner.setAdapter(mArrayAdapter);
		mSpinner.setOnTouchListener(new Spinner.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The list is refreshed only when the finger lifts, just before the dropdown
				// opens.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					try {
						if (mBluetoothAdapter != null) {
							if (mBluetoothAdapter.isEnabled()) {
								mBluetoothAdapter.getName();
								pairedDevices = mBluetoothAdapter.getBondedDevices();
								// Trims the list back to entry 0, so repeated touches do not pile
								// up duplicates.
								while (mpairedDeviceList.size() > 1) {
									mpairedDeviceList.remove(1);
								}
								// With no bonded devices the dialog is shown, and the loop below
								// adds nothing.
								if (pairedDevices.size() == 0) {
									dialog.create().show();
								}
								for (BluetoothDevice device : pairedDevices) {
									final String deviceBTName = device.getName();
									final String deviceHardwareAddress = device.getAddress(); // MAC address
									String strDevice = deviceBTName + "#" + deviceHardwareAddress;
									// The device at entry 0 (saved when the screen opened) is
									// skipped here to avoid listing it twice.
									if(strDevice.equals(mpairedDeviceList.get(0)))
										continue;
									mpairedDeviceList.add(strDevice);
								}
							} else {
								dialog.create().show();
							}
						}
					} catch (Exception ex) {

						showMessage(ex.toString());
					}
				}
				// Returning false lets the spinner still handle the touch and open its dropdown.
				return false;
			}
		});
		// Captures the initial position (normally 0), so the callback the spinner fires on setup
		// does not overwrite the saved entry.
		iCurrentSelection = mSpinner.getSelectedItemPosition();
		mSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Choosing the current entry again saves nothing; e.g. picking position 2 from 0
				// stores that string and sets iCurrentSelection to 2.
				if (iCurrentSelection == arg2)
					return;
				String strDevice = (String) mSpinner.getSelectedItem();
				Editor editor = settings.edit();
				editor.putString("btAdress", strDevice);
				editor.apply();
				iCurrentSelection = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// add checked
		radiogroup = (RadioGroup) findViewById(R.id.radioGroup1);
		radio1 = (RadioButton) findViewById(R.id.radio0);
		radio2 = (RadioButton) findViewById(R.id.radio1);
		radio3 = (RadioButton) findViewById(R.id.radio2);
		radio4 = (RadioButton) findViewById(R.id.radio3);
		radio5 = (RadioButton) findViewById(R.id.radio4);
		// Printer type codes 1 to 5 map to radio1 to radio5; the default is 2 when nothing was
		// saved, and any other stored value leaves no button checked.
		int type = settings.getInt("prntype", 2);
		if(type == 1)
			radio1.setChecked(true);
		else if(type == 2)
			radio2.setChecked(true);
		else if(type == 3)
			radio3.setChecked(true);
		else if(type == 4)
			radio4.setChecked(true);
		else if(type == 5)
			radio5.setChecked(true);
		radiogroup2 = (RadioGroup) findViewById(R.id.radioGroup2);
		radio21 = (RadioButton) findViewById(R.id.radio20);
		radio22 = (RadioButton) findViewById(R.id.radio21);
		radio23 = (RadioButton) findViewById(R.id.radio22);
		radio24 = (RadioButton) findViewById(R.id.radio23);
		radio25 = (RadioButton) findViewById(R.id.radio24);
		int type2 = settings.getInt("prntype2", 2);
		if(type2 == 1)
			radio21.setChecked(true);
		else if(type2 == 2)
			radio22.setChecked(true);
		else if(type2 == 3)
			radio23.setChecked(true);
		else if(type2 == 4)
			radio24.setChecked(true);
		else if(type2 == 5)
			radio25.setChecked(true);

		//绑定一个匿名监听器
		radiogroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Stays 0 when the checked id matches no button, e.g. the -1 reported after the
            // group's check is cleared, so 0 is then saved.
            int type1 = 0;
			if(checkedId == radio1.getId())
				type1 = 1;
			else if(checkedId == radio2.getId())
				type1 = 2;
			else if(checkedId == radio3.getId())
				type1 = 3;
			else if(checkedId == radio4.getId())
				type1 = 4;
			else if(checkedId == radio5.getId())
				type1 = 5;

			Editor editor = settings.edit();
			editor.putInt("prntype", type1);
			editor.apply();
        });
		radiogroup2.setOnCheckedChangeListener((group, checkedId) -> {
			int type21 = 0;
			if(checkedId == radio21.getId())
				type21 = 1;
			else if(checkedId == radio22.getId())
				type21 = 2;
			else if(checkedId == radio23.getId())
				type21 = 3;
			else if(checkedId == radio24.getId())
				type21 = 4;
			else if(checkedId == radio25.getId())
				type21 = 5;

			Editor editor = settings.edit();
			editor.putInt("prntype2", type21);
			editor.apply();
        });



		// A saved first address starts the screen locked; the empty default leaves everything
		// editable.
		if(bAddr != null && !bAddr.equals(""))
			setAllEnabled(false);
		this.findViewById(R.id.print_addr1_label).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Each long-press handler flips the state based on etAddr1 alone, so all controls
				// changed by setAllEnabled stay in step whichever view is pressed.
				setAllEnabled(!etAddr1.isEnabled());
				return true;
			}
		});
		this.findViewById(R.id.print_addr2_label).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setAllEnabled(!etAddr1.isEnabled());
				return true;
			}
		});
		etAddr1.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setAllEnabled(!etAddr1.isEnabled());
				return true;
			}
		});
		etAddr2.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setAllEnabled(!etAddr1.isEnabled());
				return true;
			}
		});

		// Has to exist before getUsbDeviceList is called, because that method clears and refills
		// it.
		mUsbDeviceArrayAdapter = new ArrayAdapter<String>(this, R.layout.usb_device_name_item);
		mUsbSpinner.setAdapter(mUsbDeviceArrayAdapter);
		mUsbSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (iUsbSelect == arg2)
					return;
				String strDevice = (String) mUsbSpinner.getSelectedItem();
				Editor editor = settings.edit();
				editor.putString("usbAdress", strDevice);
				editor.apply();
				iUsbSelect = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		String usbAdd = settings.getString("usbAdress", "");
		// Each USB spinner keeps its own last position in iUsbSelect / iUsbSelect2.
		int count = iUsbSelect = getUsbDeviceList(usbAdd);
		mUsbSpinner.setSelection(count);

		// Shares the first spinner's adapter, so both show the same device list.
		mUsbSpinner2.setAdapter(mUsbDeviceArrayAdapter);
		mUsbSpinner2.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (iUsbSelect2 == arg2)
					return;
				String strDevice = (String) mUsbSpinner2.getSelectedItem();
				Editor editor = settings.edit();
				editor.putString("usbAdress2", strDevice);
				editor.apply();
				iUsbSelect2 = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		String usbAdd2 = settings.getString("usbAdress2", "");
		// This second call refills the shared adapter again; the result is only the position
		// matching the second saved string.
		int count2 = iUsbSelect2 = getUsbDeviceList(usbAdd2);
		mUsbSpinner2.setSelection(count2);
		TextView tv_version = (TextView)findViewById(R.id.tv_version);
		tv_version.setText("打印服务  ver:"+this.getVersionName());
	}

	/**
	 * Locks or unlocks the first radio group, both address fields, the Bluetooth spinner and the
	 * first USB spinner together, and shows the print_set_hit view only while locked.
	 */
	private void setAllEnabled(boolean enable)
	{
		radio1.setEnabled(enable);
		radio2.setEnabled(enable);
		radio3.setEnabled(enable);
		radio4.setEnabled(enable);
		radio5.setEnabled(enable);
		etAddr1.setEnabled(enable);
		etAddr2.setEnabled(enable);
		if(enable)
			findViewById(R.id.print_set_hit).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.print_set_hit).setVisibility(View.VISIBLE);
		mSpinner.setEnabled(enable);
		mUsbSpinner.setEnabled(enable);
	}
//**********************************************
	public void onRFCardClick(View v) {
		
		// Starts the card screen with request code 1; its result arrives in onActivityResult.
		Intent intent = new Intent(this,RFCardActivity.class);
		intent.putExtra("facturer", "Atech");
		intent.putExtra("inputcard", false);
		intent.putExtra("callback", "Activity");
		startActivityForResult(intent,1);

	}
	public void onPrinterClick(View v) {
		Intent intent = new Intent();
		// When the fifth printer type is checked, sends label command text with slash-delimited
		// placeholders such as /NAME/; otherwise sends a plain test receipt.
		if(radio5.isChecked())
			intent.putExtra("prntxt", "SIZE 40 mm,30 mm\nGAP 6 mm,0\nCLS\n"+
				"TEXT 26,12,\"TSS24.BF2\",0,1,2,\"品名:/NAME/\"\n"+
		 "TEXT 26,80,\"TSS24.BF2\",0,1,1,\"制作／开封时间\"\n" +
		 "TEXT 26,107,\"TSS24.BF2\",0,1,1,\"  /PRNTTIME/\"\n" +
		 "TEXT 26,134,\"TSS24.BF2\",0,1,1,\"有效日期\"\n" +
		 "TEXT 26,161,\"TSS24.BF2\",0,1,1,\"  /ENDTIME/\"\n" +
		 "TEXT 26,188,\"TSS24.BF2\",0,1,1,\"储存条件：  /STORAGE/\"\n" +
		 "TEXT 26,215,\"TSS24.BF2\",0,1,1,\"责任人：    /USER/\"\n" +
		 "TEXT 26,235,\"TSS24.BF2\",0,1,1,\"第 /SEQ/ 份\"\n" +
		"PRINT 1,1\nEOP");
		else
			intent.putExtra("prntxt",
					"---------- 测试打印 ----------\r\n123456 abcdefg\r\n\n测试打印机成功\n\n");
		// Only the button for the second address adds func=2; the first button sends no func
		// extra.
		if(v.getId() == R.id.print_addr2test)
			intent.putExtra("func", 2);
		intent.setClass(this, PrintDevActivity.class);
		// Uses request code 2, the same one onSerialPortClick uses.
		startActivityForResult(intent,2);
	} 
	public void onSerialPortClick(View view) {
		Intent intent = new Intent();
		intent.setClass(this, QRCodeActivity.class);
		startActivityForResult(intent,2);
	}
	public void onSystemClick(View v) {
		// Closes this screen.
		MainActivity.this.finish();
	}
	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is logged, but only RESULT_OK goes on to read the card fields.
		Log.d("cyvenex","request "+requestCode+" resultcode:"+resultCode);
		if (resultCode  == RESULT_OK) {			
			data.getStringExtra("txndetail");
			data.getStringExtra("pay_tp");
			// Reads the card number, company id and card uid, then shows them in a toast and the
			// log.
			String cardNum=data.getStringExtra("posResult");
			String cardComp=data.getStringExtra("compid");
			String cardName=data.getStringExtra("carduid");
			showMessage("卡号:"+cardNum+"  C:"+cardComp+" N:"+cardName);
			Log.d("cyvenex","卡号:"+cardNum+"  C:"+cardComp+" N:"+cardName);
		}
	}

	public String getVersionName() {
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packageInfo;
		String versionName = "";
		// Reads versionName from the package's own info; if the lookup fails, an empty string is
		// returned.
		try {
			packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			versionName = "";
		}
		return versionName;
	}
	
	/**
	 * Fills the shared USB adapter and returns the adapter position of the entry matching
	 * savedDevice, or 0 if none matches. Position 0 is a blank entry when devices exist, or the
	 * "no device" text when none do, so devices start at position 1. Example: with two devices
	 * where the second equals savedDevice, it returns 2. Every call refills the adapter from
	 * scratch.
	 */
	public int getUsbDeviceList(String savedDevice) {

		int selected=0;
		mUsbDeviceArrayAdapter.clear();
		UsbManager mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
		// Each device becomes one entry; the map's iteration order decides the order in the
		// spinner.
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		
		int count = deviceList.size();
		Log.d("DEBUG_TAG", "count "+count);

		if (count > 0) {
			String noDevices = "";
			String itemNew = "";
			// empty first entry, devices follow from position 1
			mUsbDeviceArrayAdapter.add(noDevices);
			// The count is reused as a 1-based position, matching the blank entry at 0.
			count=0;
			while(deviceIterator.hasNext()) {
				UsbDevice usb_device = deviceIterator.next();
				// IDs are lower-case hex without padding, e.g. vendor id 0x1A86 gives "VID:1a86";
				// this exact string is what the spinner listeners save.
				itemNew = "VID:"+Integer.toHexString(usb_device.getVendorId())
				+" PID:"+Integer.toHexString(usb_device.getProductId());
				mUsbDeviceArrayAdapter.add(itemNew);
				count++;
				// If several devices give the same string, the last match wins.
				if(itemNew.equals(savedDevice)) {
					selected=count;
				}
			}
		} else {
			// With no devices the only entry is the "none" text, and the method returns 0.
			String noDevices = getResources().getText(R.string.none_usb_device).toString();
			Log.d("DEBUG_TAG", "noDevices "+noDevices);
			mUsbDeviceArrayAdapter.add(noDevices);
		}
		return selected;
	}

	/**
	 * These three layout click handlers return without doing anything.
	 */
	public void onICCardClick(View v) {
	}
	public void onMagCardDevClick(View v) {
	}
	public void onPsamClick(View v) {
	}
}
