/*
 * Binds rows of a Resources or VirtualResources cursor into explorer_row list items: the file name
 * as title, an icon chosen from the collection value or the file extension, and for files a size
 * and relative modification time. newView inflates a row and caches its views in a ViewHolder
 * stored as the view's tag, which bindView reads back. bindView reads column values from its own
 * dbCursor field, which changeCursor keeps pointing at the adapter's current cursor.
 */
package com.pelronex.db;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelronex.R;
import com.pelronex.helper.MemoryManagerHelper;

import java.util.ArrayList;
import java.util.Date;

public class DbCursorAdapter extends CursorAdapter {

  /**
   * ViewHolder pattern: holds the views of each item in the list
   * so they don't need to be found by id each time
   */
  public class ViewHolder {
    /**
     * Filled once in newView and reused on every later bind of that recycled view.
     */
    public ImageView icon;
    public TextView details;
    public TextView title;
  }
  // Our application
  private Context ctx;
  // Database cursor
  private Cursor dbCursor;
  
  /**
   * Extensions are stored in lower case because bindView lowercases before looking one up.
   */
  private ArrayList<String> imagesTypes;
  
  private ArrayList<String> docTypes; 
  
  private ArrayList<String> audioTypes;
  
  private ArrayList<String> videoTypes;
  private void populateTypes() {
    imagesTypes = new ArrayList<String>();
    imagesTypes.add("jpg");
    imagesTypes.add("jpeg");
    imagesTypes.add("png");
    imagesTypes.add("bmp");
    imagesTypes.add("gif");
    imagesTypes.add("tif");
    imagesTypes.add("tiff");
    
    docTypes = new ArrayList<String>();
    docTypes.add("pdf");
    docTypes.add("doc");
    docTypes.add("txt");
    docTypes.add("xml");
    docTypes.add("url");
    docTypes.add("json");
    
    audioTypes = new ArrayList<String>();
    audioTypes.add("mp3");
    audioTypes.add("wav");
    audioTypes.add("aiff");
    audioTypes.add("m4a");
    audioTypes.add("amr");
    
    videoTypes = new ArrayList<String>();
    videoTypes.add("mov");
    videoTypes.add("mp4");
    videoTypes.add("m4v");
    videoTypes.add("3gp");
  }

  /**
   * populateTypes must run here, before the first bindView consults the lists.
   */
  public DbCursorAdapter(Context context, Cursor c) {
    super(context, c);
    // Our Application
    ctx = context;
    // The Database cursor
    dbCursor = c;
    populateTypes();
  }
  /**
   * Reads from dbCursor, which is the same cursor CursorAdapter has already moved to this row,
   * because changeCursor updates both.
   */
  @Override
  public void bindView(final View view, final Context context, final Cursor cursor) {
    // ViewHolder for each item on the list
    final ViewHolder holder = (ViewHolder) view.getTag();
    // Retrieve the Name
    final String fileName = dbCursor.getString(dbCursor.getColumnIndex("fileName"));
    // Set it as the title
    holder.title.setText(fileName);

    // Retrieve the collection
    final String collection = dbCursor.getString(dbCursor
        .getColumnIndex("collection"));
    // "z" rows are the library placeholders. Any "z" name that matches none of the first four
    // strings gets the video icon.
    if(collection.equals("z")) {
      if (fileName.equals(ctx.getString(R.string.bookmarks_virtual))) {
        holder.icon.setImageResource(R.drawable.lib_bookmarks);
      }
      else if (fileName.equals(ctx.getString(R.string.documents_virtual))) {
        holder.icon.setImageResource(R.drawable.lib_doc);
      }
      else if(fileName.equals(ctx.getString(R.string.music_virtual))) {
        holder.icon.setImageResource(R.drawable.lib_music);
      }
      else if (fileName.equals(ctx.getString(R.string.pictures_virtual))) {
        holder.icon.setImageResource(R.drawable.lib_pic);  
      }
      else {
        holder.icon.setImageResource(R.drawable.lib_video);
      }
    }
    else if (collection.equals("true")) {
      holder.icon.setImageResource(R.drawable.folder);
    }
    // a file
    else { 
      // For "Photo.JPG" this gives "JPG", then "jpg", which selects the picture icon. A name
      // without a dot yields the whole name, which usually matches no list and falls to
      // file_other.
      String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
      extension = extension.toLowerCase();
      if(imagesTypes.contains(extension)) {
        holder.icon.setImageResource(R.drawable.file_picture);
      }
      else if(docTypes.contains(extension)) {
        holder.icon.setImageResource(R.drawable.file_document);
      }
      else if(audioTypes.contains(extension)) {
        holder.icon.setImageResource(R.drawable.file_audio);
      }
      else if(videoTypes.contains(extension)) {
        holder.icon.setImageResource(R.drawable.file_video);
      }
      else {
        holder.icon.setImageResource(R.drawable.file_other);
      }
    }
    // Only file rows show details. Library and folder rows get empty text, so a recycled view does
    // not keep a file's old details.
    if (collection.equals("false")) {
      String size = dbCursor.getString(dbCursor.getColumnIndex("resourceLength"));
      // resourceLength is stored as text and parsed to a float for the size formatter.
      String actualSize = MemoryManagerHelper.getInstance().getFileSize(Float.parseFloat(size));
      Date lastModifiedDate = new Date(Long.parseLong(dbCursor.getString(dbCursor
          .getColumnIndex("lastModified"))));
      Date currentDate = new Date();
      // lastModified is treated as milliseconds since the epoch and shown relative to now, e.g. "5
      // minutes ago", at a resolution of one second.
      CharSequence cs = DateUtils.getRelativeTimeSpanString(lastModifiedDate.getTime(), currentDate.getTime(),
          DateUtils.SECOND_IN_MILLIS);
      holder.details.setText(actualSize + " " + cs.toString());
    } 
    else {
      holder.details.setText("");
    }
    
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Inflate the LayoutInflater
    LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflate the view
    View listRow = vi.inflate(R.layout.explorer_row, null, true);
    // new ViewHolder
    ViewHolder holder = new ViewHolder();
    // Find all the views
    holder.title = (TextView) listRow.findViewById(R.id.rowtitle);
    holder.details = (TextView) listRow.findViewById(R.id.rowSubtitle);
    holder.icon = (ImageView) listRow.findViewById(R.id.icon);

    // The holder goes on the tag so bindView can skip findViewById.
    listRow.setTag(holder);
    return listRow;
  }
  @Override
  public void changeCursor(Cursor cursor) {
    // The field is set before super, which closes the old cursor and may trigger rebinds that must
    // already read the new one.
    dbCursor = cursor;
    super.changeCursor(cursor);
  }

}
