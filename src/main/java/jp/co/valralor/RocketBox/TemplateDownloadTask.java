/*
 * Downloads a locale-specific HTML template as a ZIP in the background, extracts it into a
 * per-locale directory, and has the hosting activity show its index.html. The constructor picks
 * the storage base, onPreExecute derives the locale directory names, and doInBackground either
 * unpacks a bundled asset ZIP (on public Wi-Fi or with no network) or compares the server's
 * Last-Modified header with the stored one before downloading and extracting. After that it
 * fetches index.html separately to overwrite the extracted copy. onProgressUpdate swaps progress
 * dialogs for each phase, and onPostExecute or handleOnCancelled record the outcome in the
 * "template_downloaded" preference.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.valralor.RocketBox.AddPushNotification.APNIntentKey;
import jp.co.valralor.RocketBox.AddPushNotification.APNWebActivity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * テンプレートダウンロードタスク
 */
public class TemplateDownloadTask extends AsyncTask<Void, Integer, Boolean>
{

    /**
     * Dialog modes sent as the first publishProgress value; only DIALOG_MODE_UPDATE keeps the
     * current dialog, every other mode replaces it.
     */
    private static final int DIALOG_MODE_NORMAL = 0;
    private static final int DIALOG_MODE_EXTRACT = 1;
    private static final int DIALOG_MODE_DOWNLOAD = 2;
    private static final int DIALOG_MODE_UPDATE = 4;
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";

    /**
     * Final extraction target, for example <base>/template-ja; filled in by onPreExecute, so it is
     * null until the task is executed.
     */
    private File dir;
    /**
     * Base name of the temporary download; the ZIP itself is written next to it as
     * <base>/tmp/template-ja.zip by download() and read back under the same name in
     * doInBackground.
     */
    private File dirTmp;
    /**
     * These three are static, so constructing another instance or running another onPreExecute
     * overwrites the values every instance reads.
     */
    private static String dirName;
    private static String preferenceName;
    private static String templateDir;
    private ProgressDialog progressDialog;
    /**
     * Held in a field so the dialog cancel listeners on the UI thread can abort the request the
     * background thread is running.
     */
    private HttpGet get;
    /**
     * Stays true, meaning the existing extraction is reused, unless the HEAD check finds no stored
     * date, no directory or a different Last-Modified; a missing header leaves it true so no GET
     * is made.
     */
    private boolean isCache = true;
    private WeakReference<Activity> activity;
    private Context context;
    private static Locale locale;
    /**
     * 60 * 1000 = 60000 ms, used for both the connect timeout and the socket read timeout.
     */
    private final static int TIMEOUT = 60 * 1000;
    private AsyncListener mListener;

    /**
     * コンストラクター
     *
     * @param activity コンテキスト
     */
    public TemplateDownloadTask (Activity activity)
    {
        // The activity is held weakly, but context keeps a strong reference to the same object for
        // the task's lifetime.
        this.activity = new WeakReference<Activity> (activity);
        context = this.activity.get();
        // Templates go under the external cache directory when external storage is mounted,
        // otherwise under internal files; getFilePath repeats this choice and must stay in step
        // with it.
        if (Environment.getExternalStorageState().equalsIgnoreCase (Environment.MEDIA_MOUNTED))
        {
            dirName = activity.getExternalCacheDir().toString() + "/";
        }
        else
        {
            dirName = activity.getFilesDir().toString() + "/";
        }
    }

