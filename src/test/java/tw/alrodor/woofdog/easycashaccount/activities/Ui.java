package tw.alrodor.woofdog.easycashaccount.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The steps a user takes on the screens: menus, long presses, typing and buttons.
 */
class Ui {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Chooses the options menu item titled titleId. */
	static void option(Activity activity, int titleId) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId)))
				shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
		}
		idle();
	}
	
	/** Long-presses a row and chooses the context menu's item at index. */
	static void context(ListView list, int row, int index) {
		idle();
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}
	
	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
	
	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}
	
	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}
	
	/** The message of the warning showing now, or null; the warning is answered with OK. */
	static String warning() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert == null || !alert.isShowing())
			return null;
		String message = shadowOf(alert).getMessage().toString();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}
}
