/*
 * Obtains a card number and returns it to the calling activity as the extras "posResult",
 * "carduid" and "compid" with RESULT_OK. Launch extras choose the manufacturer and whether the ID
 * is typed in or read over NFC. onResume turns on NFC foreground dispatch so tags reach
 * onNewIntent, which stores the intent in the shared field m_intent. The progress-callback action
 * clears m_intent and then polls it until a tag arrives. Done then reads that tag, for Atech cards
 * through MIFARE Classic sectors, and passes the values to exitCallback.
 */
package com.cyvenex.lklpos;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import bst.ProgressDialogHelper;
import bst.func;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RFCardActivity extends Activity {
	private static final int MSG_READ_ATECH = 6;
	private static final int MSG_READ_UID = 5;
	EditText Emission;
    private EditText etData;
	NfcAdapter nfcAdapter;
    Tag m_tagFromIntent;
    Intent m_intent;
	int tagMode = 0;
	boolean hasAuthen = false;
	int scan_card = -1;
	int SNLen = -1;
	byte blkNo = 8;

    /**
     * Read from the "callback" extra or, failing that, the "return" extra. It becomes "Broadcast"
     * when extras exist but hold neither key, and also when reading the extras throws.
     */
    private	String mReturn="Activity";
	/**
	 * Taken from "facturer" or else "manufacturer". An empty value hides the read-card button. In
	 * readActCard, "Atech" and "Act" select the read path.
	 */
	private	String mManufacturer= "";
    private String mCardNo ="";
    private String mCarduid = "";
    /**
     * Filled from the first two bytes of block 5 of an Atech card and returned as text under
     * "compid".
     */
    private int mCompid = 0;
    /**
     * When true, readIDCard returns the typed number. When false, the input field is hidden and
     * the UID is read over NFC instead.
     */
    private boolean mInputCardID=true;
	byte[] keyBuf = {0, 0, 0, 0, 0, 0};
	byte[] Wbuf = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.rfcardtest);

		super.onCreate(savedInstanceState);
        etData = (EditText) findViewById(R.id.editCardNo);

        etData.setInputType(InputType.TYPE_CLASS_NUMBER);

		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			try {
                mManufacturer = extras.getString("facturer");
				if(mManufacturer == null)
				{
					mManufacturer = extras.getString("manufacturer");
				}
                mReturn = extras.getString("callback");
				if(mReturn == null)
				{
					mReturn = extras.getString("return");
				}
                // Bundle.getBoolean returns false for a missing key, so any launch with extras but
                // without "inputcard" switches to NFC reading.
                mInputCardID = extras.getBoolean("inputcard");
                if(mManufacturer ==null)
                	mManufacturer ="";
                if(mReturn ==null)
                	mReturn = "Broadcast";
			} catch (Exception e) {
                Toast.makeText( getApplicationContext(), "参数异常！"+e.getMessage(), Toast.LENGTH_LONG).show();
                mManufacturer ="";
                mReturn = "Broadcast";
			}
		}
		mContext = this;
        if(!mInputCardID)
			etData.setVisibility(View.INVISIBLE);
		// readActCard needs a manufacturer to pick its read path, so its button is hidden when
		// none was given.
		if(mManufacturer.equals(""))
            findViewById(R.id.buttonReadCard).setVisibility(View.INVISIBLE);
        findViewById(R.id.ButtonReadEnc).setVisibility(View.INVISIBLE);
        findViewById(R.id.buttonReadMrCard).setVisibility(View.INVISIBLE);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		// nfcAdapter stays null after either early return, and onResume and onPause check for null
		// before touching dispatch.
		if (nfcAdapter == null) {
			showMessage("设备不支持NFC！");
			return;
		}
		if (nfcAdapter.isEnabled() == false) {
			showMessage("请在系统设置中先启用NFC功能！");
			return;
		}

	}

	public void showMessage(String mess) {
		Toast.makeText(this, mess, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		// SINGLE_TOP makes the tag intent come back to this same instance through onNewIntent
		// instead of starting a new activity.
		Intent intent = new Intent(this, RFCardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent=PendingIntent.getActivity(
				this,
				0,
				intent,0
		);

		IntentFilter[] filters=new IntentFilter[]{
		};

		if (nfcAdapter != null){
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, null);

		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (nfcAdapter != null){
			// Foreground dispatch has to be switched off before the activity leaves the
			// foreground, to pair with the enable call in onResume.
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}


	@Override
	public void onNewIntent(Intent intent) {
		// The polling loops watch this field and stop waiting as soon as it is non-null.
		m_intent = intent;
		super.onNewIntent(intent);
	}

    /**
     * The action does nothing, so Done returns the current mCardNo, mCarduid and mCompid without
     * reading any card.
     */
    public void readActCardEnc(View view) {
		ProgressDialogHelper.ProgressCallBack progress = new ProgressDialogHelper.ProgressCallBack(){
			public void action() {
			}

			@Override
			public void Done() {
				exitCallback(mCardNo.trim(),mCarduid,String.valueOf(mCompid));
			}
		};
		new ProgressDialogHelper(mContext).showProgressDialog("读卡", "请将卡放在读卡区域...", progress);

    }


	public void readActCard(View view) {
        ProgressDialogHelper.ProgressCallBack progress = new ProgressDialogHelper.ProgressCallBack(){
            public void action() {
                // Clearing the field first means only a tag that arrives after the button press
                // ends the wait.
                m_intent=null;
				// Waits for up to 30 × 500 ms, about 15 seconds, for a tag before Done runs.
				for (int i = 0; i < 30; i++) {
					if(m_intent==null)
					{
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else {
						m_tagFromIntent = m_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
						break;
					}
				}

            }

            @Override
            public void Done() {
                // For Atech, a null UID means the read failed. Done then returns without a result
                // and the activity stays open. Any other manufacturer skips reading and exits with
                // the current values.
                if(mManufacturer.equals("Atech")) {
                    mCarduid = readAtechCard();
                    if(mCarduid==null)
                        return;
                }else if(mManufacturer.equals("Act")) {
					mCardNo = readAct(false,false);
					if(mCardNo==null)
						return;
				}

                exitCallback(mCardNo.trim(),mCarduid,String.valueOf(mCompid));
            }
        };
        new ProgressDialogHelper(mContext).showProgressDialog("读卡", "请将卡放在读卡区域...", progress);

    }

	// Little-endian unsigned 32-bit value from the first four bytes
	public static long byteArrayToInt(byte[] b) {
		long v0 = b[0] & 0xff;
		long v1 = b[1] & 0xff;
		long v2 = b[2] & 0xff;
		long v3 = b[3] & 0xff;
		return ((v0 << 0) | (v1 << 8) | (v2 << 16) | (v3 << 24)) & 0xffffffffL;
	}

	/**
	 * In NFC mode it waits for a tag and turns the tag ID into a ten-digit decimal number.
	 * Otherwise it returns the typed text, with "" for the UID and "0" for the company id.
	 */
	public void readIDCard(View view) {
        if(!mInputCardID)
        {
            ProgressDialogHelper.ProgressCallBack progress = new ProgressDialogHelper.ProgressCallBack(){
                public void action() {
                    m_intent=null;
					for (int i = 0; i < 30; i++) {
                        if(m_intent==null)
                        {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else {
                            byte [] m_byteID = m_intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                            String m_strUID = bytesToHexString(m_byteID);
                            // Takes the first four ID bytes as little-endian. For example, ID
                            // bytes 01 02 00 00 give 513, which is formatted as "0000000513".
                            long id = byteArrayToInt(m_byteID);

					        if (m_strUID.length() != 0) {
						        Log.d("ext", "<UID> : " + m_strUID + "\n");
					        } else {
						        Log.d("ext", " text Error" + "\n");
					        }
                            // The largest unsigned 32-bit value, 4294967295, has ten digits, so
                            // zero-padding to ten always gives exactly ten characters.
                            mCardNo = String.format("%010d", id);
                            break;
                        }
					}

                }

                @Override
                public void Done() {
                    // mCardNo stays empty when no tag arrived during the wait and none was read
                    // before.
                    if(mCardNo.equals("")){
                        showMessage("没有找到IC卡");
                    }else {
                        exitCallback(mCardNo.trim(),"","0");
                    }
                }
            };
            new ProgressDialogHelper(mContext).showProgressDialog("读卡", "请将卡放在读卡区域...", progress);
        }else {
			String cardno = etData.getText().toString();

			if (cardno.equals("")) {
				Toast.makeText(this, "请先输入ID卡号。", Toast.LENGTH_SHORT).show();
				return;
			}
			exitCallback(cardno.trim(),"","0");

        }

	}

	/**
	 * Same nibble-based conversion as the sized hex helper. It also prints each two-character pair
	 * to standard output.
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
			System.out.println(buffer);
			stringBuilder.append(buffer);
		}

		return stringBuilder.toString();
	}

	/**
	 * A size of zero or less returns "". The loop reads exactly size bytes, so size must not
	 * exceed src.length.
	 */
	public static String bytesToHexString(byte[] src, int size) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		if (size <= 0) {
			return "";
		}
		for (int i = 0; i < size; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);

			if(hv.length() < 2){
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}

		return stringBuilder.toString();
	}

	/**
	 * For example, 'c' and 'C' both give 12. Any character outside 0-9, a-f and A-F throws.
	 */
	public static int valueFromHex(char hex) throws Exception {
		if (hex >= '0' && hex <= '9')
			return hex - '0';
		if (hex >= 'a' && hex <= 'f')
			return hex - 'a' + 10;
		if (hex >= 'A' && hex <= 'F')
			return hex - 'A' + 10;

		throw new Exception("failed to convert hex.");
	}

	// Spaces are skipped; every other character pair is one byte
	public static byte[] bytesFromHex(String hs, int length) throws Throwable {


		ByteBuffer buffer = ByteBuffer.allocate(length);

		char[] cs = hs.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] == ' ')
				continue;

			if (i + 1 >= cs.length) {
				throw new Exception("failed to convert hex string.");
			}
			// For example, "3f" gives 3 × 16 + 15 = 63.
			buffer.put((byte) (valueFromHex(cs[i]) * 16 + valueFromHex(cs[i + 1])));
			i++;
		}

		// A buffer from ByteBuffer.allocate is array-backed, so its backing array is returned.
		if (buffer.hasArray()) {
			return buffer.array();
		}
		return null;
	}

	/**
	 * Uses the tag stored by the polling loop. It authenticates block 5's sector with key B from
	 * func.RFCardKey1(), then takes the company id from block 5. Block 6's text, parsed as 16 hex
	 * bytes, goes to func.RFCardKey2 to produce the key for block 8's sector. It returns block 8's
	 * text up to its first zero byte, or null on any failure.
	 */
	public String readAtechCard() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		byte[] nfckey = func.RFCardKey1();

		if (m_tagFromIntent != null) {
			MifareClassic m_mfc = MifareClassic.get(m_tagFromIntent);

			if (m_mfc != null) {
				try {

					// The tag must be connected before authenticating. The finally block closes it
					// on every path, including the successful return.
					m_mfc.connect();

					// With four blocks per sector in the low sectors of a MIFARE Classic card,
					// block 5 lies in sector 1 and block 8 in sector 2.
					boolean authB5 = m_mfc.authenticateSectorWithKeyB(m_mfc.blockToSector(5), nfckey);
					if (authB5) {
						byte[] block5 = m_mfc.readBlock(5);
						if (block5 != null) {
							// Little-endian 16-bit value; for example, bytes 0x34 0x12 give 0x1234
							// = 4660.
							mCompid = (block5[0] & 0xFF) + ((block5[1] & 0xFF) << 8);
						}
						byte[] block6 = m_mfc.readBlock(6);
						String block6Str = "";
						if (block6 != null) {
							block6Str = new String(block6,"UTF-8");
							Log.w("ext", "<DATA> 6 :\n" + block6Str + "\n");
						} else {
							Log.w("ext", "<DATA> 6 Error" + "\n");
						}
						// If block 5's sector fails to authenticate, this step is skipped and
						// block 8's sector is tried with the first key. Block 6 text that is not
						// hex throws and ends the method with null.
						nfckey = func.RFCardKey2(bytesFromHex(block6Str,16));
					} else {
						Log.w("ext", "密码错误" + "\n");
					}

					boolean authB8 = m_mfc.authenticateSectorWithKeyB(m_mfc.blockToSector(8), nfckey);
					if (authB8) {
						byte[] block8 = m_mfc.readBlock(8);
						if (block8 != null) {
							String block8Str = new String(block8);
							Log.w("ext", "<DATA> 8 :\n" + block8Str + "\n");
							int i;
							// i stops at the first zero byte, or at the block length if there is
							// none, so zero padding is left out of the returned text.
							for (i = 0; i < block8.length; i++) {
								if(block8[i]==0){
									break;
								}
							}

							return new String(block8,0,i,"UTF-8").trim();
						} else {
							Log.w("ext", "<DATA> 8 Error" + "\n");
						}
					} else {
						Log.w("ext", "密码错误" + "\n");
					}

				} catch (IOException e) {
					e.printStackTrace();
				}  catch (Throwable throwable) {
					throwable.printStackTrace();
				} finally {
					try {
						m_mfc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.w("ext", "没有卡" + "\n");
			}
		}
		return null;
	}

	public void readMrCard(View view){
	}


	/**
	 * Logs the tag ID as hex. m_intent must be non-null and carry an ID.
	 */
	private void settext(){
		byte [] m_byteID = m_intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);


		String m_strUID = bytesToHexString(m_byteID);

		if (m_strUID.length() != 0) {
			Log.d("ext", "<UID> : " + m_strUID + "\n");
		} else {
			Log.d("ext", " text Error" + "\n");
		}
	}


	/**
	 * NDEF, tech and tag discovery are all handled the same way. Intents with any other action are
	 * ignored.
	 */
	public void processAdapterAction(final Intent intent) {
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			System.out.println("ACTION_NDEF_DISCOVERED");
			processIntent(intent);
			settext();
		}else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			System.out.println("ACTION_TECH_DISCOVERED");
			processIntent(intent);
			settext();
		}else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			System.out.println("ACTION_TAG_DISCOVERED");
			processIntent(intent);
			settext();
		}

	}

	/**
	 * Stores both the intent and its tag, so the polling loops and readAtechCard can use them. The
	 * tag extra must be present before getTechList is called.
	 */
	private void processIntent(Intent intent) {
		System.out.print("processIntent77777777777777777777");
		System.out.print(intent.getAction());
		m_intent=intent;
		m_tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String[] techList = tag.getTechList();

		for (String str : techList)
		{
			System.out.println(str);
		}
	}


	public void exitReadCard(View view) {
        this.finish();
	}

	/**
	 * Every successful exit goes through here. The company id is passed as text, and the caller
	 * reads the three values under these keys.
	 */
	private void exitCallback(String cardNo, String carduid, String compid){
		Intent intent = new Intent();
		intent.putExtra("posResult",	cardNo);
		intent.putExtra("carduid",		carduid);
		intent.putExtra("compid",compid);

		setResult(RESULT_OK, intent);
		finish();
	}


    public String readAct(boolean blnUlCard,boolean blnLongKey) {
		return null;
    }


}
