package com.tordefen.screenrecorder.screen.recorder.media.mp4.common;

/**
 * MP4 box (atom) helpers.
 */
public final class Atom {

    private Atom() {
    }

    public static final class AtomType {
        private AtomType() {
        }

        /** The four-character name of a box type, such as "mdat" for 0x6d646174. */
        public static String getName(int type) {
            return new String(new char[]{
                    (char) ((type >> 24) & 0xff), (char) ((type >> 16) & 0xff),
                    (char) ((type >> 8) & 0xff), (char) (type & 0xff)});
        }
    }
}
