/*
 * Opens QuteEditor on a file URI through an ACTION_VIEW intent and checks what it hands back to
 * the caller. The text view starts with the file's content. Saving writes the view's text back,
 * creating the file if it did not exist, then returns RESULT_OK with the same URI and finishes.
 * Going back without changes returns RESULT_CANCELED.
 */
package com.pelronex.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.pelronex.AppTest;
import com.pelronex.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class QuteEditorTest extends AppTest {
	/**
	 * Each test gets its own folder, which is deleted afterwards, so files do not carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<QuteEditor> open(File file) {
		// setup runs the activity through create, start and resume, so the file is loaded before
		// the test reads the view.
		return Robolectric.buildActivity(QuteEditor.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
	}

	private static void save(QuteEditor editor) {
		// The editor saves on the menu item with id 1, as the assertions after each call show; the
		// handler is called without building a menu.
		editor.onOptionsItemSelected(new RoboMenuItem(1));
	}

	@Test
	public void editsAndSavesAnExistingFile() throws Exception {
		File file = tmp.newFile("notes.txt");
		Files.write(file.toPath(), "old text".getBytes(StandardCharsets.UTF_8));
		QuteEditor editor = open(file).get();
		EditText text = (EditText) editor.findViewById(R.id.editor);
		assertEquals("old text", text.getText().toString());

		text.setText("new text");
		save(editor);
		assertEquals("new text", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(Uri.fromFile(file), shadowOf(editor).getResultIntent().getData());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void writesANewFile() throws Exception {
		// The file is not created first, so the editor must open a missing file and create it on
		// save.
		File file = new File(tmp.getRoot(), "new.txt");
		QuteEditor editor = open(file).get();
		((EditText) editor.findViewById(R.id.editor)).setText("hello");
		save(editor);
		assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}

	@Test
	public void leavingUnchangedIsCancelled() throws Exception {
		File file = tmp.newFile("keep.txt");
		QuteEditor editor = open(file).get();
		// The file is empty and left untouched, so going back counts as no change.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}
}
