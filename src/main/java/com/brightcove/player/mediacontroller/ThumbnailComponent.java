package com.brightcove.player.mediacontroller;

import com.brightcove.player.captioning.PreviewThumbnailFormat;
import com.brightcove.player.event.AbstractComponent;
import com.brightcove.player.event.Emits;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.ListensFor;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * ThumbnailComponent provides methods to load preview thumbnails and display
 * them while scrubbing.
 * </p>
 **/
@Emits(events = {"thumbnailFormatSelected", "seekControllerConfiguration"})
@ListensFor(events = {"didSetVideo", "configurationChanged", "restoreDefaultMediaController"})
public final class ThumbnailComponent extends AbstractComponent {

    // TV seek step in milliseconds, stored as int: 3 seconds becomes 3000.
    private static final int DEFAULT_TV_SEEK_TIME = (int) TimeUnit.SECONDS.toMillis(3);

    private static final int DEFAULT_TV_SEEK_PERCENTAGE = 1;

    // Wait of 1000 ms while a key is held before repeated seeking starts.
    private static final int DEFAULT_TV_ON_HOLD_WAIT_TIME = (int) TimeUnit.SECONDS.toMillis(1);

    // Once holding, seek updates repeat every 100 ms.
    private static final int DEFAULT_TV_ON_HOLD_UPDATE_FREQUENCY_TIME = 100;

    private final BaseVideoView mBaseVideoView;

    private PreviewLoader mPreviewLoader;

    private ThumbnailDocumentCreator mThumbnailDocumentCreator;

    private PreviewThumbnailFormatSelector mPreviewThumbnailFormatSelector;

    private PreviewThumbnailView mPreviewThumbnailView;

    public ThumbnailComponent(final BaseVideoView baseVideoView) {
        super(baseVideoView.getEventEmitter(), ThumbnailComponent.class);
        Objects.requireNonNull(baseVideoView, "BaseVideoView cannot be null");
        mBaseVideoView = baseVideoView;

        // Defaults are set at construction; the setters below replace them.
        mPreviewLoader = DefaultPreviewLoader.createDefault(baseVideoView.getContext());
        mPreviewThumbnailFormatSelector = ScreenSizeThumbnailFormatSelector.create(mBaseVideoView.getContext());
        mThumbnailDocumentCreator = new DefaultThumbnailDocumentCreator();
    }

    /**
     * <p>
     * Setup the MediaController preview thumbnail scrubbing view and listen for
     * the events that load the thumbnails or reattach the view.
     * </p>
     */
    public void setupPreviewThumbnailController() {
        // This layout's seek bar must be a PreviewThumbnailView, or setPreviewThumbnailController
        // throws IllegalStateException.
        final BrightcoveMediaController brightcoveController = new BrightcoveMediaController(mBaseVideoView, R.layout.media_controller_with_preview);

        setPreviewThumbnailController(brightcoveController);

        // Each call builds a new controller and adds all three listeners again.
        addListener("didSetVideo", event -> {
            final Video video = event.getProperty("video", Video.class);
            // A didSetVideo event without a video property loads nothing.
            if (video != null) {
                loadPreviewThumbnails(video);
            }
        });

        // reattach the preview thumbnail view on configuration changes
        addListener("configurationChanged", event -> setPreviewThumbnailController(brightcoveController));

        // reattach the preview thumbnail view when the default media controller is restored
        addListener("restoreDefaultMediaController", event -> setPreviewThumbnailController(brightcoveController));
    }

    /**
     * <p>
     * Set a non default PreviewThumbnailFormatSelector. You may want to use this
     * instead of the default if you want to select a spritesheet based on
     * something other than the device screen size (e.g. - something in the app
     * settings).
     *
     * @param previewThumbnailFormatSelector PreviewThumbnailFormatSelector instance
     */
    public void setThumbnailFormatSelector(final PreviewThumbnailFormatSelector previewThumbnailFormatSelector) {
        Objects.requireNonNull(previewThumbnailFormatSelector, "PreviewThumbnailFormatSelector cannot be null");
        mPreviewThumbnailFormatSelector = previewThumbnailFormatSelector;
    }

    /**
     * Gets the PreviewLoader.
     *
     * @return The PreviewLoader
     */
    public PreviewLoader getPreviewLoader() {
        return mPreviewLoader;
    }


    /**
     * Sets a custom PreviewLoader if required.
     *
     * @param previewLoader PreviewLoader instance
     */
    public void setPreviewLoader(PreviewLoader previewLoader) {
        Objects.requireNonNull(previewLoader, "PreviewLoader cannot be null");
        mPreviewLoader = previewLoader;
        // A view that is already attached gets the new loader at once; otherwise it is applied on
        // the next attach.
        if (mPreviewThumbnailView != null) {
            mPreviewThumbnailView.setPreviewLoader(mPreviewLoader);
        }
    }

