package com.pelronex.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelronex.R;
import com.pelronex.customPrefs.UserInfo;

// Class for helping in the making of AlertDialogs.
public class UIhelper {
	
	// Tries to implement Singleton.
	private static UIhelper instance = null;
	
	 /**
	  * The instance is made on the first call and then reused, so every caller shares one object
	  * and the activity last given to setCtx.
	  */
	 public static UIhelper getInstance() {
		if (instance == null)
			instance = new UIhelper();
		return instance;
	};
	 
	/**
	 * Must be set through setCtx before any build method runs. Every dialog, toast, window call
	 * and system service lookup below goes through it.
	 */
	private Activity ctx;
		
	// Sets the Context needed to make the Dialogs.
	public void setCtx(Activity ctx) {
		// This replaces any earlier activity, so dialogs built afterwards attach to this one.
		this.ctx = ctx;
	}
	
	// Method used to rename a file or folder. 
	// Parameters are the path to the file/folder, the path to the file/folder directory
	// whether it is a collection or not, if it is in the Virtual system and if it 
	// in the Standard System what the patter is.
		public void buildRenameDialog(final String oldName, final String currentPath, final String collection, final String inVirtual, final String pattern) {
			// Infalte the view.
			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.rename_dialog, null, false);
			AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(ctx);
			renameDialogBuilder.setView(v);
			// The editText to be edited in the Dialog.
			final EditText editRename = (EditText) v.findViewById(R.id.rename);


			// Creates the Dialog and sets its title.
			final AlertDialog renameDialog = renameDialogBuilder.create();
			// A touch outside the dialog does not dismiss it, so the typed name is not lost by a
			// stray tap.
			renameDialog.setCanceledOnTouchOutside(false);
			renameDialog.setTitle(ctx.getString(R.string.rename));

			// Sets the text of editRename to the same text as the one it is renaming.
			editRename.setText(oldName);
				// Folder code
				if (collection.equals("true")) {
					// This replaces the generic title. A resource counts as a folder only when
					// collection is exactly "true", matched case-sensitively.
					renameDialog.setTitle(ctx.getString(R.string.rename_folder));
					// Selects all the text in the editText.
					editRename.selectAll();
					// File Code
				} else {
					renameDialog.setTitle(ctx.getString(R.string.rename_file));
					// Selects only the name without the extension of the text in the editText 
					int start = 0;
					// The selection stops before the last dot. For example, "report.final.pdf"
					// gives 12, which selects "report.final". A name starting with its only dot,
					// like ".bashrc", gives 0 and selects nothing.
					int stop = oldName.lastIndexOf(".");
					// Without an extension the whole name is selected.
					if (stop < 0) {
						// With no dot, lastIndexOf returns -1, so the selection widens to the
						// whole name.
						stop = oldName.length();
					}
					// This runs after setText so the indexes fall inside the current text.
					editRename.setSelection(start, stop);
				}					

