/*
 * Models one service pack as listed or downloaded: identity, display text, URLs, support contacts,
 * purchase and status flags, and a PackType. Most members are plain accessors. getDescription and
 * getNamespacePrefix fill in missing values on first read and store them, while hasFailureStatus
 * and passesMinimumValidation derive checks from the current fields. The icon bitmap is transient,
 * so a serialized and restored pack has no bitmap until setIconBitmap is called again. PackType
 * maps the lowercase type strings to constants and back.
 */
package jp.norvemex.mobileid.installer.pack.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Random;
import java.util.Vector;

/**
 * ServicePack represents a service pack.
 */
public class ServicePack implements Serializable, Listable {
	/**
	 * Defaults to an empty string, not null, so passesMinimumValidation fails until a real ID is
	 * set.
	 */
	private String id = ""; 
	private String licenseId = null; 
	private String title = ""; 				// Service Pack user visible name
	private String description = ""; 			// Service Pack description
	private String version = ""; 				// Service Pack version number such as 1.0
	private String iconUrl = null; 				// pack icon or null
	private String downloadUrl = null; 			// download url, could be null
	private String notifyUrl = null; 			// notify url, could be null
	private Vector<String> keywords = null; 	// keywords or null
	private Vector<String> devices = null; 		// devices or null
	private Vector<String> categories = null; 	// categories of the pack or null
	private boolean purchasedFlag = false; 		// whether the user had already purchased this or not
	private String supportName = null; 			// who to contact with questions regarding pack or null
	private String supportWebsite = null; 		// url to get support
	private String supportEmail = null; 		// email to send questions to or null
	private String supportPhone = null; 		// phone number to call for support or null
	private String screenShot1 = null; 			// screen shot 1 url or null
	private String screenShot2 = null; 			// screen shot 2 url or null
	private String downloadFilePath = null; 	// local file path
	private String videoUrl = null; 			// optional video url or null
	private String status = null;				// status of pack
	private String source = null; 				// source of pack
	private String cost = null; 				// cost of pack
	private String namespacePrefix = null; 		// hex hash of the id by default
	private PackType packType = PackType.SWITCHABLE; // type of pack
	/**
	 * Excluded from Java serialization, so it comes back null after a pack is deserialized.
	 */
	private transient Bitmap iconBitmap = null;

	public  String detailsIntent;

	/** Download percentage */
	public int downloadPercent;

	/** Install intent */
	public String installIntent;

	private boolean defaultPack = false;

	private boolean locked;
	
	 public Vector<String> getCategories() {
		return categories;
	}
	 
	 public String getCost() {
		return cost;
	}
	 
	 /**
	  * Replaces a null description with "" and stores it, so later reads and serialization see the
	  * empty string.
	  */
	 public String getDescription() {
		if (description == null) {
			description = "";
		}
		return description;
	}
	 
	 public Vector<String> getDevices() {
		return devices;
	}
	 
	 public String getDownloadFilePath() {
		return downloadFilePath;
	}
	 
	 public String getDownloadUrl() {
		return downloadUrl;
	}
	 
	 public Bitmap getIconBitmap() {
		return iconBitmap;
	}
	 
	 public String getIconUrl() {
		return iconUrl;
	}
	 
	 public String getId() {
		return id;
	}
	 
	 public Vector<String> getKeywords() {
		return keywords;
	}
	 
	 public String getLicenseId() {
		return licenseId;
	}
	 
	 /**
	  * Computed once and cached as the hex of the ID's hash, else the title's hash, else a random
	  * int. Because id defaults to "", an unset ID still wins with hash 0, giving prefix "0". An
	  * ID "a" gives 97, so "61", and a negative hash such as -1 gives "ffffffff". Changing the ID
	  * later does not update a cached prefix.
	  */
	 public String getNamespacePrefix() {
		if (namespacePrefix == null) {
			int namespaceInt = (getId() != null) ? getId().hashCode() : (getTitle() != null) ? getTitle().hashCode() : new Random().nextInt(); 
			namespacePrefix = Integer.toHexString(namespaceInt);
		}
		return namespacePrefix;
	}
	 
	 public String getNotifyUrl() {
		return notifyUrl;
	}
	 
	 public PackType getPackType() {
		return packType;
	}

	public boolean getPurchasedFlag() {
		return purchasedFlag;
	}
	 
	 public String getScreenShot1() {
		return screenShot1;
	}
	 
	 public String getScreenShot2() {
		return screenShot2;
	}
		 
	 public String getSource() {
		return source;
	}
	 
	 public String getStatus() {
		return status;
	}
	 
	 public String getSupportEmail() {
		return supportEmail;
	}
	 
	 public String getSupportName() {
		return supportName;
	}
	 
	 public String getSupportPhone() {
		return supportPhone;
	}
	 
	 public String getSupportWebsite() {
		return supportWebsite;
	}
	 
	 public String getTitle() {
		return title;
	}
	 
	 /**
	  * Every ServicePack reports the fixed type 1 to Listable.
	  */
	 @Override
	 public int getType() {
		return 1;
	}
	 
