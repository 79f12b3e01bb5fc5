package hr.zalritro.arthur.services.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import googleapis.DriveServer;
import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.EngineTrace;
import hr.zalritro.arthur.common.StartTest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The engine backs up to Google Drive through the Drive replacement on this machine. The code's
 * https://www.googleapis.com URLs reach it through a local HTTPS proxy, with a certificate for
 * that host that this JVM trusts for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleCloudDriveTest {
    private DriveServer server;
    private ServerSocket proxy;
    private SSLSocketFactory platformSsl;
    private App activity;

    @Before
    public void driveOnThisMachine() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("www.googleapis.com").build();
        server = new DriveServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                new HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext());
        platformSsl = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::tunnel).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("drive_client_id", "1234-drive.apps.googleusercontent.com");
        meta.putString("drive_client_secret", "drive-secret");
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        activity = StartTest.start();
        EngineTrace.clear();
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(platformSsl);
        proxy.close();
        server.stop();
    }

    /** HTTPS proxy: each CONNECT gets a tunnel to the Drive replacement. */
    private void tunnel() {
        try {
            while (true) {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                for (int state = 0; state < 4; ) {
                    int c = in.read();
                    state = (c == '\r' || c == '\n') ? state + 1 : 0;
                }
                Socket drive = new Socket(InetAddress.getLoopbackAddress(), server.port());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                pipe(in, drive.getOutputStream());
                pipe(drive.getInputStream(), client.getOutputStream());
            }
        } catch (Exception closed) {
        }
    }

    private static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            try (in; out) {
                in.transferTo(out);
            } catch (Exception ignored) {
            }
        }).start();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(EngineTrace.text(), done.call());
    }

    private void signIn(GoogleCloudDrive drive) throws Exception {
        drive.login(true);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "driver@example.com"));
        await(() -> EngineTrace.text().contains("setCloudStatus(0, )"));
    }

    @Test
    public void fileIsStoredReadBackAndRemoved() throws Exception {
        GoogleCloudDrive drive = (GoogleCloudDrive) Callback.instance().createDriveClient();
        signIn(drive);

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        byte[] content = "favourites\r\n--pb\u0000\u00ff".getBytes("ISO-8859-1");
        File backup = new File(dir, "backup.db");
        Files.write(backup.toPath(), content);
        drive.store("user's backup", backup.getPath());
        await(() -> server.names().contains("user's backup"));

        File restored = new File(dir, "restored.db");
        assertEquals(5, drive.load("user's backup", restored.getPath()));
        await(() -> EngineTrace.text().contains("setCloudStatus(5, user's backup)"));
        assertArrayEquals(content, Files.readAllBytes(restored.toPath()));

        drive.remove("user's backup");
        await(() -> server.names().isEmpty());
    }

    @Test
    public void missingFileFailsToLoad() throws Exception {
        GoogleCloudDrive drive = (GoogleCloudDrive) Callback.instance().createDriveClient();
        signIn(drive);

        drive.load("nothing", new File(RuntimeEnvironment.getApplication().getCacheDir(), "x").getPath());
        await(() -> EngineTrace.text().contains("setCloudStatus(-5, nothing)"));
    }

    @Test
    public void silentLoginWithoutAccountAndDisconnect() throws Exception {
        GoogleCloudDrive drive = (GoogleCloudDrive) Callback.instance().createDriveClient();
        drive.login(false);
        assertTrue(EngineTrace.text().contains("setCloudStatus(-1, )"));

        signIn(drive);
        drive.disconnect();
        assertEquals(0, drive.load("any", "unused"));
    }
}
