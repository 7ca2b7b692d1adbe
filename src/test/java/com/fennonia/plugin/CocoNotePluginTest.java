/*
 * Drives the plugin's getFilePath action end to end under Robolectric. Each test writes a note to
 * disk, opens the main activity with a VIEW intent on the note's URI as the system would, and
 * captures the result the plugin sends back. Plain file URIs come back unchanged. Content URIs
 * served by SharingApp come back as a copy in the app cache. Files holding an undecodable byte
 * come back as an error. SharingApp's static fields must be set before the provider is registered
 * and queried.
 */
package com.fennonia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.fennonia.CocoNoteLite.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CocoNotePluginTest {

    /**
     * Two lines of Markdown, written to disk and later compared byte for byte with the cached
     * copy.
     */
    private static final byte[] NOTE = "# Title\nsome text\n".getBytes(StandardCharsets.UTF_8);

    /** Plays the app that shares a document. */
    public static class SharingApp extends ContentProvider {
        /**
         * Static so the test can choose the served file and display name before the provider
         * instance is created; every instance shares them.
         */
        static File document;
        static String name;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // With no name the cursor has no rows, so the display name is absent, which the copy
            // test checks with a null name.
            if (name != null) cursor.addRow(new Object[] {name});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI maps to the same document, opened read only.
            return ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Opens the app on the file as Android does and answers the page's getFilePath. */
    private static PluginResult getFilePath(Uri uri) throws Exception {
        // The assertion fails unless the manifest routes a Markdown VIEW intent to MainActivity.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/markdown");
        assertEquals(MainActivity.class.getName(),
                view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        // The view at id 100 is the Cordova engine view, which leads to the plugin manager.
        CordovaWebView webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        // One-element array because the anonymous callback can only capture effectively final
        // locals; it keeps the last result sent.
        PluginResult[] answer = new PluginResult[1];
        webView.getPluginManager().getPlugin("CocoNotePlugin").execute("getFilePath", new JSONArray(),
                new CallbackContext("1", webView) {
                    @Override public void sendPluginResult(PluginResult result) { answer[0] = result; }
                });
        // Stays null if the plugin has not answered by the time execute returns.
        return answer[0];
    }

    private static File write(String path, byte[] bytes) throws Exception {
        // Each call gets a fresh temporary directory so equal names never collide, and the path
        // may include subdirectories, hence mkdirs.
        File file = new File(Files.createTempDirectory("notes").toFile(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void localFileAnswersItsUri() throws Exception {
        Uri uri = Uri.fromFile(write("note.md", NOTE));
        assertEquals(uri.toString(), getFilePath(uri).getStrMessage());
    }

    @Test
    public void sharedDocumentIsCopiedIntoCache() throws Exception {
        SharingApp.document = write("doc", NOTE);
        // Only the last segment is kept: "../docs/shared.md" becomes "shared.md~" directly in the
        // cache directory.
        SharingApp.name = "../docs/shared.md";
        // Registers the provider under this authority so the content URI below resolves to it.
        Robolectric.buildContentProvider(SharingApp.class).create("com.example.share");
        Uri shared = Uri.parse("content://com.example.share/doc/7");
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.md~");
        assertEquals("file://" + copy.getPath(), getFilePath(shared).getStrMessage());
        assertArrayEquals(NOTE, Files.readAllBytes(copy.toPath()));
        SharingApp.name = null;
        // A missing display name falls back to "Unknown.md", giving "Unknown.md~" in the same
        // cache directory.
        assertEquals("file://" + copy.getParent() + "/Unknown.md~", getFilePath(shared).getStrMessage());
    }

    @Test
    public void corruptedFileAnswersAnError() throws Exception {
        // 0xff can never appear in UTF-8 and sits on the second line, so the message reports L.2.
        byte[] corrupted = {'o', 'k', '\n', (byte) 0xff, '\n'};
        File plain = write("note.md", corrupted), onCard = write("sdcard/note.md", corrupted);
        PluginResult result = getFilePath(Uri.fromFile(plain));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("file " + plain + " seems to be corrupted  ( L.2 ) ", result.getStrMessage());
        // The same bytes under a directory named sdcard get an extra hint appended to the message.
        assertEquals("file " + onCard + " seems to be corrupted  ( L.2 )  ,  check your sdcard !",
                getFilePath(Uri.fromFile(onCard)).getStrMessage());
    }
}
