/*
 * Holds one row of a folder listing (display name, absolute path, icon drawable name and a numeric
 * kind) and orders rows by name, ignoring case.
 */
package com.player.media.video.files;

public class FileItem implements Comparable<Object>{
	private String name;
	private String path;
	private String iconName;
	/**
	 * FileBrowserFragment sets 0 for folders and the ".." row, 1 for audio and 2 for video.
	 */
	private int type;

	public int compareTo(Object o) {
		return this.compareByName((FileItem) o); 
	}

	public FileItem(String name, String path, String iconName, int type) {
		this.name = name;
		this.path = path;
		this.iconName = iconName;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getIconName() {
		return iconName;
	}
	
	public int getType() {
		return type;
	}

	/**
	 * Both names are lowercased before comparing, so "b.mp4" sorts after "A.mp4". A null name on
	 * this item throws IllegalArgumentException.
	 */
	public int compareByName(FileItem item) {
		if (name != null) {
			return this.name.toLowerCase().compareTo(item.getName().toLowerCase()); 
		} else {
			throw new IllegalArgumentException();
		}
	}
}
