/*
 * Downloads an ad's APK through the system DownloadManager, installs it, and fires the ad's
 * trackers at download start, download end and install. download uses the stored row and the
 * download's current status to decide whether to launch the app, show progress, reinstall a
 * finished file or enqueue a new request. The receivers hooked by registerReceiver carry the flow
 * on. The in-memory maps link a download id to its AdResponse and a package to its id, so
 * callbacks reach only downloads started in this process.
 */
package com.privilia.ads.sdk;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DownloadHelper {
    /**
     * Keyed by DownloadManager id; an entry lives from enqueue or reinstall until the download
     * fails, the installer cannot start, or the package is added.
     */
    private static final Map<Long, AdResponse> responses = new ConcurrentHashMap<>();
    /**
     * Keyed by the package name read from the APK; filled when the installer is started and
     * emptied by installReceiver.
     */
    private static final Map<String, Long> ids = new ConcurrentHashMap<>();
    private static final DownloadDBAdapter db = new DownloadDBAdapter(SDK.getContext()).open();

    /**
     * Synchronized, so two concurrent calls cannot both miss the stored row and enqueue the same
     * URL twice.
     */
    static synchronized void download(Uri uri, AdResponse response) {
        try {
            // Version 0 lets any installed version count, so an installed, launchable app opens
            // instead of downloading, and no tracker fires.
            String packageName = response.getAppBundle();
            // 已安装
            if (open(packageName, 0)) {
                return;
            }

            DownloadManager manager = (DownloadManager)
                    SDK.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }

            String url = uri.toString();
            // The target URL keys the stored row, so later updates and deletes use it.
            response.setTargetUrl(url);

            DownloadDBAdapter.Result result = db.query(url);
            if (result != null) {
                // Asks DownloadManager about the id last stored for this URL. PAUSED, PENDING and
                // RUNNING only show a message and return, so the same download is not started
                // twice.
                Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(new long[]{result.id}));
                if (cursor != null && cursor.moveToFirst()) {
                    switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        case DownloadManager.STATUS_PAUSED: {
                            Toast.makeText(SDK.getContext(), "下载已暂停，请手动恢复", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            return;
                        }
                        case DownloadManager.STATUS_PENDING: {
                            Toast.makeText(SDK.getContext(), "下载已挂起，网络恢复后继续", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            return;
                        }
                        case DownloadManager.STATUS_RUNNING: {
                            long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // e.g. 3,000,000 of 12,000,000 bytes shows 25, and an unknown total
                            // shows 0. Multiplying first keeps integer division from always giving
                            // 0.
                            Toast.makeText(SDK.getContext(), "正在下载中，已完成 " + (totalBytes > 0 ? downloadedBytes * 100 / totalBytes : 0) + "%，请耐心等待", Toast.LENGTH_SHORT).show();
                            cursor.close();
                            return;
                        }
                        case DownloadManager.STATUS_SUCCESSFUL: {
                            // If the installed app's version code is at least the one stored from
                            // the APK, it is launched instead; while the row has no package name
                            // yet, this check gives false.
                            if (open(result.packageName, result.version)) {
                                cursor.close();
                                return;
                            }

                            Uri localUri = getLocalUri(cursor);
                            cursor.close();
                            if (localUri != null) {
                                // Registered before install so installReceiver can find the
                                // response through the package-to-id link that install adds; a
                                // false result undoes this.
                                responses.put(result.id, response);
                                // 安装
                                if (install(result.id, response, localUri)) {
                                    return;
                                }
                                responses.remove(result.id);
                            }
                            break;
                        }
                        // A successful download whose file cannot be located or installed, any
                        // other status such as a failed download, or an id DownloadManager no
                        // longer knows, all fall through to a fresh download.
                        default:
                            cursor.close();
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                request.allowScanningByMediaScanner();
            }

            // Saved in the Downloads folder of the app's external files directory, named after the
            // URL's last path segment.
            request.setDestinationInExternalFilesDir(SDK.getContext(), Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            long id = manager.enqueue(request);

            // Package and version stay empty and 0 until the finished APK is inspected; this
            // overwrites any id stored earlier for the URL.
            db.update(url, id, "", 0);

            Toast.makeText(SDK.getContext(), "已开始下载", Toast.LENGTH_SHORT).show();

            // 下载中的回调
            responses.put(id, response);

            Logging.i("DownloadHelper", "Download start", new HashMap<String, Object>() {{
                put("target_url", response.getTargetUrl());
            }});

            // 下载开始回调
            response.trackReport(AdResponse.DOWNLOAD_BEGIN_TRACKERS);
        } catch (Exception e) {
            Logging.e("DownloadHelper", "Download failed", e);
        }
    }

    /**
     * Returns true only after a launch activity has been started. A null or empty name, a missing
     * package, a lower version code or no launch intent gives false; e.g. installed version 12
     * against a required 15 gives false.
     */
    private static boolean open(String packageName, int version) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        PackageManager packageManager = SDK.getContext().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo == null) {
                return false;
            }
            if (packageInfo.versionCode < version) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        try {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                return false;
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SDK.getContext().startActivity(launchIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Any throw while reading the local URI column, for example from a missing value, yields null.
     */
    private static Uri getLocalUri(Cursor cursor) {
        try {
            int filenameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            return Uri.parse(cursor.getString(filenameIndex));
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Reads the APK's real package name and version code and records them in the response, the ids
     * map and the table, then opens the system installer. An unparseable file returns false before
     * anything is recorded. true means only that the installer started, not that installation
     * finished.
     */
    private static boolean install(long id, AdResponse response, Uri localUri) {
        String filePath = localUri.getPath();
        PackageManager packageManager = SDK.getContext().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (packageInfo == null) {
            // 下载的文件损坏
            return false;
        }
        response.setAppBundle(packageInfo.packageName);

        ids.put(packageInfo.packageName, id);
        db.update(response.getTargetUrl(), id, packageInfo.packageName, packageInfo.versionCode);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(localUri, "application/vnd.android.package-archive");
            SDK.getContext().startActivity(intent);
        } catch (Throwable ignored) {
            return false;
        }

        return true;
    }

    /**
     * Continues a download started in this process once DownloadManager reports it complete,
     * firing the end trackers and starting installation.
     */
    private static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    return;
                }

                // A missing extra gives -1, which matches no entry.
                long id = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                final AdResponse response = responses.get(id);
                // Not a download of this SDK's, or one started before the process restarted.
                if (null == response) {
                    return;
                }

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(new long[]{id}));
                // An empty query means the download no longer exists, so its table row and
                // response are dropped and the next download call starts over.
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.delete(response.getTargetUrl());
                    // 下载失败
                    responses.remove(id);

                    Logging.w("DownloadHelper", "Download failed", new HashMap<String, Object>() {{
                        put("target_url", response.getTargetUrl());
                    }});

                    return;
                }

                Uri localUri = getLocalUri(cursor);
                cursor.close();
                // Without a local file, the download is also removed from DownloadManager before
                // the same cleanup.
                if (localUri == null) {
                    db.delete(response.getTargetUrl());
                    downloadManager.remove(id);
                    // 下载失败
                    responses.remove(id);

                    Logging.w("DownloadHelper", "Download failed", new HashMap<String, Object>() {{
                        put("target_url", response.getTargetUrl());
                    }});

                    return;
                }

                // On success the end trackers fire before install; if the installer cannot start,
                // the response is dropped, so no install tracker will fire.
                Logging.i("DownloadHelper", "Download success", new HashMap<String, Object>() {{
                    put("target_url", response.getTargetUrl());
                }});

                // 下载结束回调
                response.trackReport(AdResponse.DOWNLOAD_ENDED_TRACKERS);

                // 下载结束安装
                if (!install(id, response, localUri)) {
                    // 安装失败
                    responses.remove(id);
                }
            } catch (final Exception e) {
                Logging.e("DownloadHelper", "Download failed", e);
            }
        }
    };

    /**
     * Fires the install trackers once, when a package this helper started installing is added;
     * removing it from both maps keeps later add events for that package from reporting again.
     */
    private static BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    return;
                }

                String dataString = intent.getDataString();
                if (null == dataString) {
                    return;
                }

                // e.g. "package:com.example.app" becomes "com.example.app".
                String packageName = dataString.startsWith("package:") ? dataString.substring(8) : dataString;

                Long id = ids.remove(packageName);
                if (null == id) {
                    return;
                }

                AdResponse response = responses.remove(id);
                if (null != response) {
                    Logging.i("DownloadHelper", "Install complete", new HashMap<String, Object>() {{
                        put("target_url", response.getTargetUrl());
                        put("package_name", packageName);
                    }});

                    // 安装完成回调
                    response.trackReport(AdResponse.INSTALLED_TRACKERS);
                }
            } catch (final Exception e) {
                Logging.e("DownloadHelper", "Install failed", e);
            }
        }
    };

    /**
     * Call once at startup: without it no end or install trackers fire, and each extra call adds
     * receivers that report twice. The install filter needs the "package" scheme because package
     * broadcasts carry a package: data URI.
     */
    static void registerReceiver() {
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        SDK.getContext().registerReceiver(downloadReceiver, downloadFilter);
        IntentFilter installFilter = new IntentFilter();
        installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addDataScheme("package");
        SDK.getContext().registerReceiver(installReceiver, installFilter);
    }
}
