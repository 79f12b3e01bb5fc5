/*
 * Turns a bit mask of encoder ids into one IFrameEncoder. findBestEncoder walks every set bit and
 * asks createEncoder to instantiate the class registered under that single-bit id. It keeps the
 * candidate with the highest getPriority. Callers reach the one shared factory through
 * getInstance.
 */
package com.solrelio.wrapped.weblink.core.frameencoding;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

import java.util.HashMap;

public class FrameEncoderFactory 
{
    private static class SingletonHolder 
    {
        /**
         * Built when getInstance first touches SingletonHolder, and class initialization makes
         * that happen only once.
         */
        public static final FrameEncoderFactory INSTANCE = new FrameEncoderFactory();
    }
    
    /**
     * Raw map from encoder id to Class. Lookups box the int id, so an entry is found only under an
     * Integer key equal to that single bit.
     */
    private HashMap encoderClasses = new HashMap();
    
    public static FrameEncoderFactory getInstance() 
    {
        return SingletonHolder.INSTANCE;
    }

    public IFrameEncoder findBestEncoder(int flags)
    {
        IFrameEncoder bestEncoder = null;
        int bit = 1;
        
        // find the encoding with highest priority supported by the flags
        while (bit != 0)
        {
            if ((bit & flags) != 0)
            {
                IFrameEncoder encoder = createEncoder(bit);
                // The strict comparison keeps the lower bit when priorities tie, and losing
                // candidates are dropped.
                if (encoder != null && (bestEncoder == null 
                        || bestEncoder.getPriority() < encoder.getPriority()))
                {
                    bestEncoder = encoder;
                }
            }
            
            // Shifting 1 << 31 once more overflows to 0, so the loop covers exactly 32 bits; flags
            // 5 tries ids 1 and 4.
            bit = (bit << 1);
        }
        
        return bestEncoder;
    }

    public IFrameEncoder createEncoder(int encoderId)
    {
        IFrameEncoder encoder = null;

        Class classObj = (Class) encoderClasses.get(encoderId);
        if (classObj != null)
        {
            try
            {
                // Reflective no-argument construction. Any failure is logged at info level and
                // yields null, which findBestEncoder skips.
                encoder = (IFrameEncoder) classObj.newInstance();
            }
            catch (Exception ex)
            {
                MCSLogger.logInfo("FrameEncoderFactory", ex.toString());
            }
        }

        return encoder;
    }

    private FrameEncoderFactory()
    {
    }
}
