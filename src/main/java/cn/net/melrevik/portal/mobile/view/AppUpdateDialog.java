/*
 * Shows an update prompt and reports a tap on its update button to a registered listener before
 * closing. The dialog and its views are built once in the constructor and reused. showDialog fills
 * in the title and content on every call, and onClick tells the two buttons apart by view id.
 */
package cn.net.melrevik.portal.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.bfdyx.R;

/**
 * 程序更新的Dialog
 * 
 * A no-title dialog with a title, a content text and update/cancel buttons. Touching outside
 * does not close it.
 */
public class AppUpdateDialog implements
		android.view.View.OnClickListener {
	
	private Context context;
	
	private LayoutInflater inflater;
	
	private View view;
	
	private Dialog dialog;
	
	private TextView dialog_title, dialog_content;
	
	private AppUpdateListener appUpdateListener;

	public AppUpdateDialog(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		createDialog();
	}

	private void createDialog() {
		dialog = new Dialog(context, R.style.manhu_system_dialog);
		view = inflater.inflate(R.layout.item_notice_check_update, null);
		
		dialog_title = view.findViewById(R.id.dialog_title);
		dialog_content = view.findViewById(R.id.dialog_content);
		
		view.findViewById(R.id.dialog_update).setOnClickListener(this);
		view.findViewById(R.id.dialog_cancel).setOnClickListener(this);
		
		dialog.setCanceledOnTouchOutside(false);
		// Window features must be requested before setContentView, as Android rejects such
		// requests once content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
	}

	/**
	 * Texts are replaced on every call, so one instance can show different messages.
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
		//确定更新
		case R.id.dialog_update:
			// setOnAppUpdateListener must have been called first, or this throws a
			// NullPointerException; the listener runs before the dialog closes.
			appUpdateListener.onUpdateEnsure();
			dismissDialog();
			break;
		//取消更新
		case R.id.dialog_cancel:
			dismissDialog();
			break;
		}
	}

	/**
	 * 确认更新
	 */
	public interface AppUpdateListener {
		void onUpdateEnsure();
	}
	
	/**
	 * 对确定更新添加监听器
	 * 
	 * @param appUpdateListener
	 */
	public void setOnAppUpdateListener(AppUpdateListener appUpdateListener) {
		this.appUpdateListener = appUpdateListener;
	}
}
