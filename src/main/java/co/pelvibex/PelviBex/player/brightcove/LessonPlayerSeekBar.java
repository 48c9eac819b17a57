/*
 * Extends the Brightcove preview seek bar so that one optional listener hears when the user starts
 * dragging, each user-driven progress change, and when dragging stops. Each override runs the
 * superclass handler first and then forwards the event to the listener, if one is set.
 */
package co.pelvibex.PelviBex.player.brightcove;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.brightcove.player.mediacontroller.BrightcovePreviewSeekBar;

/**
 * This class further registers callback listener onBrightCoveStartTrackingTouch and onBrightcoveStopTrackingTouch.
 * It helps for custom preview to know whether or not user stops dragging the seekBar.
 *
 */
public class LessonPlayerSeekBar extends BrightcovePreviewSeekBar {

  String TAG = LessonPlayerSeekBar.class.getSimpleName();

  /**
   * Stays null until setOnUserDragListener is called, and every callback checks for null, so
   * without a listener nothing is forwarded.
   */
  private OnUserDragListener onUserDragListener;

  public LessonPlayerSeekBar(Context context) {
    this(context, null);
  }

  public LessonPlayerSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LessonPlayerSeekBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onBrightcoveProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    super.onBrightcoveProgressChanged(seekBar, progress, fromUser);

    // Progress changes where fromUser is false, such as those set by playback or code, are not
    // forwarded.
    if (onUserDragListener != null && fromUser) {
      onUserDragListener.onDrag(progress);
    }
  }

  @Override public void onBrightcoveStartTrackingTouch(SeekBar seekBar) {
    super.onBrightcoveStartTrackingTouch(seekBar);

    if (onUserDragListener != null) {
      onUserDragListener.onDragStart();
    }
  }

  @Override public void onBrightcoveStopTrackingTouch(SeekBar seekBar) {
    super.onBrightcoveStopTrackingTouch(seekBar);

    if (onUserDragListener != null) {
      onUserDragListener.onDragStop();
    }
  }

  /**
   * Replaces any earlier listener; passing null stops forwarding.
   */
  public void setOnUserDragListener(OnUserDragListener onUserDragListener) {
    this.onUserDragListener = onUserDragListener;
  }

  /**
   * Package-private, so only classes in this package can implement it.
   */
  interface OnUserDragListener {
    void onDrag(int progress);
    void onDragStart();
    void onDragStop();
  }
}
