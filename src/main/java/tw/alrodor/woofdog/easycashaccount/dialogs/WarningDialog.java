package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import tw.alrodor.woofdog.easycashaccount.R;

/**
 * Shows a title and a message with an OK button. Given a listener, OK runs it and a Cancel button
 * is added, so the message asks.
 */
public class WarningDialog extends AlertDialog {
	
	public WarningDialog(Context context, int titleId, int msgId) {
		this(context, titleId, msgId, null);
	}
	
	public WarningDialog(Context context, int titleId, int msgId,
			DialogInterface.OnClickListener okListener) {
		super(context);
		setTitle(titleId);
		setMessage(context.getString(msgId));
		setButton(BUTTON_POSITIVE, context.getString(R.string.bOk), okListener);
		if (okListener != null)
			setButton(BUTTON_NEGATIVE, context.getString(R.string.bCancel), (OnClickListener) null);
	}
}
