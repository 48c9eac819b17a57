// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A parsed WebVTT file: its cues in file order. */
public class WebVTTDocument {
    private final List<Caption> captions;

    public WebVTTDocument(List<Caption> captions) {
        this.captions = Collections.unmodifiableList(new ArrayList<>(captions));
    }

    public List<Caption> getCaptions() {
        return captions;
    }

    /** One cue: [start, end] in milliseconds and its text lines. */
    public static class Caption {
        private final ArrayList<Integer> timeRange;
        private final List<String> lines;

        public Caption(int startMs, int endMs, List<String> lines) {
            this.timeRange = new ArrayList<>(2);
            this.timeRange.add(startMs);
            this.timeRange.add(endMs);
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        }

        public ArrayList<Integer> getTimeRange() {
            return timeRange;
        }

        public List<String> getLines() {
            return lines;
        }

        /** The cue text, its lines joined with a newline. */
        public String getCaption() {
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return timeRange + " " + getCaption();
        }
    }
}
