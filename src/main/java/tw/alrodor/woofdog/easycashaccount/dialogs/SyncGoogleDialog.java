/*
 * Syncs a local database file with a copy in a Google Drive folder, using an AsyncTask that the
 * dialog's constructor starts. The task moves into the folder named in preferences and downloads
 * the remote copy to a dot-prefixed path beside the local file. It then compares last-modified
 * values: a newer remote copy replaces the local file, an equal one ends the run, and an older or
 * failed download leads to an upload. The upload goes to a dot-prefixed remote name, is downloaded
 * back, checked by MD5 and then renamed to the real name. Cancel only raises a flag that the task
 * checks between remote calls, and the NetGoogleDrive listeners supply a login URI or a refresh
 * token to keep.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.net.util.Base64;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.DbContentActivity;
import tw.alrodor.woofdog.easycashaccount.activities.LoginGoogleActivity;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.network.google.NetGoogleDrive;
import tw.alrodor.woofdog.easycashaccount.network.google.NetGoogleDrive.INeedLoginListener;
import tw.alrodor.woofdog.easycashaccount.network.google.NetGoogleDrive.ITokenGetListener;
import tw.alrodor.woofdog.easycashaccount.network.google.NetGoogleDrive.RESULT;

public class SyncGoogleDialog extends Dialog {
    private ProgressBar progressBar;
    /**
     * Stage markers, published as progress in the order the sync runs; PROGRESS_DONE is also the
     * bar maximum, so the bar moves from 0 to 7. onPostExecute reads the last published stage to
     * choose an error message.
     */
    private final int PROGRESS_CD = 0;
    private final int PROGRESS_GET = 1;
    private final int PROGRESS_RM = 2;
    private final int PROGRESS_RMTMP = 3;
    private final int PROGRESS_PUT = 4;
    private final int PROGRESS_CHECK = 5;
    private final int PROGRESS_RENAME = 6;
    private final int PROGRESS_DONE = 7;

    /**
     * Enabled only once the task has finished; calls update on the owning activity before closing
     * the dialog.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.update();
            SyncGoogleDialog.this.dismiss();
        }
    };
    /**
     * Does not stop the task at once: the text changes and inCancelling is set, and doInBackground
     * sees the flag only after the current remote call returns.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView text = (TextView) findViewById(R.id.dSyncText);
            text.setText(R.string.dSyncCancel);
            inCancelling = true;
        }
    };
    /**
     * Keeps the URI reported by NetGoogleDrive; if the task later ends with ERR_LOGIN,
     * onPostExecute opens the login screen with it instead of showing an error.
     */
    private INeedLoginListener needLoginListener = new INeedLoginListener() {
        @Override
        public void onNeedLogin(String loginUri) {
            SyncGoogleDialog.this.loginUri = loginUri;
        }
    };
    /**
     * Stores a new refresh token only when "syncGoogleRem" is true or unset, Base64 encoded from
     * the default-charset bytes, which is the form onPreExecute decodes.
     */
    private ITokenGetListener tokenGetListener = new ITokenGetListener() {
        @Override
        public void onTokenGet(String refreshToken) {
            if (pref.getBoolean("syncGoogleRem", true) == true)
                pref.edit()
                        .putString("syncGoogleRefresh",
                                Base64.encodeBase64String(refreshToken.getBytes()))
                        .commit();
        }
    };
    private String authCode = "";
    /**
     * volatile because the cancel button writes it on the UI thread while the task's worker thread
     * reads it.
     */
    private volatile boolean inCancelling = false;
    private DbContentActivity activity;
    private DbTableBase dbTable;
    private SharedPreferences pref;
    private String localFilePath = null;
    private String remoteFilePath = null;
    private String loginUri = null;

    /**
     * The context is cast to DbContentActivity, so it must be one; a null authCode becomes an
     * empty string, and the sync starts as soon as the dialog is built.
     */
    public SyncGoogleDialog(Context context, DbTableBase dbTable,
            String authCode) {
        super(context);
        setContentView(R.layout.sync_dialog);
        setCancelable(false);
        setTitle(R.string.dDbSyncTitle);

        this.activity = (DbContentActivity) context;
        this.dbTable = dbTable;
        // For a file name "a.db", the local path is the database directory plus "a.db", and the
        // temp path for downloads is the same directory plus ".a.db".
        this.localFilePath = DbTableBase.getDatabaseDir()
                + dbTable.getFileName();
        this.remoteFilePath = DbTableBase.getDatabaseDir() + "."
                + dbTable.getFileName();
        this.pref = context.getSharedPreferences("easycashaccount",
                Context.MODE_PRIVATE);
        this.authCode = authCode == null ? "" : authCode;
        setupViewComponent();
        // setupViewComponent must come first, because onPreExecute runs on this thread before the
        // task and uses progressBar.
        new DoSyncTask().execute();
    }

    private void setupViewComponent() {
        Button okButton = (Button) findViewById(R.id.syncOkButton);
        okButton.setOnClickListener(okListener);
        okButton.setEnabled(false);
        Button cancelButton = (Button) findViewById(R.id.syncCancelButton);
        cancelButton.setOnClickListener(cancelListener);
        progressBar = (ProgressBar) findViewById(R.id.syncProgressBar);
    }

    /**
     * Result of compare, seen from the remote copy's side.
     */
    private enum CMP_RESULT {
        CMP_EQUAL, CMP_REMOTE_IS_OLDER, CMP_REMOTE_IS_NEWER
    };

    private class DoSyncTask extends AsyncTask<Void, Integer, RESULT> {
        /**
         * Kept as task fields so that syncDone and onPostExecute can close them on every return
         * path.
         */
        private FileInputStream localFile = null;
        private FileOutputStream remoteFile = null;
        private String refreshToken = "";
        private String dir;

        @Override
        protected void onPreExecute() {
            progressBar.setProgress(0);
            progressBar.setMax(PROGRESS_DONE);
            // The stored token is Base64; an empty value is left empty rather than decoded.
            refreshToken = pref.getString("syncGoogleRefresh", "");
            if (refreshToken.length() > 0)
                refreshToken = new String(Base64.decodeBase64(refreshToken));
            dir = pref.getString("syncGoogleFileDir", "");
        }

        @Override
        protected RESULT doInBackground(Void... params) {
            String filename = dbTable.getFileName();
            NetGoogleDrive google = new NetGoogleDrive();
            google.setAuthCode(authCode);
            // The listeners are registered before the first remote call, so login needs and new
            // tokens from changeDir onward reach the dialog.
            NetGoogleDrive.setRefreshToken(refreshToken);
            google.addNeedLoginListener(needLoginListener);
            google.addTokenGetListener(tokenGetListener);
            publishProgress(PROGRESS_CD);
            RESULT result = google.changeDir(dir);
            // A cancel returns OK, so onPostExecute shows no error and the text keeps the cancel
            // message.
            if (inCancelling) {
                return syncDone(RESULT.OK);
            }
            if (result != RESULT.OK) {
                return syncDone(result);
            }
            publishProgress(PROGRESS_GET);
            try {
                remoteFile = new FileOutputStream(remoteFilePath);
            } catch (IOException e) {
                return syncDone(RESULT.ERR_REJECT);
            }
            // The remote copy is written to the dot path, which compare then opens by the dot file
            // name.
            result = google.downloadFile(remoteFile, filename);
            if (inCancelling) {
                return syncDone(RESULT.OK);
            }
            if (result == RESULT.OK) {
                // With local time 100 and remote time 200, the remote copy is newer: the local
                // file is deleted and the temp file renamed into its place. An older remote copy
                // breaks out to the upload loop below.
                switch (compare("." + filename)) {
                case CMP_REMOTE_IS_OLDER:
                    break;
                case CMP_REMOTE_IS_NEWER:
                    File localDb = new File(localFilePath);
                    // dbTable is pointed at no file while its file is deleted and replaced, then
                    // pointed back at the name.
                    dbTable.setFileName("");
                    localDb.delete();
                    File remoteDb = new File(remoteFilePath);
                    remoteDb.renameTo(localDb);
                    dbTable.setFileName(filename);
                    publishProgress(PROGRESS_DONE);
                    return syncDone(RESULT.OK);
                case CMP_EQUAL:
                default:
                    publishProgress(PROGRESS_DONE);
                    return syncDone(RESULT.OK);
                }
            } else {
                // A download failure other than ERR_NETWORK, such as no remote copy, is taken as a
                // reason to upload.
                if (result == RESULT.ERR_NETWORK) {
                    return syncDone(result);
                }
            }
            // Runs again only when the MD5 check fails; every other outcome returns from inside.
            while (true) {
                publishProgress(PROGRESS_RM);
                // Only ERR_NETWORK stops the run after a removal, so removing a file that does not
                // exist does not block the upload.
                result = google.removeFile(filename);
                if (inCancelling) {
                    return syncDone(RESULT.OK);
                }
                if (result == RESULT.ERR_NETWORK) {
                    return syncDone(result);
                }
                publishProgress(PROGRESS_RMTMP);
                result = google.removeFile("." + filename);
                if (inCancelling) {
                    return syncDone(RESULT.OK);
                }
                if (result == RESULT.ERR_NETWORK) {
                    return syncDone(result);
                }

                publishProgress(PROGRESS_PUT);
                boolean errMd5 = false;
                boolean errFile = false;
                boolean md5Fit = true;
                try {
                    localFile = new FileInputStream(localFilePath);
                } catch (IOException e) {
                    return syncDone(RESULT.ERR_REJECT);
                }
                // Uploads under the dot name; the real name is given only by the rename, after the
                // copy passes the check.
                result = google.uploadFile(localFile, "." + filename);
                if (inCancelling) {
                    return syncDone(RESULT.OK);
                }
                if (result != RESULT.OK) {
                    return syncDone(result);
                }

                publishProgress(PROGRESS_CHECK);
                try {
                    // The first download leaves its stream open when no remote copy was found.
                    remoteFile.close();
                    remoteFile = new FileOutputStream(remoteFilePath);
                } catch (IOException e) {
                    return syncDone(RESULT.ERR_REJECT);
                }
                result = google.downloadFile(remoteFile, "." + filename);
                if (inCancelling) {
                    return syncDone(RESULT.OK);
                }
                if (result != RESULT.OK) {
                    return syncDone(result);
                }
                // Verify the uploaded copy by comparing MD5 digests; retry the upload on mismatch.
                FileInputStream fileLocal = null;
                FileInputStream fileRemote = null;
                try {
                    fileLocal = new FileInputStream(localFilePath);
                    fileRemote = new FileInputStream(remoteFilePath);
                    // Both files are hashed in 8192-byte chunks; read returns -1 at the end, and
                    // the len <= 0 test stops the loop there.
                    byte[] buf = new byte[8192];
                    MessageDigest md5Local = MessageDigest.getInstance("MD5");
                    while (true) {
                        int len = fileLocal.read(buf);
                        if (len <= 0)
                            break;
                        md5Local.update(buf, 0, len);
                    }
                    MessageDigest md5Remote = MessageDigest.getInstance("MD5");
                    while (true) {
                        int len = fileRemote.read(buf);
                        if (len <= 0)
                            break;
                        md5Remote.update(buf, 0, len);
                    }
                    // A mismatch leaves md5Fit false, which sends the loop back to remove and
                    // upload again.
                    if (Arrays.equals(md5Local.digest(), md5Remote.digest()) == false) {
                        md5Fit = false;
                    }
                } catch (NoSuchAlgorithmException e) {
                    errMd5 = true;
                } catch (IOException e) {
                    errFile = true;
                }
                if (fileLocal != null) {
                    try {
                        fileLocal.close();
                    } catch (IOException e) {
                    }
                }
                if (fileRemote != null) {
                    try {
                        fileRemote.close();
                    } catch (IOException e) {
                    }
                }
                // The downloaded copy is deleted whatever the check found, before the outcome is
                // acted on.
                File file = new File(remoteFilePath);
                file.delete();
                // A missing MD5 algorithm or a read error ends the run with ERR_REJECT; only a
                // digest mismatch retries.
                if (errMd5 || errFile) {
                    return syncDone(RESULT.ERR_REJECT);
                } else if (!md5Fit) {
                    continue;
                }

                publishProgress(PROGRESS_RENAME);
                // The rename result is not checked for a cancel, so a cancel pressed here still
                // ends in PROGRESS_DONE.
                result = google.renameFile("." + filename, filename);
                if (result != RESULT.OK) {
                    return syncDone(result);
                }
                publishProgress(PROGRESS_DONE);
                return syncDone(RESULT.OK);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(RESULT result) {
            // Closes both streams again and deletes the temp path whenever a download stream was
            // opened; after a remote-newer swap that path no longer exists.
            if (localFile != null) {
                try {
                    localFile.close();
                } catch (Exception e) {
                }
            }
            if (remoteFile != null) {
                try {
                    remoteFile.close();
                } catch (Exception e) {
                }
                File file = new File(remoteFilePath);
                file.delete();
            }
            TextView text = (TextView) findViewById(R.id.dSyncText);
            // The last stage published says where a failure happened: a failed uploadFile leaves 4
            // and shows dSyncErrPut, while the two removal stages fall to the generic message.
            final int progress = progressBar.getProgress();
            if (result == RESULT.ERR_NETWORK) {
                text.setText(R.string.dSyncErrConn);
            } else if (result == RESULT.ERR_LOGIN) {
                // With a login URI, LoginGoogleActivity is started with request code 0 and the
                // dialog closes without enabling its buttons.
                if (loginUri != null) {
                    Intent intent = new Intent();
                    intent.setClass(activity, LoginGoogleActivity.class);
                    intent.putExtra("uri", loginUri);
                    activity.startActivityForResult(intent, 0);
                    SyncGoogleDialog.this.dismiss();
                    return;
                } else {
                    text.setText(R.string.dSyncErrLogin);
                }
            } else if (result != RESULT.OK) {
                switch (progress) {
                case PROGRESS_CD:
                    text.setText(R.string.dSyncErrDir);
                    break;
                case PROGRESS_GET:
                    text.setText(R.string.dSyncErrGet);
                    break;
                case PROGRESS_PUT:
                    text.setText(R.string.dSyncErrPut);
                    break;
                case PROGRESS_CHECK:
                    text.setText(R.string.dSyncErrGet);
                    break;
                case PROGRESS_RENAME:
                    text.setText(R.string.dSyncErrRen);
                    break;
                default:
                    text.setText(R.string.dSyncErrError);
                    break;
                }
            } else {
                // OK with a stage below PROGRESS_DONE means the run was cancelled, so the cancel
                // message stays.
                if (progress == PROGRESS_DONE)
                    text.setText(R.string.dSyncDone);
            }
            // In every outcome except the login redirect, the user can only close the dialog from
            // here.
            Button bt = (Button) findViewById(R.id.syncOkButton);
            bt.setEnabled(true);
            bt = (Button) findViewById(R.id.syncCancelButton);
            bt.setEnabled(false);
        }

        /**
         * Reads the temp file's last-modified value through a separate DbTableSQLite. Equal values
         * count as equal even if the contents differ.
         */
        private CMP_RESULT compare(String tmpFileName) {
            DbTableSQLite db = new DbTableSQLite();
            db.setFileName(tmpFileName);
            long localModified = dbTable.getLastModified();
            long remoteModified = db.getLastModified();
            // Clears the temp table's file name once its value is read; the caller may then delete
            // or rename that file.
            db.setFileName("");

            if (localModified == remoteModified) {
                return CMP_RESULT.CMP_EQUAL;
            } else if (localModified < remoteModified) {
                return CMP_RESULT.CMP_REMOTE_IS_NEWER;
            } else {
                return CMP_RESULT.CMP_REMOTE_IS_OLDER;
            }
        }

        /**
         * Closes both streams and ignores close errors, then passes the result through unchanged;
         * the fields stay set, so onPostExecute closes them again and deletes the temp file.
         */
        private RESULT syncDone(RESULT result) {
            if (localFile != null) {
                try {
                    localFile.close();
                } catch (Exception e) {
                }
            }
            if (remoteFile != null) {
                try {
                    remoteFile.close();
                } catch (Exception e) {
                }
            }
            return result;
        }
    }
}
