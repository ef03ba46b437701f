package com.tordefen.screenrecorder.screen.recorder.media.remux.repair;

/**
 * Reads the AudioSpecificConfig of an AAC track and the sizes of its frames. A frame's size is
 * known when it carries an ADTS header; a raw frame has no size of its own and is refused.
 */
public class AacFrameParser {

    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final int objectType;
    private final int sampleRate;
    private final int channelConfig;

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
    }

    /**
     * The size in bytes, header included, of the frame at the start of data.
     */
    public int parseFrameSize(byte[] data) throws CodecParseException {
        if (data == null || data.length < 7) {
            throw new CodecParseException("frame too short");
        }
        boolean adts = (data[0] & 0xff) == 0xff && (data[1] & 0xf6) == 0xf0;
        if (!adts) {
            throw new CodecParseException("raw AAC frame without an ADTS header");
        }
        int size = ((data[3] & 0x03) << 11) | ((data[4] & 0xff) << 3) | ((data[5] & 0xe0) >> 5);
        if (size < 7) {
            throw new CodecParseException("bad ADTS frame length " + size);
        }
        return size;
    }
}
