/*
 * A single-screen text editor: onCreate reads the file at the Intent's data path into an EditText
 * as UTF-8. The one menu item calls save, which writes the text back to the same path, sets the
 * result with that Uri and finishes.
 */
package com.pelronex.texteditor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.pelronex.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edits the text file named by the file:// Uri it is started with. Save writes the file and
 * returns RESULT_OK with the same Uri, so the file manager uploads it; leaving without saving
 * returns RESULT_CANCELED.
 */
public class QuteEditor extends Activity {
	private static final String TAG = "QuteEditor";
	private static final int SAVE_ID = 1;

	private EditText editor;
	private Uri fileUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		setTitle(R.string.app_name_editor);
		// Set first so a back press or a failed read still reports canceled; only a successful
		// save replaces it.
		setResult(RESULT_CANCELED);

		editor = (EditText) findViewById(R.id.editor);
		fileUri = getIntent().getData();

		File file = new File(fileUri.getPath());
		// A missing file opens an empty editor, and save then creates it.
		if (file.exists()) {
			try {
				InputStream is = new FileInputStream(file);
				// All bytes are gathered before decoding, so a UTF-8 character split across two
				// 2048-byte reads is not broken.
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len;
				while ((len = is.read(buffer)) != -1) {
					text.write(buffer, 0, len);
				}
				is.close();
				editor.setText(text.toString("UTF-8"));
			} catch (IOException e) {
				Log.e(TAG, "exception while reading file: ", e);
				Toast.makeText(this, R.string.there_was_an_error_opening_file, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SAVE_ID, 0, R.string.menu_save);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SAVE_ID) {
			save();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void save() {
		try {
			// Replaces the whole file; on failure the method returns early, so the activity stays
			// open and the result remains canceled.
			OutputStream os = new FileOutputStream(new File(fileUri.getPath()));
			os.write(editor.getText().toString().getBytes("UTF-8"));
			os.close();
		} catch (IOException e) {
			Log.e(TAG, "exception while writing file: ", e);
			Toast.makeText(this, R.string.there_was_an_error_writing_to_file, Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, R.string.file_saved, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK, new Intent().setData(fileUri));
		finish();
	}
}
