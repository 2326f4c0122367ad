/*
 * Streams a PCM file through a LAME encoder block by block and writes the MP3 frames it returns,
 * reporting the outcome as a boolean instead of throwing.
 */
package com.lantenex.tgame;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

/**
 * Encodes the recorder's 16-bit little-endian mono PCM as MP3.
 */
public class PcmToMp3 {

	public boolean ExportPcmToMp3(String pcmPath, String mp3Path, int sampleRate) {
		try {
			// Signed, little-endian (bigEndian false), 16-bit samples on one channel at the
			// caller's sample rate.
			LameEncoder encoder = new LameEncoder(new AudioFormat(sampleRate, 16, 1, true, false),
					LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
			InputStream is = new BufferedInputStream(new FileInputStream(pcmPath));
			OutputStream os = new BufferedOutputStream(new FileOutputStream(mp3Path));
			byte[] pcm = new byte[encoder.getPCMBufferSize()];
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			for (int n = is.read(pcm); n > 0; n = is.read(pcm)) {
				// encodeBuffer may return 0 while it buffers input, so only the byte count it
				// reports is written.
				os.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
			}
			// encodeFinish flushes the frames still held inside the encoder; without it the tail
			// of the audio is lost.
			os.write(mp3, 0, encoder.encodeFinish(mp3));
			encoder.close();
			is.close();
			os.close();
			return true;
		} catch (Exception e) {
			// Any exception, e.g. a missing pcm file, is logged and turned into false.
			Log.d("j2game", "pcm to mp3 failed: " + e);
			return false;
		}
	}
}
