package com.jalrovan.rvetb.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrovan.rvetb.R;

/**
 * The app's message dialog (layout toast_dialog): a title, a message, an optional custom view and
 * OK/cancel buttons. An empty title or message is hidden. A button added with a null text keeps
 * its default label; with a null listener it just closes the dialog. Listeners get this dialog as
 * their DialogInterface and close it themselves.
 */
public class ToastDialog extends Dialog {
	private TextView mTvTitle;
	private TextView mTvMessage;
	private LinearLayout mContentView;
	private Button mBtnOk;
	private Button mBtnCancel;

	public ToastDialog(Context context) {
		super(context, R.style.loading_dialog_style);
		setContentView(R.layout.toast_dialog);
		mTvTitle = (TextView) findViewById(R.id.title);
		mTvMessage = (TextView) findViewById(R.id.content);
		mContentView = (LinearLayout) findViewById(R.id.content_view);
		mBtnOk = (Button) findViewById(R.id.ok_btn);
		mBtnCancel = (Button) findViewById(R.id.cancel_btn);
	}

	public ToastDialog(Context context, String title, String message) {
		this(context);
		setTitle(title);
		setMessage(message);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	public void setTitle(String title) {
		mTvTitle.setText(title);
		mTvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		setTitle(title == null ? null : title.toString());
	}

	public void setMessage(int messageId) {
		setMessage(getContext().getString(messageId));
	}

	public void setMessage(String message) {
		mTvMessage.setText(message);
		mTvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
	}

	public void addOkBtn(int textId, DialogInterface.OnClickListener listener) {
		addOkBtn(getContext().getString(textId), listener);
	}

	public void addOkBtn(String text, DialogInterface.OnClickListener listener) {
		setButton(mBtnOk, text, listener, DialogInterface.BUTTON_POSITIVE);
	}

	public void addCancelBtn(int textId, DialogInterface.OnClickListener listener) {
		addCancelBtn(getContext().getString(textId), listener);
	}

	public void addCancelBtn(String text, DialogInterface.OnClickListener listener) {
		setButton(mBtnCancel, text, listener, DialogInterface.BUTTON_NEGATIVE);
	}

	/** Shows a custom view (an input, a choice) between the message and the buttons. */
	public void addView(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mContentView.addView(view);
		mContentView.setVisibility(View.VISIBLE);
	}

	private void setButton(Button button, String text,
			final DialogInterface.OnClickListener listener, final int which) {
		if (text != null) {
			button.setText(text);
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(ToastDialog.this, which);
				} else {
					dismiss();
				}
			}
		});
	}
}
