/*
 * Plays PCM audio for native code through an AudioTrack, writing on its own Looper thread so
 * callers don't wait on playback. InitSoundDevice opens the track. FeedSoundBuffer queues sample
 * arrays to the thread, which writes each one and then calls frameCompleteNotify on the
 * NativeConnection. CloseAudioDevice drops pending writes and queues a destroy message that stops
 * and releases the track and ends the thread. mLooperHandler is set only once the thread has
 * started running, so buffers fed before that are not queued.
 */
package com.taldator.bowman;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.taldator.natives.NativeConnection;

public class Utils {
	
	private static final int CODE_PLAYPCM_NONE = 0;
	private static final int CODE_PLAYPCM_WIRTE = 1;
	private static final int CODE_PLAYPCM_DESTROY = 2;

	private LooperThread mPlayThread = null;

	private AudioTrack mAudioTrack;
	private NativeConnection mPlayer;

	public LooperHandler mLooperHandler = null;

	public Utils(NativeConnection player) {

		mPlayer = player;
		
		mPlayThread = new LooperThread();
		mPlayThread.start();
		
	}
	
	@SuppressWarnings("deprecation")
	public int InitSoundDevice(int sampleRateInHZ, int channelNum, int pcmBitNum, int pcmBufferSize) {
		int audioFormat;

		if (pcmBitNum == 16) {
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		} else if (pcmBitNum == 8) {
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		} else {
			return 0;
		}

		int channelConfig;
		if (channelNum == 2) {
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		} else if (channelNum == 1) {
			channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		} else {
			return 0;
		}
		
		// get min buffer size
		try {
			pcmBufferSize = AudioTrack.getMinBufferSize(sampleRateInHZ, channelConfig, audioFormat);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHZ, channelConfig, audioFormat, pcmBufferSize, AudioTrack.MODE_STREAM);
			mAudioTrack.play();
		} catch (Exception e) {
			return 0;
		}

		// closed before: start the playback thread again
		if (mPlayThread == null) {
			mPlayThread = new LooperThread();
			mPlayThread.start();
		}
		return 1;
	}
	private class LooperThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			// Built on this thread, so its messages are handled here; other threads read the field
			// to post to it.
			mLooperHandler = new LooperHandler();
			Looper.loop();
		}
	}

	private class LooperHandler extends Handler {
		public LooperHandler() {
			super(Looper.myLooper());
		}

		public void handleMessage(Message msg) {
			AudioTrack audioTrack;

			switch (msg.what) {
			case CODE_PLAYPCM_DESTROY:
				audioTrack = (AudioTrack) msg.obj;
				if (audioTrack != null) {
					try {
						audioTrack.stop();
						audioTrack.release();
					} catch (Exception e) {

					}
				}
				// the device is closed: end the playback thread
				getLooper().quit();
				break;
			case CODE_PLAYPCM_WIRTE:
				try {
					short[] pcmShortArray = (short[]) msg.obj;
					int sampleRead = msg.arg2;

					// Writes arg2 samples from the array on the playback thread, then tells native
					// code the buffer has been consumed.
					mAudioTrack.write(pcmShortArray, 0, sampleRead);
					msg.obj = null;
					mPlayer.frameCompleteNotify();
				} catch (Exception e) {
					
				}
				break;
			case CODE_PLAYPCM_NONE:
				break;
			}
		}
	}

	/**
	 * Returns 0 when there is no data or no open track, otherwise 1, even when the handler isn't
	 * ready and nothing is queued.
	 */
	public int FeedSoundBuffer(short[] wavData, int length) {
		if (wavData == null || mAudioTrack == null) {
			return 0;
		}

		if (mLooperHandler != null) {
			Message msg = mLooperHandler.obtainMessage(CODE_PLAYPCM_WIRTE, 0, length, wavData);
			mLooperHandler.sendMessage(msg);
		}
		
		return 1;
	}

	public void CloseAudioDevice() {
		if (mLooperHandler != null) {
			// Pending writes are removed first so no queued audio runs ahead of the destroy; the
			// current track travels in the message and is released on the playback thread.
			mLooperHandler.removeMessages(CODE_PLAYPCM_WIRTE);
			Message msg = mLooperHandler.obtainMessage(CODE_PLAYPCM_DESTROY, mAudioTrack);
			mLooperHandler.sendMessage(msg);
			mLooperHandler = null;
			mPlayThread = null;
		}
	}
	
	public static void log(String string){
		// Prepending "" turns a null argument into "null", so Log.e always gets a non-null
		// message.
		Log.e("GameStudio","" + string);
	}	
}
