// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.captioning;

import com.brightcove.player.model.WebVTTDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses WebVTT: blocks split by blank lines; a cue is an optional id line, a timing line
 * "[hh:]mm:ss.ttt --> [hh:]mm:ss.ttt [settings]" and its text lines; NOTE, STYLE and REGION
 * blocks and the header are skipped.
 */
public final class WebVTTParser {
    private static final Pattern TIMING = Pattern.compile(
            "^\\s*((?:\\d+:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})\\s+-->\\s+((?:\\d+:)?\\d{1,2}:\\d{2}[.,]\\d{1,3})(?:\\s.*)?$");

    private WebVTTParser() {
    }

    public static WebVTTDocument parse(InputStream inputStream, String charsetName) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
        try {
            List<WebVTTDocument.Caption> captions = new ArrayList<>();
            List<String> block = new ArrayList<>();
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first) {
                    // drop a byte order mark
                    if (line.startsWith("\uFEFF")) line = line.substring(1);
                    first = false;
                }
                if (line.trim().isEmpty()) {
                    addCue(block, captions);
                    block.clear();
                } else {
                    block.add(line);
                }
            }
            addCue(block, captions);
            return new WebVTTDocument(captions);
        } finally {
            reader.close();
        }
    }

    private static void addCue(List<String> block, List<WebVTTDocument.Caption> captions) {
        for (int i = 0; i < block.size() && i < 2; i++) {
            Matcher m = TIMING.matcher(block.get(i));
            if (m.matches()) {
                captions.add(new WebVTTDocument.Caption(toMillis(m.group(1)), toMillis(m.group(2)),
                        block.subList(i + 1, block.size())));
                return;
            }
            if (block.get(i).startsWith("WEBVTT") || block.get(i).startsWith("NOTE")
                    || block.get(i).startsWith("STYLE") || block.get(i).startsWith("REGION")) {
                return;
            }
        }
    }

    /** "[hh:]mm:ss.ttt" to milliseconds. */
    static int toMillis(String time) {
        String[] parts = time.replace(',', '.').split(":");
        int hours = parts.length == 3 ? Integer.parseInt(parts[0]) : 0;
        int minutes = Integer.parseInt(parts[parts.length - 2]);
        String[] secMs = parts[parts.length - 1].split("\\.");
        int seconds = Integer.parseInt(secMs[0]);
        String ms = (secMs[1] + "00").substring(0, 3);
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + Integer.parseInt(ms);
    }
}
