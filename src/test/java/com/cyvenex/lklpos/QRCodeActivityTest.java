package com.cyvenex.lklpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.cyvenex.lklpos.MainActivityTest.click;
import static com.cyvenex.lklpos.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

	private static QRCodeActivity open(MainActivity main) {
		click(main, "支付码测试");
		return Robolectric.buildActivity(QRCodeActivity.class, shadowOf(main).peekNextStartedActivity()).setup().get();
	}

	private static AlertDialog dialogWith(String code) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("支付码测试", shadowOf(dialog).getTitle());
		((EditText) shadowOf(dialog).getView()).setText(code);
		return dialog;
	}

	@Test
	public void typedCodeIsReturnedToMainActivity() {
		MainActivity main = MainActivityTest.open();
		QRCodeActivity activity = open(main);
		dialogWith("").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		activity = open(main);
		dialogWith("2834567890123").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("2834567890123", result.getStringExtra("posResult"));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("卡号:2834567890123"));
	}

	@Test
	public void cancelLeavesScreenWhoseButtonExits() {
		QRCodeActivity activity = open(MainActivityTest.open());
		AlertDialog dialog = dialogWith("");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		click(activity, "退出");
		assertTrue(activity.isFinishing());
	}
}
