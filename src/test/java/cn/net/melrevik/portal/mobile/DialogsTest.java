/*
 * Exercises three dialog classes under Robolectric. Each test shows a dialog, reads its views by
 * id through text, clicks buttons, and then checks whether the dialog is still showing and how
 * many times a listener ran. The listeners count into ensured, which starts at zero in every test
 * because JUnit builds a new test object for each method.
 */
package cn.net.melrevik.portal.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.net.melrevik.portal.mobile.bfdyx.R;
import cn.net.melrevik.portal.mobile.view.AppUpdateDialog;
import cn.net.melrevik.portal.mobile.view.CustomLoadingDialog;
import cn.net.melrevik.portal.mobile.view.LogoutDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * Counts listener runs across the clicks of one test.
	 */
	private final int[] ensured = new int[1];

	/**
	 * Throws ClassCastException if the view with that id is not a TextView, and
	 * NullPointerException if the dialog has no such view.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void appUpdateDialogShowsTextAndRunsListenerOnlyOnUpdate() {
		AppUpdateDialog update = new AppUpdateDialog(activity);
		update.setOnAppUpdateListener(() -> ensured[0]++);
		update.showDialog("新版本", "修复问题");
		// getLatestDialog returns the dialog shown last, so it must be read right after
		// showDialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("新版本", text(dialog, R.id.dialog_title));
		assertEquals("修复问题", text(dialog, R.id.dialog_content));

		dialog.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancel dismisses the dialog but leaves the counter at 0, so only the update button runs
		// the listener.
		assertEquals(0, ensured[0]);

		// After the second showDialog, the click goes to the dialog object found earlier, not to a
		// freshly fetched one.
		update.showDialog("新版本", "修复问题");
		dialog.findViewById(R.id.dialog_update).performClick();
		assertEquals(1, ensured[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void logoutDialogConfirmReadsLogoutAndRunsListener() {
		LogoutDialog logout = new LogoutDialog(activity);
		logout.setOnLogoutListener(() -> ensured[0]++);
		logout.showDialog("注销", "确定注销吗？");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The confirm button shares the id dialog_update with the update dialog and shows the
		// first argument of showDialog.
		assertEquals("注销", text(dialog, R.id.dialog_update));

		dialog.findViewById(R.id.dialog_update).performClick();
		assertEquals(1, ensured[0]);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void loadingDialogShowsItsMessageAndSetMessageChangesIt() {
		CustomLoadingDialog loading = new CustomLoadingDialog(activity, "加载中");
		loading.show();
		assertTrue(loading.isShowing());
		// CustomLoadingDialog is itself a Dialog, so text reads from it directly without
		// getLatestDialog.
		assertEquals("加载中", text(loading, R.id.content));
		loading.setMessage("请稍候");
		assertEquals("请稍候", text(loading, R.id.content));
	}
}
