package com.brightcove.player.mediacontroller;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <p>
 * A {@link PreviewLoader} implementation that takes a media timeline position and
 * selects the corresponding time stamped <i>thumbnail</i> image from the {@link ThumbnailDocument} to display.
 * </p>
 * <p>
 * It also <i>pre-fetches</i> a designated number of the thumbnail images,
 * equally spaced, from the provided {@link ThumbnailDocument}.
 * </p>
 */
public final class DefaultPreviewLoader implements PreviewLoader{

    /**
     * The default number of thumbnails to <i>prefetch</i>.
     */
    public static final int DEFAULT_NUMBER_TO_PREFETCH = 50;

    /**
     * The {@link Picasso} to use to load the thumbnails
     */
    private final Picasso mPicasso;

    /**
     * The {@link ThumbnailDocument} containing the {@link List} of {@link TimedThumbnail}s
     */
    private ThumbnailDocument mThumbnailDocument;

    /**
     * The number of thumbnails to prefetch
     */
    private final int mNumberOfImagesToPrefetch;

    /**
     * The previously loaded {@link TimedThumbnail}
     */
    private TimedThumbnail mLastTimedThumbnailLoaded;

    /**
     * Returns The default {@link DefaultPreviewLoader} instance.
     *
     * @param context  The current {@link Context}
     * @return The {@link DefaultPreviewLoader} default instance
     */
    public static DefaultPreviewLoader createDefault(Context context) {
        // Prefetches DEFAULT_NUMBER_TO_PREFETCH images and builds its own Picasso instance from
        // the context.
        return new Builder(context).build();
    }

    /**
     * Private constructor
     *
     * @param builder The {@link Builder} to use for creation
     */
    private DefaultPreviewLoader(Builder builder){
        mPicasso = builder.picasso;
        // EMPTY placeholders let the loader compare by identity instead of checking for null.
        mThumbnailDocument = ThumbnailDocument.EMPTY;
        mLastTimedThumbnailLoaded = TimedThumbnail.EMPTY;
        mNumberOfImagesToPrefetch = builder.numberOfImagesToPrefetch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setThumbnailDocument(ThumbnailDocument thumbnailDocument) {
        Objects.requireNonNull(thumbnailDocument, "ThumbnailDocument cannot be null");
        mThumbnailDocument = thumbnailDocument;
        // Every new document starts a prefetch of up to mNumberOfImagesToPrefetch images spread
        // evenly across it.
        prefetchInitialImages(selectSublistEvenlyDistributed(mThumbnailDocument.getAll(),
                                                             mNumberOfImagesToPrefetch));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadPreview(ThumbnailView thumbnailView, long progress, long max) {
        Objects.requireNonNull(thumbnailView, "ThumbnailView must not be null");
        // Only the EMPTY placeholder itself is skipped; any other document is looked up, even one
        // with no thumbnails.
        if (mThumbnailDocument != ThumbnailDocument.EMPTY) {
            TimedThumbnail timedThumbnail = mThumbnailDocument.get(progress);
            // Moving within the same thumbnail's interval does not reload it; the check compares
            // instances, not contents.
            if (timedThumbnail != TimedThumbnail.EMPTY && timedThumbnail != mLastTimedThumbnailLoaded) {
                mLastTimedThumbnailLoaded = timedThumbnail;
                mPicasso
                        .load(timedThumbnail.getThumbnailUri())
                        .noFade()
                        .noPlaceholder()
                        .into(thumbnailView.getImageView());
            }
        }
    }

    /**
     * Select a list of {@link TimedThumbnail}s evenly spaced throughout the provided source list.
     *
     * @param source The source {@link List} to take the {@link TimedThumbnail}s from.
     *
     * @return The subset of the source {@link List} containing the desired {@link TimedThumbnail}
     */
    List<TimedThumbnail> selectSublistEvenlyDistributed(List<TimedThumbnail> source, int desiredQuantity) {
        Objects.requireNonNull(source);
        // Holds the list size, not an index.
        int sourceIndex = source.size();
        List<TimedThumbnail> target = new ArrayList<TimedThumbnail>();

        // A source no larger than desiredQuantity is returned itself, not copied. A quantity of
        // zero or below gives an empty list for a non-empty source.
        if (sourceIndex > desiredQuantity) {
            // Example: 120 thumbnails, 50 wanted gives increment 2.4 and indices 0, 2, 4, 7, 9 and
            // so on. The last index is size minus increment, so it stays below the size.
            float increment = (float)sourceIndex/(float)desiredQuantity;
            float floatIndex = 0.0f;
            for (int i=0; i <desiredQuantity; i++) {
                target.add(source.get((int)floatIndex));
                floatIndex += increment;
            }
            return target;
        } else {
            return source;
        }
    }

    /**
     * 'Preloads' a number of {@link TimedThumbnail}'s {@link Uri}s
     *
     * @param listToPrefetch The {@link List} of {@link TimedThumbnail}'s to 'preload'
     */
    private void prefetchInitialImages(List<TimedThumbnail> listToPrefetch) {
        for (TimedThumbnail timedThumbnail : listToPrefetch) {
            fetchTimedThumbnail(timedThumbnail);
        }
    }

    /**
     * 'Preloads' the provided {@link TimedThumbnail}'s {@link Uri}
     *
     * @param timedThumbnail The {@link TimedThumbnail} to take the {@link Uri} from
     */
    private void fetchTimedThumbnail(TimedThumbnail timedThumbnail){
        // EMPTY entries have no image to fetch and are skipped.
        if(timedThumbnail != TimedThumbnail.EMPTY){
            // Picasso fetch loads into the cache without a target, so a later load can be served
            // from the cache.
            mPicasso
                    .load(timedThumbnail.getThumbnailUri())
                    .fetch();
        }
    }

    /**
     * Builder to create the {@link DefaultPreviewLoader} instance.
     */
    public final static class Builder {

        /**
         * The current {@link Context}
         */
        private Context context;

        /**
         * The number of thumbnails to prefetch
         */
        private int numberOfImagesToPrefetch;

        /**
         * The {@link Picasso} instance to use to load the images
         */
        private Picasso picasso;

        /**
         * Constructor
         *
         * @param context The current context
         */
        public Builder(Context context) {
            this.context = context;
            this.numberOfImagesToPrefetch = DEFAULT_NUMBER_TO_PREFETCH;
        }

        /**
         * Sets the {@link Picasso} instance. If null, a new instance is built from the context.
         *
         * @param picasso The {@link Picasso} instance
         *
         * @return The {@link Builder}
         */
        public Builder setPicasso(Picasso picasso){
            this.picasso = picasso;
            return this;
        }

        /**
         * Sets the number of images to prefetch.
         *
         * @param numberOfImagesToPrefetch  The number of images to prefetch.
         * Defaults to {@link DefaultPreviewLoader#DEFAULT_NUMBER_TO_PREFETCH} if not set.
         *
         * @return The {@link Builder}
         */
        public Builder setNumberOfImagesToPrefetch(int numberOfImagesToPrefetch){
            // Not checked; zero or below means nothing is prefetched.
            this.numberOfImagesToPrefetch = numberOfImagesToPrefetch;
            return this;
        }

        /**
         * Returns the new {@link DefaultPreviewLoader} instance.
         *
         * @return new {@link DefaultPreviewLoader} instance.
         */
        public DefaultPreviewLoader build(){
            if(picasso == null){
                // Picasso.Builder creates a new instance each time, separate from any shared
                // Picasso instance.
                picasso = new Picasso.Builder(context).build();
            }
            return new DefaultPreviewLoader(this);
        }
    }
}