    @Override
    protected void onPreExecute()
    {

        // Marks the download as started with value 2; handleOnCancelled and a failed onPostExecute
        // write 1, a successful onPostExecute writes 3.
        SharedPreferences pref = context.getSharedPreferences ("sapporo_pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt ("template_downloaded", 2);
        editor.commit();
        locale = Locale.getDefault();
        if (locale.getLanguage().equalsIgnoreCase ("zh"))
        {
            // Chinese locales include the country, so zh_TW gives "template-zh-rTW" while ja_JP
            // gives just "template-ja"; the same name keys the SharedPreferences file holding
            // Last-Modified.
            templateDir = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
            preferenceName = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
        }
        else
        {
            templateDir = "template-" + locale.getLanguage();
            preferenceName = "template-" + locale.getLanguage();
        }
        dir = new File (dirName + templateDir);
        dirTmp = new File (dirName + "/tmp/" + templateDir);
        // Runs on the UI thread here, so the cancellable "loading" dialog appears before any
        // network work starts.
        publishProgress (DIALOG_MODE_NORMAL);
    }

    /**
     * ローカルのZIPファイルを読み込む
     *
     * @return テンプレートが利用可能ならtrue、読み込みに失敗した場合はfalse
     */
    private boolean LoadTemplateFile()
    {
        // Only unpacks when no extracted template exists, so an earlier download or extraction is
        // never overwritten by the bundled copy.
        if (!dir.exists())
        {
            AssetManager assetManager = context.getResources().getAssets();
            InputStream in = null;
            try
            {
                if (locale.getLanguage().equalsIgnoreCase ("zh"))
                {
                    in = assetManager.open ("template-" + locale.getLanguage() + "-r" + locale.getCountry() + ".zip");
                }
                else
                {
                    in = assetManager.open ("template-" + locale.getLanguage() + ".zip");
                }
                dir.mkdirs();
                unzip (in);
            } catch (Exception e)
            {
                // Any exception from the locale-specific asset, such as a missing file, falls back
                // to the generic template.zip asset.
                try
                {
                    in = assetManager.open ("template.zip");
                    dir.mkdirs();
                    unzip (in);
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                    Log.e ("BoxApp", e1.toString());
                    // False is returned only when the fallback asset cannot be opened or extracted
                    // by exception; unzip reports failure by return value, which is not checked
                    // here.
                    return false;
                }
            } finally
            {
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                } catch (Exception e)
                {
                }
            }
            return true;
        }
        return true;
    }

