package com.solrelio.wrapped.mcs.common;

/**
 * Tracks the amount of sent and received data.
 */
public interface IMCSDataStats
	{
        /**
         * MCSDataStatsImpl ignores these calls unless its instance is active.
         */
        void addSent(int count);
        void addReceived(int count);
	}
