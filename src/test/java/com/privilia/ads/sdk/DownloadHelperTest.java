/*
 * Follows an ad download through DownloadManager and the package manager, both Robolectric
 * shadows. AdHelper.open queues the APK, a completed download starts the installer, and an added
 * package is reported, each step hitting a track path on StandIn.server. DownloadHelper.download
 * is also checked to reuse a finished file or open an installed app rather than queue again. A GDT
 * response first fetches its real download link.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    private Application app;
    private DownloadManager manager;
    private AdResponse response;
    private String apk;

    @Before
    public void setUp() throws Exception {
        app = StandIn.init();
        manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        response = StandIn.ad("download");
        apk = StandIn.server.getUrl() + "static/game.apk";
    }

    /** The one download asked for finishes: its file is an archive of com.example.game. */
    private long finish() {
        // Exactly one download is expected; its row gives the id under which the shadow manager
        // keeps the request.
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        // Marks the download done and registers archive info at its destination, so reading that
        // file yields package com.example.game.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(request.getDestination().getPath(), archive);
        return id;
    }

    private static boolean installs(Intent intent) {
        // An install intent is ACTION_VIEW with the APK MIME type.
        return Intent.ACTION_VIEW.equals(intent.getAction())
                && "application/vnd.android.package-archive".equals(intent.getType());
    }

    @Test
    public void downloadsInstallsAndReportsEachStep() throws Exception {
        assertTrue(AdHelper.open(app, new AdEventTrigger(), "download", response, apk, true));
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The begin tracker is sent with the unit id as its query.
        StandIn.await("/track/download_begin?unit=download");

        long id = finish();
        assertEquals(apk, shadowOf(shadowOf(manager).getRequest(id)).getUri().toString());
        // The completion broadcast carries the finished download's id. On it the helper reports
        // download_ended and starts the installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        StandIn.await("/track/download_ended?unit=download");
        assertTrue(installs(shadowOf(app).getNextStartedActivity()));

        // A PACKAGE_ADDED for the archive's package name brings the installed tracker.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        StandIn.await("/track/installed?unit=download");
    }

    @Test
    public void aFinishedDownloadIsInstalledAndAnInstalledAppOpened() throws Exception {
        DownloadHelper.download(Uri.parse(apk), response);
        finish();
        // A second call for a URL whose download already finished starts the installer instead of
        // queuing, so the request count stays 1.
        DownloadHelper.download(Uri.parse(apk), response);
        assertTrue(installs(shadowOf(app).getNextStartedActivity()));
        assertEquals(1, shadowOf(manager).getRequestCount());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.game";
        // Once the package is installed and has a launcher activity, the same call starts that
        // activity.
        shadowOf(app.getPackageManager()).installPackage(installed);
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        DownloadHelper.download(Uri.parse(apk), response);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void gdtClickAsksForTheDownloadLinkFirst() throws Exception {
        AdResponse gdt = StandIn.ad("gdt");
        // The click link first goes to the gdt path. Its answer replaces the target URL with the
        // APK link and sets a click id beginning with click, and only then is a download queued.
        assertTrue(AdHelper.open(app, new AdEventTrigger(), "gdt", gdt, StandIn.server.getUrl() + "gdt?down_x=1", true));
        StandIn.until(() -> shadowOf(manager).getRequestCount() == 1);
        assertEquals(StandIn.server.getUrl() + "static/gdt.apk", gdt.getTargetUrl());
        assertTrue(gdt.getClickId().startsWith("click"));

        // a GDT host that cannot be reached is logged, and nothing is downloaded
        new AdResponse("{}").gdtDownload("http://127.0.0.1:1/gdt");
        StandIn.until(() -> StandIn.requests("/sdk/logging").stream().anyMatch(r -> r.body.contains("GDT_DOWNLOAD")));
        // Still only the one request from the earlier click.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }
}
