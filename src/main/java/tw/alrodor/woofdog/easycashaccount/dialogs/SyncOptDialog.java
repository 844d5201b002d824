/*
 * Lets the user pick a sync method (none, FTP, Google Drive or OneDrive) and edit its settings,
 * all kept in the easycashaccount shared preferences. setupViewComponent fills the views from
 * stored values when the dialog is built. OK checks the FTP host and port only when FTP is chosen,
 * then writes every field back in one commit. The password and refresh tokens are stored
 * Base64-encoded and decoded when read.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.apache.commons.net.util.Base64;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.network.google.NetGoogleDrive;
import tw.alrodor.woofdog.easycashaccount.network.microsoft.NetMsOneDrive;

public class SyncOptDialog extends Dialog {
    /**
     * Values stored under syncType; setupViewComponent maps any other stored value to the None
     * button.
     */
    public static final int SYNC_NONE = 0;
    public static final int SYNC_FTP = 1;
    public static final int SYNC_GOOGLE = 2;
    public static final int SYNC_MS = 3;

    /**
     * Reads the checked radio button in the order FTP, Google, Microsoft; if none of these is
     * checked, the type stays SYNC_NONE.
     */
    private View.OnClickListener okListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            int syncType = SYNC_NONE;
            RadioButton button = (RadioButton)findViewById(R.id.syncUseFtpButton);
            if (button.isChecked())
                syncType = SYNC_FTP;
            else {
                button = (RadioButton)findViewById(R.id.syncUseGoogleButton);
                if (button.isChecked())
                    syncType = SYNC_GOOGLE;
                else {
                    button = (RadioButton)findViewById(R.id.syncUseMsButton);
                    if (button.isChecked())
                        syncType = SYNC_MS;
                }
            }

            EditText edit = (EditText)findViewById(R.id.syncFtpHostEditText);
            String ftpHost = edit.getText().toString();
            // An empty host blocks saving only for FTP; for other types it is saved as typed.
            if (ftpHost.length() <= 0 && syncType == SYNC_FTP) {
                WarningDialog dialog = new WarningDialog(getContext(), R.string.errWarn, R.string.dSyncErrFtpHost);
                dialog.show();
                return;
            }

            edit = (EditText)findViewById(R.id.syncFtpPortEditText);
            int ftpPort;
            try {
                ftpPort = Integer.parseInt(edit.getText().toString());
            } catch (NumberFormatException e) {
                // not a number, treated as an invalid port
                ftpPort = -1;
            }
            // Valid ports are 1 to 65535. Text like "abc" becomes -1 and is rejected for FTP, but
            // for other types -1 is saved, and setupViewComponent later shows "-1".
            if ((ftpPort <= 0 || ftpPort > 65535) && syncType == SYNC_FTP) {
                WarningDialog dialog = new WarningDialog(getContext(), R.string.errWarn, R.string.dSyncErrFtpPort);
                dialog.show();
                return;
            }

            SharedPreferences pref = getContext().getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);

            edit = (EditText)findViewById(R.id.syncFtpUserEditText);
            String ftpUser = edit.getText().toString();

            edit = (EditText)findViewById(R.id.syncFtpPassEditText);
            String ftpPass = edit.getText().toString();
            // Encoded here and decoded in setupViewComponent when the password field is filled.
            ftpPass = Base64.encodeBase64String(ftpPass.getBytes());

            edit = (EditText)findViewById(R.id.syncFtpDirEditText);
            String ftpDir = edit.getText().toString();

            CheckBox checkBox = (CheckBox)findViewById(R.id.syncGoogleLoginRemCheckBox);
            boolean gRem = checkBox.isChecked();
            // Prefers the token NetGoogleDrive holds in memory, falling back to the stored one,
            // decoded. If remember is unchecked, an empty token is saved and the stored one is
            // dropped; if checked, the token found is re-encoded.
            String gToken = NetGoogleDrive.getRefreshToken();
            if (gToken.length() == 0) {
                gToken = new String(Base64.decodeBase64(pref.getString("syncGoogleRefresh", "")));
            }
            if (gRem)
                gToken = Base64.encodeBase64String(gToken.getBytes());
            else
                gToken = "";

            edit = (EditText)findViewById(R.id.syncGoogleDirEditText);
            String gDir = edit.getText().toString();

            checkBox = (CheckBox)findViewById(R.id.syncMsLoginRemCheckBox);
            boolean mRem = checkBox.isChecked();
            // Same rule as for the Google token, using NetMsOneDrive and the syncMsRefresh key
            // that SyncMsDialog also writes.
            String mToken = NetMsOneDrive.getRefreshToken();
            if (mToken.length() == 0) {
                mToken = new String(Base64.decodeBase64(pref.getString("syncMsRefresh", "")));
            }
            if (mRem)
                mToken = Base64.encodeBase64String(mToken.getBytes());
            else
                mToken = "";

            edit = (EditText)findViewById(R.id.syncMsDirEditText);
            String mDir = edit.getText().toString();

            // One commit writes every key, including the fields of methods not chosen, so each
            // method's settings survive switching between them.
            pref.edit()
                .putInt("syncType", syncType)
                .putString("syncFtpHostName", ftpHost)
                .putInt("syncFtpPort", ftpPort)
                .putString("syncFtpUserName", ftpUser)
                .putString("syncFtpPassword", ftpPass)
                .putString("syncFtpFileDir", ftpDir)
                .putBoolean("syncGoogleRem", gRem)
                .putString("syncGoogleRefresh", gToken)
                .putString("syncGoogleFileDir", gDir)
                .putBoolean("syncMsRem", mRem)
                .putString("syncMsRefresh", mToken)
                .putString("syncMsFileDir", mDir)
                .commit();

            dismiss();
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * The content view must be set before setupViewComponent, whose findViewById calls look up
     * views in that layout.
     */
    public SyncOptDialog(Context context) {
        super(context);

        setTitle(R.string.dSyncTitle);
        setContentView(R.layout.sync_opt_dialog);
        setupViewComponent();
    }

    private void setupViewComponent() {
        SharedPreferences pref = getContext().getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);

        int syncType = pref.getInt("syncType", SYNC_NONE);
        RadioButton button;
        if (syncType == SYNC_FTP) {
            button = (RadioButton)findViewById(R.id.syncUseFtpButton);
        } else if (syncType == SYNC_GOOGLE) {
            button = (RadioButton)findViewById(R.id.syncUseGoogleButton);
        } else if (syncType == SYNC_MS) {
            button = (RadioButton)findViewById(R.id.syncUseMsButton);
        } else {
            button = (RadioButton)findViewById(R.id.syncUseNoneButton);
        }
        button.setChecked(true);

        EditText editText = (EditText)findViewById(R.id.syncFtpHostEditText);
        editText.setText(pref.getString("syncFtpHostName", ""));

        editText = (EditText)findViewById(R.id.syncFtpPortEditText);
        // Port 21, the standard FTP control port, is shown when none has been saved.
        editText.setText(String.valueOf(pref.getInt("syncFtpPort", 21)));

        editText = (EditText)findViewById(R.id.syncFtpUserEditText);
        editText.setText(pref.getString("syncFtpUserName", ""));

        editText = (EditText)findViewById(R.id.syncFtpPassEditText);
        String pass = pref.getString("syncFtpPassword", "");
        editText.setText(new String(Base64.decodeBase64(pass)));

        editText = (EditText)findViewById(R.id.syncFtpDirEditText);
        editText.setText(pref.getString("syncFtpFileDir", ""));

        CheckBox checkBox = (CheckBox)findViewById(R.id.syncGoogleLoginRemCheckBox);
        // Remember boxes default to checked, the same default SyncMsDialog uses when reading
        // syncMsRem.
        checkBox.setChecked(pref.getBoolean("syncGoogleRem", true));

        editText = (EditText)findViewById(R.id.syncGoogleDirEditText);
        editText.setText(pref.getString("syncGoogleFileDir", ""));

        checkBox = (CheckBox)findViewById(R.id.syncMsLoginRemCheckBox);
        checkBox.setChecked(pref.getBoolean("syncMsRem", true));

        editText = (EditText)findViewById(R.id.syncMsDirEditText);
        editText.setText(pref.getString("syncMsFileDir", ""));

        Button okButton = (Button)findViewById(R.id.syncOkButton);
        okButton.setOnClickListener(okListener);

        Button cancelButton = (Button)findViewById(R.id.syncCancelButton);
        cancelButton.setOnClickListener(cancelListener);
    }
}
