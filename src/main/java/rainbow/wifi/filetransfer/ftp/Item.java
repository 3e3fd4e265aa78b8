/*
 * Holds the strings one file-list row shows (name, data, date and image name) plus a path. Items
 * order by name without regard to case, so "Books" sorts before "music".
 */
package rainbow.wifi.filetransfer.ftp;

public class Item implements Comparable<Item> {
	private String name;
	private String data;
	private String date;
	private String path;
	private String image;

	public Item(String name, String data, String date, String path, String image) {
		this.name = name;
		this.data = data;
		this.date = date;
		this.path = path;
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}

	public String getImage() {
		return image;
	}

	public int compareTo(Item o) {
		// Both names are lowercased before comparing, and a null name on either side throws
		// NullPointerException.
		return name.toLowerCase().compareTo(o.getName().toLowerCase());
	}
}
