// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller.animator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.brightcove.player.mediacontroller.BrightcoveControlBar;
import com.brightcove.player.mediacontroller.PreviewThumbnailView;
import com.brightcove.player.mediacontroller.ThumbnailView;

/**
 * Places the thumbnail above the seek bar's thumb (kept inside the parent) and shows or hides it
 * without animation.
 */
public class PreviewAnimatorImpl implements PreviewAnimator {
    private final ViewGroup parent;
    private final PreviewThumbnailView previewView;
    private final BrightcoveControlBar controlBar;

    public PreviewAnimatorImpl(ViewGroup parent, PreviewThumbnailView previewView, BrightcoveControlBar controlBar) {
        this.parent = parent;
        this.previewView = previewView;
        this.controlBar = controlBar;
    }

    @Override
    public void show() {
        move();
        previewView.getThumbnailView().setVisibility(View.VISIBLE);
    }

    @Override
    public void move() {
        ThumbnailView thumbnail = previewView.getThumbnailView();
        if (!(previewView instanceof SeekBar)) return;
        SeekBar seekBar = (SeekBar) previewView;
        int max = Math.max(seekBar.getMax(), 1);
        int track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float thumbX = seekBar.getLeft() + seekBar.getPaddingLeft() + track * (float) seekBar.getProgress() / max;
        float x = thumbX - thumbnail.getThumbnailWidth() / 2f;
        x = Math.max(0, Math.min(x, parent.getWidth() - thumbnail.getThumbnailWidth()));
        thumbnail.setTranslationX(x);
        float top = controlBar != null ? controlBar.getTop() : seekBar.getTop();
        thumbnail.setTranslationY(Math.max(0, top - thumbnail.getThumbnailHeight()));
    }

    @Override
    public void hide() {
        previewView.getThumbnailView().setVisibility(View.INVISIBLE);
    }
}
