/*
 * Shows a progress dialog that syncs the local database file with a copy in a OneDrive folder, and
 * starts its task as soon as it is built. DoSyncTask downloads the remote copy to a dot-prefixed
 * local file and compares last-modified times. If they are equal nothing changes, and a newer
 * remote copy replaces the local file. An older or missing remote copy is replaced instead: the
 * local file is uploaded under the dot name, checked by MD5 and renamed. The bar's value records
 * the last step reached, and onPostExecute reads it to pick an error text.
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
import tw.alrodor.woofdog.easycashaccount.activities.LoginMsActivity;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.network.microsoft.NetMsOneDrive;

public class SyncMsDialog extends Dialog {
    /**
     * Result of compare, seen from the remote copy: its last-modified time against the local
     * table's.
     */
    private enum CMP_RESULT {
        CMP_EQUAL,
        CMP_REMOTE_IS_OLDER,
        CMP_REMOTE_IS_NEWER
    }

    /**
     * These steps also tell onPostExecute where a failure happened, since it reads the bar's last
     * value. Values and order must match the publishProgress calls, and PROGRESS_DONE is also the
     * max set in onPreExecute.
     */
    private final int
        PROGRESS_CD = 0,
        PROGRESS_GET = 1,
        PROGRESS_RM = 2,
        PROGRESS_RMTMP = 3,
        PROGRESS_PUT = 4,
        PROGRESS_CHECK = 5,
        PROGRESS_RENAME = 6,
        PROGRESS_DONE = 7;

    /**
     * The constructor casts its context to this type, so the dialog needs a DbContentActivity or
     * the constructor throws ClassCastException; it is also used to refresh the view and to start
     * the login screen.
     */
    private DbContentActivity activity;
    private DbTableBase dbTable;
    private ProgressBar progressBar;
    /**
     * Handed to NetMsOneDrive before any call; never null, since the constructor turns null into
     * an empty string.
     */
    private String authCode = "";
    private SharedPreferences pref;

    /**
     * Set on the UI thread by Cancel and read on the task's worker thread, hence volatile. Once
     * set, the task returns OK at its next check, and onPostExecute then leaves the cancel text
     * shown because progress is not PROGRESS_DONE.
     */
    private volatile boolean inCancelling = false;
    private String localFilePath = null;
    /**
     * Local scratch file for downloaded remote copies: the database directory plus a dot before
     * the file name, e.g. ".book.db" for "book.db".
     */
    private String remoteFilePath = null;

    /**
     * Set by needLoginListener when the drive reports a login page; if still null on ERR_LOGIN,
     * onPostExecute shows a login error instead of opening LoginMsActivity.
     */
    private String loginUri = null;

    /**
     * Enabled only when the task has finished; refreshes the activity so a replaced local database
     * is shown, then closes.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.update();
            dismiss();
        }
    };

    /**
     * Does not stop the task at once; the network call in progress runs to its end before the flag
     * is seen.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView textView = (TextView) findViewById(R.id.dSyncText);
            textView.setText(R.string.dSyncCancel);

            inCancelling = true;
        }
    };

    private NetMsOneDrive.INeedLoginListener needLoginListener = new NetMsOneDrive.INeedLoginListener() {
        @Override
        public void onNeedLogin(String uri) {
            loginUri = uri;
        }
    };

    /**
     * Saves a refresh token from the drive, Base64-encoded, under syncMsRefresh, but only while
     * the remember option is on (on by default); onPreExecute decodes the same key.
     */
    private NetMsOneDrive.ITokenGetListener tokenGetListener = new NetMsOneDrive.ITokenGetListener() {
        @Override
        public void onTokenGet(String refreshToken) {
            if (pref.getBoolean("syncMsRem", true)) {
                pref.edit().putString("syncMsRefresh", Base64.encodeBase64String(refreshToken.getBytes())).commit();
            }
        }
    };

    /**
     * Builds the dialog, derives both file paths and launches DoSyncTask at once, so the caller
     * only has to show it; setCancelable(false) keeps Back from closing it mid-sync.
     */
    public SyncMsDialog(Context context, DbTableBase tableBase, String code) {
        super(context);

        setContentView(R.layout.sync_dialog);
        setCancelable(false);
        setTitle(R.string.dDbSyncTitle);

        this.activity = (DbContentActivity)context;
        this.dbTable = tableBase;
        this.localFilePath = DbTableBase.getDatabaseDir() + tableBase.getFileName();
        this.remoteFilePath = DbTableBase.getDatabaseDir() + "." + tableBase.getFileName();
        this.pref = context.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
        this.authCode = code == null ? "" : code;

        // Views must be wired before the task starts, since its callbacks use progressBar and both
        // buttons.
        setupViewComponent();
        DoSyncTask syncTask = new DoSyncTask();
        syncTask.execute();
    }

    private void setupViewComponent() {
        Button okButton = (Button)findViewById(R.id.syncOkButton);
        okButton.setOnClickListener(okListener);
        okButton.setEnabled(false);

        Button cancelButton = (Button)findViewById(R.id.syncCancelButton);
        cancelButton.setOnClickListener(cancelListener);

        progressBar = (ProgressBar)findViewById(R.id.syncProgressBar);
    }

    /**
     * Runs the sync on a worker thread, publishing PROGRESS values and returning a NetMsOneDrive
     * result. The two stream fields are shared with syncDone and onPostExecute, which close
     * whatever is still open.
     */
    private class DoSyncTask extends AsyncTask<Void, Integer, NetMsOneDrive.RESULT> {
        private String dir;
        private FileInputStream localFile = null;
        private FileOutputStream remoteFile = null;
        private String refreshToken = "";

        @Override
        protected void onPreExecute() {
            progressBar.setProgress(0);
            progressBar.setMax(PROGRESS_DONE);

            // The token is kept Base64-encoded; an empty value stays empty and is not decoded.
            refreshToken = pref.getString("syncMsRefresh", "");
            if (refreshToken.length() > 0) {
                refreshToken = new String(Base64.decodeBase64(refreshToken));
            }
            dir = pref.getString("syncMsFileDir", "");
        }

        @Override
        protected NetMsOneDrive.RESULT doInBackground(Void... voids) {
            String dbFileName = dbTable.getFileName();
            NetMsOneDrive drive = new NetMsOneDrive();
            drive.setAuthCode(authCode);
            // The token is set statically, not on the instance drive.
            NetMsOneDrive.setRefreshToken(refreshToken);
            drive.addNeedLoginListener(needLoginListener);
            drive.addTokenGetListener(tokenGetListener);

            publishProgress(PROGRESS_CD);
            NetMsOneDrive.RESULT result = drive.changeDir(dir);
            // A cancel is reported as OK so that onPostExecute shows no error text.
            if (inCancelling)
                return syncDone(NetMsOneDrive.RESULT.OK);
            if (result != NetMsOneDrive.RESULT.OK) {
                return syncDone(result);
            }

            publishProgress(PROGRESS_GET);
            try {
                remoteFile = new FileOutputStream(remoteFilePath);
            } catch (IOException e) {
                return syncDone(NetMsOneDrive.RESULT.ERR_REJECT);
            }
            // Downloads the remote database into the scratch file. A failure other than
            // ERR_NETWORK, for example no remote copy yet, falls through to uploading the local
            // file.
            result = drive.downloadFile(remoteFile, dbFileName);
            if (inCancelling)
                return syncDone(NetMsOneDrive.RESULT.OK);
            if (result == NetMsOneDrive.RESULT.OK) {
                // check modify time
                switch (compare("." + dbFileName)) {
                    // Example: both times 1000 gives CMP_EQUAL, so neither file is copied.
                    case CMP_EQUAL:
                        // do nothing
                        publishProgress(PROGRESS_DONE);
                        return syncDone(NetMsOneDrive.RESULT.OK);
                    // Example: local 1000, remote 2000. The table's name is cleared around the
                    // delete and rename to drop its file handle, as compare does, then restored so
                    // it opens the renamed copy.
                    case CMP_REMOTE_IS_NEWER:
                        File localDB = new File(localFilePath);
                        dbTable.setFileName("");
                        localDB.delete();
                        File remoteDB = new File(remoteFilePath);
                        remoteDB.renameTo(localDB);
                        dbTable.setFileName(dbFileName);

                        publishProgress(PROGRESS_DONE);
                        return syncDone(NetMsOneDrive.RESULT.OK);
                    // Example: local 2000, remote 1000; falls through to upload the local file.
                    case CMP_REMOTE_IS_OLDER:
                        break;
                }
            } else {
                if (result == NetMsOneDrive.RESULT.ERR_NETWORK)
                    return syncDone(result);  // some error in network
            }

            // noErr turns false only when hashing could not run. The loop repeats the whole
            // remove, upload and verify cycle until the digests match or a step fails or is
            // cancelled.
            boolean noErr;
            do {
                // remove exist file first
                publishProgress(PROGRESS_RM);
                // Results other than ERR_NETWORK are ignored, so a remote file that does not exist
                // does not stop the upload.
                result = drive.removeFile(dbFileName);
                if (inCancelling)
                    return syncDone(NetMsOneDrive.RESULT.OK);
                if (result == NetMsOneDrive.RESULT.ERR_NETWORK)
                    return syncDone(result);

                publishProgress(PROGRESS_RMTMP);
                result = drive.removeFile("." + dbFileName);
                if (inCancelling)
                    return syncDone(NetMsOneDrive.RESULT.OK);
                if (result == NetMsOneDrive.RESULT.ERR_NETWORK)
                    return syncDone(result);

                // put database file to remote
                publishProgress(PROGRESS_PUT);
                try {
                    localFile = new FileInputStream(localFilePath);
                } catch (IOException e1) {
                    return syncDone(NetMsOneDrive.RESULT.ERR_REJECT);
                }
                // Uploads under the dot name, so the real remote file changes only through the
                // rename after verification.
                result = drive.uploadFile(localFile, "." + dbFileName);
                if (inCancelling)
                    return syncDone(NetMsOneDrive.RESULT.OK);
                if (result != NetMsOneDrive.RESULT.OK) {
                    return syncDone(result);
                }

                // compare through MD5
                boolean check = true;
                noErr = true;
                publishProgress(PROGRESS_CHECK);
                try {
                    // The first download leaves its stream open when no remote copy was found.
                    remoteFile.close();
                    remoteFile = new FileOutputStream(remoteFilePath);
                } catch (IOException e) {
                    return syncDone(NetMsOneDrive.RESULT.ERR_REJECT);
                }
                // Fetches back what was just uploaded, so its digest can be compared with the
                // local file's.
                result = drive.downloadFile(remoteFile, "." + dbFileName);
                if (inCancelling)
                    return syncDone(NetMsOneDrive.RESULT.OK);
                if (result != NetMsOneDrive.RESULT.OK) {
                    return syncDone(result);
                }

                FileInputStream local = null;
                FileInputStream remote = null;
                try {
                    local = new FileInputStream(localFilePath);
                    remote = new FileInputStream(remoteFilePath);
                    int nRead;
                    byte[] data = new byte[8192];
                    // read returns -1 at the end, which ends each loop; both files are hashed in
                    // full before the digests are compared.
                    MessageDigest localDigest = MessageDigest.getInstance("MD5");
                    while ((nRead = local.read(data)) > 0)
                        localDigest.update(data, 0, nRead);
                    MessageDigest remoteDigest = MessageDigest.getInstance("MD5");
                    while ((nRead = remote.read(data)) > 0)
                        remoteDigest.update(data, 0, nRead);
                    if (!Arrays.equals(localDigest.digest(), remoteDigest.digest()))
                        check = false;
                } catch (NoSuchAlgorithmException e) {
                    noErr = false;
                } catch (IOException e) {
                    noErr = false;
                }
                if (local != null) {
                    try {
                        local.close();
                    } catch (IOException e) {
                    }
                }
                if (remote != null) {
                    try {
                        remote.close();
                    } catch (IOException e) {
                    }
                }
                // remove downloaded DB file
                new File(remoteFilePath).delete();
                // On a mismatch it goes round again, removing both remote files and uploading
                // afresh.
                if (check)
                    break;
            } while (true);
            if (!noErr)
                return syncDone(NetMsOneDrive.RESULT.ERR_REJECT);

            // rename from .filename to filename
            publishProgress(PROGRESS_RENAME);
            // Gives the verified upload the real remote name only after the MD5 check has passed.
            result = drive.renameFile("." + dbFileName, dbFileName);
            if (result != NetMsOneDrive.RESULT.OK)
                return syncDone(result);

            publishProgress(PROGRESS_DONE);
            return syncDone(NetMsOneDrive.RESULT.OK);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        /**
         * Runs on the UI thread. Closes the streams, deletes the scratch file if one was opened,
         * and picks a message from the result and the last progress step. Example: an upload
         * failing with neither a network nor a login error leaves progress at PROGRESS_PUT, giving
         * dSyncErrPut. The RM and RMTMP steps stop only on ERR_NETWORK, handled first, so default
         * covers any other step.
         */
        @Override
        protected void onPostExecute(NetMsOneDrive.RESULT result) {
            if (localFile != null) {
                try {
                    localFile.close();
                } catch (Exception e) {}
            }
            if (remoteFile != null) {
                try {
                    remoteFile.close();
                } catch (Exception e) {}
                // remove remote DB file
                new File(remoteFilePath).delete();
            }

            TextView view = (TextView)findViewById(R.id.dSyncText);
            int progress = progressBar.getProgress();
            if (result == NetMsOneDrive.RESULT.ERR_NETWORK) {
                view.setText(R.string.dSyncErrConn);
            } else if (result == NetMsOneDrive.RESULT.ERR_LOGIN) {
                // With a login URI, hands off to LoginMsActivity and returns early; the dialog is
                // dismissed, so the button changes below are skipped.
                if (loginUri != null) {
                    Intent intent = new Intent();
                    intent.setClass(activity, LoginMsActivity.class);
                    intent.putExtra("uri", loginUri);
                    activity.startActivityForResult(intent, 0);
                    dismiss();
                    return;
                } else
                    view.setText(R.string.dSyncErrLogin);
            } else if (result != NetMsOneDrive.RESULT.OK) {
                switch (progress) {
                case PROGRESS_CD:
                    view.setText(R.string.dSyncErrDir);
                    break;
                case PROGRESS_GET:
                case PROGRESS_CHECK:
                    view.setText(R.string.dSyncErrGet);
                    break;
                case PROGRESS_PUT:
                    view.setText(R.string.dSyncErrPut);
                    break;
                case PROGRESS_RENAME:
                    view.setText(R.string.dSyncErrRen);
                    break;
                default:
                    view.setText(R.string.dSyncErrError);
                    break;
                }
            } else {
                // OK without PROGRESS_DONE means the sync was cancelled, and the cancel text is
                // left as it is.
                if (progress == PROGRESS_DONE)
                    view.setText(R.string.dSyncDone);
            }

            // Only now can the user close the dialog; Cancel is disabled because there is nothing
            // left to stop.
            Button button = (Button)findViewById(R.id.syncOkButton);
            button.setEnabled(true);

            button = (Button)findViewById(R.id.syncCancelButton);
            button.setEnabled(false);
        }

        /**
         * Opens the downloaded copy by its dot name through a new DbTableSQLite to read its
         * last-modified value, then clears the name. A larger remote value means the remote copy
         * is newer.
         */
        private CMP_RESULT compare(String remoteFileName) {
            DbTableSQLite table = new DbTableSQLite();
            table.setFileName(remoteFileName);
            long localModify = dbTable.getLastModified();
            long remoteModify = table.getLastModified();
            // set remote DB filename to "" for cleaning file handler
            table.setFileName("");

            if (localModify == remoteModify)
                return CMP_RESULT.CMP_EQUAL;
            else if (localModify < remoteModify)
                return CMP_RESULT.CMP_REMOTE_IS_NEWER;
            else
                return CMP_RESULT.CMP_REMOTE_IS_OLDER;
        }

        /**
         * Returns from doInBackground go through here, so open streams are closed on the worker
         * thread; the result passes through unchanged. The scratch file is deleted later, in
         * onPostExecute.
         */
        private NetMsOneDrive.RESULT syncDone(NetMsOneDrive.RESULT result) {
            if (localFile != null) {
                try {
                    localFile.close();
                } catch (Exception e) {}
            }
            if (remoteFile != null) {
                try {
                    remoteFile.close();
                } catch (Exception e) {}
            }

            return result;
        }
    }
}
