package com.fennonia.plugin;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CocoNotePlugin extends CordovaPlugin {

    private String filePath = null;
    /**
     * Set by readFile when the file is missing or has undecodable bytes; decides whether
     * getFilePath answers with an error.
     */
    private boolean hasError = false;
    /**
     * Set by readFile when the file has more than 1000 lines; errorMessage is filled in at the
     * same time.
     */
    private boolean tooLong = false;
    private String errorMessage = "";
    
    @Override
    protected void pluginInitialize() {

        // Each link in the chain is checked, so a launch without data leaves filePath null.
        if (this.cordova != null && this.cordova.getActivity() != null && this.cordova.getActivity().getIntent() != null
                && this.cordova.getActivity().getIntent().getData() != null) {
            filePath = this.cordova.getActivity().getIntent().getData().toString();
            if (filePath.startsWith("file://")) {
                readFile(Uri.parse(filePath).getPath());
            } else if (filePath.startsWith("content://")) {

                Intent intent = this.cordova.getActivity().getIntent();
                // Fallback name when the provider gives no display name; a trailing ~ is added to
                // every cached copy's name, so notes.md becomes notes.md~.
                String filename = "Unknown.md~";
                if (intent != null && intent.getData() != null) {
                    ContentResolver contentResolver = this.cordova.getActivity().getContentResolver();

                    // Queries the provider's metadata for the URI; only the first row is read.
                    Cursor cursor = contentResolver.query(intent.getData(), null, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {

                        int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameColumn >= 0) {
                            String name = cursor.getString(nameColumn);
                            // keep only the last path segment so the copy stays inside the cache dir
                            filename = new File(name).getName() + "~" ;
                        }

                        int mimeTypeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                        if (mimeTypeColumn >= 0) {
                            cursor.getString(mimeTypeColumn);
                        }
                        int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (dataColumn >= 0) {
                            cursor.getString(dataColumn);
                        }
                    }
                    // Closed whether or not a row was found.
                    if (cursor != null) {
                        cursor.close();
                    }

                    Uri dataUri = this.cordova.getActivity().getIntent().getData();


                    if ( dataUri != null ) {
                        try {
                            InputStream stream = this.cordova.getActivity().getContentResolver().openInputStream(dataUri);
                            if ( stream != null ) {
                                // The copy lives in the app cache dir; a later copy with the same
                                // display name overwrites the earlier one.
                                String newFilePath = this.cordova.getActivity().getCacheDir().getPath() + "/" + filename;
                                // Set before any bytes are written, so from here on filePath
                                // points at the cached copy.
                                filePath = "file://" + newFilePath ;

                                FileOutputStream fos = new FileOutputStream(newFilePath);

                                int read ;
                                byte[] buffer = new byte[1024];
                                // Copies in 1024-byte chunks until read signals end of stream with
                                // -1; a read of 0 also ends the loop.
                                while ((read = stream.read(buffer)) > 0) {
                                    fos.write(buffer, 0, read);
                                }
                                fos.close();
                                stream.close();
                            }
                        } catch (final FileNotFoundException e) {
                            // Failures are only logged; hasError stays false.
                            e.printStackTrace();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        boolean ret = false;
        // Only getFilePath is handled; for any other action false is returned, which tells Cordova
        // the action is not supported.
        if (action.equals("getFilePath") ) {
            ret = true;
            // An error recorded by readFile takes precedence over the path.
            if ( hasError ) {
                callbackContext.error( errorMessage );
            } else {
                callbackContext.success(filePath);
            } 
        }
        return ret;
    }

    @Override
    public void onStart() {}
    @Override
    public void onStop() {}
    @Override
    public void onPause(boolean multitasking) {}
    @Override
    public void onResume(boolean multitasking) {
    }
    @Override
    public Object onMessage(String id, Object data) { return null; }
    @Override
    public void onNewIntent(Intent intent) {
    }
    @Override
    public void onDestroy() {
    }

    /**
     * Reads the file as UTF-8 and joins its lines without separators, returning the text or null;
     * sets hasError and errorMessage when the file is missing or contains a replacement character.
     */
    private String readFile(final String filePath) {
    	String result = null;
        try {
        	File in = new File( filePath);
    		new InputStreamReader( new FileInputStream( in )).close();
    		} catch (IOException e) {
    		}    	
    	
		String data = "";
		try {  
			File f = new File( filePath);
			// A missing file stops here with an error that getFilePath later reports.
			if ( ! f.exists() ) {
				hasError = true;
				errorMessage = "file not found: " + filePath;
				return null;
			} else {
	    	    BufferedReader in = new BufferedReader(new InputStreamReader( new FileInputStream( f ), "UTF-8" ));
	    	    String str;
	            StringBuffer buffer= new StringBuffer();
	            int lineno=0;
	    	    while ( (str = in.readLine()) != null) {
	    	    	++lineno;
	    	    	for (int i=0; i < str.length(); i++) {
	                	// U+FFFD is what the UTF-8 decoder substitutes for malformed bytes, so any
	                	// such character marks the file as corrupted; the reported line number is
	                	// 1-based.
	                	if ( str.charAt(i) == 0xFFFD ) {
	                		hasError = true;
	                        errorMessage = "file " + filePath + " seems to be corrupted  ( L." + lineno + " ) ";
	                        // Adds a hint when the path contains sdcard, as in /sdcard/notes.md.
	                        if ( filePath.contains("sdcard") ) {
	                        	errorMessage += " ,  check your sdcard !" ;
	                        }
	        	    	    in.close();
	        	    	    return null;
	                	}
	    	    	}
	    	    	// readLine drops line endings, so lines are appended directly one after
	    	    	// another.
	    	    	buffer.append(str);
	    	    }
	    	    in.close();
	    	    data = buffer.toString();
	    	    // The text is still kept past the limit; a 1001-line file sets tooLong but not
	    	    // hasError.
	    	    if ( lineno > 1000 ) {
	    	    	tooLong = true;
	            	errorMessage = "file " + filePath + " is too long  ( "+lineno+" lines ) ";
	                errorMessage += " ,  this is a temporary limitation due to a bug.";
	    	    }
			}
    	} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} 
		// If an exception was caught, data is still the empty string, so an empty string rather
		// than null is returned.
		result = data;
        return result;
    }
}
