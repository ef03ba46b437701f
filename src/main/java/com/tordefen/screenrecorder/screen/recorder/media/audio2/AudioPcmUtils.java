/*
 * Static helpers for little-endian signed 16-bit PCM held in ByteBuffers: volume scaling with
 * clamping, mono and stereo conversion, 8-bit and 16-bit conversion, averaging several tracks and
 * chunked copying between buffers. Most of them reset the position and limit of the buffers they
 * receive, and calling asShortBuffer after order(LITTLE_ENDIAN) leaves that byte order set on the
 * caller's buffer.
 */
package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * 音频PCM数据处理工具类
 */

public class AudioPcmUtils {

    /**
     * 音量调节
     */
    public static void applyVolume(final ByteBuffer in, final ByteBuffer out, float volume,
                                   final int offset, final int size, final int bitSize) {
        // 不支持大于10倍的音频放大
        if (volume < 0.0f || volume > 10.0f) {
            // Volume must lie in 0 to 10; anything louder than tenfold is refused.
            throw new IllegalArgumentException("Make sure volume >= 0 and <= 10");
        }
        if (!(bitSize == 8 || bitSize == 16)) {
            throw new IllegalArgumentException("Only support 8bit and 16bit pcm");
        }
        if (in == null || out == null) {
            throw new IllegalArgumentException("Make sure src != null && dst != null");
        }
        if (!(offset >= 0 && offset < in.capacity())) {
            throw new IllegalArgumentException("Make sure offset >= 0 && offset < src.capacity()");
        }
        if (!(size >= 0 && (offset + size) <= in.capacity())) {
            throw new IllegalArgumentException("Make sure size >= 0 && (offset + size) <= src.capacity()");
        }
        if (!(out.capacity() >= size)) {
            throw new IllegalArgumentException("Make sure dst.capacity() >= size");
        }

        // Works on absolute positions: in is windowed to offset and size, whatever position it had
        // before, and out is filled from 0.
        out.clear();
        in.clear();
        in.position(offset);
        in.limit(offset + size);

        if (bitSize == 16) {
            // The short view starts at in's position, which is offset, so temp.get(i) reads the
            // i-th sample of the window.
            final ShortBuffer temp = in.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            final ShortBuffer toWrite = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int i = 0; i < (size / 2); i++) {
                // Clamped rather than wrapped: a sample of 20000 at volume 2.0 gives 40000, which
                // is stored as 32767.
                final int sam = Math.max(Math.min((int) (temp.get(i) * volume), Short.MAX_VALUE), Short.MIN_VALUE);
                toWrite.put((short)sam);
            }
        } else {
            // For 8-bit data each unsigned byte is widened to 16 bits, scaled, clamped and
            // narrowed back to 8 bits.
            for (int i = 0; i < size; i++) {
                out.put(shortToByte((short)
                        Math.max(Math.min((int) (byteToShort(in.get(offset + i)) * volume), Short.MAX_VALUE), Short.MIN_VALUE)
                ));
            }
        }

