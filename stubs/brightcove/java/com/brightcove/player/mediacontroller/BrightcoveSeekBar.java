// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;

import java.util.HashMap;
import java.util.Map;

/**
 * The controller's seek bar: its own change listener hands the changes to the onBrightcove*
 * methods (for subclasses), and a drag released by the user emits SEEK_TO to the video view.
 */
public class BrightcoveSeekBar extends SeekBar {
    EventEmitter eventEmitter;
    boolean dragging;

    public BrightcoveSeekBar(Context context) {
        this(context, null);
    }

    public BrightcoveSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public BrightcoveSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onBrightcoveProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                onBrightcoveStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                onBrightcoveStopTrackingTouch(seekBar);
                if (eventEmitter != null) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put(Event.SEEK_POSITION, seekBar.getProgress());
                    eventEmitter.emit(EventType.SEEK_TO, properties);
                }
            }
        });
    }

    public void onBrightcoveProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    public void onBrightcoveStartTrackingTouch(SeekBar seekBar) {
    }

    public void onBrightcoveStopTrackingTouch(SeekBar seekBar) {
    }
}
