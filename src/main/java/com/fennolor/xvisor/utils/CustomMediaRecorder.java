/*
 * Measures microphone loudness by reading 16-bit mono PCM at 44100 Hz and reporting the largest
 * sample of each small read. Use it in this order: construct, start, poll getMaxAmplitude, then
 * stop. release frees the AudioRecord and leaves the object unusable.
 */
package com.fennolor.xvisor.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class CustomMediaRecorder {
    private static final String TAG = "CustomMediaRecorder";

    private static final int SAMPLING_RATE = 44100;
    /**
     * Integer division gives 44 samples, about one millisecond of audio, per poll.
     */
    private static final int DATA_BLOCK_SIZE = SAMPLING_RATE/ 1000;//each 1ms
    private short[] mBuffer;
    private int mBufferSize;

    private boolean mFirstGet = true;

    private AudioRecord mAudioRecord;

    public CustomMediaRecorder(){
        mBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        Log.d(TAG, "BufferSize " + mBufferSize);

        mBuffer = new short[mBufferSize];
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
    }

    public void start(){
        Log.i(TAG, "startRecording");
        mFirstGet = true;
        mAudioRecord.startRecording();
    }

    public void stop(){
        Log.i(TAG, "stopRecording");
        mAudioRecord.stop();
    }

    public void release(){
        mAudioRecord.release();
        mAudioRecord = null;
    }

    public int getMaxAmplitude(){
        int maxAmplitude = 0;

        // After each start, the first read that returns data takes a whole buffer and reports 0.
        // Later calls read up to 44 samples and return the largest absolute value, at most 32768
        // because the short is widened to int before abs.
        if(mFirstGet){
            int ret = mAudioRecord.read(mBuffer, 0, mBufferSize);
            Log.d(TAG, "First flush size " + ret);
            if(ret > 0) mFirstGet = false;
        } else {
            int dtSize = mAudioRecord.read(mBuffer, 0, DATA_BLOCK_SIZE);
            for(int i = 0 ; i < dtSize ; i++){
                maxAmplitude = Math.max(maxAmplitude, Math.abs(mBuffer[i]));
            }
        }

        return maxAmplitude;
    }


}