        // out is left readable over exactly size bytes.
        out.position(0);
        out.limit(size);
    }

    /**
     * 通道转换
     *
     * @param channelIn 当前通道 2
     * @param channelOut 要转换的通道 1
     */
    public static ByteBuffer convertChannels(ByteBuffer in, final int channelIn, final int channelOut) {
        if (in == null) throw new IllegalArgumentException("Make sure buffer != null");
        // Equal counts return the same buffer without advancing it; the caller must consume it.
        if (channelIn == channelOut) return in;

        // 至少要有一帧数据
        if (in.remaining() < (channelIn * 2)) {
            // Less than one input frame: the bytes are consumed and one output frame of zeros is
            // returned.
            in.position(in.limit());
            return ByteBuffer.wrap(new byte[channelOut * 2]);
        }

        // 单声道转双声道
        if (channelIn == 1 && channelOut == 2) {
            // Each 2-byte sample is written twice, once for each channel, so input bytes a b c d
            // become a b a b c d c d.
            final byte[] data = new byte[in.remaining() * 2];
            for (int i = 0, p = in.position(), size = data.length - 3; i < size; i += 4, p += 2) {
                data[i] = in.get(p);
                data[i+1] = in.get(p+1);
                data[i+2] = in.get(p);
                data[i+3] = in.get(p+1);
            }
            in.position(in.limit());
            return ByteBuffer.wrap(data);
        }

        // 双声道转单声道
        if (channelIn == 2 && channelOut == 1) {
            // Averages left and right with integer division; for example L=100 and R=-51 give 49/2
            // = 24.
            final byte[] data = new byte[in.remaining() / 2];
            final int numberOfSamples = in.remaining() / 4;
            final ByteBuffer output = ByteBuffer.wrap(data);
            final ShortBuffer src = in.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            final ShortBuffer dst = output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int i = 0; i < numberOfSamples; i++) {
                dst.put((short) ((src.get() + src.get())/2)); //Stereo to mono, 使用平均值的形式
            }
            in.position(in.limit());
            return output;
        }

        // Any count other than 1 or 2 on either side is rejected unless the two counts are equal.
        throw new IllegalArgumentException("Only support mono and stereo channel");
    }


    /**
     * 8 -> 16
     */
    public static void convert8To16(final ByteBuffer in, final ByteBuffer out, final int offset, final int size) {
        if (in == null || out == null) {
            throw new IllegalArgumentException("Make sure src != null && dst != null");
        }
        if (!(offset >= 0 && offset < in.capacity())) {
            throw new IllegalArgumentException("Make sure offset >= 0 && offset < src.capacity() && offset < out.capacity()");
        }
        if (!(size >= 0 && (offset + size) <= in.capacity())) {
            throw new IllegalArgumentException("Make sure size >= 0 && (offset + size) <= src.capacity() && (offset + size) <= out.capacity()");
        }
        if (!(out.capacity() >= (size * 2))) {
            throw new IllegalArgumentException("Make sure dst.capacity() >= (size * 2)");
        }

        out.clear();
        in.clear();
        in.position(offset);
        in.limit(offset + size);

        final ShortBuffer toWrite = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < size; i++) {
            // Unsigned 8-bit samples centred on 128 map linearly onto 16 bits: 128 becomes 0 and
            // 255 becomes 32767.
            toWrite.put((short) roundToInt((1 / 127.0) * ((in.get() & 0xFF) - 128) * 32767.0));
        }

        out.position(0);
        out.limit(size * 2);
    }


    public static short byteToShort(final byte b) {
        return (short) roundToInt((1 / 127.0) * ((b & 0xFF) - 128) * 32767.0);
    }

    /**
     * Rounds half away from zero, so 2.5 becomes 3 and -2.5 becomes -3.
     */
    private static int roundToInt(final double d) {
        // JVM will saturate this to `Integer.MIN_VALUE` / `Integer.MAX_VALUE` if
        // cast to `int` if exceeds representation.
        return (d >= 0.0) ? (int)(d + 0.5) : (int)(d - 0.5);
    }



    public static byte shortToByte(final short s) {
        // Keeps the top 8 bits and adds 128 to make them unsigned: 32767 becomes 255 and -32768
        // becomes 0.
        return (byte) ((s >> 8) + 128);
    }


    /**
     * Mix multiple tracks and write to A single ByteBuffer
     * 混合多个音轨并写入一个 ByteBuffer
     *
     * @return mixed bytes written to out ByteBuffer
     */
    public static int mixBuffers(final ByteBuffer[] audios, final ByteBuffer output) {
        if (audios == null || audios.length == 0) {
            throw new IllegalArgumentException("mulRoadAudios cannot be null or length == 0");
        }

        int size = 0;
        output.clear();
        // A single track is copied as is; output is then cleared, so its limit is the capacity,
        // not size.
        if (audios.length == 1) {
            size = audios[0].remaining();
            output.put(audios[0]);
            output.clear();
        } else {
            final ShortBuffer[] buffers = new ShortBuffer[audios.length];
            // Mixed length is the shortest of output capacity and every input's remaining bytes,
            // counted in bytes.
            size = output.capacity();
            for (int j = 0; j < buffers.length; j++) {
                if (audios[j].remaining() < size) {
                    size = audios[j].remaining();
                }
                // The views start at each input's position; reading them does not move the inputs'
                // own positions.
                buffers[j] = audios[j].order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            }
            final int capacity = size / 2;
            final ShortBuffer outBuffer = output.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            for (int i = 0; i < capacity; i++) {
                int tmp = 0;
                for (int j = 0; j < buffers.length; j++) {
                    tmp += buffers[j].get();
                }
                // Averaging keeps the mix within the 16-bit range; samples 1000 and 3000 mix to
                // 2000.
                outBuffer.put((short) (tmp / buffers.length));
            }
            output.clear();
            output.position(0);
            output.limit(size);
        }
        return size;
    }

    /**
     * Copies as much of src as fits into dst, advancing src. When dst becomes full it is flipped
     * and true is returned, so the caller must clear it before filling it again. Example: dst of
     * 2048 holding 1500 bytes, given 1000 more, takes 548, leaves 452 in src and returns true.
     */
    public static boolean fillBuffer(ByteBuffer src, ByteBuffer dst) {
        if (dst == null) return false;

        // 输出buffer是否还有空间
        if (dst.remaining() > 0 && src != null) {
            // The temporary limit stops put from overflowing dst; restoring it keeps the rest of
            // src available for later calls.
            final int oldLimit = src.limit();
            // 如果输入buffer还有数据
            if (dst.remaining() < src.remaining()) {
                // 设置临时limit，使其只读输入的一部分数据
                src.limit(src.position() + dst.remaining());
            }
            // 写入输出buffer
            dst.put(src);
            // 设置正常的limit
            src.limit(oldLimit);
        }
        //  为下一阶段读做准备
        if (dst.remaining() == 0) {
            dst.flip();
            return true;
        }
        return false;
    }
}
