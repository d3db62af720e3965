/*
 * Describes one selectable entry in a pack list, with title, version, package and path details
 * plus a checked flag, and can be passed between Android components as a Parcelable. The CREATOR
 * rebuilds an item through the private Parcel constructor, which must read fields in exactly the
 * order writeToParcel writes them.
 */
package jp.norvemex.mobileid.installer.pack.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PackItem implements Parcelable {
	
	int type;
	int id;
	String packName;
	
	boolean checked;
	
	/**
	 * Leaves every field at its Java default: null strings and array, zero type and id, unchecked.
	 */
	public PackItem(){
	}

	public PackItem(boolean checked){
		this.checked = checked;
	}
	
	/*
	 * Parcelable Stuff
	 */
	public static final Parcelable.Creator<PackItem> CREATOR = new Parcelable.Creator<PackItem>() {
		// Called by the framework when unparceling; delegates to the private Parcel constructor.
		public PackItem createFromParcel(Parcel in) {
			return new PackItem(in);
		}
 
		public PackItem[] newArray(int size) {
			return new PackItem[size];
		}
	};
	String title;
	String version;
	String packageName;
	String path;
	String[] packNames;
	String packId;
	String packVersion;

	@Override
	public int describeContents() {
		return 0;
	}
 
	/**
	 * Reads strictly in write order, e.g. packName fourth and the packNames array fifth. Swapping
	 * or adding a field on one side only would shift every later value.
	 */
	private PackItem(Parcel in) {
		title = in.readString();
		version = in.readString();
		packageName = in.readString();
		packName = in.readString();
		packNames = in.createStringArray();
		packVersion = in.readString();
		packId = in.readString();
		path = in.readString();
		type = in.readInt();
		id = in.readInt();
		// Only the stored value 1 maps to true; writeToParcel writes 1 or 0.
		checked = in.readInt() == 1;
	}
 
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(version);
		dest.writeString(packageName);
		dest.writeString(packName);
		dest.writeStringArray(packNames);
		dest.writeString(packVersion);
		dest.writeString(packId);
		dest.writeString(path);
		dest.writeInt(type);
		dest.writeInt(id);
		// The boolean is written as an int because it is read back with readInt.
		dest.writeInt(checked ? 1 : 0);
	}
	
	/*
	 * End Parcelable Stuff
	 */

	public int getId(){
		return id;
	}
	
	public String getPackId() {
		return packId;
	}
	
	public String getPackName() {
		return packName;
	}
	
	public String[] getPackNames() {
		return packNames;
	}
	
	public String getPackVersion() {
		return packVersion;
	}
	public String getPackageName() {
		return packageName;
	}

	public String getPath() {
		return path;
	}
	
	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}
	
	public String getVersion() {
		return version;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setPackId(String packId) {
		this.packId = packId;
	}
	
	public void setPackName(String packName) {
		this.packName = packName;
	}
	
	public void setPackNames(String[] packNames) {
		this.packNames = packNames;
	}
	
	public void setPackVersion(String packVersion) {
		this.packVersion = packVersion;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
}
