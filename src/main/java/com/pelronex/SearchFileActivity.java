/*
 * Shows the results of a file-name search over the cloud storage as a list backed by a local
 * database, and lets the user browse into result folders and act on files. A stack of folder paths
 * with an index (-1 for the search results themselves) chooses which database query fills the list
 * and which background task refreshes it. Background tasks answer through broadcasts that the
 * receiver handles while the activity is resumed, redrawing the list or finishing a share or open.
 * Share actions store the chosen kind first, so the later broadcast knows what to do with the
 * returned link or file.
 */
package com.pelronex;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelronex.customPrefs.UserInfo;
import com.pelronex.db.DbCursorAdapter;
import com.pelronex.helper.AsyncHelper;
import com.pelronex.helper.NotificationHelper;
import com.pelronex.helper.UIhelper;

import java.io.File;
import java.util.ArrayList;

public class SearchFileActivity extends ListActivity{
	
    /**
     * Remembers which share action started a link or download request, because the answer arrives
     * later through a broadcast that carries only a string.
     */
    private enum shareType{
    	Link,
    	File,
    	Copy,
    };
	
    private DbCursorAdapter mAdapter = null;
    private TextView titlePath = null;
    private TextView noFilesMessage = null;
    private ProgressBar generalLoading;
    private final int invisible=View.INVISIBLE;
	private final int visible=View.VISIBLE;
	private LinearLayout progressBarLayout;
	/**
	 * Every context menu item gets this same id, so onContextItemSelected tells the items apart by
	 * their title text instead.
	 */
	private final int contextId = 12345;
	/**
	 * Stack of opened folder paths; pathLevel is the index of the folder on screen, and -1 means
	 * the search results themselves are shown.
	 */
	private ArrayList<String> paths;
	private int pathLevel;
	/**
	 * Root path passed to the search task together with the query pattern.
	 */
	private String initialPath;
	private String pattern; 
	private shareType chosenShareType;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer);
		RelativeLayout bottomButtons = (RelativeLayout) findViewById(R.id.layoutExplorerBottom);
		bottomButtons.setVisibility(View.GONE);
    	Intent intent = getIntent();
        String action = intent.getAction();

    	initialPath = FileManagerActivity.pathWithFilesToShow;
    	pathLevel = -1;
    	paths = new ArrayList<String>();
        // pattern is set only for a search intent; otherwise it stays null and is still passed to
        // the search task and the dialogs.
        if (Intent.ACTION_SEARCH.equals(action)) {
            pattern = intent.getStringExtra(SearchManager.QUERY);
        }
    	titlePath = (TextView) findViewById(R.id.path);
    	titlePath.setText(getString(R.string.search_result));
    	generalLoading = (ProgressBar) findViewById(R.id.generalUILoading);
    	generalLoading.setVisibility(View.INVISIBLE);
    	progressBarLayout = (LinearLayout) findViewById(R.id.layoutForProgressBar); 
    	noFilesMessage = (TextView) findViewById(R.id.emptyMsg);
    	// Starts with the loading layout shown and no cursor swap, since mAdapter is only created
    	// in onResume.
    	setVisibility(visible,invisible,invisible,false);
    	registerForContextMenu(getListView());
    }
    
	/**
	 * Shows or hides the loading layout, the empty-folder message and the list with the given View
	 * constants; with changeCursor it also swaps the adapter to a fresh cursor for the current
	 * level, so it needs mAdapter to exist by then.
	 */
	public void setVisibility(int loading,int files,int list,boolean changeCursor) {
		generalLoading.setVisibility(View.INVISIBLE);
		progressBarLayout.setVisibility(loading);
		noFilesMessage.setVisibility(files);
		getListView().setVisibility(list);
		if(changeCursor){
			Cursor cursor;
			if(pathLevel==-1){
				cursor= UserInfo.getInstance().getDatabase(getApplicationContext()).queryAllSearch();
			}else{
				// Folder queries use the stored path plus a trailing slash, e.g. "/default/docs"
				// becomes "/default/docs/".
				cursor = UserInfo.getInstance().getDatabase(getApplicationContext()).queryAll(paths.get(pathLevel)+"/");
			}
			mAdapter.changeCursor(cursor);
		}
	}

	/**
	 * Runs the same query as setVisibility for the current level and closes the cursor after
	 * counting, so nothing is left open.
	 */
	public int getTheNumberOfFilesInDB() {
		Cursor cursor;
		if(pathLevel==-1){	
			cursor= UserInfo.getInstance().getDatabase(getApplicationContext()).queryAllSearch();
		}else{
			cursor = UserInfo.getInstance().getDatabase(getApplicationContext()).queryAll(paths.get(pathLevel)+"/");
		}
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Does nothing when offline; otherwise level -1 reruns the search with initialPath and
	 * pattern, and deeper levels reload the listing of the current folder.
	 */
	public void requestUpdate() {
		if (UserInfo.getInstance().isInternetConnection()) {
			if(pathLevel==-1){
				AsyncHelper.getInstance().getSearchAsync().execute(initialPath,pattern);
			}else{
				AsyncHelper.getInstance().getListAsync().execute(paths.get(pathLevel)+"/");
			}
		}
	}

	/**
	 * Online with no rows yet it shows the spinner and waits for the refresh; with rows it shows
	 * them at once and refreshes in the background; offline it only shows the cached rows or the
	 * empty message.
	 */
	public void querryRequestUpdate() {
		if (UserInfo.getInstance().isInternetConnection()) {
			if (getTheNumberOfFilesInDB() == 0) {
				setVisibility(visible, invisible, invisible, false);
			} else {
				setVisibility(invisible, invisible, visible, true);
			}
			requestUpdate();
		} else {
			if (getTheNumberOfFilesInDB() == 0) {
				setVisibility(invisible, visible, invisible, false);
			} else {
				setVisibility(invisible, invisible, visible, true);
			}
		}
	}
	
	private BroadcastReceiver executeTasks = new BroadcastReceiver() {
		/**
		 * Handles the "manageShare" broadcast (a link or downloaded file ready to share), the "refreshUI" broadcast
		 * and the "openFile" broadcast (a downloaded file to open).
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("manageShare")){
				// The "url" extra holds a local file path when a file is being shared and a link
				// otherwise.
				String url = intent.getStringExtra("url");
				if(chosenShareType == shareType.File){
					manageShareType(null, new File(url));
				}else{
					manageShareType(url,null);
				}
			}else if(intent.getAction().equals("refreshUI")){
				if(getTheNumberOfFilesInDB() == 0){
					// Run again after a background task has written rows, so the empty message or
					// the new list is shown.
					setVisibility(invisible, visible, invisible, false);
				}else{
					setVisibility(invisible, invisible, visible, true);
				}
			}else if(intent.getAction().equals("openFile")){
				FileManagerActivity.openFile(SearchFileActivity.this, new File(intent.getStringExtra("path")));
			}
		}
	};

	/**
	 * A text file saved in the editor is uploaded back to the folder that holds it on the server.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == FileManagerActivity.TXT_IS_MODIFIED && resultCode == RESULT_OK) {
			String path = intent.getData().getPath();
			// Swaps the local storage prefix for the server root, then keeps only the parent
			// folder as the upload target, e.g. "/default/docs/a.txt" gives "/default/docs".
			String serverPath = path.replaceFirst(Environment.getExternalStorageDirectory() + "/COMODO Cloud", "/default");
			NotificationHelper.getInstance().addUploadMessage(new String[] {path, serverPath.substring(0, serverPath.lastIndexOf("/"))});
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		//register reciever
		IntentFilter filterRefreshUI = new IntentFilter();
		filterRefreshUI.addAction("manageShare");
		filterRefreshUI.addAction("refreshUI");
		filterRefreshUI.addAction("openFile");
		// The receiver ends up registered once, with the filter and permission that onPause later
		// unregisters.
		registerReceiver(executeTasks, filterRefreshUI, AsyncHelper.BROADCAST_PERMISSION, null);
		unregisterReceiver(executeTasks);
		registerReceiver(executeTasks, filterRefreshUI, AsyncHelper.BROADCAST_PERMISSION, null);
		// Points the shared helpers at this activity so their tasks and dialogs work on its
		// spinner and screen while it is in front.
		AsyncHelper.getInstance().setGeneralLoading(generalLoading);
		AsyncHelper.getInstance().setActivity(this);
		UIhelper.getInstance().setCtx(this); 
		// The adapter is created on the first resume only, starting from the search results
		// cursor; later resumes reuse it and swap its cursor.
		if (getListView().getAdapter() == null) {
			mAdapter = new DbCursorAdapter(this,UserInfo.getInstance().getDatabase(getApplicationContext()).queryAllSearch());
			this.setListAdapter(mAdapter);
		}
		querryRequestUpdate();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		unregisterReceiver(executeTasks);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.small_menu, menu);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.settings:
	    	Intent intent = new Intent(this, SettingsPreferenceActivity.class);
	        startActivity(intent);
	        return true;
	    case R.id.refresh:
	        // Refreshes only the level on screen, and only when online.
	        requestUpdate();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position , long id)
	{
		ListAdapter myAdapter = getListAdapter();
		Cursor c = (Cursor) myAdapter.getItem(position);
		String rname = c.getString(c.getColumnIndex("fileName"));
		String collection = c.getString(c.getColumnIndex("collection"));
		String path = c.getString(c.getColumnIndex("parentPath"));
		String length = c.getString(c.getColumnIndex("resourceLength"));
		// The collection column holds "true" for folders and "false" for files; any other value is
		// ignored here.
		if(collection.equals("true")){
			pathLevel++;
			// Pushes the opened folder; parentPath already ends with a slash, e.g.
			// "/default/docs/" plus "x" gives "/default/docs/x".
			paths.add(pathLevel, path+rname);
			titlePath.setText(rname);
			querryRequestUpdate();
		}else if(collection.equals("false")){
			String lastmod = c.getString(c.getColumnIndex("lastModified"));
			if(UserInfo.getInstance().isInternetConnection()){
				// Downloads the file with the "open" action; the array order is parent path, name,
				// last modified, action, length.
				AsyncHelper.getInstance().getDownloadFileAsync(new String[]{path, rname, lastmod,"open",length}).execute();
			}else{
				Toast.makeText(this, getString(R.string.no_internet_connection),  Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	
	@Override
	public void onBackPressed(){
		if(pathLevel==-1){
			// Leaving the search results clears the stored search data before the activity closes.
			UserInfo.getInstance().getDatabase(getApplicationContext()).deleteSearchColumn();
			finish();
		}else{
			upFunctionality();
		}
	}
	
	/**
	 * Pops one folder and titles the screen with the new top, e.g. paths ["/d/a", "/d/a/b"] at
	 * level 1 shows "a" and drops to level 0; from level 0 it returns to the search results title.
	 */
	public void upFunctionality() {
		if(pathLevel>=0){
			String text;
			if(pathLevel==0){
				text = getString(R.string.search_result);
			}else{
				String fullPath = paths.get(pathLevel-1);
				text = fullPath.substring(fullPath.lastIndexOf("/")+1);
			}
			titlePath.setText(text);
			paths.remove(pathLevel);
			pathLevel--;
			querryRequestUpdate();
		}
	}
	
	public void upButton(View v){
		upFunctionality();
	}
	
	/**
	 * Drops the whole folder stack and returns straight to the search results.
	 */
	public void homeButton(View v){
		paths.clear();
		pathLevel=-1;
		titlePath.setText(getString(R.string.search_result));
		querryRequestUpdate();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	  	AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	  	int position = info.position;
	  	ListAdapter myAdapter = getListAdapter();
	  	Cursor c = (Cursor) myAdapter.getItem(position);
		String rname = c.getString(c.getColumnIndex("fileName"));
		String collection = c.getString(c.getColumnIndex("collection"));
		menu.setHeaderTitle(rname);
	  	// Files get seven actions; folders get open, share link and copy link, plus rename and
	  	// delete only when the column holds "true".
	  	if(collection.equals("false"))
	  	{
	  		menu.add(Menu.NONE,contextId,0,getString(R.string.open));
	  		menu.add(Menu.NONE,contextId,1,getString(R.string.download));
	  		menu.add(Menu.NONE,contextId,2,getString(R.string.share_link));
	  		menu.add(Menu.NONE,contextId,3,getString(R.string.share_file));
	  		menu.add(Menu.NONE,contextId,4,getString(R.string.copy_link));
	  		menu.add(Menu.NONE,contextId,5,getString(R.string.rename));
  			menu.add(Menu.NONE,contextId,6,getString(R.string.delete));
	  	}else{
	  		menu.add(Menu.NONE,contextId,0,getString(R.string.open));
	  		menu.add(Menu.NONE,contextId,1,getString(R.string.share_link));
	  		menu.add(Menu.NONE,contextId,2,getString(R.string.copy_link));
	  		if(collection.equals("true")){
	  			menu.add(Menu.NONE,contextId,3,getString(R.string.rename));
	  			menu.add(Menu.NONE,contextId,4,getString(R.string.delete));
	  		}
	  	}
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if(item.getItemId()==contextId){
	        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	        int position = info.position;
		  	ListAdapter myAdapter = getListAdapter();
		  	Cursor c = (Cursor) myAdapter.getItem(position);
			String rname = c.getString(c.getColumnIndex("fileName"));
			String collection = c.getString(c.getColumnIndex("collection"));
			String path = c.getString(c.getColumnIndex("parentPath"));
			String length = c.getString(c.getColumnIndex("resourceLength"));
			// Items are matched by title, so the string resources used here must stay the same as
			// those used when building the menu.
			if(item.getTitle().equals(getString(R.string.open))){
		        if(collection.equals("false")){
					String lastmod = c.getString(c.getColumnIndex("lastModified"));
					if(UserInfo.getInstance().isInternetConnection()){
						AsyncHelper.getInstance().getDownloadFileAsync(new String[]{path, rname, lastmod,"open",length}).execute();
			        }else{
						Toast.makeText(this, getString(R.string.no_internet_connection),  Toast.LENGTH_SHORT).show();
			        }
		        }else{
					pathLevel++;
					paths.add(pathLevel, path+rname);
					titlePath.setText(rname);
					querryRequestUpdate();
		        }
			}else if(item.getTitle().equals(getString(R.string.rename))){
				// Trims the trailing slash from the parent path, e.g. "/default/docs/" gives
				// "/default/docs", before opening the rename dialog.
				path = path.substring(0, path.lastIndexOf("/"));
				UIhelper.getInstance().buildRenameDialog(rname,path,collection,null,pattern);
			}else if(item.getTitle().equals(getString(R.string.delete))){
				UIhelper.getInstance().buildDeleteDialog(path+rname+"/",collection,null,pattern);
			}else if(item.getTitle().equals(getString(R.string.share_link))){
				// The share kind is stored before the request starts, so the "manageShare"
				// broadcast that follows is handled as a link share.
				chosenShareType = shareType.Link;
				if(UserInfo.getInstance().isInternetConnection()){
					AsyncHelper.getInstance().getGetLinkAsync().execute(path+rname+"/");
		        }else{
					Toast.makeText(this, getString(R.string.no_internet_connection),  Toast.LENGTH_SHORT).show();
		        }
			}else if(item.getTitle().equals(getString(R.string.copy_link))){
				chosenShareType = shareType.Copy;
				// Copy link starts the request without the connection check the other actions
				// make.
				AsyncHelper.getInstance().getGetLinkAsync().execute(path+rname+"/");
			}else if(item.getTitle().equals(getString(R.string.share_file))){
				chosenShareType = shareType.File;
				String lastmod = c.getString(c.getColumnIndex("lastModified"));
				if(UserInfo.getInstance().isInternetConnection()){
					AsyncHelper.getInstance().getDownloadFileAsync(new String[]{path, rname, lastmod,"manageShare",length}).execute();
		        }else{
					Toast.makeText(this, getString(R.string.no_internet_connection),  Toast.LENGTH_SHORT).show();
		        }
			}else if(item.getTitle().equals(getString(R.string.download))){
				if(UserInfo.getInstance().isInternetConnection()){
					String lastmod = c.getString(c.getColumnIndex("lastModified"));
					// Downloads to keep are queued through the notification helper instead of
					// being started here.
					NotificationHelper.getInstance().addDownloadMessage(new String[]{path, rname, lastmod,length});
		        }else{
					Toast.makeText(this, getString(R.string.no_internet_connection),  Toast.LENGTH_SHORT).show();
		        }
			}
    	}
    	// Returns true for every item, including ones with another id.
    	return true;
    }
    
    
	/**
	 * Completes the action stored in chosenShareType: link gives a text share chooser, file gives
	 * a stream share with a type guessed from the extension, and copy puts the link on the
	 * clipboard.
	 */
	public void manageShareType(String link, File file) {
		switch(chosenShareType){
		case Link:
		    Intent eIntent = new Intent(android.content.Intent.ACTION_SEND);
		    eIntent.setType("text/plain");
		    eIntent.putExtra(android.content.Intent.EXTRA_TEXT,link);
		    startActivity(Intent.createChooser(eIntent,getString(R.string.share_link)));
			break;
		case File:
		    Intent intent = new Intent(Intent.ACTION_SEND);
		    String fileName = file.getName();
		    // Takes the text after the last dot, e.g. "report.pdf" gives "pdf"; with no dot
		    // lastIndexOf is -1, so the whole name is used.
		    String extension = fileName.substring(fileName.lastIndexOf(".")+1);
		    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		    // When no MIME type matches, the intent is sent with no type set.
		    if (type != null){
		    	intent.setType(type);
		    }
		    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		    startActivity(Intent.createChooser(intent, "Share file"));
			break;
		case Copy:
	        ClipboardManager clipboard = (ClipboardManager)
	        getSystemService(Context.CLIPBOARD_SERVICE);
	        clipboard.setText(link);
	        Toast.makeText( getApplicationContext(),getString(R.string.copy_link_msg), Toast.LENGTH_SHORT ).show();;
			break;
		}
	}
}