			// Adds a button to the dialog.
			renameDialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When positive, dismiss the Dialog.
							dialog.dismiss();
							// Commmand to makes the the keyboard not appear.
							ctx.getWindow().setSoftInputMode(
								      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							// Take the current path of directory and starts building the oldPath and
							// newPath to be sent to the method that truly renames the file or folder.
								String oldPath = currentPath + "/";
								// For example, with currentPath "/docs", folder "a" renamed to "b"
								// gives "/docs/a/" and "/docs/b/". File "x.txt" renamed to "y.txt"
								// gives "/docs/x.txt" and "/docs/y.txt".
								String newPath = currentPath + "/";

								// Adds the oldName of the folder and the new name of the folder to the
								// oldPath and newPath String accordingly.
								if (collection.equals("true")) {
									oldPath += oldName + "/";
									// The name is read when OK is pressed, not when the dialog was
									// built. An empty field gives "/docs//".
									newPath += editRename.getText().toString() + "/";
								// Adds the oldName of the file and the new name of the file to the
								// oldPath and newPath String accordingly.
								} else {
									oldPath += oldName;
									newPath += editRename.getText().toString();
								}
						// Renames the file or folder asynchronously if there is an internet connection.
						if(UserInfo.getInstance().isInternetConnection() == true){
							// Every argument goes as a String. The third is always the text
							// "false".
							AsyncHelper.getInstance().getRenameAsync().execute(oldPath, newPath, String.valueOf(false), inVirtual, pattern);
						// Displays a toast that tells the user there is no internet connection.
						} else {
							// The dialog is already dismissed, so the typed name is dropped and
							// nothing is renamed.
							Toast.makeText(ctx, ctx.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
						}
						}
					});
			
			// Adds a button to the dialog.
			renameDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When negative, dismiss the Dialog.
							dialog.dismiss();
							// Commmand to makes the the keyboard not appear.
							ctx.getWindow().setSoftInputMode(
								      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						}
					});
			
			// Displays the Dialog and shows the keyboard.
			renameDialog.show();
	        // The keyboard is forced open after show(). Each button sets the activity window to
	        // ALWAYS_HIDDEN so it closes again.
	        InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
		
		// Method used to create a new folder.
		// Parameters are the path to the directory wanted to be in and the
		// whether it is in the Virtual system or not.
		public void buildMakeFolderDialog(final String currentPath, final String inVirtual) {
			// Infalte the view.
			LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.rename_dialog, null, false);
			AlertDialog.Builder folderDialogBuilder = new AlertDialog.Builder(ctx);
			folderDialogBuilder.setView(v);
			// The editText used in the Dialog.
			final EditText editText = (EditText) v.findViewById(R.id.rename);

			// Creates the Dialog and sets its title.
			final AlertDialog newFolderDialog = folderDialogBuilder.create();
			newFolderDialog.setCanceledOnTouchOutside(false);
			newFolderDialog.setTitle(ctx.getString(R.string.new_folder));
			
			// Adds a button to the dialog.
			newFolderDialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When positive, dismiss the Dialog.
							dialog.dismiss();
							// Command to makes the the keyboard not appear.
							ctx.getWindow().setSoftInputMode(
								      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							// Takes the currretPath and the name of the new folder and sends them
							// asynchronously to the method that creates the folder.
							if(UserInfo.getInstance().isInternetConnection() == true){
								// The folder name goes as its own argument after the parent path,
								// which always ends in "/".
								AsyncHelper.getInstance().getMakeFolderAsync().execute(currentPath + "/", editText.getText().toString(), inVirtual);
							} else {
								Toast.makeText(ctx, ctx.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
							}
						}
					});
			
			// Adds a button to the dialog.
			newFolderDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When negative, dismiss the Dialog.
							dialog.dismiss();
							// Commmand to makes the the keyboard not appear.
							ctx.getWindow().setSoftInputMode(
								      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
						}
					});
			
			// Displays the Dialog and shows the keyboard.
			newFolderDialog.show();
	        InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
		}
		
		// Method used to delete a resource.
		// Parameters are the path to the resource, the whether it is a collection
		// it is in the Virtual system and if it is in the Standard System what the pattern is.
		public void buildDeleteDialog(final String path, final String collection, 
				final String inVirtual, final String pattern){
			AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(ctx);
			final AlertDialog deleteDialog = deleteDialogBuilder.create();
			deleteDialog.setMessage(ctx.getString(R.string.delete_msg));
			deleteDialog.setCanceledOnTouchOutside(false);
	    	deleteDialog.setTitle(ctx.getString(R.string.delete));
			
			// Adds a button to the dialog.
	    	deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.common_yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When positive, dismiss the Dialog.
							dialog.dismiss();
							// Deletes the resource asynchronously.
							if(UserInfo.getInstance().isInternetConnection() == true){
								// collection is passed on as the same string the dialog received.
								AsyncHelper.getInstance().getDeleteAsync().execute(path, collection, inVirtual, pattern);
							} else {
								Toast.makeText(ctx, ctx.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
							}
						}
					});
			
			// Adds a button to the dialog.
	    	deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getString(R.string.common_no),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When negative, dismiss the Dialog.
							dialog.dismiss();
						}
					});
			
			// Displays the Dialog.
	    	deleteDialog.show();
		}
		

}
