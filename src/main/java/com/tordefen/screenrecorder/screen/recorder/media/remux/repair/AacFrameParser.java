package com.tordefen.screenrecorder.screen.recorder.media.remux.repair;

import net.sourceforge.jaad.aac.AACDecoderConfig;
import net.sourceforge.jaad.aac.AACException;
import net.sourceforge.jaad.aac.syntax.BitStream;
import net.sourceforge.jaad.aac.syntax.SyntacticElements;

import java.util.Arrays;

/**
 * Reads the AudioSpecificConfig of an AAC track and the sizes of its frames. A frame in an MP4's
 * mdat is raw (no ADTS header): its size is where its raw_data_block ends, which JAAD's syntax
 * reader finds by parsing the block for the track's configuration.
 */
public class AacFrameParser {

    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** A raw_data_block holds at most 6144 bits a channel, of at most 8 channels. */
    private static final int MAX_FRAME_SIZE = 6144;

    private final int objectType;
    private final int sampleRate;
    private final int channelConfig;
    private final SyntacticElements elements;

    public AacFrameParser(byte[] audioSpecificConfig) throws CodecParseException {
        if (audioSpecificConfig == null || audioSpecificConfig.length < 2) {
            throw new CodecParseException("AudioSpecificConfig too short");
        }
        int bits = ((audioSpecificConfig[0] & 0xff) << 8) | (audioSpecificConfig[1] & 0xff);
        objectType = bits >> 11;
        int frequencyIndex = (bits >> 7) & 0x0f;
        channelConfig = (bits >> 3) & 0x0f;
        if (objectType == 0 || objectType == 31 || frequencyIndex >= SAMPLE_RATES.length) {
            throw new CodecParseException("unsupported AudioSpecificConfig: object type " + objectType
                    + ", frequency index " + frequencyIndex);
        }
        sampleRate = SAMPLE_RATES[frequencyIndex];
        try {
            elements = new SyntacticElements(AACDecoderConfig.parseMP4DecoderSpecificInfo(audioSpecificConfig));
        } catch (AACException e) {
            throw new CodecParseException("unsupported AudioSpecificConfig: " + e.getMessage());
        }
    }

    /**
     * The size in bytes of the raw frame at the start of data.
     */
    public int parseFrameSize(byte[] data) throws CodecParseException {
        if (data == null || data.length == 0) {
            throw new CodecParseException("frame too short");
        }
        BitStream in = BitStream.createBitStream(Arrays.copyOf(data, Math.min(data.length, MAX_FRAME_SIZE)));
        try {
            elements.startNewFrame();
            elements.decode(in);
        } catch (AACException | RuntimeException e) {
            throw new CodecParseException("not a raw AAC frame: " + e);
        }
        return (in.getPosition() + 7) / 8;
    }
}
