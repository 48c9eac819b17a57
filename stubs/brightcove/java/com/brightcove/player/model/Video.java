// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.model;

import android.net.Uri;
import android.util.Pair;

import com.brightcove.player.captioning.BrightcoveCaptionFormat;
import com.brightcove.player.captioning.PreviewThumbnailFormat;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A video as the catalog gives it: fields, sources by delivery type, caption and thumbnail tracks. */
public class Video {
    /** Keys of {@link #getProperties()}. */
    public static final class Fields {
        private Fields() {
        }

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String LONG_DESCRIPTION = "long_description";
        public static final String DURATION = "duration";
        public static final String STILL_IMAGE_URI = "stillImageUri";
        /** A List of android.util.Pair&lt;Uri, BrightcoveCaptionFormat&gt;. */
        public static final String CAPTION_SOURCES = "captionSources";
    }

    private final Map<String, Object> properties = new HashMap<>();
    private final Map<DeliveryType, SourceCollection> sourceCollections = new LinkedHashMap<>();
    private final List<PreviewThumbnailFormat> previewThumbnailSources = new ArrayList<>();

    /**
     * The real SDK builds a Video from a properties map. This stub takes the fields as arguments
     * and stores them under the Fields keys, with an empty caption list so that addCaptionSource
     * can append to it.
     */
    public Video(String id, String name, String description, String longDescription, int durationMs,
                 URI stillImageUri) {
        properties.put(Fields.ID, id);
        properties.put(Fields.NAME, name);
        properties.put(Fields.DESCRIPTION, description);
        properties.put(Fields.LONG_DESCRIPTION, longDescription);
        properties.put(Fields.DURATION, durationMs);
        properties.put(Fields.STILL_IMAGE_URI, stillImageUri);
        properties.put(Fields.CAPTION_SOURCES, new ArrayList<Pair<Uri, BrightcoveCaptionFormat>>());
    }

    public String getId() {
        return (String) properties.get(Fields.ID);
    }

    public String getName() {
        return (String) properties.get(Fields.NAME);
    }

    public String getDescription() {
        return (String) properties.get(Fields.DESCRIPTION);
    }

    public String getLongDescription() {
        return (String) properties.get(Fields.LONG_DESCRIPTION);
    }

    /** Milliseconds; 0 when unknown. */
    public int getDuration() {
        return (Integer) properties.get(Fields.DURATION);
    }

    public URI getStillImageUri() {
        return (URI) properties.get(Fields.STILL_IMAGE_URI);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Map<DeliveryType, SourceCollection> getSourceCollections() {
        return sourceCollections;
    }

    public List<PreviewThumbnailFormat> getPreviewThumbnailSources() {
        return Collections.unmodifiableList(previewThumbnailSources);
    }

    public void addSource(Source source) {
        SourceCollection collection = sourceCollections.get(source.getDeliveryType());
        if (collection == null) {
            collection = new SourceCollection(source.getDeliveryType());
            sourceCollections.put(source.getDeliveryType(), collection);
        }
        collection.getSources().add(source);
    }

    @SuppressWarnings("unchecked")
    public void addCaptionSource(Uri uri, BrightcoveCaptionFormat format) {
        ((List<Pair<Uri, BrightcoveCaptionFormat>>) properties.get(Fields.CAPTION_SOURCES)).add(Pair.create(uri, format));
    }

    public void addPreviewThumbnailSource(PreviewThumbnailFormat format) {
        previewThumbnailSources.add(format);
    }

    @Override
    public String toString() {
        return "Video{id=" + getId() + ", name=" + getName() + ", duration=" + getDuration() + "}";
    }
}
