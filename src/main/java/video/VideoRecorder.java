package video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import camera.EncoderOutputConfig;

import encoder.BufferCopy;
import encoder.EncodedData;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Muxes a recording's encoded video and audio into its file. Audio that arrives before the muxer
 * starts waits in audioBuffer; the muxer starts once the first video keyframe is known.
 */
public class VideoRecorder {
    public EncoderOutputConfig outputConfig;
    public MediaFormat audioFormat;
    public MediaCodec audioEncoder;
    public AudioState audioState = AudioState.ENABLED;
    public MediaMuxer muxer;
    public boolean stopping;
    public final ArrayDeque<BufferCopy> audioBuffer = new ArrayDeque<>();
    public EncodedData videoKeyframe;
    public RecordingState activeRecording;
    public int pendingErrorCode;
    public Throwable pendingError;
    private int videoTrack;
    private int audioTrack;

    /** Opens the recording's file, writes the video keyframe, then the buffered audio. */
    public void startMuxer(RecordingState recording) throws IOException {
        muxer = new MediaMuxer(recording.file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoTrack = muxer.addTrack(outputConfig.mediaFormat);
        audioTrack = muxer.addTrack(audioFormat);
        muxer.start();
        muxer.writeSampleData(videoTrack, videoKeyframe.byteBuffer(), videoKeyframe.bufferInfo);
        while (!audioBuffer.isEmpty()) {
            writeAudioData(audioBuffer.poll(), recording);
        }
    }

    public void writeAudioData(EncodedData data, RecordingState recording) throws IOException {
        muxer.writeSampleData(audioTrack, data.byteBuffer(), data.bufferInfo);
    }

    /** Stops the muxer, which closes the file, and tells the recording how it ended. */
    public void finalizeRecording(int code, Throwable error) {
        if (muxer != null) {
            try {
                muxer.stop();
            } finally {
                muxer.release();
                muxer = null;
            }
        }
        RecordingState recording = activeRecording;
        activeRecording = null;
        recording.finish(code, error);
    }
}