	 public String getVersion() {
		return version;
	}
	 
	 public String getVideoUrl() {
		return videoUrl;
	}
	 
	 /**
	  * Case-sensitive prefix test: "FAIL" or "FAILED" match, while "failed" and null do not.
	  */
	 public boolean hasFailureStatus() {
		return (status != null  &&  status.startsWith("FAIL"));
	}
	 
	public boolean isDefaultPack() {
		return defaultPack;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	/**
	 * Both ID and title must be non-null and non-empty. The default "" values fail, so a pack
	 * passes only after both setters get text.
	 */
	public boolean passesMinimumValidation() {
		 boolean pass = getId() != null && getId().length() > 0 && getTitle() != null && getTitle().length() > 0;
		 return pass;
	}
	 
	 public void setCategories(Vector<String> categories) {
		this.categories = categories;
	}
	 
	 public void setCost(String cost) {
		this.cost = cost;
	}
	 
	 public void setDefaultPack(boolean defaultPack) {
		this.defaultPack = defaultPack;
	}
	 
	 public void setDescription(String description) {
		this.description = description;
	}
	 
	 public void setDevices(Vector<String> devices) {
		this.devices = devices;
	}
	 
	 public void setDownloadFilePath(String downloadFilePath) {
		this.downloadFilePath = downloadFilePath;
	}
	 
	 public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	 
	 public void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}
	 
	 public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	 
	 public void setId(String id) {
		this.id = id;
	}
	 
	 public void setKeywords(Vector<String> keywords) {
		this.keywords = keywords;
	}
	 
	 public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}
	 
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	 
	 public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}
	 
	 public void setPackType(PackType packType) {
		this.packType = packType;
	}
	 

	public void setPurchasedFlag(boolean purchasedFlag) {
		this.purchasedFlag = purchasedFlag;
	}
	 
	 public void setScreenShot1(String screenShot1) {
		this.screenShot1 = screenShot1;
	}
	 
	 public void setScreenShot2(String screenShot2) {
		this.screenShot2 = screenShot2;
	}
	 
	 public void setSource(String source) {
		this.source = source;
	}
	 
	 public void setStatus(String status) {
		this.status = status;
	}
	 
	 public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}
	 
	 public void setSupportName(String supportName) {
		this.supportName = supportName;
	}
	 
	 public void setSupportPhone(String supportPhone) {
		this.supportPhone = supportPhone;
	}
	 
	 public void setSupportWebsite(String supportWebsite) {
		this.supportWebsite = supportWebsite;
	}
	 
	 public void setTitle(String title) {
		this.title = title;
	}
	 
	 public void setVersion(String version) {
		this.version = version;
	}
	 
	 public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
	 
	/**
	 * Leaves out version and URLs; status and source may print as null.
	 */
	@Override
	public String toString() {
		String text = "ServicePack: "
			            + "title="            + getTitle()
			            + " status="          + getStatus()
			            + " source="          + getSource()
			            + " id="              + getId()
			            + " packType="        + getPackType()
			            ; 
		   return text;
	}

	/**
	 * Each constant carries the lowercase string that parse matches and get returns.
	 */
	public enum PackType {
		SWITCHABLE("switchable"),
		CONTENTONLY("contentonly"),
		CONTENTOVERLAY("contentoverlay"),
		ENTERPRISE("enterprise"),
		CORE("core");
		private final String type;
		
		PackType(String type) {
			this.type = type;
		}

		// Case-insensitive lookup; null, empty or unknown values fall back to SWITCHABLE
		public static PackType parse(String packType) {
			PackType parsed = SWITCHABLE;
	        // Null and empty strings skip the comparisons entirely, so equalsIgnoreCase is never
	        // called on null.
	        if ((packType != null) && (packType.length() != 0)) {
	        	if (packType.equalsIgnoreCase(SWITCHABLE.get())) {
	        		parsed = SWITCHABLE;
	        	}
	        	else if (packType.equalsIgnoreCase(CONTENTONLY.get())) {
	        		parsed = CONTENTONLY;
	        	}
		       	else if (packType.equalsIgnoreCase(CONTENTOVERLAY.get())) {
		       		parsed = CONTENTOVERLAY;
		       	}
		    	else if (packType.equalsIgnoreCase(ENTERPRISE.get())) {
		    		parsed = ENTERPRISE;
		    	}
		    	else if (packType.equalsIgnoreCase(CORE.get())) {
		    		parsed = CORE;
		    	}
	        }
	        return parsed;
	    }
		
		/**
		 * Overloads rather than overrides equals, since Enum.equals is final. It compares the
		 * string tags, so results match ==. A null argument throws NullPointerException, and an
		 * argument typed as Object uses the identity equals instead.
		 */
		public boolean equals(PackType other) {
			return type.equals(other.type);
		}

		/**
		 * Returns the lowercase tag, the same text parse accepts.
		 */
		public String get() {
			return type;
		}
	}
}
