/*
 * Saves or shares base64-encoded file content sent from JavaScript through Cordova. saveFile
 * stores the request in the pending fields and opens the system create-document picker.
 * onActivityResult then decodes the stored data, writes it to the URI the user picked and answers
 * the stored callback. shareFile finishes in one call: it decodes the data, writes it into the app
 * cache directory and passes a FileProvider URI to a share chooser. A second saveFile before the
 * picker returns replaces the pending fields.
 */
package com.briveren.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FileSaverPlugin extends CordovaPlugin {

    /**
     * These four fields carry one saveFile request across the picker activity, and the request
     * code 200 branch of onActivityResult clears them.
     */
    private CallbackContext pendingCallback;
    private String pendingBase64;
    private String pendingFilename;
    private String pendingMimeType;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("saveFile")) {
            return saveFile(args, callbackContext);
        } else if (action.equals("shareFile")) {
            return shareFile(args, callbackContext);
        }
        // Any action other than the two handled above is rejected here and reported to JavaScript
        // as an error.
        callbackContext.error("Accion no soportada");
        return false;
    }

    private boolean saveFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // When argument 0 is missing, getString throws JSONException out of execute before any
        // pending field is changed.
        pendingBase64 = args.getString(0);
        // When the filename or MIME type is missing, a PDF named briveRen_documento.pdf is assumed.
        pendingFilename = args.optString(1, "briveRen_documento.pdf");
        pendingMimeType = args.optString(2, "application/pdf");
        pendingCallback = callbackContext;

        // Abrir selector para crear el documento
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(pendingMimeType);
        intent.putExtra(Intent.EXTRA_TITLE, pendingFilename);

        // Request code 200 links the picker result to onActivityResult. Returning true without
        // answering keeps the JavaScript call open until then.
        this.cordova.startActivityForResult(this, intent, 200);
        return true;
    }

    private boolean shareFile(JSONArray args, CallbackContext callbackContext) {
        try {
            String base64 = args.getString(0);
            String filename = args.getString(1);
            String mimeType = args.optString(2, "application/pdf");

            // Invalid base64 throws IllegalArgumentException, which the outer catch reports with
            // the "Error: " prefix.
            byte[] fileBytes = Base64.decode(base64, Base64.DEFAULT);
            Context context = this.cordova.getActivity().getApplicationContext();

            try {
                File cacheDir = context.getCacheDir();
                File tempFile = new File(cacheDir, filename);
                // Canonical paths resolve "..", so a filename such as "../x.pdf" points outside
                // the cache directory and fails the prefix check. The trailing separator stops a
                // sibling folder like "cache2" from matching "cache".
                String basePath = cacheDir.getCanonicalPath() + File.separator;
                if (!tempFile.getCanonicalPath().startsWith(basePath)) {
                    throw new SecurityException("Nombre de archivo no valido");
                }
                // A cached file with the same name is overwritten.
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    fos.write(fileBytes);
                    fos.flush();
                }

                // getUriForFile throws IllegalArgumentException if no configured path covers the
                // file, and the inner catch reports it.
                Uri uri = FileProvider.getUriForFile(
                    context, "com.briveren.app.cdv.core.file.provider", tempFile);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // This flag lets the app chosen in the chooser read the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(shareIntent, "Guardar PDF con...");
                this.cordova.getActivity().startActivity(chooser);
                // Success is sent as soon as the chooser starts, not when the receiving app
                // finishes with the file.
                callbackContext.success("Compartiendo archivo...");
                return true;

            } catch (Exception e) {
                callbackContext.error("Error compartir: " + e.getMessage());
                return false;
            }

        } catch (Exception e) {
            callbackContext.error("Error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 200) {
            Uri uri;
            // The uri is assigned only after the result code and intent checks pass. A cancelled
            // picker, or one that returns no data, goes to the else branch.
            if (resultCode == android.app.Activity.RESULT_OK && intent != null
                    && (uri = intent.getData()) != null) {
                try {
                    byte[] fileBytes = Base64.decode(pendingBase64, Base64.DEFAULT);
                    try (OutputStream os = this.cordova.getActivity()
                        .getContentResolver().openOutputStream(uri)) {
                        if (os != null) {
                            os.write(fileBytes);
                            os.flush();
                        }
                    }
                    // The null checks cover a result that arrives with no stored callback.
                    if (pendingCallback != null) {
                        pendingCallback.success("Archivo guardado exitosamente");
                    }
                } catch (Exception e) {
                    if (pendingCallback != null) {
                        pendingCallback.error(e.getMessage());
                    }
                }
            } else {
                if (pendingCallback != null) {
                    pendingCallback.error("Cancelado por el usuario");
                }
            }
            // The pending fields are cleared after both success and failure, so a later result
            // cannot reuse old data.
            pendingBase64 = null;
            pendingFilename = null;
            pendingMimeType = null;
            pendingCallback = null;
        }
    }
}
