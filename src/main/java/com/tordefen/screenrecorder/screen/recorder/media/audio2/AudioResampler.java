package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Converts interleaved 16-bit PCM between sample rates by linear interpolation of neighbouring
 * frames. Each channel keeps its own window and phase, so consecutive buffers join without gaps.
 */
public class AudioResampler {
    private class ChannelState {
        /* Buffer containing input history */
        short window[];
        /* Number of frames consumed from input (per-channel) */
        int inputPos;
        /* Number of frames array has space for */
        int blockSize;
        /* length of filter */
        int tapCount;
        /* Next input frame in the window to process */
        int readPos;
        /* Number of frames filled in the window */
        int bufferFill;
        /* Read position in the window, with 15 fractional bits */
        int[] phase;
        double ratio;

        /* Buffer of waiting output frames */
        short[] outWindow;
        /* Number of frames in outWindow */
        int pendingCount;
        /* number of frames that can be generated in single pass */
        int outCapacity;
    }

    private int channelCount;
    private ChannelState[] channels;
    private short[] inputBuffer = null;
    private short[] outputBuffer = null;

    /**
     * inBufSize is in bytes. Zero or below gives a default block of 4096 frames per channel.
     */
    public AudioResampler(int inSampleRate, int outSampleRate, int inChannels, int inBufSize) {
        if (inSampleRate <= 0 || outSampleRate <= 0  || inChannels <= 0) {
            throw new IllegalArgumentException("inSampleRate <= 0 || outSampleRate <= 0 || inChannels <= 0");
        }
        init(inSampleRate, outSampleRate, inChannels, inBufSize);
    }

    private void init(int inSampleRate, int outSampleRate, int inChannels, int inBufSize) {
        this.channelCount = inChannels;
        channels = new ChannelState[inChannels];
        for (int i = 0; i < channelCount; i++) {
            ChannelState state = new ChannelState();
            /* length of filter */
            state.tapCount = 10;
            // The window starts with tapCount zero frames of history. Reading begins after them,
            // at phase 10 << 15 = 327680.
            state.readPos = state.tapCount;
            state.bufferFill = state.tapCount;
            state.phase = new int[]{state.tapCount << 15};
            state.ratio = ((double) outSampleRate) / inSampleRate;
            // Bytes to frames per channel. For example, 8192 bytes of stereo gives 8192 / 2 / 2 =
            // 2048 frames.
            state.blockSize = inBufSize > 0 ? (inBufSize / 2 / inChannels) : 4096;
            // Upper bound on frames one block can yield. For example, 2048 frames at 44100 to
            // 48000 Hz gives 2048 * 1.0884 + 2 = 2231.
            state.outCapacity = (int)(state.blockSize * state.ratio + 2.0);

            // The extra tapCount slots hold the zero padding added after the last buffer.
            state.window = new short[state.blockSize + state.tapCount];
            state.outWindow = new short[state.outCapacity];
            Arrays.fill(state.window, (short) 0);
            channels[i] = state;
        }

    }

    /**
     * Rounds ratio * inBufSize up to whole frames and adds 4 frames of slack. For example, ratio
     * 2, 1001 bytes of stereo gives 2004 + 16 = 2020. The mask rounds correctly only when
     * frameSize is a power of two.
     */
    public int estimateOutputSize(int inBufSize) {
        if (channels == null) {
            return -1;
        }
        double ratio = channels[0].ratio;
        int frameSize = channelCount * 2;
        return (((int) (ratio * inBufSize) + frameSize - 1) & ~(frameSize - 1)) + (frameSize * 4);
    }

