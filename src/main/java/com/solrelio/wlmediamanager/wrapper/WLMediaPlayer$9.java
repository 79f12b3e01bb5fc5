/*
 * Logs playback timing for a WLMediaPlayer every 250 ms until stopped. When both extractors report
 * a sample time, it logs the audio-minus-video sample time delta and how far audio is ahead of the
 * track position. Every pass also logs video input and output times, frame rate and average delay.
 */
package com.solrelio.wlmediamanager.wrapper;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

class  WLMediaPlayer$9 extends Thread {
  WLMediaPlayer player;
  
  /**
   * Needed because the InterruptedException thrown by sleep clears the interrupt flag, so
   * isInterrupted alone would not end the loop.
   */
  private boolean stopRequested;
  
  @Override
  public void interrupt() {
    stopRequested = true;
    super.interrupt();
  }

  @Override
  public void run() {
    MCSLogger.logInfo("WLMediaPlayer", "calc thread START");

    while (!stopRequested && !isInterrupted()) {
      try {
        // -1 stays when there is no extractor, which skips the delta line.
        long audioPTS = -1;
        if (player.audioExtractor != null) {
          // Read under the extractor's monitor, so it cannot interleave with other code that locks
          // the same object.
          synchronized (player.audioExtractor) {
            audioPTS = player.audioExtractor.getSampleTime();
          }
        }

        long videoPTS = -1;
        if (player.videoExtractor != null) {
          synchronized (player.videoExtractor) {
            videoPTS = player.videoExtractor.getSampleTime();
          }
        }

        if ((audioPTS != -1) && (videoPTS != -1)) {
          MCSLogger.logInfo(
              "WLMediaPlayer",
              ("Presentation Time Delta : " + (audioPTS - videoPTS))
                  + " AudioDelta: "
                  + (audioPTS - player.audioTrack.getPosition()));
        }

        MCSLogger.logInfo(
            "WLMediaPlayer",
            ("Video processing Time input: " + player.videoInputTime)
                + " output: "
                + player.videoOutputTime
                + " frame rate="
                + player.frameRate
                + " average_delay="
                + player.averageDelay);

        // An interrupt during sleep lands in the empty catch, and the loop then exits through
        // stopRequested.
        Thread.sleep(250);
      } catch (InterruptedException e) {
      }
    }

    MCSLogger.logInfo("WLMediaPlayer", "calc thread STOP");
  };
};
