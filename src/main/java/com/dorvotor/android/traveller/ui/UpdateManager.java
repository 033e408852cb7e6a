/*
 * Checks for an update in two stages, each on its own worker thread. checkUpdate reads the server
 * address from the manifest meta-data, fetches the version file and compares its versionCode with
 * the installed one; if it is newer and the user agrees, downloadPackage saves the package and
 * opens the installer. The worker threads never touch the UI: they post message codes to a Handler
 * made in the constructor, which dismisses dialogs and shows results on the thread that built the
 * manager. The server and packageName fields written by the check are read later by the download,
 * which is only started from message 1, after a successful check.
 */
package com.dorvotor.android.traveller.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dorvotor.android.traveller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Checks the update server for a newer version of the app, downloads its package and hands it to
 * the package installer.
 */
public class UpdateManager
{
    /**
     * Manifest meta-data naming the update server's address. The server holds the file "version"
     * (versionCode=... and package=...) and the package it names.
     */
    static final String META_UPDATE_SERVER = "com.dorvotor.android.traveller.UPDATE_SERVER";

    private Context context = null;
    private ProgressDialog progressDialog = null;
    private Dialog downloadDialog = null;
    private ProgressBar progressBar = null;
    private Handler handler = null;
    /**
     * Set by checkUpdate's thread with a trailing slash added, so the version file name and the
     * package path can be appended directly.
     */
    private String server = null;
    /**
     * The package path from the version file, relative to server; the download appends it to
     * server and keeps only its last name part for the local file.
     */
    private String packageName = null;
    /**
     * Written by the download thread and read by the handler for message 4 to build the
     * installer's URI.
     */
    private File packageFile = null;
    /**
     * Percentage written by the download thread and read by the handler for message 3.
     */
    private int progress = 0;

    /**
     * Must run on a thread with a Looper, usually the UI thread, because the no-argument Handler
     * binds to the current thread's looper and throws without one.
     */
    public UpdateManager(Context context)
    {
        this.context = context;
        // Message codes: 1 = a newer version is offered; 2 = this is the latest version;
        // 3 = download in progress; 4 = download finished; 5 = the server did not answer.
        handler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case 1:
                    // The wait dialog from checkUpdate is always open here, since message 1 is
                    // only sent by the thread that checkUpdate starts after showing it.
                    progressDialog.dismiss();
                    new AlertDialog.Builder(UpdateManager.this.context)
                        .setCancelable(true)
                        .setTitle(R.string.title_upgrade)
                        .setMessage(R.string.string_upgradeconfirm)
                        .setPositiveButton(R.string.button_upgrade, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Runs on the UI thread from the button, so downloadPackage can
                                // build and show its dialog directly.
                                downloadPackage();
                            }
                        })
                        .setNegativeButton(R.string.button_upgradelater, null)
                        .show();
                    break;
                case 2:
                    progressDialog.dismiss();
                    showMessage(R.string.string_islatestversion);
                    break;
                case 3:
                    // Reads the shared field rather than anything in the message, so several
                    // queued 3s all show the latest percentage.
                    progressBar.setProgress(progress);
                    break;
                case 4:
                    downloadDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The Android package MIME type makes the system offer the file to the package
                    // installer.
                    intent.setDataAndType(Uri.fromFile(packageFile), "application/vnd.android.package-archive");
                    // Starting an activity from a context that is not an Activity needs a new
                    // task, so the flag keeps this working for any context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpdateManager.this.context.startActivity(intent);
                    break;
                case 5:
                    // Message 5 comes from both the check and the download, so a dialog may not
                    // have been created yet; the null checks cover that case.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    if (downloadDialog != null)
                        downloadDialog.dismiss();
                    showMessage(R.string.string_networkerror);
                    break;
                default:
                    break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Asks the update server for the newest version on a worker thread and compares it with this
     * app's versionCode.
     */
    public void checkUpdate()
    {
        // Indeterminate and not cancelable, so the user waits until the handler dismisses it for
        // message 1, 2 or 5.
        progressDialog = ProgressDialog.show(context, "", context.getString(R.string.string_pleasewaitforcheckversion), true, false);
        new Thread()
        {
            public void run()
            {
                try
                {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    // A missing meta-data bundle or key ends in a NullPointerException here or on
                    // the next line, which the catch below turns into message 5.
                    server = info.metaData.getString(META_UPDATE_SERVER);
                    if (!server.endsWith("/"))
                        server += "/";
                    Properties version = new Properties();
                    HttpURLConnection conn = open(server + "version");
                    InputStream in = conn.getInputStream();
                    // Properties.load parses key=value lines; a missing key makes getProperty
                    // return null, so the trim below throws and message 5 follows.
                    version.load(in);
                    in.close();
                    conn.disconnect();
                    int versionCode = Integer.parseInt(version.getProperty("versionCode").trim());
                    packageName = version.getProperty("package").trim();
                    // With versionCode=12 on the server and 11 installed, message 1 is sent; an
                    // equal or lower value sends 2.
                    if (versionCode > pm.getPackageInfo(context.getPackageName(), 0).versionCode)
                        handler.sendEmptyMessage(1);
                    else
                        handler.sendEmptyMessage(2);
                }
                catch (Exception e)
                {
                    // Network, parsing and missing-data failures all end up in this one message.
                    handler.sendEmptyMessage(5);
                }
            }
        }.start();
    }

    /**
     * Downloads the package to external storage, the bar following it, then opens the installer.
     */
    private void downloadPackage()
    {
        View v = LayoutInflater.from(context).inflate(R.layout.progressbar, null);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        downloadDialog = new AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle(R.string.title_download)
            .setView(v)
            .create();
        downloadDialog.show();
        new Thread()
        {
            public void run()
            {
                try
                {
                    // Files go to a Traveller folder at the external storage root; if it cannot be
                    // made, opening the output stream throws and message 5 follows.
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Traveller");
                    if (!dir.exists())
                        dir.mkdirs();
                    // Only the last name part of the server path is kept, so a package path of
                    // apk/app.apk is saved as Traveller/app.apk.
                    packageFile = new File(dir, new File(packageName).getName());
                    HttpURLConnection conn = open(server + packageName);
                    // This is -1 when the server sends no length; then no progress is reported and
                    // the bar stays where it was.
                    int length = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    FileOutputStream out = new FileOutputStream(packageFile);
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    int read;
                    while ((read = in.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, read);
                        count += read;
                        if (length > 0)
                        {
                            // Float division keeps count * 100 from overflowing an int; 512 of
                            // 2048 bytes gives 25.
                            progress = (int) ((float) count / (float) length * 100);
                            handler.sendEmptyMessage(3);
                        }
                    }
                    out.close();
                    in.close();
                    conn.disconnect();
                    // Sent only after the output stream is closed, so the installer opens the
                    // complete file.
                    handler.sendEmptyMessage(4);
                }
                catch (Exception e)
                {
                    handler.sendEmptyMessage(5);
                }
            }
        }.start();
    }

    private HttpURLConnection open(String url) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each connection waits up to 10 seconds to connect and 10 seconds for each read before
        // throwing, which both callers report as message 5.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn;
    }

    private void showMessage(int resId)
    {
        // A dismissible alert with one button; the OK listener is empty because alert dialog
        // buttons close the dialog on click anyway.
        new AlertDialog.Builder(context)
            .setCancelable(true)
            .setMessage(resId)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            })
            .show();
    }
}
