// Stand-in for the device's microphone, which the host (Robolectric) has not: Robolectric's
// AudioRecord is set up whatever the app's permissions, and each read returns at once. Here, as on
// a device, an AudioRecord made without the RECORD_AUDIO permission granted is left uninitialized
// (STATE_UNINITIALIZED), and a started AudioRecord captures silence at its sample rate by the
// clock the app reads (System.nanoTime): a blocking read waits until the samples it asks for are
// captured, one that does not block takes those captured so far, and samples left unread beyond
// the record's buffer are lost (the oldest first).
package host;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

@Implements(AudioRecord.class)
public class Microphone {
    @RealObject
    private AudioRecord record;
    private long startNs;
    /** Bytes captured since the start that a read took or an overrun lost. */
    private long readBytes;

    /** As the native record refuses to set up without the permission (AUDIORECORD_ERROR_SETUP_NATIVEINITFAILED). */
    @Implementation
    protected int native_setup(Object self, Object attributes, int[] sampleRate, int channelMask,
                               int channelIndexMask, int audioFormat, int bufferSizeInBytes, int[] sessionId,
                               Parcel attributionSource, long nativeRecord, int maxSharedAudioHistoryMs,
                               int halInputFlags) {
        return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED ? AudioRecord.SUCCESS : -20;
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        int sampleBytes = sampleBytes(audioFormat);
        // 40 ms of samples; an encoding that the microphone has not is a bad value
        return sampleBytes == 0 ? AudioRecord.ERROR_BAD_VALUE : sampleRate / 25 * channelCount * sampleBytes;
    }

    private static int sampleBytes(int audioFormat) {
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 1;
            case AudioFormat.ENCODING_PCM_16BIT:
                return 2;
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 4;
            default:
                return 0;
        }
    }

    @Implementation
    protected synchronized int native_start(int syncEvent, int sessionId) {
        startNs = System.nanoTime();
        readBytes = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offset, int size, boolean isBlocking) {
        int read = capture(size, isBlocking);
        // unsigned 8-bit samples are silent at their middle value
        Arrays.fill(audioData, offset, offset + read,
                record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? (byte) 0x80 : 0);
        return read;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offset, int size, boolean isBlocking) {
        int read = capture(size * 2, isBlocking) / 2;
        Arrays.fill(audioData, offset, offset + read, (short) 0);
        return read;
    }

    @Implementation
    protected int native_read_in_float_array(float[] audioData, int offset, int size, boolean isBlocking) {
        int read = capture(size * 4, isBlocking) / 4;
        Arrays.fill(audioData, offset, offset + read, 0f);
        return read;
    }

    /** As the native read does, the samples go to the start of the buffer, whatever its position. */
    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int size, boolean isBlocking) {
        ByteBuffer audioBuffer = (ByteBuffer) buffer;
        int read = capture(Math.min(size, audioBuffer.capacity()), isBlocking);
        for (int i = 0; i < read; i++) {
            audioBuffer.put(i, (byte) 0);
        }
        return read;
    }

    /** Takes up to the given bytes of whole frames, waiting for all of them when the read blocks. */
    private synchronized int capture(int size, boolean blocking) {
        int frameBytes = record.getChannelCount() * sampleBytes(record.getAudioFormat());
        long byteRate = (long) record.getSampleRate() * frameBytes;
        int bufferBytes = ReflectionHelpers.getField(record, "mNativeBufferSizeInBytes");
        size -= size % frameBytes;
        long captured = (System.nanoTime() - startNs) * byteRate / 1_000_000_000L;
        captured -= captured % frameBytes;
        // an overrun: only the newest buffer of samples is kept
        readBytes = Math.max(readBytes, captured - (bufferBytes - bufferBytes % frameBytes));
        if (!blocking) {
            size = (int) Math.min(size, captured - readBytes);
        }
        long end = startNs + (readBytes + size) * 1_000_000_000L / byteRate;
        for (long now = System.nanoTime(); now < end; now = System.nanoTime()) {
            LockSupport.parkNanos(end - now);
        }
        readBytes += size;
        return size;
    }
}
