/*
 * Shows a non-cancelable progress dialog that syncs one database file with an FTP server, using a
 * background task started from the constructor. The task logs in, changes directory, downloads the
 * server copy to a dot-prefixed local temp file and compares modification times. A newer server
 * copy replaces the local file and an equal one ends the sync. An older copy, or a rejected
 * download, leads to uploading the local file under a dot-prefixed name, downloading it back to
 * compare MD5 digests, and renaming it into place. The progress bar value records the step
 * reached, which onPostExecute maps to a message, and the cancel button only sets a flag checked
 * after each FTP call.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs;

import android.app.Dialog;
import android.content.Context;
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
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.network.ftp.NetFtp;

public class SyncFtpDialog extends Dialog {

    /**
     * Outcome of compare, judged only by the two last-modified values.
     */
    private enum CMP_RESULT {CMP_EQUAL, CMP_REMOTE_IS_OLDER, CMP_REMOTE_IS_NEWER};

    /**
     * Step numbers, also used as progress bar values; PROGRESS_DONE (8) is set as the bar's
     * maximum.
     */
    private final int PROGRESS_LOGIN = 0;
    private final int PROGRESS_CD = 1;
    private final int PROGRESS_GET = 2;
    private final int PROGRESS_RM = 3;
    private final int PROGRESS_RMTMP = 4;
    private final int PROGRESS_PUT = 5;
    private final int PROGRESS_CHECK = 6;
    private final int PROGRESS_RENAME = 7;
    private final int PROGRESS_DONE = 8;

    /**
     * Set by casting the constructor's Context, so the dialog must be created from a
     * DbContentActivity or the cast throws.
     */
    private DbContentActivity activity;

    /**
     * Enabled only once the task has finished, so update runs after the local file may have been
     * replaced.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.update();
            dismiss();
        }
    };

    /**
     * Cancelling does not interrupt the FTP call in progress; the task sees the flag after that
     * call returns and ends with OK.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView label = (TextView)findViewById(R.id.dSyncText);
            label.setText(R.string.dSyncCancel);

            inCancelling = true;
        }
    };

    private DbTableBase dbTable;
    private ProgressBar progressBar;
    /**
     * Volatile because the UI thread writes it and the background task reads it.
     */
    private volatile boolean inCancelling = false;
    private String localFilePath = null;
    private String remoteFilePath = null;

    public SyncFtpDialog(Context context, DbTableBase dbTable) {
        super(context);

        setContentView(R.layout.sync_dialog);
        setCancelable(false);

        setTitle(R.string.dDbSyncTitle);

        activity = (DbContentActivity)context;

        this.dbTable = dbTable;
        localFilePath = DbTableBase.getDatabaseDir() + dbTable.getFileName();
        // The working copy sits beside the local file with a "." before the file name; downloads
        // are written here.
        remoteFilePath = DbTableBase.getDatabaseDir() + "." + dbTable.getFileName();

        setupViewComponent();

        DoSyncTask task = new DoSyncTask();

        // The task starts at once, so setupViewComponent must have set progressBar before
        // onPreExecute uses it.
        task.execute();
    }

    private void setupViewComponent() {
        Button button = (Button)findViewById(R.id.syncOkButton);
        button.setOnClickListener(okListener);
        button.setEnabled(false);
        button = (Button)findViewById(R.id.syncCancelButton);
        button.setOnClickListener(cancelListener);

        progressBar = (ProgressBar)findViewById(R.id.syncProgressBar);
    }

    private class DoSyncTask extends AsyncTask<Void, Integer, NetFtp.RESULT> {

        NetFtp ftp;
        private String host;
        private int port;
        private String user;
        private String password;
        private String dir;
        /**
         * Kept as fields so syncDone and onPostExecute can close whichever stream is open on any
         * exit path.
         */
        private FileInputStream localFile = null;
        private FileOutputStream remoteFile = null;

        @Override
        protected void onPreExecute() {

            progressBar.setProgress(0);
            progressBar.setMax(PROGRESS_DONE);

            // Read on the UI thread before doInBackground runs; the port defaults to 21 and the
            // stored password is Base64-decoded only when non-empty.
            SharedPreferences pref = activity.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
            host = pref.getString("syncFtpHostName", "");
            port = pref.getInt("syncFtpPort", 21);
            user = pref.getString("syncFtpUserName", "");
            password = pref.getString("syncFtpPassword", "");
            if (password.length() > 0) {
                password = new String(Base64.decodeBase64(password));
            }
            dir = pref.getString("syncFtpFileDir", "");
        }

        @Override
        protected NetFtp.RESULT doInBackground(Void... params) {
            String databaseName = dbTable.getFileName();

            ftp = new NetFtp();

            publishProgress(PROGRESS_LOGIN);
            NetFtp.RESULT result = ftp.login(host, port, user, password);
            // Returning OK on cancel leaves the progress short of PROGRESS_DONE, so onPostExecute
            // shows no message and the cancel text stays.
            if (inCancelling) {
                return syncDone(NetFtp.RESULT.OK);
            }

            if (result != NetFtp.RESULT.OK) {
                return syncDone(result);
            }

            publishProgress(PROGRESS_CD);
            result = ftp.changeDir(dir);
            if (inCancelling) {
                return syncDone(NetFtp.RESULT.OK);
            }
            if (result != NetFtp.RESULT.OK) {
                return syncDone(result);
            }

            publishProgress(PROGRESS_GET);
            try {
                remoteFile = new FileOutputStream(remoteFilePath);
            } catch (IOException e) {
                // Returned as ERR_REJECT while the progress is PROGRESS_GET, so the user sees the
                // download error text.
                return syncDone(NetFtp.RESULT.ERR_REJECT);
            }

            result = ftp.downloadFile(remoteFile, databaseName);
            if (inCancelling) {
                return syncDone(NetFtp.RESULT.OK);
            }

            switch (result) {
            case OK:
                // The downloaded temp copy is opened as a second table only to read its
                // modification time.
                switch (compare("." + databaseName)) {
                // Local data is newer, so break out to the upload loop below.
                case CMP_REMOTE_IS_OLDER:
                    break;
                case CMP_REMOTE_IS_NEWER:
                    File file = new File(localFilePath);
                    // The table's file name is cleared before the local file is deleted and the
                    // temp file renamed over it, then restored.
                    dbTable.setFileName("");
                    file.delete();
                    file = new File(remoteFilePath);
                    file.renameTo(new File(localFilePath));
                    dbTable.setFileName(databaseName);
                    publishProgress(PROGRESS_DONE);
                    return syncDone(NetFtp.RESULT.OK);
                case CMP_EQUAL:
                default:
                    publishProgress(PROGRESS_DONE);
                    return syncDone(NetFtp.RESULT.OK);
                }
                // Reached only from CMP_REMOTE_IS_OLDER; continues to the upload loop.
                break;
            // Only a network error ends the sync here; ERR_REJECT and any other result go on to
            // upload the local file.
            case ERR_NETWORK:
                return syncDone(result);
            case ERR_REJECT:
            default:
            }

            boolean isOk;
            boolean retry;
            // Each pass removes both server files, uploads, downloads back and compares; the whole
            // pass repeats while the digests differ.
            do {
                publishProgress(PROGRESS_RM);
                // Only ERR_NETWORK aborts; any other result of a removal is ignored and the upload
                // goes ahead.
                result = ftp.removeFile(databaseName);
                if (inCancelling) {
                    return syncDone(NetFtp.RESULT.OK);
                }
                if (result == NetFtp.RESULT.ERR_NETWORK) {
                    return syncDone(result);
                }
                publishProgress(PROGRESS_RMTMP);
                result = ftp.removeFile("." + databaseName);
                if (inCancelling) {
                    return syncDone(NetFtp.RESULT.OK);
                }
                if (result == NetFtp.RESULT.ERR_NETWORK) {
                    return syncDone(result);
                }

                // upload temp database file
                publishProgress(PROGRESS_PUT);
                try {
                    localFile = new FileInputStream(localFilePath);
                } catch (IOException e) {
                    return syncDone(NetFtp.RESULT.ERR_REJECT);
                }
                result = ftp.uploadFile(localFile, "." + databaseName);
                if (inCancelling) {
                    return syncDone(NetFtp.RESULT.OK);
                }
                if (result != NetFtp.RESULT.OK) {
                    return syncDone(result);
                }

                // download again to compare data with local
                publishProgress(PROGRESS_CHECK);
                try {
                    // Reopening truncates the temp file, so the check compares only the freshly
                    // downloaded bytes.
                    remoteFile = new FileOutputStream(remoteFilePath);
                } catch (IOException e) {
                    return syncDone(NetFtp.RESULT.ERR_REJECT);
                }
                result = ftp.downloadFile(remoteFile, "." + databaseName);  // download temp database file
                if (inCancelling) {
                    return syncDone(NetFtp.RESULT.OK);
                }
                if (result != NetFtp.RESULT.OK) {
                    return syncDone(result);
                }

                // retry the upload when the digests differ, give up on read errors
                isOk = true;
                retry = false;
                FileInputStream local = null;
                FileInputStream remote = null;
                int numRead;
                byte[] b = new byte[8192];
                try {
                    local = new FileInputStream(localFilePath);
                    remote = new FileInputStream(remoteFilePath);
                    MessageDigest mdLocal = MessageDigest.getInstance("MD5");

                    // read returns -1 at end of file, which stops the loop.
                    while ((numRead = local.read(b)) > 0) {
                        mdLocal.update(b, 0, numRead);
                    }
                    MessageDigest mdRemote = MessageDigest.getInstance("MD5");
                    while ((numRead = remote.read(b)) > 0) {
                        mdRemote.update(b, 0, numRead);
                    }

                    byte[] localDigest = mdLocal.digest();
                    byte[] remoteDigest = mdRemote.digest();

                    // Equal digests leave retry false and the loop exits; any difference forces
                    // another full pass.
                    if (!Arrays.equals(localDigest, remoteDigest)) {
                        retry = true;
                    }
                } catch (NoSuchAlgorithmException e) {
                    isOk = false;
                } catch (IOException e) {
                    isOk = false;
                }
                finally {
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
                    // The temp copy is deleted at the end of every pass; the next pass or
                    // onPostExecute does not need it.
                    File f = new File(remoteFilePath);
                    f.delete();
                }

            } while (retry);

            if (!isOk) {
                return syncDone(NetFtp.RESULT.ERR_REJECT);
            }

            // rename  .xxx.db ==> xxx.db
            publishProgress(PROGRESS_RENAME);
            // The uploaded copy takes the real name only after the digests matched; no cancel
            // check follows, so a late cancel still completes.
            result = ftp.renameFile("." + databaseName, databaseName);
            if (result != NetFtp.RESULT.OK) {
                return syncDone(result);
            }

            publishProgress(PROGRESS_DONE);

            return syncDone(NetFtp.RESULT.OK);
        }

        @Override
        protected void onProgressUpdate(Integer... value) {
            // The bar keeps the last step published, which onPostExecute reads as the step where
            // the task stopped.
            progressBar.setProgress(value[0]);
        }

        @Override
        protected void onPostExecute(NetFtp.RESULT result) {

            // syncDone has already closed these streams; this also deletes the temp file when a
            // download stream was opened.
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

            TextView label = (TextView)findViewById(R.id.dSyncText);

            // For example, a failed login returns with progress 0, giving the user/password
            // message; PROGRESS_RM and PROGRESS_RMTMP only end with OK or ERR_NETWORK, so they
            // need no case.
            int progress = progressBar.getProgress();
            if (result == NetFtp.RESULT.ERR_NETWORK) {
                label.setText(R.string.dSyncErrConn);
            } else if (result != NetFtp.RESULT.OK) {
                switch (progress) {
                case PROGRESS_LOGIN:
                    label.setText(R.string.dSyncErrUserPass);
                    break;
                case PROGRESS_CD:
                    label.setText(R.string.dSyncErrDir);
                    break;
                case PROGRESS_GET:
                    label.setText(R.string.dSyncErrGet);
                    break;
                case PROGRESS_PUT:
                    label.setText(R.string.dSyncErrPut);
                    break;
                case PROGRESS_CHECK:
                    label.setText(R.string.dSyncErrGet);
                    break;
                case PROGRESS_RENAME:
                    label.setText(R.string.dSyncErrRen);
                    break;
                default:
                    label.setText(R.string.dSyncErrError);
                    break;
                }
            } else if (progress == PROGRESS_DONE){
                label.setText(R.string.dSyncDone);
            }

            // Once the task ends, only the OK button can close the dialog.
            Button button = (Button)findViewById(R.id.syncOkButton);
            button.setEnabled(true);

            button = (Button)findViewById(R.id.syncCancelButton);
            button.setEnabled(false);
        }

        /*
          return CMP_REMOTE_IS_NEWER (CMP_RESULT) if remote file is newer, and vice versa
         */
        private CMP_RESULT compare(String remoteDb) {
            // For example, a local time of 1000 and a temp-copy time of 2000 give
            // CMP_REMOTE_IS_NEWER; equal times give CMP_EQUAL.
            DbTableSQLite db = new DbTableSQLite();
            db.setFileName(remoteDb);
            
            long srcTime = dbTable.getLastModified();
            long destTime = db.getLastModified();
            
            // Cleared after reading so this temporary table no longer refers to the downloaded
            // file.
            db.setFileName("");
            
            if (srcTime == destTime) {
                return CMP_RESULT.CMP_EQUAL;
            } else if (srcTime < destTime) {
                return CMP_RESULT.CMP_REMOTE_IS_NEWER;
            } else {
                return CMP_RESULT.CMP_REMOTE_IS_OLDER;
            }
        }

        /**
         * Every return of doInBackground goes through here, so the connection is dropped and open
         * streams closed on each path; the result is passed back unchanged.
         */
        private NetFtp.RESULT syncDone(NetFtp.RESULT result) {
            ftp.disconnect();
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