    @Override
    protected Boolean doInBackground (Void... params)
    {
        boolean bRet = true;
        InputStream is = null;
        DefaultHttpClient client = null;
        File f = null;
        HttpEntity entity = null;
        try
        {
            // On public Wi-Fi nothing is fetched and the result is whatever the bundled-asset load
            // returns.
            if (PublicWifi.isPublicWifi (context))
            {
                bRet = false;
                return LoadTemplateFile();
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            // No active network or a disconnected one also falls back to the bundled template.
            if (info == null || info != null && !info.isConnected())
            {
                return LoadTemplateFile();
            }
            else
            {
                HttpResponse response2 = null;

                StatusLine status = null;
                String url = context.getString (R.string.template_url);
                try
                {
                    client = getThreadSafeClient();
                    // A HEAD request fetches only headers, so the date check costs no body
                    // transfer.
                    HttpHead head = new HttpHead (url);
                    response2 = client.execute (head);
                    entity = response2.getEntity();
                    Header mod = response2.getFirstHeader (HEADER_LAST_MODIFIED);
                    if (mod != null)
                    {
                        Date modified = DateUtils.parseDate (mod.getValue());
                        SharedPreferences prefs = context.getSharedPreferences (preferenceName, Activity.MODE_PRIVATE);
                        String oldModified = prefs.getString (HEADER_LAST_MODIFIED, null);
                        // No stored date or a missing directory forces a full download even if the
                        // server date matches.
                        if (oldModified == null || !dir.exists())
                        {
                            isCache = false;
                        }
                        else if (modified.compareTo (DateUtils.parseDate (oldModified)) != 0)
                        {
                            isCache = false;
                        }
                    }
                    if (!isCache)
                    {
                        // The HEAD client's connection manager is shut down and a fresh client
                        // built for the GET.
                        client.getConnectionManager().shutdown();
                        client = getThreadSafeClient();
                        get = new HttpGet (url);
                        HttpResponse response = client.execute (get);
                        entity = response.getEntity();
                        status = response.getStatusLine();
                        // The content length, or -1 when the server does not send one, becomes the
                        // maximum of the horizontal progress bar.
                        publishProgress (DIALOG_MODE_DOWNLOAD, (int) response.getEntity().getContentLength());
                        if (status.getStatusCode() == HttpStatus.SC_OK)
                        {
                            is = response.getEntity().getContent();
                            // download() also returns true when it stops because of cancellation,
                            // so the isCancelled checks below decide whether extraction continues.
                            if (!isCancelled() && !download (is))
                            {
                                bRet = false;
                            }
                            if (is != null)
                            {
                                is.close();
                            }
                            if (!bRet)
                            {
                                return false;
                            }
                            // The old template is removed before extracting so files dropped from
                            // the new ZIP do not linger.
                            if (dir.exists())
                            {
                                deleteDir (dir);
                            }
                            dir.mkdirs();
                            // Switches to the non-cancellable dialog so the user cannot cancel
                            // midway through replacing the directory.
                            publishProgress (DIALOG_MODE_EXTRACT);
                            if (!isCancelled())
                            {
                                // Same path download() wrote: dirTmp's parent plus its name plus
                                // ".zip".
                                f = new File (dirTmp.getPath() + ".zip");
                                FileInputStream fin = new FileInputStream (f);

                                if (!unzip (fin))
                                {
                                    fin.close();
                                    if (f.exists())
                                    {
                                        f.delete();
                                    }
                                    return false;
                                }
                                fin.close();
                                if (isCancelled())
                                {
                                    return false;
                                }
                                // The temporary ZIP is removed only after a complete, uncancelled
                                // extraction.
                                if (f.exists())
                                {
                                    f.delete();
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        // The new date is stored only after a 200 response, so the next HEAD check
                        // compares against the version actually extracted.
                        Header lastmod = response.getFirstHeader (HEADER_LAST_MODIFIED);
                        if (lastmod != null && status.getStatusCode() == HttpStatus.SC_OK)
                        {
                            SharedPreferences prefs = context.getSharedPreferences (preferenceName, Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString (HEADER_LAST_MODIFIED, lastmod.getValue());
                            editor.commit();
                        }
                    }
                } catch (Exception e)
                {
                    // Any exception in the check/download phase fails the task; the outer finally
                    // still releases the entity and client.
                    return false;
                }

                // index.htmlを取得して上書きする
                InputStream in = null;
                FileOutputStream out = null;
                try
                {
                    // Rechecked because the network may have changed to public Wi-Fi during the
                    // download.
                    if (PublicWifi.isPublicWifi (context))
                    {
                        return false;
                    }
                    if (client != null)
                    {
                        client.getConnectionManager().shutdown();
                    }
                    client = getThreadSafeClient();
                    get = new HttpGet (context.getString (R.string.template_index_url));
                    HttpResponse response = client.execute (get);
                    entity = response.getEntity();
                    status = response.getStatusLine();
                    int statusCode = status.getStatusCode();
                    if (statusCode == HttpStatus.SC_OK)
                    {
                        File file = new File (dir, "index.html");
                        // The whole body is read into memory, then copied in 1024-byte chunks over
                        // dir/index.html, replacing the extracted copy; a non-200 status leaves
                        // the existing file and bRet unchanged.
                        byte[] data = EntityUtils.toByteArray (response.getEntity());
                        in = new ByteArrayInputStream (data);
                        out = new FileOutputStream (file);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read (buf)) != -1)
                        {
                            out.write (buf, 0, len);
                        }
                    }
                } catch (Exception ex)
                {
                    // A failed index fetch marks the task failed even though the extracted
                    // template may be usable.
                    bRet = false;
                } finally
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        } catch (Exception ex)
                        {
                        }
                    }
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        } catch (Exception ex)
                        {
                        }
                    }
                }
            }
        } catch (Exception e)
        {
        } finally
        {
            // Runs on every exit path, including the early returns, so the last response body is
            // consumed and the connection manager shut down.
            if (entity != null)
            {
                try
                {
                    entity.consumeContent();
                } catch (Exception ex)
                {
                }
            }
            if (client != null)
            {
                client.getConnectionManager().shutdown();
            }
        }

        // On cancellation the target directory is removed only when it was being replaced; a
        // reused cache is kept, and the temporary area is always cleared.
        if (isCancelled())
        {
            if (!isCache)
            {
                deleteDir (dir);
            }
            deleteDir (dirTmp);
        }
        return bRet;
    }

    @Override
    protected void onProgressUpdate (Integer... values)
    {
        int mode = values[0];
        // Every mode except progress updates dismisses and clears the current dialog, so the
        // switch below always starts from a null dialog for those modes.
        if (values[0] != DIALOG_MODE_UPDATE)
        {
            if (progressDialog != null)
            {
                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
        // After cancellation the old dialog is still dismissed above, but no new one is created.
        if (isCancelled())
        {
            return;
        }
        switch (mode)
        {
            case DIALOG_MODE_NORMAL:
                if (progressDialog == null)
                {
                    progressDialog = new ProgressDialog (activity.get());
                    progressDialog.setMessage (context.getString (R.string.loading));
                    progressDialog.setCanceledOnTouchOutside (false);
                    // Cancelling the dialog aborts the in-flight GET, unblocking the background
                    // read, and cancels the task with interruption.
                    progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            if (get != null)
                            {
                                get.abort();
                            }
                            cancel (true);
                        }
                    });
                    if (!progressDialog.isShowing())
                    {
                        progressDialog.show();
                    }
                }
                break;
            case DIALOG_MODE_EXTRACT:
                if (progressDialog == null)
                {
                    progressDialog = new ProgressDialog (activity.get());
                    progressDialog.setMessage (context.getString (R.string.loading));
                    progressDialog.setCanceledOnTouchOutside (false);
                    // Extraction cannot be cancelled with the back key, unlike the loading and
                    // download dialogs.
                    progressDialog.setCancelable (false);

                    if (progressDialog != null && !progressDialog.isShowing())
                    {
                        progressDialog.show();
                    }

                }
                break;
            case DIALOG_MODE_DOWNLOAD:
                if (progressDialog == null)
                {
                    // The second value is the content length published before the download starts.
                    int maxLen = values[1];
                    progressDialog = new ProgressDialog (activity.get());
                    progressDialog.setMessage (context.getString (R.string.loading));
                    progressDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax (maxLen);
                    progressDialog.setCanceledOnTouchOutside (false);
                    progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            if (get != null)
                            {
                                get.abort();
                            }
                            cancel (true);
                        }
                    });
                    if (!progressDialog.isShowing())
                    {
                        progressDialog.show();
                    }
                }
                break;
            case DIALOG_MODE_UPDATE:
                if (progressDialog != null)
                {
                    int value = values[1];
                    // Progress accumulates chunk sizes: three 1024-byte reads raise it by 3072.
                    progressDialog.setProgress (progressDialog.getProgress() + value);
                }
                break;
        }
    }

    @Override
    protected void onCancelled()
    {
        // Both overloads funnel into one handler; since onCancelled(Boolean) is overridden without
        // calling super, the no-argument form is not reached through it and the handler runs once.
        handleOnCancelled (null);
    }

    @Override
    protected void onCancelled (Boolean result)
    {
        handleOnCancelled (result);
    }

    /**
     * Resets the download state to 1, clears the activity's downloading flag and dialog, removes
     * partial files, and finishes the activity.
     */
    private void handleOnCancelled (Boolean result)
    {
        SharedPreferences pref = context.getSharedPreferences ("sapporo_pref", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt ("template_downloaded", 1);
        editor.commit();
        if (activity.get() instanceof MainActivity)
        {
            ((MainActivity) activity.get()).setDownloading (false);
        }
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        // Repeats the cleanup doInBackground does when cancelled; deleteDir on an already removed
        // directory just returns false.
        if (!isCache)
        {
            deleteDir (dir);
        }
        deleteDir (dirTmp);
        if (activity.get() != null)
        {
            activity.get().finish();
        }
    }

    @Override
    protected void onPostExecute (Boolean result)
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        progressDialog = null;

        // The activity receives the index.html URL whether or not the task succeeded.
        if (activity.get() instanceof MainActivity)
        {
            ((MainActivity) activity.get()).setUrl ("file://" + dir.toString() + "/index.html");
            ((MainActivity) activity.get()).setDownloading (false);
        }
        if (result)
        {
            SharedPreferences pref = context.getSharedPreferences ("sapporo_pref", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt ("template_downloaded", 3);
            editor.commit();
            BaseApplication baseApplication = BaseApplication.getInstance();
            // A pending push-notification request opens the notification web screen instead of
            // loading the template in the current WebView, and the flag is cleared so it is
            // handled once.
            if (baseApplication.isToApnWebActivity())
            {
                baseApplication.setToApnWebActivity (false);
                String url = baseApplication.getUrl();
                if (url == null || url.equals (""))
                {
                    url = baseApplication.getTemplate();
                    if (url.indexOf ("file://") == - 1)
                    {
                        String filePath = getFilePath (url);
                        url = "file://" + (filePath != null ? filePath : dir.toString() + "/index.html");
                    }
                }
                Intent intent = new Intent (context, APNWebActivity.class);
                intent.putExtra (APNIntentKey.URL.name(), url);
                context.startActivity (intent);
            }
            else if (activity.get() != null)
            {
                // Assumes the activity layout contains R.id.webView; the loaded URL is also
                // reported to the tracker.
                final WebView myWebview = (WebView) activity.get().findViewById (R.id.webView);
                myWebview.loadUrl ("file://" + dir.toString() + "/index.html");
                TrackerManager.trackingTemplateja ("file://" + dir.toString() + "/index.html");
            }
        }
        else
        {
            SharedPreferences pref = context.getSharedPreferences ("sapporo_pref", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt ("template_downloaded", 1);
            editor.commit();
            // Failure shows the no-network message whatever the actual cause, including a failed
            // index fetch.
            Toast.makeText (context, context.getString (R.string.no_network), Toast.LENGTH_SHORT).show();
        }
        if(mListener != null)
        {
            // Listener is called after the UI handling, with the same result; it is not called
            // when the task is cancelled.
            mListener.postExecuteFinished(result);
        }
    }

    void setAsyncListener (AsyncListener listener)
    {
        this.mListener = listener;
    }

    /**
     * Streams the response body to <base>/tmp/<templateDir>.zip in 1024-byte chunks, publishing
     * each chunk size for the progress bar.
     */
    private boolean download (InputStream is)
    {
        FileOutputStream fos = null;
        File file = new File (dirTmp.getParent(), dirTmp.getName() + ".zip");
        if (file.exists())
        {
            // An earlier partial ZIP is removed and the tmp directory created before writing.
            file.delete();
        }
        file.getParentFile().mkdirs();
        try
        {
            fos = new FileOutputStream (file);
            int len;
            byte[] buf = new byte[1024];
            while ((len = is.read (buf)) != - 1)
            {
                if (!isCancelled())
                {
                    publishProgress (DIALOG_MODE_UPDATE, len);
                    fos.write (buf, 0, len);
                }
                else
                {
                    // Cancellation stops writing but reports success; the caller's isCancelled
                    // checks prevent extraction of the partial file.
                    return true;
                }
            }
        } catch (IOException e)
        {
            // Only an IOException during reading or writing reports failure.
            return false;
        } finally
        {
            try
            {
                if (fos != null)
                {
                    fos.close();
                }
            } catch (Exception e)
            {
            }
        }
        return true;
    }

    /**
     * Extracts every entry of the stream into dir, the field, not a parameter; returns true only
     * when all entries were read without an exception, and partial files stay on failure.
     */
    private boolean unzip (InputStream in)
    {
        boolean bRet = false;
        FileOutputStream out = null;
        ZipInputStream znp = null;
        try
        {
            znp = new ZipInputStream (in);
            while (true)
            {
                ZipEntry entry = znp.getNextEntry();
                if (entry == null)
                {
                    break;
                }
                // An entry named "../x" resolves to a canonical path outside dir and is skipped
                // without failing the extraction.
                File file = new File (dir, entry.getName());
                String filePath = file.getCanonicalPath();
                // 展開先ディレクトリの外を指すエントリは展開しない
                if (!filePath.startsWith (dir.getCanonicalPath() + File.separator))
                {
                    continue;
                }
                if (entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    // Parent directories are created because entries may appear before, or
                    // without, their directory entries.
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream (file);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = znp.read (buf)) != - 1)
                    {
                        out.write (buf, 0, len);
                    }
                    // Each entry's file is closed before the next entry; the finally block covers
                    // an exception raised midway through one.
                    out.close();
                }
            }
            bRet = true;
        } catch (Exception ex)
        {
        } finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            } catch (Exception ex)
            {
            }
            if (znp != null)
            {
                try
                {
                    znp.close();
                } catch (Exception ex)
                {
                }
            }
        }
        return bRet;
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; returns false when
     * the path does not exist, otherwise the result of deleting the path itself.
     */
    private boolean deleteDir (File dir)
    {
        if (dir.exists())
        {
            if (dir.isDirectory())
            {
                File[] files = dir.listFiles();
                for (File file : files)
                {
                    deleteDir (file);
                }
            }
        }
        else
        {
            return false;
        }
        return dir.delete();
    }

    /**
     * A plain client is built only to borrow its parameters and scheme registry; the returned
     * client applies the 60-second timeouts over a ThreadSafeClientConnManager.
     */
    public static DefaultHttpClient getThreadSafeClient()
    {
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout (params, TIMEOUT);
        HttpConnectionParams.setSoTimeout (params, TIMEOUT);
        client = new DefaultHttpClient (new ThreadSafeClientConnManager (params, mgr.getSchemeRegistry()), params);
        return client;
    }

    /**
     * Resolves a template-relative path to an absolute file in the current locale directory, or
     * returns null when the path is null or the file does not exist.
     */
    private String getFilePath (String path)
    {
        if (path == null)
        {
            return null;
        }
        // A leading slash is added so "news/a.html" and "/news/a.html" resolve to the same file.
        if (!path.startsWith ("/"))
        {
            path = "/" + path;
        }
        Locale locale = Locale.getDefault();
        String localeDirName = "template-" + locale.getLanguage();
        if (locale.getLanguage().equalsIgnoreCase ("zh"))
        {
            localeDirName = "template-" + locale.getLanguage() + "-r" + locale.getCountry();
        }
        String filePath;
        // Repeats the constructor's storage choice so the path matches where the template was
        // extracted.
        if (Environment.getExternalStorageState().equalsIgnoreCase (Environment.MEDIA_MOUNTED))
        {
            filePath = context.getExternalCacheDir().toString() + "/";
        }
        else
        {
            filePath = context.getFilesDir().toString() + "/";
        }
        filePath += localeDirName + path;
        File templateFile = new File (filePath);
        if (!templateFile.exists())
        {
            return null;
        }
        return filePath;
    }
}
