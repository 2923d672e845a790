package com.telrinor.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.telrinor.R

class SwipeButton @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

  private lateinit var button: ImageView
  private lateinit var arrows: LinearLayout

  private lateinit var animatorMoveBack: ValueAnimator
  private lateinit var animatorMoveForward: ValueAnimator

  private var initialX: Float = 0.toFloat()

  private var mListener: SwipeListener? = null

  interface SwipeListener {
    fun onSwipeRight()
  }

  init {
    setup(context, attrs, defStyleAttr)
  }

  fun setSwipeListener(listener: SwipeListener) {
    mListener = listener
  }

  private fun setup(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
    val height = FormatUtils.dpToPx(60)
    val layoutInflater = LayoutInflater.from(context)
    arrows = layoutInflater.inflate(R.layout.arrows, this, false) as LinearLayout
    val layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    layoutParams.gravity = Gravity.CENTER
    addView(arrows, layoutParams)

    button = ImageView(context)
    val buttonLayoutParams = LayoutParams(height, height)
    button.setImageResource(R.drawable.snooze_on)
    button.scaleType = ImageView.ScaleType.CENTER_INSIDE
    addView(button, buttonLayoutParams)

    animatorMoveBack = ValueAnimator.ofFloat(0f)
    animatorMoveBack.interpolator = AccelerateDecelerateInterpolator()
    animatorMoveBack.addUpdateListener { animation -> button.x = animation.animatedValue as Float }

    animatorMoveForward = ValueAnimator.ofFloat(0f)
    animatorMoveForward.interpolator = AccelerateDecelerateInterpolator()
    animatorMoveForward.addUpdateListener { animation -> button.x = animation.animatedValue as Float }
    animatorMoveForward.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator) { }
      // The listener is notified only after the slide to the right end finishes. It fires again on
      // each completed forward swipe.
      override fun onAnimationEnd(animation: Animator) { mListener?.onSwipeRight() }

      override fun onAnimationCancel(animation: Animator) { }
      override fun onAnimationRepeat(animation: Animator) { }
    })

    setOnTouchListener(getButtonTouchListener())
  }

  private fun getButtonTouchListener(): View.OnTouchListener {
    return View.OnTouchListener { _, event ->
      when (event.action) {
        // Returning true claims the gesture, so the move and up events are delivered to this
        // listener.
        MotionEvent.ACTION_DOWN -> true
        MotionEvent.ACTION_MOVE -> {
          // Zero doubles as "not yet recorded", so the start position is captured on the first
          // move. While the button rests at x=0 it is recaptured on each move.
          if (initialX == 0f) {
            initialX = button.x
          }

          // Moves button if touch is far enough but doesn't exceeds container limits
          if (event.x > initialX + button.width / 2 && event.x + button.width / 2 < width) {
            button.x = event.x - button.width / 2
          }

          // It set the correct X once we get to the right limit
          if (event.x + button.width / 2 > width && button.x + button.width / 2 < width) {
            button.x = (width - button.width).toFloat()

          }

          // It set the correct X once we get to the left limit
          if (event.x < button.width / 2) {
            button.x = 0f
          }

          // Alpha is calculated using the touch position and the arrows position
          val limit = arrows.x + arrows.width / 2
          // Fades the arrows from 1 at the left edge to 0 at the arrows' centre. For example, with
          // limit 200 a touch at x=50 gives alpha 0.75, and any touch at 200 or beyond gives 0.
          val alpha = 1 - Math.min(Math.max(event.x, 0f), limit) / limit
          arrows.alpha = alpha
          true
        }

        MotionEvent.ACTION_UP -> {
          // The button's centre, not the finger, decides, so a tap that never dragged the button
          // does not complete the swipe. The width is an Int, but button.x is a Float, so this is
          // float division. For example, a centre at x=300 on a width of 400 gives 75.
          val positionPercentage = (button.x + button.width / 2) / width * 100
          val percentage = Math.max(Math.min(positionPercentage, 100f), 0f)
          // A button dragged past the middle of the container completes the swipe. One at or
          // before the middle snaps back.
          if (percentage > 50) {
            moveButtonForward()
          } else {
            moveButtonBack()
          }
          true
        }
        else -> false
      }
    }
  }


  private fun moveButtonForward() {
    // The slide starts from the current drag position, so the animation continues from where the
    // finger let go.
    animatorMoveForward.setFloatValues(button.x, width.toFloat() - button.width)
    animatorMoveForward.start()
  }

  private fun moveButtonBack() {
    animatorMoveBack.setFloatValues(button.x, 0f)
    // The arrows fade back in alongside the return slide, starting from whatever alpha the drag
    // left.
    val animator = ObjectAnimator.ofFloat(arrows, "alpha", arrows.alpha, 1f)

    val animatorSet = AnimatorSet()
    animatorSet.playTogether(animatorMoveBack, animator)
    animatorSet.start()
  }

  companion object {
    const val TAG = "SwipeButton"
  }
}
