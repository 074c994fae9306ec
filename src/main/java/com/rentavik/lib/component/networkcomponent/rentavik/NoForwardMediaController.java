/*
 * Wraps whatever player control this controller is given so that seeking can only go backward: the
 * wrapper reports canSeekForward as false and drops any seekTo target that is not behind the
 * current position, passing every other call straight through to the wrapped control.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.widget.MediaController;

public class NoForwardMediaController extends MediaController {

    public NoForwardMediaController(Context context) {
        super(context);
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl mediaPlayerControl) {
        // Wrapping before handing the control to the superclass means the controller's buttons and
        // seek bar consult the wrapper, never the raw player.
        super.setMediaPlayer(new MediaPlayerControlWrapper(mediaPlayerControl));
    }

    private static class MediaPlayerControlWrapper implements MediaPlayerControl {

        private final MediaPlayerControl mPlayerControl;

        MediaPlayerControlWrapper(final MediaPlayerControl mediaPlayerControl) {
            mPlayerControl = mediaPlayerControl;
        }

        @Override
        public boolean canPause() {
            return mPlayerControl.canPause();
        }

        @Override
        public boolean canSeekBackward() {
            return mPlayerControl.canSeekBackward();
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public int getAudioSessionId() {
            return mPlayerControl.getAudioSessionId();
        }

        @Override
        public int getBufferPercentage() {
            return mPlayerControl.getBufferPercentage();
        }

        @Override
        public int getCurrentPosition() {
            return mPlayerControl.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return mPlayerControl.getDuration();
        }

        @Override
        public boolean isPlaying() {
            return mPlayerControl.isPlaying();
        }

        @Override
        public void pause() {
            mPlayerControl.pause();
        }

        @Override
        public void seekTo(int pos) {
            // Only a target strictly behind the current position is forwarded: at 30000 ms,
            // seekTo(10000) seeks, while seekTo(45000) or seekTo(30000) is silently ignored.
            if (getCurrentPosition() > pos) {
                mPlayerControl.seekTo(pos);
            }
        }

        @Override
        public void start() {
            mPlayerControl.start();
        }
    }

}
