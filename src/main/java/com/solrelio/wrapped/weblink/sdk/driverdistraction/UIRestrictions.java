/*
 * Holds the flag bits and key/value string restrictions copied from the host's reply.
 */
package com.solrelio.wrapped.weblink.sdk.driverdistraction;

import java.util.HashMap;
import java.util.Map;

public class UIRestrictions {

    private Map restrictions = new HashMap();
    private int flags = 0;

    /**
     * True if any bit of flag is set: with flags 6, hasFlag(3) is true and hasFlag(0) is false.
     */
    public boolean hasFlag(int flag)
    {
    	return (flag & flags) != 0;
    }
    
    public void addRestriction(String value, String key)
    {
    	restrictions.put(key, value);
    }
    
    public void setFlags(int flags)
    {
    	this.flags = flags;
    }
}