    /**
     * @param inBufSize size of inbuf
     * @return bytes written
     */
    public int resample(ByteBuffer inBuf, ByteBuffer outBuf, int inBufSize, boolean lastBuf) {
        if (inBuf == null || outBuf == null) {
            throw new IllegalArgumentException("inBuf == null || outBuf == null");
        }
        if (inBuf.remaining() < inBufSize) {
            throw new IllegalArgumentException("inBuf.remaining() < inBufSize");
        }
        if (outBuf.isReadOnly()) {
            throw new IllegalArgumentException ("outBuf is read only");
        }

        ((Buffer) inBuf).limit(inBuf.position() + inBufSize);
        // Reads go through a view, so inBuf's position does not move. Only its limit and byte
        // order change.
        ShortBuffer inShortBuf = inBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        if (inputBuffer == null || inputBuffer.length < inBufSize / 2) {
            inputBuffer = new short[inBufSize / 2];
        }
        inShortBuf.get(inputBuffer, 0, inBufSize / 2);
        // Sized from outBuf's capacity, which caps how many samples one call can return.
        if (outputBuffer == null || outputBuffer.length != outBuf.capacity() / 2) {
            outputBuffer = new short[outBuf.capacity() / 2];
        }
        int outShortCount = this.resample(inputBuffer, outputBuffer, inBufSize / 2, lastBuf);
        ((Buffer) outBuf).clear();
        ShortBuffer outShortBuf = outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        outShortBuf.put(outputBuffer, 0, outShortCount);
        ((Buffer) outBuf).limit(outShortCount * 2);
        return outShortCount * 2;
    }

    /**
     * inBufSize counts samples across all channels, not frames. The result is the sum of
     * per-channel frame counts.
     */
    public int resample(short[] inBuf, short[] outBuf, int inBufSize, boolean lastBuf) {
        if (channels == null) {
            return -1;
        }

        /* outPos represents number of frames that have been copied to *output */
        int outPos = 0;
        int inFrameCount = inBufSize / channelCount;
        int outFrameCount = outBuf.length / channelCount;
        for (int i = 0; i < channelCount; i++) {
            ChannelState state = channels[i];
            /* reset inPos for each channel */
            state.inputPos = 0;
            int outTotal = 0;
            do {
                /* If we have a frame, copy it to output */
                if (state.pendingCount > 0) {
                    int outBegin = outTotal;
                    int preCopyOutTotal = outTotal;
                    outTotal = Math.min(outFrameCount - outTotal, state.pendingCount);
                    for(int j = 0; j < outTotal; j ++) {
                        outBuf[(outBegin + j) * channelCount + i] = state.outWindow[j];
                    }
                    outBegin += outTotal;
                    outTotal = preCopyOutTotal + outTotal;
                    /* flush copied frames from outWindow */
                    System.arraycopy(state.outWindow, outBegin - preCopyOutTotal, state.outWindow,
                            0, state.pendingCount - (outBegin - preCopyOutTotal));
                    state.pendingCount -= (outBegin - preCopyOutTotal);
                    if (state.inputPos >= inFrameCount) {
                        break;
                    }
                }
                /*
                 * Fill the contents of window from input: evaluate maximum
                 * frames that can be filled in the window with input frames
                 * then assign frames from input accordingly.
                 */
                int inputCopyCount = state.blockSize - state.bufferFill;
                // Never copy past the input this call supplied.
                if (inputCopyCount >= inFrameCount - state.inputPos) {
                    inputCopyCount = inFrameCount - state.inputPos;
                }
                /* copy inputCopyCount number of input frames */
                for (int j = 0; j < inputCopyCount; j ++) {
                    // Samples are interleaved: channel i of frame n sits at i + n * channelCount.
                    state.window[state.bufferFill + j] = inBuf[i + (state.inputPos + j) * channelCount];
                }

                state.inputPos += inputCopyCount;
                state.bufferFill += inputCopyCount;
                /*
                 * once all whole of inBuf has been used, fill remaining buffer
                 * with 'state.tapCount' number of zeros
                 */
                int frameCount;
                // After the final input, tapCount zeros are appended so reads of in[curBuf + 1]
                // past the data see silence.
                if (lastBuf && state.inputPos == inFrameCount) {
                    /*
                     * if (lastBuf) we append an extra tapCount of zeros to
                     * process the frames with filter
                     */
                    frameCount = state.bufferFill - state.tapCount;
                    for (int j = 0; j < state.tapCount; j ++) {
                        state.window[state.bufferFill + j] = (short)0;
                    }
                } else {
                    /* in case we run out of input, reserve tapCount frames */
                    frameCount = state.bufferFill - (state.tapCount * 2);
                }
                // Too few frames to interpolate; wait for more input.
                if (frameCount <= 0) {
                    break;
                }
                /*
                 * interpolate and copy the generated frames to outBuf,
                 * flush the used input
                 */
                // Frames still waiting in outWindow stay ahead of the newly generated ones.
                short[] generated = state.pendingCount > 0 ? new short[state.outCapacity] : state.outWindow;
                int outFrameGenerateCount = interpolate(state.window, generated, state.ratio, state.phase,
                        frameCount);
                if (generated != state.outWindow) {
                    state.outWindow = Arrays.copyOf(state.outWindow,
                            Math.max(state.outWindow.length, state.pendingCount + outFrameGenerateCount));
                    System.arraycopy(generated, 0, state.outWindow, state.pendingCount, outFrameGenerateCount);
                }
                /* sync the phase with the number of frames consumed */
                state.phase[0] -= frameCount << 15;
                /* increment readPos inBuf by frames read */
                state.readPos += frameCount;
                // When downsampling, the phase can overshoot by whole frames. Those frames are
                // skipped so its integer part returns to tapCount.
                frameCount = (state.phase[0] >> 15) - state.tapCount;
                if (frameCount > 0) {
                    /* No longer needed */
                    state.phase[0] -= frameCount << 15;
                    state.readPos += frameCount;
                }
                /* flush remaining remaining frames */
                inputCopyCount = state.bufferFill - (state.readPos - state.tapCount);
                System.arraycopy(state.window, state.readPos - state.tapCount, state.window, 0, inputCopyCount);
                state.bufferFill = inputCopyCount;
                /* reset the readPos to tapCount */
                state.readPos = state.tapCount;

                /* once window/blockSize -- go back to copy the out frames */
                state.pendingCount += outFrameGenerateCount;
                if (state.pendingCount > 0 && (outFrameCount - outTotal) > 0) {
                    int outBegin = outTotal;
                    int preCopyOutTotal = outTotal;
                    outTotal = Math.min(outFrameCount - outTotal, state.pendingCount);
                    for(int j = 0; j < outTotal; j ++) {
                        outBuf[(outBegin + j) * channelCount + i] = state.outWindow[j];
                    }
                    outBegin += outTotal;
                    outTotal = preCopyOutTotal + outTotal;
                    /* flush copied frames from outWindow */
                    System.arraycopy(state.outWindow, outBegin - preCopyOutTotal, state.outWindow, 0, state.pendingCount
                            - (outBegin - preCopyOutTotal));
                    /*
                     * some part is remaining in outWindow;
                     * copying will continue in next pass ...
                     */
                    state.pendingCount -= (outBegin - preCopyOutTotal);
                }
            } while (state.pendingCount <= 0 || state.inputPos < inFrameCount);
            outPos += outTotal;
        }
        /* return total frame saved */
        return outPos;
    }

