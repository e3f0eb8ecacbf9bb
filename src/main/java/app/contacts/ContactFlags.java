package app.contacts;

public class ContactFlags {
	/**
	 * All four flags default to true when the no-argument constructor is used.
	 */
	public boolean isFirst = true, isSecond = true, showHomeAds = true, showBackupAds = true;
    
    public ContactFlags() {}
    
    public ContactFlags(boolean isFirst, boolean isSecond, boolean showHomeAds, boolean showBackupAds) {
    	this.isFirst = isFirst;
    	this.isSecond = isSecond;
    	this.showHomeAds = showHomeAds;
    	this.showBackupAds = showBackupAds;
    }
    
    @Override
    public String toString() {
    	// Only the first three flags are joined, e.g. "truefalsetrue"; showBackupAds has no effect.
    	return String.valueOf(isFirst) + String.valueOf(isSecond)+ String.valueOf(showHomeAds);
    }
}
