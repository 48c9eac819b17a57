// A stand-in for the Brightcove player SDK (not the real SDK): written from this project's callers.
package com.brightcove.player.mediacontroller.animator;

/** Shows, moves and hides the preview thumbnail. */
public interface PreviewAnimator {
    void show();

    void move();

    void hide();
}
