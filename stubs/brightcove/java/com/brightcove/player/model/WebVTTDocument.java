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

    /** One cue: its start and end in milliseconds, the whole seconds it covers (timeRange, as the players match them) and its text lines. */
    public static class Caption {
        private final int startMs, endMs;
        private final ArrayList<Integer> timeRange;
        private final List<String> lines;

        public Caption(int startMs, int endMs, List<String> lines) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.timeRange = new ArrayList<>();
            for (int s = startMs / 1000; s * 1000 < endMs; s++) this.timeRange.add(s);
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        }

        public int getStartMs() {
            return startMs;
        }

        public int getEndMs() {
            return endMs;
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
