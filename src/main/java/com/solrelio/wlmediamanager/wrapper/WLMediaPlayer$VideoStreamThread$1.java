/*
 * Runs the WLMediaPlayer completion callback on behalf of its video stream thread. onCompletion
 * fires only if a listener is set and either end-of-stream checking is off or the player reports
 * end of stream.
 */
package com.solrelio.wlmediamanager.wrapper;

import com.solrelio.wrapped.mcs.logger.MCSLogger;

class WLMediaPlayer$VideoStreamThread$1 implements Runnable {
final  WLMediaPlayer.VideoStreamThread this$1;
WLMediaPlayer$VideoStreamThread$1( WLMediaPlayer.VideoStreamThread videoStreamThread) {
this.this$1 = videoStreamThread;
}
@Override
public void run() {
  if ((this.this$1.this$0.onCompletionListener != null) && (!this.this$1.this$0.checkEndOfStream || this.this$1.this$0.isEndOfStream())) {
    MCSLogger.logInfo("WLMediaPlayer", "Sending 'ended'");
    this.this$1.this$0.onCompletionListener.onCompletion(this.this$1.this$0);
  }
}
}
