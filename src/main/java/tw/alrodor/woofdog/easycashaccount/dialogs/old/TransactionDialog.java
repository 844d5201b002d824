package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.content.Context;

import tw.alrodor.woofdog.easycashaccount.adapters.old.TransListAdapter;

/**
 * The old UI's name for the transaction dialog of the new one.
 */
public class TransactionDialog extends tw.alrodor.woofdog.easycashaccount.dialogs.TransactionDialog {
	
	public TransactionDialog(Context context, TYPE type, TransListAdapter transListAdapter, long transNo) {
		super(context, type, transListAdapter, transNo);
	}
}
