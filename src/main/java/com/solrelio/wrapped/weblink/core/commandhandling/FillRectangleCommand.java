package com.solrelio.wrapped.weblink.core.commandhandling;

public class FillRectangleCommand extends Command {

	/**
	 * Builds an 8-byte header-only command with id 0 and an empty payload.
	 */
	protected FillRectangleCommand() {
		super((short)0, 0);
	}

	/**
	 * Each flag is a separate bit from 0x01 to 0x40, so flags combine with bitwise OR.
	 */
	public enum EFlags {

		Reserved (0x01 << 0),									//!< reserved

		FrameOrientationLandscape (0x01 << 1),                  //!< is data framebufer oriented orizontaly
		FrameOrientationReverse (0x01 << 2),                    //!< indicates that data from buffer are painted in reverse order
		FrameNoRootView (0x01 << 3),                            //!< no base view
		FrameNoSubViews (0x01 << 4),                            //!< no subviews - data frame contains only primary view, no floating window
		FrameDrawOverlay (0x01 << 5),                           //!< this frame should be drawn on top of requested frame
		AudioStarted (0x01 << 6);                                //!< audio has started

		private final int value;
		EFlags(int value) {
			this.value=value;
		}


	}
}
