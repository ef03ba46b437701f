package com.tordefen.screenrecorder.screen.recorder;

/** Another name under which views reach the styleables of attrs.StrokeTextViewStyleable. */
public class ResourceIds {
    public static class StrokeTextViewStyleable
            extends com.tordefen.screenrecorder.screen.recorder.attrs.StrokeTextViewStyleable {
    }
}
