/*
 * Syncs the local database file with a copy on Google Drive from a dialog that starts a background
 * task as soon as it is built. The task changes to the configured directory and downloads the
 * remote file beside the local one under a dot-prefixed name. If the download succeeds,
 * modification times decide whether to adopt it or stop. Otherwise the local file is uploaded
 * under the dot name, downloaded again and MD5-checked until the copies match, then renamed into
 * place. Each step index is published to the progress bar, and onPostExecute reads that value back
 * to choose the error message.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs.old;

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
import tw.alrodor.woofdog.easycashaccount.activities.LoginGoogleActivity;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.network.google.NetGoogleDrive;
import tw.alrodor.woofdog.easycashaccount.network.google.NetGoogleDrive.RESULT;

/*
 * Sync the database with Google Drive
 * 
 * change to the sync directory
 * download <name>; if the remote copy is newer, replace the local file with it
 * otherwise:
 * remove <name>
 * remove .<name>
 * upload the local file to .<name>
 * download .<name> again and compare its md5 with the local file, retry on mismatch
 * rename .<name> to <name>
 */

@SuppressWarnings("deprecation")
public class SyncGoogleDialog extends Dialog {
    /**
     * Step indices double as progress bar values, with PROGRESS_DONE also used as the bar maximum;
     * onPostExecute switches on the last value reached, so these numbers must stay distinct and in
     * step order.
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
     * Result of comparing the local and downloaded copies by last-modified time.
     */
    private enum CMP_RESULT {CMP_EQUAL,
                             CMP_REMOTE_IS_OLDER,
                             CMP_REMOTE_IS_NEWER};
    
    /**
     * The constructor casts the context to MainActivity, so any other context throws
     * ClassCastException.
     */
    private MainActivity activity;
    private ProgressBar progressBar;
    private DbTableBase dbTable;
    private SharedPreferences pref;
    private String localFilePath;
    /**
     * Despite its name this is a local path: the database directory plus a dot-prefixed file name,
     * used as the target of both the first download and the verification download.
     */
    private String remoteFilePath;
    private String authCode = "";
    /**
     * Set from the driver's need-login callback during the background work and read in
     * onPostExecute; it stays null when the driver never asks for a login.
     */
    private String loginUri;
    /**
     * Volatile because the cancel button writes it on the UI thread while the background task
     * reads it between driver calls.
     */
    private volatile boolean inCancelling = false;
    
