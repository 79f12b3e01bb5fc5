/*
 * Driver restriction levels from none to full, each tied to the int the host service sends;
 * fromValue maps those ints back.
 */
package com.solrelio.wrapped.weblink.sdk.driverdistraction;

public enum EDriverRestrictionLevel
{
    DRL_NONE(0),
    DRL_MINOR(1),
    DRL_MAJOR(2),
    DRL_FULL(3);
    
    private final int value;

   private EDriverRestrictionLevel(int value)
   {
       this.value = value;
   }  
   
   static public EDriverRestrictionLevel fromValue(int value)
   {
	   for(EDriverRestrictionLevel level : values())
	   {
		   if(level.value == value)
		   {
			   return level;
		   }
	   }
	   return DRL_NONE;
   }

   public String toString() {
       String name = super.toString();
       // Drops everything through the first underscore, so DRL_MAJOR prints as MAJOR.
       return name.substring(name.indexOf("_") + 1).toUpperCase();
   }
}
