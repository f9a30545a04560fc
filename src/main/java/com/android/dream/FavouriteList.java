/*
 * Holds one title, which MetadataInfo's list parsers store as the file name.
 */
package com.android.dream;

public class FavouriteList {
	private String filename;
	public void setFileName(String filename)
	{
		this.filename = filename;
	}
	public String getFileName()
	{
		return filename;
	}
}
