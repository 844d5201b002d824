/*
 * Shows the program name with a version number and closes on OK. The version comes from
 * MainActivity's constants when the context is that activity, and from DbFileActivity's for any
 * other context.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.DbFileActivity;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;

/**
 * Shows the program's name and the version of the UI that opened it.
 */
public class AboutDialog extends Dialog {
	
	public AboutDialog(Context context) {
		super(context);
		setTitle(R.string.mAbout);
		setContentView(R.layout.about_dialog);
		
		String version = (context instanceof MainActivity)
				? MainActivity.VERSION_MAJOR + "." + MainActivity.VERSION_MINOR + "." + MainActivity.VERSION_STABLE
				: DbFileActivity.VERSION_MAJOR + "." + DbFileActivity.VERSION_MINOR + "." + DbFileActivity.VERSION_STABLE;
		((TextView) findViewById(R.id.aboutProgNameTextView)).setText(
				context.getString(R.string.progName) + " " + version);
		findViewById(R.id.aboutOkButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
