/*
 * Plays a sound from raw PCM bytes by streaming them into an AudioTrack from a background writer
 * thread in 256-byte chunks. Each control method locks on the AudioTrack object, which is also the
 * monitor the writer waits on while suspended. The mActive flag gates every control: stop clears
 * it, and so does the writer after it flushes and releases the track. Pitch and panning are
 * applied by the thread once, when it starts.
 */
package com.selmelia.mengine.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class MAudio
{
    /**
     * Volatile, so the writer loop sees a stop made on another thread and leaves after its current
     * chunk.
     */
    private volatile boolean mActive = true;
    private volatile boolean mPaused = false;
    private volatile AudioTrack mAudioTrack = null;
    private volatile int minBufferSize;
    private byte[] mAudioData = null;
    /**
     * A multiplier on pitch, where 1 leaves it unchanged.
     */
    private volatile float mPitch = 1.f;
    /**
     * Read as a range from -100, fully left, to 100, fully right, with 0 centred.
     */
    private volatile float mPanning = 0.f;
    private volatile float mVolume = 0.f;
    /**
     * Total frames in the data, the denominator of getProgress.
     */
    private int mFrameCount;
    private boolean mLooping;

    /**
     * Pitch and panning are stored before play, so the new writer thread reads them when it
     * applies them at start.
     */
    public static MAudio CreateAudioAndPlay( final byte[] audioData, final int bufferLength, final int sampleRate, final int numChannels, final int bitsPerSample, final boolean looping, final float pitch, final float panning ) 
    {
        MAudio ma = new MAudio( audioData, bufferLength, sampleRate, numChannels, bitsPerSample, looping );
        ma.mPitch = pitch;
        ma.mPanning = panning;
        ma.play();
        return ma;
    }
        
		public MAudio( final byte[] audioData, final int bufferLength, final int sampleRate, final int numChannels, final int bitsPerSample, final boolean looping )
		{
            // The array is kept by reference rather than copied, and the writer thread reads it
            // later.
            mAudioData = audioData;
            mLooping = looping;
            // For 16-bit samples the byte length is halved, e.g. 88200 bytes gives 44100, and
            // for two channels halved again.
            mFrameCount = bufferLength / numChannels;
            if ( bitsPerSample == 16 )
            {
                mFrameCount /= 2;                
            }                                            
            // Any channel count other than 2 is treated as mono, and any sample size other than 16
            // bits as 8-bit.
            minBufferSize = AudioTrack.getMinBufferSize( sampleRate, numChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT );
            // Stream mode with the minimum buffer means the data must be fed by write calls in the
            // thread.
            mAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRate, numChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT, minBufferSize, AudioTrack.MODE_STREAM );
            // Raises mVolume from its initial 0 to full; a mono track gets it on both sides at
            // once.
            setVolume( 1.0f );
		} 
        
        @Override
        @SuppressWarnings( "deprecation" )
		public void finalize()
		{
            // A track that has already been released reads as uninitialized, so stop and release
            // are not repeated here.
            if ( mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
            {             
                mAudioTrack.stop();
                mAudioTrack.release();
            }                                        
		}
        
        public void setVolume( float fGain )
        {
            synchronized( mAudioTrack )
            {
                if ( mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
                {
                    mVolume = fGain;
                    // A stereo track keeps its panning, as the writer thread sets it.
                    if ( mAudioTrack.getChannelCount() > 1 )
                        setPannedVolume();
                    else
                        mAudioTrack.setStereoVolume( fGain, fGain );
                }
            }
        }

        private void setPannedVolume()
        {
            // Panning caps the far side, e.g. panning 50 at volume 1 gives left min(0.5, 1) = 0.5
            // and right min(1.5, 1) = 1, and panning -100 gives left 1 and right 0.
            float left_volume = Math.min( ( 100.f - mPanning ) / 100.f, mVolume );
            float right_volume = Math.min( ( 100.f + mPanning ) / 100.f, mVolume );
            mAudioTrack.setStereoVolume( left_volume, right_volume );
        }
        
		public void play()
		{
		    // Each call starts a writer thread that reads the data from its first byte.
		    if ( mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
            {
    			new AudioThread().start();
            }
		}
        
        public void stop()
		{
            synchronized( mAudioTrack )
            {
                if ( mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
                {
                    // Pausing the track cuts output at once instead of letting buffered audio
                    // drain.
                    mAudioTrack.pause();
                    // This cannot be undone: the writer loop sees mActive false, leaves, and
                    // releases the track. A writer held by suspend() is woken for that.
                    mActive = false;
                    mAudioTrack.notifyAll();
                }
            }
		}
        
        public void suspend()
		{
            synchronized( mAudioTrack )
            {
                if ( mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
                {
                    // Only the flag is set: the writer blocks after its current chunk, while audio
                    // already buffered in the track keeps playing.
                    mPaused = true;
                }
            }
		}
        
        public void resume()
        {
            synchronized( mAudioTrack )
            {
                if ( mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
                {
                    mPaused = false;
                    // Wakes a writer waiting in the pause loop so that it resumes writing.
                    mAudioTrack.notifyAll();
                }
            }
        }
        
        public boolean isPlaying()
        {
            boolean res = false;
            synchronized( mAudioTrack )
            {
                // A suspended sound still counts as playing while mActive is true.
                if ( mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
                {
                    res = true;
                }
            }
            return res;
        }
        
        public int getProgress()
        {
            int res = 0;
            synchronized( mAudioTrack )
            {
                if ( mActive && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED )
                {                    
                    // Played frames as a percentage, e.g. a head at 22050 of 44100 frames gives
                    // 50.
                    res = (int) ( (float) mAudioTrack.getPlaybackHeadPosition() / mFrameCount * 100.f );                    
                }
            }
            return res;
        }
        
        class AudioThread extends Thread
        {    		
            public void run()
        	{    
                // A ByteArrayInputStream's mark starts at position 0, so reset below rewinds to
                // the first byte.
                ByteArrayInputStream is = new ByteArrayInputStream( mAudioData );
                minBufferSize *= 2;			
                // Small chunks mean mActive and mPaused are checked often, so stop and suspend
                // take effect within about 256 bytes.
                byte[] buffer = new byte[ 256 ];	
                 
                if( Build.VERSION.SDK_INT > Build.VERSION_CODES.M ) 
                {
                    try                
                    {    
                        PlaybackParams p = new PlaybackParams();                                                                
                        p.setPitch( mPitch );                                                
                        mAudioTrack.setPlaybackParams( p );	          
                    }
                    catch ( IllegalArgumentException | IllegalStateException e ) 
                    {
                        e.printStackTrace(); 
                    }                                                 
                }   
                else
                {
                    // On older versions pitch scales the sample rate, which changes speed too,
                    // e.g. 44100 Hz at pitch 1.5 gives 66150.
                    int rate = (int)(mPitch * mAudioTrack.getPlaybackRate());
                    mAudioTrack.setPlaybackRate( rate );
                }    				                    
                
                // Applies the stored panning to a stereo track once, before output starts.
                if ( mAudioTrack.getChannelCount() > 1 )
                {
                    setPannedVolume();
                }
                mAudioTrack.play(); 
                try                
                {    
                    int length;                               
                    // A non-looping sound ends when the stream runs dry, and a looping one only
                    // when mActive goes false.
                    while (  ( length = is.read( buffer ) ) != -1 && mActive )                    
                    {
                        mAudioTrack.write( buffer, 0, length );        
                        // A looping sound starts over from its first byte once all is written.
                        if ( mLooping && is.available() == 0 )
                        {
                            is.reset();
                        }
                        // The pause check comes after each write, so a suspend waits for the chunk
                        // in progress.
                        synchronized ( mAudioTrack )
                        {
                            while ( mPaused && mActive )
                            {
                                try
                                {
                                    mAudioTrack.wait();
                                }
                                catch ( InterruptedException e )
                                {
                                    Thread.currentThread().interrupt();                                    
                                }
                            }   
                        }
                    }
                }                
                catch ( IOException e )                
                {    
                    e.printStackTrace(); 
                }                
                // Done under the lock, so a control method either runs before the release or finds
                // the track released and inactive and does nothing.
                synchronized( mAudioTrack )
                {
                    mAudioTrack.flush();
                    mAudioTrack.release();
                    mActive = false;
                }
        	}   
        }    
}
