/*
 * Wraps a file path string and derives the file name and extension from it on each call.
 */
package com.garvitra.model;

public class ReceivedFile {
	
	private String filePath;
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getFileName() {
		if(this.filePath != null) {
			// Without a slash, lastIndexOf returns -1, so pos + 1 is 0 and the whole path is
			// returned; "a/b.txt" gives "b.txt".
			int pos = this.filePath.lastIndexOf("/");
			
			return this.filePath.substring(pos + 1);
		}
		else {
			return "";
		}
	}
	
	public String getFileExt() {
		if(this.filePath != null) {
			// The text after the last dot is taken; "a/b.tar.gz" gives "gz", and a path with no
			// dot comes back whole.
			int pos = this.filePath.lastIndexOf(".");
		    
			return this.filePath.substring(pos + 1);
		}
		else {
			return "";
		}
	}
}
