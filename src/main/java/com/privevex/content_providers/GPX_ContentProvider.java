package com.privevex.content_providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.util.Charsets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves one GPX file from the cache directory. Each save overwrites the previous one, and the uri
 * arguments never select a file.
 */
public class GPX_ContentProvider extends ContentProvider
{
	/**
	 * Holds the first provider created in the process.
	 */
	public static GPX_ContentProvider instance;
	public String fileName;
	public long fileSize;
	
	public GPX_ContentProvider()
	{
		fileName = "privevex.gpx";
	}
	
	/***
	 * Save the given track to be downloaded.
	 * @param data Content of the resource
	 * @param name Name of the resource (file name)
	 * @return The URI of the resource, or null if it could not be written
	 */
	public Uri saveGpx(String data, String name)
	{
		// The name is recorded before writing, so a failed write still changes it and leaves
		// fileSize at 0.
		this.fileName = name;
		FileOutputStream stream = null;
		
		// Save it to cache dir
		try{
			File outFile = new File(getContext().getCacheDir(), name);
			
			// Write the data
	        try {
	        	// Try to open/create the file, overwriting any existing one
	        	stream = new FileOutputStream(outFile, false);
	        	
	        	// fileSize counts UTF-8 bytes, not characters: "é" is one character but two bytes.
	        	byte[] dataBuffer = data.getBytes(Charsets.UTF8);
		        stream.write(dataBuffer);
		        this.fileSize = dataBuffer.length;
			} catch (IOException e) {
				this.fileSize = 0;
				if(stream != null)
					try {
						stream.close();
					} catch (IOException f) {
					}
				return null;
			}
	        
	        // Close file stream if it was opened
			if(stream != null)
				try {
					stream.close();
					// Cleared so the finally block does not close it a second time.
					stream = null;
				} catch (IOException e) {
					stream = null;
				}
		}finally{
			if(stream != null)
				try{
					stream.close();
				}catch(IOException e){
					// Do nothing here
				}
		}
		
		// Same URI for every name; openFile and query resolve it to the last saved file.
		return Uri.parse("content://com.privevex.gpx_provider/gpx/0");
	}

	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter)
	{
		return new String[]{"application/gpx+xml"};
	}

	@Override
	public boolean onCreate()
	{
		if(instance == null)
			instance = this;
		
		this.fileSize = 0;
		return true;
	}
	
	@Override 
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return getContext().getContentResolver().openFileDescriptor(Uri.fromFile(new File(
				getContext().getCacheDir(), fileName)), mode);
	}
	
	@Override 
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Returns one row. Only DISPLAY_NAME and SIZE are filled; every other requested column is
		// null.
		if(projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		Object[] vals = new Object[projection.length];
		for(int i = 0; i < projection.length; i++)
		{
			if(projection[i].equals(OpenableColumns.DISPLAY_NAME))
				vals[i] = fileName;
			else if(projection[i].equals(OpenableColumns.SIZE))
				vals[i] = fileSize;
			else
				vals[i] = null;
		}
		MatrixCursor ret = new MatrixCursor(projection, 1); // Return cursor
		ret.addRow(vals);
		return ret;
	}
	
	@Override 
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
	@Override 
	public String getType(Uri uri)
	{
		return "application/gpx+xml";
	}

	@Override 
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override 
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
