/*
 * Builds a working AudioRecord, wrapped in AudioRecordWrapper, by trying combinations of audio
 * source, PCM encoding, sample rate and channel layout until the platform accepts one. Both
 * createAudioRecord overloads hand each candidate to createAudioRecordInstance, which sizes the
 * buffer and keeps an instance only if it reaches STATE_INITIALIZED. The first accepted recorder
 * is then test-started, and either left recording or stopped depending on recordRequest. Failures
 * are reported only through Log.i under the "arut" tag and a null return, and a recorder that
 * fails the start test is released before returning.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

/**
 * this class create AudioRecord with intelligence
 */
public class AudioRecordFactory {
    /**
     * Preference order: every search loop takes the first source that yields an initialized
     * recorder, so MIC is tried before the others.
     */
    private static final int[] audioSources = new int[]{
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
    };

    /**
     * Order matters here. The scalar overload uses sampleRates[0] (44100) when the caller passes
     * no rate, and both full searches try rates in this order. The array overload keeps only the
     * requested rates that appear in this list, and keeps them in this list's order.
     */
    private static final int[] sampleRates = new int[]{44100, 32000, 16000, 22050, 11025, 8000, 48000, 47250};
    /**
     * Only 16-bit PCM is listed, so every encoding loop runs exactly once.
     */
    private static final int[] encodings = new int[]{AudioFormat.ENCODING_PCM_16BIT};
    /**
     * Entry 0 (mono) is the default layout when the scalar overload gets a channel count below 1.
     */
    private static final int[] channelConfigs = new int[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};

    /**
     * Returns the values of arr1 that also occur in arr2, in arr1's order, sized to the shorter
     * array and then trimmed. For example, sampleRates against {48000, 44100, 12345} gives {44100,
     * 48000}. The buffer cannot overflow because arr1 is always one of the duplicate-free class
     * arrays.
     */
    private static int[] intersect(int[] arr1, int[] arr2) {
        int[] results = new int[Math.min(arr1.length, arr2.length)];
        int n = 0;
        for (int i = 0; i < arr1.length; i++) {
            for (int j = 0; j < arr2.length; j++) {
                if (arr1[i] == arr2[j]) {
                    results[n++] = arr1[i];
                    break;
                }
            }
        }
        // Copies only when some entries found no match; otherwise the full buffer is returned as
        // is.
        return n != results.length ? Arrays.copyOf(results, n) : results;
    }

