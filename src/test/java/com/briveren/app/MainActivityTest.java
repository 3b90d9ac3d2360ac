/*
 * Drives the FileSaver Cordova plugin inside a Robolectric-built MainActivity and checks what it
 * starts, writes and reports. Each test gets a fresh activity from start(), which pulls the plugin
 * out of the web view's plugin manager. run() then calls execute with the arguments packed into a
 * JSONArray and keeps the latest PluginResult in a shared field. The save tests let the plugin
 * start a document picker, then feed a result back through the shadow activity, so the message is
 * read only after receiveResult. The share tests inspect the started intent and the file written
 * to the cache directory.
 */
package com.briveren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.briveren.plugin.FileSaverPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Listing the shadow in the class-level Config applies it to every test here, including activity
 * setup in start().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    private MainActivity activity;
    private FileSaverPlugin plugin;
    /**
     * Overwritten by each send through run()'s callback, so a test must read it after the step
     * whose message it checks.
     */
    private PluginResult result;

    /** Stand-in for the WebView host's ServiceWorkerController, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // The returned controller ignores any client and hands back null settings, so callers
            // during setup get no settings object.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    @Before
    public void start() {
        // setup() carries the activity through create, start and resume, so onCreate has already
        // loaded the launch page before the plugin lookup.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view with id 100 is cast to the engine view to reach its CordovaWebView; if no
        // plugin is registered under FileSaver this yields null, which the first test catches.
        plugin = (FileSaverPlugin) ((CordovaWebViewEngine.EngineView) activity.findViewById(100))
            .getCordovaWebView().getPluginManager().getPlugin("FileSaver");
    }

    private boolean run(String action, Object... args) throws Exception {
        // Every result sent to this context, including any sent after execute returns, lands in
        // the result field.
        return plugin.execute(action, new JSONArray(args), new CallbackContext("1", null) {
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    @Test
    public void startLoadsThePluginFromConfig() {
        assertTrue(plugin != null);
    }

    @Test
    public void saveFileWritesThePickedDocument() throws Exception {
        assertTrue(run("saveFile", "aG9sYQ==", "nota.txt", "text/plain"));
        // Takes the picker that execute launched for a result; it would be null if nothing was
        // started.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("text/plain", picker.intent.getType());
        assertEquals("nota.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/document/7");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registering the stream sends writes opened on this URI into written, so the saved bytes
        // can be compared.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        // Returning RESULT_OK with the document URI as data is what leads to the write and the
        // success message.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("Archivo guardado exitosamente", result.getStrMessage());
        assertArrayEquals("hola".getBytes(), written.toByteArray());
    }

    @Test
    public void saveFileDefaultsToPdfAndReportsCancel() throws Exception {
        // With only the payload given, the picker must fall back to the PDF type and default title
        // asserted below.
        run("saveFile", "aG9sYQ==");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/pdf", picker.intent.getType());
        assertEquals("briveRen_documento.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A cancelled result with null data must still produce a message for the caller.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelado por el usuario", result.getStrMessage());
    }

    @Test
    public void shareFileSendsTheCachedFileThroughTheProvider() throws Exception {
        assertTrue(run("shareFile", "aG9sYQ==", "nota.txt", "text/plain"));
        // The given name becomes a file directly under getCacheDir(), so nota.txt is read back
        // from there.
        File file = new File(activity.getCacheDir(), "nota.txt");
        assertArrayEquals("hola".getBytes(), Files.readAllBytes(file.toPath()));
        // The started activity carries the send intent inside EXTRA_INTENT, so it is unwrapped
        // before checking.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("content://com.briveren.app.cdv.core.file.provider/cache/nota.txt",
            share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Compartiendo archivo...", result.getStrMessage());
    }

    @Test
    public void shareFileRefusesANameOutsideTheCache() throws Exception {
        // The name ../x.pdf would resolve to the cache's parent; execute must return false, report
        // the error and leave no file there.
        assertFalse(run("shareFile", "aG9sYQ==", "../x.pdf"));
        assertEquals("Error compartir: Nombre de archivo no valido", result.getStrMessage());
        assertFalse(new File(activity.getCacheDir().getParentFile(), "x.pdf").exists());
    }

    @Test
    public void unsupportedActionIsRefused() throws Exception {
        // deleteFile is not handled, so execute returns false and sends the refusal message.
        assertFalse(run("deleteFile"));
        assertEquals("Accion no soportada", result.getStrMessage());
    }
}