    /**
     * This button is disabled in setupViewComponent and enabled only in onPostExecute, so the
     * activity is refreshed and the dialog closed only after the task has finished.
     */
    private View.OnClickListener okListener = 
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.updateAll();
                dismiss();
            }
    };    

    private View.OnClickListener cancelListener = 
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) findViewById(R.id.dSyncText)).setText(R.string.dSyncCancel);
                // The task sees this only after its current driver call returns, so a request
                // already in flight still completes.
                inCancelling = true;
            }
    };
    
    // handler for getting uri 
    private NetGoogleDrive.INeedLoginListener needLoginListener = new NetGoogleDrive.INeedLoginListener() {
        @Override
        public void onNeedLogin(String uri) {
            loginUri = uri;
        }
    };
    
    private NetGoogleDrive.ITokenGetListener tokenGetListener =
        new NetGoogleDrive.ITokenGetListener() {
        @Override
        public void onTokenGet(String refreshToken) {
            // The token is saved only while "syncGoogleRem" is true, which is the default when the
            // key is absent. It is stored Base64-encoded, and onPreExecute decodes it.
            if (pref.getBoolean("syncGoogleRem", true)) {
                pref.edit().putString("syncGoogleRefresh", Base64.encodeBase64String(refreshToken.getBytes()))  
                             .commit();
            }
        }
    };
    
    /**
     * A null authCode is stored as an empty string, so the driver is never handed null.
     */
    public SyncGoogleDialog(Context context, DbTableBase dbTable, String authCode) {
        super(context);
        
        setContentView(R.layout.sync_dialog);
        // With Back disabled, the dialog closes only through the OK button or the login redirect
        // in onPostExecute.
        setCancelable(false);
        setTitle(R.string.dDbSyncTitle);
        
        this.activity = (MainActivity) context;
        this.dbTable = dbTable;
        this.localFilePath = DbTableBase.getDatabaseDir() + dbTable.getFileName();
        this.remoteFilePath = DbTableBase.getDatabaseDir() + "." + dbTable.getFileName();
        this.pref = context.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
        this.authCode = authCode == null ? "" : authCode;
        
        setupViewComponent();
        
        // execute() runs onPreExecute at once on this thread, and that method touches progressBar,
        // so the view setup above must come first.
        DoSyncTask doSyncTask = new DoSyncTask();
        doSyncTask.execute();
    }
    
    private void setupViewComponent() {
        Button button = (Button) findViewById(R.id.syncOkButton);
        button.setOnClickListener(okListener);
        button.setEnabled(false);
        
        button = (Button) findViewById(R.id.syncCancelButton);
        button.setOnClickListener(cancelListener);
        
        progressBar = (ProgressBar) findViewById(R.id.syncProgressBar);
    }
    
    /**
     * The stream fields are shared by doInBackground, syncDone and onPostExecute, so whichever
     * stream is open can be closed on any exit path.
     */
    private class DoSyncTask extends AsyncTask<Void, Integer, RESULT> {
        private String dir;
        private FileInputStream localFile = null;
        private FileOutputStream remoteFile = null;
        private String refreshToken = "";
        
        @Override
        protected void onPreExecute() {
            progressBar.setProgress(0);
            progressBar.setMax(PROGRESS_DONE);
            
            // get previous setting when login
            refreshToken = pref.getString("syncGoogleRefresh", "");
            // An empty stored value means no token was saved, and it is passed on as an empty
            // string.
            if (refreshToken.length() > 0) {
                refreshToken = new String(Base64.decodeBase64(refreshToken));
            }
            
            dir = pref.getString("syncGoogleFileDir", "");
        }

        @Override
        protected RESULT doInBackground(Void... params) {
            String fileName = dbTable.getFileName();
            NetGoogleDrive driver = new NetGoogleDrive();
            RESULT retResult;
            
            driver.setAuthCode(authCode);
            
            // setRefreshToken is called on the class, not on this driver instance.
            NetGoogleDrive.setRefreshToken(refreshToken);
            driver.addNeedLoginListener(needLoginListener);
            driver.addTokenGetListener(tokenGetListener);
            
            // change to the sync directory
            publishProgress(PROGRESS_CD);
            retResult = driver.changeDir(dir);
            // Cancellation is checked before the result, so a cancel returns OK whatever the
            // driver reported. onPostExecute then writes no text, and the cancel message stays.
            if (inCancelling) {
                return syncDone(RESULT.OK);
            }
            
            if (retResult != RESULT.OK) {
                return syncDone(retResult);
            }
            
            // download remote file
            publishProgress(PROGRESS_GET);
            try {
                remoteFile = new FileOutputStream(remoteFilePath);
            } catch (IOException e) {
                return syncDone(RESULT.ERR_REJECT);
            }
            retResult = driver.downloadFile(remoteFile, fileName);
            if (inCancelling) {
                return syncDone(RESULT.OK);
            }
            
            // Only ERR_NETWORK aborts here. Any other failed download falls through to the upload
            // path below.
            if (retResult == RESULT.OK) {
                // For example, local time 1000 and remote time 2000 gives CMP_REMOTE_IS_NEWER, so
                // the downloaded copy replaces the local file. Local 3000 and remote 2000 gives
                // CMP_REMOTE_IS_OLDER, which leads to an upload.
                switch (compare("." + fileName)) {
                case CMP_REMOTE_IS_NEWER:
                    File localNew = new File(localFilePath);
                    // The table's file name is cleared while the local file is deleted and the
                    // download is renamed over it, then restored to the same name.
                    dbTable.setFileName("");            
                    localNew.delete();
                    
                    File remoteNew = new File(remoteFilePath);
                    remoteNew.renameTo(localNew);
                    dbTable.setFileName(fileName);
                    
                    publishProgress(PROGRESS_DONE);
                    return syncDone(RESULT.OK);
                    
                case CMP_REMOTE_IS_OLDER:
                    break;
                    
                case CMP_EQUAL:
                default:
                    publishProgress(PROGRESS_DONE);
                    return syncDone(RESULT.OK);
                }
            }
            else
            if (retResult == RESULT.ERR_NETWORK) {
                return syncDone(retResult);
            }
            
            // the remote file is older or could not be downloaded:
            // remove the remote files and upload the local file
            
            boolean err = false;
            boolean ok = true;
            do {
                publishProgress(PROGRESS_RM);
                retResult = driver.removeFile(fileName);
                if (inCancelling) {
                    return syncDone(RESULT.OK);
                }
                
                // Only a network error stops the sync here; other removal results are ignored, so
                // a missing remote file does not block the upload.
                if (retResult == RESULT.ERR_NETWORK) {
                    return syncDone(retResult);
                }
                
                publishProgress(PROGRESS_RMTMP);
                retResult = driver.removeFile("." + fileName);
                if (inCancelling) {
                    return syncDone(RESULT.OK);
                }

                if (retResult == RESULT.ERR_NETWORK) {
                    return syncDone(retResult);
                }

                publishProgress(PROGRESS_PUT);
                try {
                    localFile = new FileInputStream(localFilePath);
                } catch (IOException e) {
                    return syncDone(RESULT.ERR_REJECT);
                }
                // Uploading under the dot name leaves the real remote name absent until the copy
                // has been verified and renamed.
                retResult = driver.uploadFile(localFile, "." + fileName);
                if (inCancelling) {
                    return syncDone(RESULT.OK);
                }
                
                if (retResult != RESULT.OK) {
                    return syncDone(retResult);
                }
                
                // download the uploaded file again to verify it
                publishProgress(PROGRESS_CHECK);
                try {
                    // The first download leaves its stream open when no remote copy was found.
                    remoteFile.close();
                    remoteFile = new FileOutputStream(remoteFilePath);
                } catch (IOException e) {
                    return syncDone(RESULT.ERR_REJECT);
                }
                retResult = driver.downloadFile(remoteFile, "." + fileName);
                if (inCancelling) {
                    return syncDone(RESULT.OK);
                }
                
                if (retResult != RESULT.OK) {
                    return syncDone(retResult);
                }
                
                // Both flags are reset each pass so that a mismatch from an earlier pass does not
                // carry over.
                ok = true;
                err = false;
                FileInputStream srcFileStream = null;
                FileInputStream dstFileStream = null;
                try {
                    srcFileStream = new FileInputStream(localFilePath);
                    dstFileStream = new FileInputStream(remoteFilePath);
                    
                    byte[] buffer = new byte[8192];
                    int readBytes;
                    // The same buffer serves both files, and a fresh digest is created for the
                    // second one so that the two hashes are independent.
                    MessageDigest md5Enc = MessageDigest.getInstance("MD5");
                    while ((readBytes = srcFileStream.read(buffer)) > 0) {
                        md5Enc.update(buffer, 0, readBytes);
                    }
                    byte[] srcMd5 = md5Enc.digest();
                    md5Enc = MessageDigest.getInstance("MD5");
                    while ((readBytes = dstFileStream.read(buffer)) > 0) {
                        md5Enc.update(buffer, 0, readBytes);
                    }
                    byte[] dstMd5 = md5Enc.digest();
                    if (!Arrays.equals(srcMd5, dstMd5)) {
                        err = true;
                    }
                } catch (NoSuchAlgorithmException e) {
                    ok = false;
                } catch (IOException e) {
                    ok = false;
                }
                if (srcFileStream != null) {
                    try  { srcFileStream.close(); } catch (IOException e) {}
                }
                if (dstFileStream != null) {
                    try  { dstFileStream.close(); } catch (IOException e) {}
                }
                
                // The verification copy is deleted on every pass. The remoteFile stream still
                // refers to it and is closed later by syncDone.
                File rf = new File(remoteFilePath);
                rf.delete();
            } while (err);

            // checksum could not be computed, do not try rename
            if (!ok) {
                return syncDone(RESULT.ERR_REJECT);
            }
            
            // rename
            publishProgress(PROGRESS_RENAME);
            // Unlike earlier steps, no cancellation check follows the rename, so a cancel arriving
            // during it does not change the result.
            retResult = driver.renameFile("." + fileName, fileName);
            if (retResult != RESULT.OK) {
                return syncDone(retResult);
            }
            
            // done
            publishProgress(PROGRESS_DONE);
            return syncDone(RESULT.OK);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is always one of the PROGRESS_ constants.
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(RESULT result) {
            // syncDone already closed these streams. Here the download target is also deleted;
            // after the remote-newer path it was renamed to the local file, so nothing remains to
            // delete.
            if (localFile != null) {
                try { localFile.close(); } catch (Exception e) { }
            }
            if (remoteFile != null) {
                try { remoteFile.close(); } catch (Exception e) { }
                File rf = new File(remoteFilePath);
                rf.delete();
            }
            
            TextView textMsg = (TextView) findViewById(R.id.dSyncText);
            // The bar holds the last step published before the task returned, which identifies the
            // failing step. For example, an upload failure leaves it at PROGRESS_PUT (4) and shows
            // dSyncErrPut.
            int progress = progressBar.getProgress();
            if (result == RESULT.ERR_NETWORK) {
                textMsg.setText(R.string.dSyncErrConn);
            }
            else if (result == RESULT.ERR_LOGIN) {
                if (loginUri == null) {
                    textMsg.setText(R.string.dSyncErrLogin);
                }
                else {
                    // The login activity gets the URI the driver supplied, and the dialog closes
                    // without re-enabling its buttons.
                    Intent intent = new Intent();
                    intent.setClass(activity, LoginGoogleActivity.class);
                    intent.putExtra("uri", loginUri);
                    activity.startActivityForResult(intent, 0);
                    SyncGoogleDialog.this.dismiss();
                    return;
                }
            }
            else
            if (result != RESULT.OK) {
                switch (progress) {
                case PROGRESS_CD:
                    textMsg.setText(R.string.dSyncErrDir);
                    break;
                    
                case PROGRESS_GET:
                case PROGRESS_CHECK:
                    textMsg.setText(R.string.dSyncErrGet);
                    break;
                    
                case PROGRESS_PUT:
                    textMsg.setText(R.string.dSyncErrPut);
                    break;
                    
                case PROGRESS_RENAME:
                    textMsg.setText(R.string.dSyncErrRen);
                    break;
                    
                case PROGRESS_DONE:
                case PROGRESS_RM:
                case PROGRESS_RMTMP:
                default:
                    textMsg.setText(R.string.dSyncErrError);
                }
            }
            else { // PROGRESS_DONE
                // OK without PROGRESS_DONE comes only from the cancellation returns, so the cancel
                // text set by cancelListener is kept.
                if (progress == PROGRESS_DONE) {
                    textMsg.setText(R.string.dSyncDone);
                }
            }
            
            // Whatever the outcome, apart from the login redirect, the user can now only close the
            // dialog through OK.
            Button button = (Button) findViewById(R.id.syncOkButton);
            button.setEnabled(true);
            button = (Button) findViewById(R.id.syncCancelButton);
            button.setEnabled(false);
        }

        /**
         * Compares last-modified times through a temporary DbTableSQLite opened on the downloaded
         * name. Clearing that table's file name afterwards detaches it from the downloaded file.
         */
        private CMP_RESULT compare(String remoteFileName) {
            long localModifyTime;
            long remoteModifyTime;
            DbTableSQLite remoteTable = new DbTableSQLite();
            remoteTable.setFileName(remoteFileName);
            localModifyTime = dbTable.getLastModified();
            remoteModifyTime = remoteTable.getLastModified();
            remoteTable.setFileName("");
            
            if (localModifyTime == remoteModifyTime) {
                return CMP_RESULT.CMP_EQUAL;
            }
            else
            if (localModifyTime < remoteModifyTime) {
                return CMP_RESULT.CMP_REMOTE_IS_NEWER;
            }
            else {
                return CMP_RESULT.CMP_REMOTE_IS_OLDER;
            }
        }

        /**
         * Every return from doInBackground passes through here, so the streams are closed on the
         * background thread before onPostExecute runs.
         */
        private RESULT syncDone(RESULT result) {
            if (localFile != null) {
                try { localFile.close(); } catch (Exception e) { }
            }
            if (remoteFile != null) {
                try { remoteFile.close(); } catch (Exception e) { }
            }
            
            return result;
        }
    }
}
