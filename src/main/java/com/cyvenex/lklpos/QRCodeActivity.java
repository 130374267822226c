/*
 * Prompts for a payment code and hands it back to the calling activity. onCreate builds an
 * AlertDialog around an EditText made in code. A non-empty entry confirmed with the positive
 * button is returned as the "posResult" extra with RESULT_OK, and the activity then finishes. The
 * class also carries helpers that turn bytes into hex text and turn four bytes into an unsigned
 * little-endian number.
 */
package com.cyvenex.lklpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class QRCodeActivity extends Activity {
	byte[] mBuffer;
	protected String mCardNo = "";
	private String prntxt = "";

	byte[] mCmdInit = new byte[] { 'U', (byte) 0xaa, '!', 0x01, 0x00, 0x05, (byte) 0xda };
	byte[] mCmdSet = new byte[] { 'U', (byte) 0xaa, '\"', 0x01, 0x00, 0x02, (byte) 0xde };
	byte[] mCmdOpenLight = new byte[] { 'U', (byte) 0xaa, '$', 0x01, 0x00, 0x01, (byte) 0xdb };
	byte[] mCmdCloseLight = new byte[] { 'U', (byte) 0xaa, '$', 0x01, 0x00, 0x00, (byte) 0xda };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qrcode);


		// Created in code rather than taken from the layout so it can serve as the dialog's view.
		// It is final so the click listener can read its text.
		final EditText et = new EditText(this);

		new AlertDialog.Builder(this).setTitle("支付码测试").setIcon(android.R.drawable.ic_dialog_info).setView(et).
				setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// 按下确定键后的事件
						String code=et.getText().toString();
						if(code.equals("")){
							Toast.makeText(getApplicationContext(), "内容不能为空！"+code, Toast.LENGTH_LONG).show();
						}else {
							Intent intent=new Intent();
							intent.putExtra("posResult",	code);
							// The result must be set before finish() so that the caller's
							// onActivityResult receives the code under "posResult".
							QRCodeActivity.this.setResult(RESULT_OK, intent);
							finish();
						}
					}
				}).setNegativeButton("取消",null).show();

		Log.d("uhf——Start", "");
	}

	/**
	 * Returns null for a null or empty array. Otherwise it returns the first min(size, src.length)
	 * bytes as two lowercase hex digits each; for example {0x0A, (byte) 0xFF} with size 1 gives
	 * "0a".
	 */
	public String bytesToHexString(byte[] src, int size) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length && i < size; i++) {
			// Masking stops sign extension, so (byte) 0xFF becomes 255 and prints as "ff" rather
			// than a negative value.
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// A value below 16 gives a single digit, such as 0x0A giving "a", so a leading zero is
			// added to keep two characters per byte.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Little-endian unsigned 32-bit value from the first four bytes
	public static long byteArrayToInt(byte[] b) {
		long v0 = b[0] & 0xff;
		long v1 = b[1] & 0xff;
		long v2 = b[2] & 0xff;
		long v3 = b[3] & 0xff;
		// The array needs at least four bytes. For example, bytes 01 02 00 00 give 0x0201 = 513,
		// and the final mask keeps the result between 0 and 4294967295.
		return ((v0 << 0) | (v1 << 8) | (v2 << 16) | (v3 << 24)) & 0xffffffffL;
	}

	/**
	 * Produces the same lowercase two-digit pairs as the sized overload, but from nibbles. For
	 * (byte) 0xAB, >>> 4 acts on the sign-extended int, and masking with 0x0F still leaves 0xA for
	 * the high digit.
	 */
	private String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}

		char[] buffer = new char[2];

		for (int i = 0; i < src.length; i++) {
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
			stringBuilder.append(buffer);
		}
		return stringBuilder.toString();
	}




	/**
	 * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
	 */
	public void exitReadCard(View view) {
		finish();
	}



}
