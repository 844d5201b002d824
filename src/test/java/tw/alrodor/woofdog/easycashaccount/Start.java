/*
 * Builds DbFileActivity under the project's Robolectric runner and prints its title, then the
 * visible text of its window. If a dialog is open on top, its text is printed too. The print
 * method walks the view tree depth-first and prints every visible TextView that has text. List
 * rows are produced from the list's adapter rather than read from the laid-out children.
 */
package tw.alrodor.woofdog.easycashaccount;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tw.alrodor.woofdog.easycashaccount.activities.DbFileActivity;

/**
 * Starts the program as its launcher does: DbFileActivity in Robolectric, its host here. It prints
 * what the screen shows. Not one of the tests: `mvn -q test -Dtest=Start` runs it.
 */
@RunWith(AppRunner.class)
public class Start {
	
	@Test
	public void start() {
		// setup() takes the activity through its start-up callbacks up to visible, so anything it
		// shows on first launch is already open.
		Activity activity = Robolectric.buildActivity(DbFileActivity.class).setup().get();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		// The latest dialog may be null, or one that is already dismissed, hence both checks.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "  ");
		}
	}
	
	private static void print(View view, String indent) {
		// Returning here also skips the whole subtree of a hidden view.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Buttons and edit fields are TextViews too, so their text is printed as well. Views with
		// empty text are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// Each row gets a fresh view from getView with no recycled view, two spaces deeper.
			// The else branch keeps the list's own children from being printed a second time.
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list), indent + "  ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