    private static int interpolate(short[] in, short[] out, double ratio, int[] phase, int count) {
        int index = 0;
        // Input step per output frame in Q15. For example, 44100 to 48000 Hz gives 0.91875 * 32768
        // + 0.5, truncated to 30106.
        int step = (int)((1 / ratio) * (1 << 15) + 0.5 /* avoid round off error */);
        int end = phase[0] + (count << 15);

        while(phase[0] < end) {
            short in0;
            short in1;
            /* multiply filter coeff corresponding to fractional part of 'phase' */
            short subPhase = (short)(phase[0] & ((1 << 15) - 1));

            int curBuf = phase[0] >> 15;
            in0 = in[curBuf];
            in1 = in[curBuf + 1];
            // The two weights sum to 32768. For example, in0 = 100, in1 = 200 and subPhase 16384
            // give 4915200, which rounds to 150.
            int out32 = in1 * subPhase + in0 * ((1 << 15) - subPhase);

            out[index] = roundAndClip(out32, 15);
            phase[0] += step;
            index++;
        }
        return index;
    }

    /**
     * Rounds a value with the given number of fractional bits to the nearest integer by adding
     * half before shifting.
     */
    private static short roundAndClip(int x, int bits) {
        x = (x + (1 << (bits - 1))) >> bits;
        int m = x > 32767 ? -32768 : x;
        return (short)(m);
    }

}