    /**
     * Sets a custom ThumbnailDocumentCreator if required.
     *
     * @param thumbnailDocumentCreator ThumbnailDocumentCreator instance
     */
    public void setThumbnailDocumentCreator(ThumbnailDocumentCreator thumbnailDocumentCreator) {
        Objects.requireNonNull(thumbnailDocumentCreator, "ThumbnailDocumentCreator cannot be null");
        mThumbnailDocumentCreator = thumbnailDocumentCreator;
    }

    /**
     * Gets the ThumbnailDocumentCreator.
     *
     * @return The ThumbnailDocumentCreator
     */
    public ThumbnailDocumentCreator getThumbnailDocumentCreator() {
        return mThumbnailDocumentCreator;
    }

    private void setPreviewThumbnailController(BrightcoveMediaController brightcoveController) {
        // The previous view is reset before the reference is replaced, so a configuration change
        // or restore reattaches cleanly.
        if (mPreviewThumbnailView != null) {
            // Reset the controller to reattach preview thumbnail view
            mPreviewThumbnailView.reset();
        }

        BrightcoveSeekBar brightcoveSeekBar = brightcoveController.getBrightcoveSeekBar();
        if (brightcoveSeekBar instanceof PreviewThumbnailView) {
            mPreviewThumbnailView = (PreviewThumbnailView) brightcoveSeekBar;
            mPreviewThumbnailView.setPreviewLoader(mPreviewLoader);
            mPreviewThumbnailView.attachPreviewFrameLayout(mBaseVideoView, brightcoveController.getBrightcoveControlBar());
        } else {
            throw new IllegalStateException("Brightcove controller does not support thumbnail scrubbing");
        }
    }

    private void loadPreviewThumbnails(final Video video) {
        Objects.requireNonNull(video, "Video cannot be null");

        List<PreviewThumbnailFormat> availableThumbnailFormats = video.getPreviewThumbnailSources();
        // The selector may return PreviewThumbnailFormat.EMPTY when no format fits.
        PreviewThumbnailFormat selectedFormat = mPreviewThumbnailFormatSelector.select(availableThumbnailFormats);

        // Emitted before the EMPTY check, so listeners are told even when no thumbnails will load.
        emitThumbnailFormatSelected(selectedFormat);

        // Compared by reference against the EMPTY constant. The document is built in a task and
        // handed to the loader in its callback.
        if (selectedFormat != PreviewThumbnailFormat.EMPTY) {
            // Load the thumbnail document for the selected format
            new LoadPreviewThumbnailTask(mThumbnailDocumentCreator, document -> {
                mPreviewLoader.setThumbnailDocument(document);
            }).execute(selectedFormat);
        }

        // TV seek configuration is emitted on every video, whether or not thumbnails were found.
        if (BrightcoveMediaController.checkTvMode(mBaseVideoView.getContext())) {
            setupTelevisionMode();
        }
    }

    /**
     * Event emitted to notify that the {@link PreviewThumbnailFormat} was selected.
     *
     * @param selectedFormat The {@link PreviewThumbnailFormat}
     */
    private void emitThumbnailFormatSelected(final PreviewThumbnailFormat selectedFormat) {
        EventEmitter eventEmitter = getEventEmitter();
        Map<String, Object> properties = new HashMap<>();
        // The key is named for the selector, but its value is the selected format; listeners must
        // read this key.
        properties.put("previewThumbnailFormatSelector", selectedFormat);
        eventEmitter.emit("thumbnailFormatSelected", properties);
    }

    /**
     * Configure televisions to display the seek controllers for moving
     * forward and backwards.
     */
    private void setupTelevisionMode() {
        // Setup the SeekController
        final EventEmitter eventEmitter = getEventEmitter();
        final Map<String, Object> properties = new HashMap<>();
        properties.put("seekDefault", DEFAULT_TV_SEEK_TIME);
        // Listeners look these keys up by these exact strings.
        properties.put("seekRelativeEabled", true);
        properties.put("seekPercentage", DEFAULT_TV_SEEK_PERCENTAGE);
        properties.put("seekOnHoldWaitTime", DEFAULT_TV_ON_HOLD_WAIT_TIME);
        properties.put("seekOnHoldUpdateFreq", DEFAULT_TV_ON_HOLD_UPDATE_FREQUENCY_TIME);
        eventEmitter.emit("seekControllerConfiguration", properties);
    }
}
