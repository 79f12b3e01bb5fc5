package com.solrelio.wrapped.mcs.common;

/**
 * default values for compression control
 */
public class MCSCompressionControlDefaults
	{
        /**
         * Both defaults are fixed here and have no setter, so changing them means editing these
         * fields.
         */
        private static int defaultWindowSize = 2;
        private static int defaultBufferSize = 128;

        /**
         * returns the default value for window size
         *
         * @return the default window size parameter
         *
         */
        public static int getDefaultWindowSize() {return defaultWindowSize;}
        /**
         * returns the default value for buffer size
         *
         * @return the default buffer size parameter
         *
         */
        public static int getDefaultBufferSize(){return defaultBufferSize;}
	}
