/*
 * Keeps a process-wide registry that maps encoder type values to implementation classes, and
 * creates encoders from it by reflection. selectEncoder walks the bits of an allowed-types mask,
 * creates each registered candidate and returns the one with the lowest cost.
 */
package com.solrelio.weblink.core.frameencoding;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.HashMap;

public class FrameEncoderFactory
{
	public static FrameEncoderFactory getInstance()
	{
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * The holder class creates INSTANCE during its own class initialization, which happens on the
	 * first getInstance call.
	 */
	private static class SingletonHolder 
	{
		public static final FrameEncoderFactory INSTANCE = new FrameEncoderFactory();
	}
	
	public IFrameEncoder selectEncoder(int nAllowedEncodersMask)
	{
		IFrameEncoder selectedEncoder = null;
		// Visits each single-bit value from 1 up to the sign bit; shifting that left gives 0 and
		// ends the loop, so only single-bit keys can be reached here.
		for(int encoderType = 1; encoderType != 0; encoderType <<= 1)
		{
			if((encoderType & nAllowedEncodersMask) != 0)
			{
				IFrameEncoder tempEncoder = newEncoder(encoderType);
				if(tempEncoder != null)
				{
					// The strict comparison keeps the lower-bit encoder when costs are equal; e.g.
					// mask 0x5 with costs 10 and 3 picks type 4.
					if(selectedEncoder == null || selectedEncoder.getCost() > tempEncoder.getCost())
					{
						selectedEncoder = tempEncoder;
					}
				}
			}
		}
		
		return selectedEncoder;
	}

	public IFrameEncoder newEncoder(int encoderType)
	{
		IFrameEncoder result = null;
		Class classType = encoders.get(encoderType);
		
		if(classType != null)
		{
			try
			{
				// Needs an accessible no-arg constructor; any failure is logged and null is
				// returned.
				result = (IFrameEncoder) classType.newInstance();
			}
			catch(Exception e)
			{
				MCSLogger.log("FrameEncoderFactory", e.toString());
			}
		}
		
		return result;
	}
	
	public void registerEncoder(int encoderType, Class classType)
	{
		encoders.put(encoderType, classType);
	}
	
	private HashMap<Integer, Class> encoders = new HashMap<Integer, Class>();
	
	private FrameEncoderFactory()
	{
	}
	
}
