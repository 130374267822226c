package com.cyvenex.lklpos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import bst.ProgressDialogHelper;

import static com.cyvenex.lklpos.MainActivityTest.click;
import static com.cyvenex.lklpos.MainActivityTest.idle;
import static com.cyvenex.lklpos.MainActivityTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RFCardActivityTest {

	/** Opens the card screen as MainActivity's card button does. */
	private static ActivityController<RFCardActivity> fromMainActivity(MainActivity main) {
		click(main, "刷卡测试");
		return Robolectric.buildActivity(RFCardActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void typedIdCardIsReturned() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RFCardActivity.class)
				.putExtra("manufacturer", "Atech").putExtra("inputcard", true).putExtra("return", "Activity");
		RFCardActivity activity = Robolectric.buildActivity(RFCardActivity.class, intent).setup().get();
		click(activity, "读ID卡");
		assertEquals("请先输入ID卡号。", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		((EditText) activity.findViewById(R.id.editCardNo)).setText(" 8800123 ");
		click(activity, "读ID卡");
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("8800123", result.getStringExtra("posResult"));
		assertEquals("", result.getStringExtra("carduid"));
		assertEquals("0", result.getStringExtra("compid"));
	}

	@Test
	public void nfcIdCardIsReturnedToMainActivity() throws Exception {
		MainActivity main = MainActivityTest.open();
		ActivityController<RFCardActivity> controller = fromMainActivity(main);
		RFCardActivity activity = controller.get();
		click(activity, "读ID卡");
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_ID, new byte[] { 1, 2, 0, 0, 9 }));
		waitUntil(activity::isFinishing);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("0000000513", result.getStringExtra("posResult"));
		shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_OK, result);
		assertEquals("卡号:0000000513  C:0 N:", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void atechCardWithoutKeyEndsWithoutResult() throws Exception {
		ActivityController<RFCardActivity> controller = fromMainActivity(MainActivityTest.open());
		RFCardActivity activity = controller.get();
		click(activity, "读卡");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		byte[] id = { 4, 3, 2, 1 };
		Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 1L);
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_ID, id).putExtra(NfcAdapter.EXTRA_TAG, tag));
		waitUntil(() -> !progress.isShowing());
		assertFalse(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void overlappingProgressDialogsEachCloseAndReportOnce() throws Exception {
		RFCardActivity activity = fromMainActivity(MainActivityTest.open()).get();
		ProgressDialogHelper helper = new ProgressDialogHelper(activity);
		CountDownLatch release = new CountDownLatch(1);
		int[] done = new int[2];
		for (int i = 0; i < 2; i++) {
			int call = i;
			helper.showProgressDialog("读卡", "请将卡放在读卡区域...", new ProgressDialogHelper.ProgressCallBack() {
				public void action() {
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				}

				public void Done() {
					done[call]++;
				}
			});
		}
		idle();
		release.countDown();
		waitUntil(() -> done[0] + done[1] == 2);
		assertArrayEquals(new int[] { 1, 1 }, done);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	@Test
	public void exitButtonCloses() {
		RFCardActivity activity = fromMainActivity(MainActivityTest.open()).get();
		click(activity, "退出");
		assertTrue(activity.isFinishing());
	}
}
