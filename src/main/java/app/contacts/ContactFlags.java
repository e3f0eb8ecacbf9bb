package app.contacts;

public class ContactFlags {
	/**
	 * All four flags default to true when the no-argument constructor is used.
	 */
	public boolean isFirst = true, isSecond = true, isThird = true, isFourth = true;
    
    public ContactFlags() {}
    
    public ContactFlags(boolean isFirst, boolean isSecond, boolean isThird, boolean isFourth) {
    	this.isFirst = isFirst;
    	this.isSecond = isSecond;
    	this.isThird = isThird;
    	this.isFourth = isFourth;
    }
    
    @Override
    public String toString() {
    	// Only the first three flags are joined, e.g. "truefalsetrue"; isFourth has no effect.
    	return String.valueOf(isFirst) + String.valueOf(isSecond)+ String.valueOf(isThird);
    }
}
