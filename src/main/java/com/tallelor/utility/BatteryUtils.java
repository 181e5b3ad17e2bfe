/*
 * Classifies battery percentages into ranges, detects threshold crossings between two readings,
 * and converts raw device readings to a 0-100 percentage. Both enums map to and from integer ids
 * by scanning a cached values array. The range and update checks share the 25 and 35 percent
 * boundaries.
 */
package com.tallelor.utility;

public class BatteryUtils
{
	/**
	 * Enumerated type representing the possible battery ranges.
	 *
	 */
	public enum BatteryRange
	{
	    CRITICAL_BATTERY (0),
	    LOW_BATTERY (1),
	    HIGH_BATTERY (2),
	    UNKNOWN (3),
	    ORDERED (4) ;
	    
	    private int id ;
	    
	    public int getInt()
	    {
	    	return id ;
	    }
	    
	    /**
	     * Linear scan of the cached constants; an id with no match throws
	     * IllegalArgumentException.
	     */
	    public static BatteryRange fromInt(int val)
	    {
	    	for (BatteryRange t : values)
	    	{
	    		if (t.getInt() == val)
	    		{
	    			return t ;
	    		}
	    	}
	    	String string = "BatteryRange.fromInt called with val, " + val + " which is out of range." +
					   		" It must be between 0 and " + values.length ;
	    	throw new IllegalArgumentException(string) ;
	    }
	    
	    private BatteryRange (int i)
	    {
	    	id = i ;
	    }
	    
	    
	    
		/**
		 * Cached once because values() builds a new array on every call.
		 */
		private static final BatteryRange[] values = values() ;
		
		/**
		 * Examples: 30 gives LOW_BATTERY and 36 gives HIGH_BATTERY, while any negative value other
		 * than -1 and -2 falls into CRITICAL_BATTERY.
		 */
		public static BatteryRange getBatteryRange(int battery) 
		{
			// 0 and -1 mark an unknown level, -2 a replacement order in progress
			if(battery == 0 || battery == -1)
				return UNKNOWN;
			else if(battery == -2)
				return ORDERED;
			else if(battery <= 25)
				return CRITICAL_BATTERY;
			else if (battery <= 35)
				return LOW_BATTERY;
			else if (battery > 35)
				return HIGH_BATTERY;
			else
				return UNKNOWN;
			
		}
		
		/**
		 * Indicates whether the given value is in the low battery eligibility threshold for
		 * the low battery replacement offer
		 */
		public static boolean isBatteryRangeInLowBatteryEligibilityThreshold(int battery) {
			// True for 1 through 35 and for any value below -2.
			return getBatteryRange(battery).equals(CRITICAL_BATTERY) || getBatteryRange(battery).equals(LOW_BATTERY);
		}
	    
	    
	}
	
	/**
	 * A rise must exceed this many points to count as a battery replacement.
	 */
	public static final int BATTERY_LEVEL_CHANGE_VARIANCE = 10 ;
	
	public static enum BatteryUpdateType
	{
	    NO_CHANGE (0),
	    BATTERY_DECREASED_NO_THRESHOLD_CROSSED (1),
	    NEW_LOW_BATTERY (2),
	    NEW_MEDIUM_BATTERY (3),
	    BATTERY_REPLACED (4) ;
	    
	    public static BatteryUpdateType fromInt(int val)
	    {
	    	for (BatteryUpdateType t : values)
	    	{
	    		if (t.getInt() == val)
	    		{
	    			return t ;
	    		}
	    	}
	    	String string = "TrackrConnectionState.fromInt called with val, " + val + " which is out of range." +
					   		" It must be between 0 and " + values.length ;
	    	throw new IllegalArgumentException(string) ;
	    }
	    
	    private int id ;
	    
	    public int getInt()
	    {
	    	return id ;
	    }
	    
	    private BatteryUpdateType (int i)
	    {
	    	id = i ;
	    }
	    
	    
	    // Just cache this once
	    private static final BatteryUpdateType[] values = values() ;
	    
	    
	    
	    public static BatteryUpdateType getBatteryUpdateType(float newBatteryLevel, float oldBatteryLevel)
	    {

	    	// A NaN old level fails this comparison and drops to the else branch, where the NaN
	    	// check returns NO_CHANGE.
	    	if (newBatteryLevel > 0 && newBatteryLevel < oldBatteryLevel )
	    	{
	    		// The 25 check runs first, so a drop across both thresholds, such as 40 to 20,
	    		// reports NEW_LOW_BATTERY; 40 to 30 reports NEW_MEDIUM_BATTERY, and 30 to 26
	    		// crosses neither.
	    		if (oldBatteryLevel > 25.0F
	    				&& newBatteryLevel <= 25.0F)
	    		{
	    			return NEW_LOW_BATTERY ;
	    		}
	    		else if (oldBatteryLevel > 35.0F
	    				&& newBatteryLevel <= 35.0F)
	    		{
	    			return NEW_MEDIUM_BATTERY ;
	    		}
	    		else
	    		{
	    			return BATTERY_DECREASED_NO_THRESHOLD_CROSSED ;
	    		}
	    	}
	    	else
	    	{
	    		if (!Float.isNaN(oldBatteryLevel)) 
	    		{
		    		// Example: 30 to 45 rises 15 and crosses 35, giving BATTERY_REPLACED; 30 to 38
		    		// rises only 8 and gives NO_CHANGE.
		    		if (oldBatteryLevel <= 35.0F &&
		    				newBatteryLevel > 35.0F &&
		    				newBatteryLevel > oldBatteryLevel &&
		    				Math.abs(newBatteryLevel - oldBatteryLevel) > BATTERY_LEVEL_CHANGE_VARIANCE)
		    		{
		    			return BATTERY_REPLACED ;
		    		}
	    		}
	    		
	    		return NO_CHANGE ;
	    	}
	    }
	}

	/**
	 * Piecewise mapping: 200 and above gives 0, and 103 to 199 gives 100. Integer division
	 * truncates within each segment, so 93 gives 55, 83 gives 28 and 43 gives 4.
	 */
	public static int normalizeRawBatteryLevel(int raw)
	{
	    if (raw >= 200)
	    {
	        return 0;
	    }
	    else if (raw > 102)
	    {
	        return 100;
	    }
	    else if (raw > 92)
	    {
	        return (49 * raw - 3998) / 10;
	    }
	    else if (raw > 82)
	    {
	        return (5 * raw - 358) / 2;
	    }
	    else if (raw > 42)
	    {
	        return (11 * raw - 382) / 20;
	    }
	    else
	    {
	        return raw / 10;
	    }
	}
}
