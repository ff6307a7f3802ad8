/*
 * Asks the user to confirm logout and reports a confirm tap to a registered listener before
 * closing. It reuses the update-check layout with the confirm button relabelled. The dialog is
 * built once in the constructor, showDialog fills in the title and content each time, and onClick
 * tells the two buttons apart by view id.
 */
package cn.net.melrevik.portal.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.bfdyx.R;

/**
 * 注销用户的Dialog
 * 
 * A logout confirmation that reuses the update-check layout, with its confirm button
 * relabelled.
 */
public class LogoutDialog implements android.view.View.OnClickListener {

	private Context context;

	private LayoutInflater inflater;

	private View view;

	private Dialog dialog;

	private Button btn_logout;

	private TextView dialog_title, dialog_content;

	private LogoutListener logoutListener;

	public LogoutDialog(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		createDialog();
	}

	private void createDialog() {
		dialog = new Dialog(context, R.style.manhu_system_dialog);
		view = inflater.inflate(R.layout.item_notice_check_update, null);

		dialog_title = view.findViewById(R.id.dialog_title);
		dialog_content = view.findViewById(R.id.dialog_content);
		// The layout's update button serves as the logout button, so onClick still matches it by
		// dialog_update.
		btn_logout = view.findViewById(R.id.dialog_update);
		btn_logout.setText("注销");
		btn_logout.setOnClickListener(this);
		view.findViewById(R.id.dialog_cancel).setOnClickListener(this);

		dialog.setCanceledOnTouchOutside(false);
		// Window features must be requested before setContentView, as Android rejects such
		// requests once content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
	}

	/**
	 * Texts are replaced on every call, so one instance can show different prompts.
	 */
	public void showDialog(String title, String content) {
		if (dialog != null) {
			dialog_title.setText(title);
			dialog_content.setText(content);
			dialog.show();
		}
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 注销
		case R.id.dialog_update:
			// setOnLogoutListener must have been called first, or this throws a
			// NullPointerException; the listener runs before the dialog closes.
			logoutListener.onLogoutEnsure();
			dismissDialog();
			break;
		// 取消
		case R.id.dialog_cancel:
			dismissDialog();
			break;
		}
	}

	/**
	 * 确认注销
	 */
	public interface LogoutListener {
		void onLogoutEnsure();
	}

	/**
	 * 对确定注销添加监听器
	 * 
	 * @param logoutListener
	 */
	public void setOnLogoutListener(LogoutListener logoutListener) {
		this.logoutListener = logoutListener;
	}
}