    /**
     * create an AudioRecord
     *
     * @param sampleRate    sample rate
     * @param channelCount  channel count
     * @param bufferSize    will be used to calculate the final buffer size
     * @param recordRequest indicating whether need to have the recorder starting to record
     * @return the created {@link AudioRecordWrapper} is success,null otherwise
     */
    public static AudioRecordWrapper createAudioRecord(int[] sampleRate,
                                                       int[] channelCount, int bufferSize, boolean recordRequest) {
        // Null or empty arrays are rejected at once; unlike the scalar overload, there is no
        // fallback search here.
        if (sampleRate == null
                || sampleRate.length <= 0
                || channelCount == null
                || channelCount.length <= 0) { //check parameters
            log("Request AudioRecord parameters error!");
            return null;
        }

        // Maps each count to a channel mask: below 1 or exactly 1 gives mono, 2 or more gives
        // stereo, so {0, 2} becomes {MONO, STEREO}. This local array shadows the static field,
        // which is why the static is reached as AudioRecordFactory.channelConfigs.
        int channelConfigs[] = new int[channelCount.length];
        for (int i = 0; i < channelCount.length; i++) {
            if (channelCount[i] < 1) {
                channelConfigs[i] = AudioFormat.CHANNEL_IN_MONO;
            } else if (channelCount[i] == 1) {
                channelConfigs[i] = AudioFormat.CHANNEL_IN_MONO;
            } else {
                channelConfigs[i] = AudioFormat.CHANNEL_IN_STEREO;
            }
        }

        // Drops requested rates that are not in the class list; for example, 12345 would be
        // discarded here.
        sampleRate = intersect(AudioRecordFactory.sampleRates, sampleRate);
        channelConfigs = intersect(AudioRecordFactory.channelConfigs, channelConfigs);

        // None of the requested rates or layouts is in the class lists, so no combination can be
        // tried.
        if (sampleRate.length <= 0 || channelConfigs.length <= 0) {
            log("Check AudioRecord parameters failed!");
            return null;
        }

        AudioRecordWrapper audioRecord = null;
        // Source is the outermost loop and layout the innermost, so every requested rate and
        // layout is tried on MIC before moving to DEFAULT. The labeled break leaves all four loops
        // at the first success.
        out:
        for (int i = 0; i < AudioRecordFactory.audioSources.length; i++) { //audio sources
            for (int j = 0; j < AudioRecordFactory.encodings.length; j++) { //encodings
                for (int k = 0; k < sampleRate.length; k++) { //sample rates
                    for (int n = 0; n < channelConfigs.length; n++) { //channel configs
                        audioRecord = createAudioRecordInstance(AudioRecordFactory.audioSources[i],
                                sampleRate[k], channelConfigs[n], encodings[j], bufferSize);
                        if (audioRecord != null) {
                            break out;
                        }
                    }
                }
            }
        }

        if (audioRecord != null) {
            try {
                // An initialized recorder may still fail to start; starting it and reading back
                // RECORDSTATE_RECORDING checks that capture really begins.
                audioRecord.startRecording(); //test audio record
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    // When the caller does not want recording yet, the recorder is returned
                    // initialized but stopped, and the caller must call startRecording again.
                    if (!recordRequest) {
                        audioRecord.stop();
                    }
                    log("Start AudioRecord successfully!");
                    return audioRecord;
                }
            } catch (Exception e) {
                log("Start AudioRecord failed! error:" + e.getMessage());
            }

            // Reached when the state check fails or the start throws; release frees the platform
            // recorder and lowers the wrapper's instance count.
            audioRecord.release();
            log("Start AudioRecord failed!");
            return null;
        } else {
            // No combination could be initialized, so there is nothing to release.
            return null;
        }
    }

    /**
     * create an AudioRecord instance with sampling rate, channel count, buffer size
     *
     * @param sampleRate    sample rate
     * @param channelCount  channel count
     * @param bufferSize    buffer size used to calculate the result buffer size
     * @param recordRequest is recording request
     * @return the AudioRecord instance
     */
    public static AudioRecordWrapper createAudioRecord(int sampleRate, int channelCount, int bufferSize, boolean recordRequest) {
        log("getAvailableAudioRecord sr:" + sampleRate + " channel:" + channelCount + " bufSize:" + bufferSize + " startRecord:" + recordRequest);
        // Stays -1 only when both inputs are non-positive; sampleRate is then non-positive as
        // well, so the skip test in the fallback never matches and the whole grid is tried.
        int channelConfig = -1;

        AudioRecordWrapper requestAudioRecord = null;
        // The requested combination is tried when at least one value is given, with the missing
        // one defaulted. For example, (0, 2) tries 44100 Hz stereo, and (22050, 0) tries 22050 Hz
        // mono.
        if (sampleRate > 0 || channelCount > 0) {
            if (sampleRate <= 0) {
                sampleRate = sampleRates[0];
            }
            if (channelCount < 1) {
                channelConfig = channelConfigs[0];
            } else if (channelCount == 1) {
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
            } else {
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            }
            // Only source and encoding vary in this pass; rate and layout stay fixed at the
            // requested pair.
            out:
            for (int j = 0; j < audioSources.length; j++) {
                for (int m = 0; m < encodings.length; m++) {
                    requestAudioRecord = createAudioRecordInstance(audioSources[j], sampleRate, channelConfig, encodings[m], bufferSize);
                    if (requestAudioRecord != null) {
                        break out;
                    }
                }
            }
        }

        // Walks the full class grid in source, encoding, rate, layout order. A requested rate that
        // is not in the list, such as 12345, never matches the skip test, so every grid entry is
        // tried.
        if (requestAudioRecord == null) {
            log("Construct requested AudioRecord failed, try other configurations.");
            out:
            for (int i = 0; i < audioSources.length; i++) {
                for (int j = 0; j < encodings.length; j++) {
                    for (int k = 0; k < sampleRates.length; k++) {
                        for (int m = 0; m < channelConfigs.length; m++) {
                            // the requested configuration has already been tried
                            if (sampleRates[k] == sampleRate && channelConfigs[m] == channelConfig) {
                                // The pair is skipped on every source because the first pass
                                // already tried it on all of them.
                                continue;
                            }

                            requestAudioRecord = createAudioRecordInstance(audioSources[i], sampleRates[k], channelConfigs[m], encodings[j], bufferSize);
                            if (requestAudioRecord != null) {
                                break out;
                            }
                        }
                    }
                }
            }
        }

        if (requestAudioRecord != null) {
            try {
                // Same start test as the array overload: the recorder is kept only if its state
                // reads back as recording.
                requestAudioRecord.startRecording(); //test audio record
                if (requestAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    if (!recordRequest) {
                        requestAudioRecord.stop();
                    }
                    log("Start AudioRecord successfully!");
                    return requestAudioRecord;
                }
            } catch (Exception e) {
                log("Start AudioRecord failed! error:" + e.getMessage());
            }
            requestAudioRecord.release();
            // Cleared so that the method returns null after the failed start test.
            requestAudioRecord = null;
            log("Start AudioRecord failed!");
        }
        return requestAudioRecord;
    }

    private static void log(String message) {
        Log.i("arut", message);
    }

    /**
     * Returns null when getMinBufferSize reports an error (a negative value), when construction
     * throws, or when the instance is not STATE_INITIALIZED. A bufferSize of 0 or less uses the
     * platform minimum, and a bufferSize at or above the minimum is used as given. A smaller one
     * is rounded up past the minimum to a multiple of bufferSize and then doubled: with a minimum
     * of 3584 and bufferSize 1024 this gives (3 + 1) * 1024 * 2 = 8192.
     */
    private static AudioRecordWrapper createAudioRecordInstance(int audioSource, int sampleRateHz,
                                                                int channelConfig, int audioFormat, int bufferSize) {
        AudioRecordWrapper audioRecord = null;
        int finalBufSize = bufferSize;
        try {
            int minBufSize = AudioRecordWrapper.getMinBufferSize(sampleRateHz, channelConfig, audioFormat);
            if (minBufSize < 0) {
                log("Get AudioRecord min buffer size failed! <source:" + audioSource + " sr:" + sampleRateHz
                        + " af:" + audioFormat + " channel:" + channelConfig + " bufSize:" + bufferSize + ">");
                return audioRecord;
            }
            if (bufferSize > 0) {
                if (bufferSize < minBufSize) {
                    minBufSize = (minBufSize / bufferSize + 1) * bufferSize * 2;
                } else {
                    minBufSize = bufferSize;
                }
            }
            finalBufSize = minBufSize;
            // Construction may throw for parameters the platform rejects; the catch logs the
            // attempt and leaves the result null.
            audioRecord = new AudioRecordWrapper(audioSource, sampleRateHz, channelConfig, audioFormat, minBufSize);
        } catch (Exception e) {
            log("Construct AudioRecord failed! err:" + e.getMessage() + " <source:" + audioSource + " sr:" + sampleRateHz
                    + " af:" + audioFormat + " channel:" + channelConfig + " bufSize:" + finalBufSize + ">");
            audioRecord = null;
        }
        if (audioRecord != null) {
            // A recorder can be constructed yet uninitialized; it is released right away so its
            // native resources are freed and the wrapper count drops back.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                log("Construct AudioRecord successfully! <source:" + audioSource + " sr:" + sampleRateHz
                        + " af:" + audioFormat + " channel:" + channelConfig + " bufSize:" + finalBufSize + ">");
            } else {
                log("Construct AudioRecord failed! <source:" + audioSource + " sr:" + sampleRateHz
                        + " af:" + audioFormat + " channel:" + channelConfig + " bufSize:" + finalBufSize + ">");
                audioRecord.release();
                audioRecord = null;
            }
        }
        return audioRecord;
    }
}
