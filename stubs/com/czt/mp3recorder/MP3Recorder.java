package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the czt MP3 recorder library, which is not available here: records 16-bit mono
 * PCM from the microphone on its own thread and encodes it to MP3 into a file with jump3r's
 * pure-Java LAME core (its javax.sound front end is not used, as Android lacks it).
 */
public class MP3Recorder {
    private static final int SAMPLE_RATE = 44100;

    private final File file;
    private volatile boolean recording = false;
    private Thread thread = null;

    public MP3Recorder(File file) {
        this.file = file;
    }

    /** Opens the microphone and the file, then records until stop(). */
    public void start() throws IOException {
        final Lame lame = new Lame();
        final LameGlobalFlags flags = initEncoder(lame);
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0) {
            throw new IOException("Recording format not supported");
        }
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IOException("Microphone not available");
        }
        final OutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (IOException e) {
            audioRecord.release();
            throw e;
        }
        final short[] pcm = new short[minBuffer / 2];
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(audioRecord, pcm, lame, flags, out);
            }
        }, "MP3Recorder");
        thread.start();
    }

    /** Ends the recording and returns once the encoder is flushed and the file closed. */
    public void stop() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void record(AudioRecord audioRecord, short[] pcm, Lame lame, LameGlobalFlags flags, OutputStream out) {
        // LAME takes 32-bit samples; its output bound is 1.25 bytes a sample plus 7200.
        int[] samples = new int[pcm.length];
        byte[] mp3 = new byte[pcm.length * 5 / 4 + 7200];
        try {
            while (recording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    break;
                }
                for (int i = 0; i < read; i++) {
                    samples[i] = pcm[i] << 16;
                }
                out.write(mp3, 0, lame.lame_encode_buffer_int(flags, samples, samples, read, mp3, 0, mp3.length));
            }
            out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
        } catch (IOException e) {
            // The file keeps what was written before the failure.
        } finally {
            lame.lame_close(flags);
            audioRecord.stop();
            audioRecord.release();
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    // Wires LAME's modules together and sets it up for constant-bitrate mono at SAMPLE_RATE.
    private static LameGlobalFlags initEncoder(Lame lame) {
        GainAnalysis gainAnalysis = new GainAnalysis();
        BitStream bitStream = new BitStream();
        Presets presets = new Presets();
        QuantizePVT quantizePvt = new QuantizePVT();
        Quantize quantize = new Quantize();
        VBRTag vbrTag = new VBRTag();
        Version version = new Version();
        ID3Tag id3Tag = new ID3Tag();
        Reservoir reservoir = new Reservoir();
        Takehiro takehiro = new Takehiro();
        // The MPEG decoder is only needed for decoding on the fly, which stays off.
        lame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3Tag, null);
        bitStream.setModules(gainAnalysis, null, version, vbrTag);
        id3Tag.setModules(bitStream, version);
        presets.setModules(lame);
        quantize.setModules(bitStream, reservoir, quantizePvt, takehiro);
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
        reservoir.setModules(bitStream);
        takehiro.setModules(quantizePvt);
        vbrTag.setModules(lame, bitStream, version);

        LameGlobalFlags flags = lame.lame_init();
        flags.num_channels = 1;
        flags.in_samplerate = SAMPLE_RATE;
        flags.mode = MPEGMode.MONO;
        // No Xing header: it would need the finished file rewritten.
        flags.bWriteVbrTag = false;
        flags.write_id3tag_automatic = false;
        lame.lame_init_params(flags);
        return flags;
    }
}
