/*
 * Loading dialog that swaps the standard progress layout for a custom view showing one message and
 * can't be closed by touching outside it.
 */
package cn.net.melrevik.portal.mobile.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.bfdyx.R;

public class CustomLoadingDialog extends ProgressDialog {

	private Context mContext;
	private String msg;
	private TextView content;

	public CustomLoadingDialog(Context context, String msg) {
		super(context, R.style.Theme_dialog);
		this.mContext = context;
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.item_loading_dialog, null);
		content = view.findViewById(R.id.content);
		// The constructor's message is applied here because the TextView only exists once onCreate
		// has run.
		content.setText(this.msg);
		this.setCanceledOnTouchOutside(false);
		this.setContentView(view);
	}

	@Override
	public void setMessage(CharSequence c) {
		// content is null until onCreate, so this works only after the dialog has been shown at
		// least once.
		content.setText(c);
	}
}
