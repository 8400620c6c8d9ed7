/*
 * All drawer state is held in fraction. applyFraction turns it into the content's translation,
 * alpha and visibility, and both the animator and finger drags only change fraction and then call
 * it. A closed drawer opens by a drag that starts in the edge strip, which reaches onTouchEvent
 * only when no child takes the touch; an open drawer is taken over by onInterceptTouchEvent.
 * Releasing a drag snaps the drawer to whichever end is nearer.
 */
package com.calvonex.smart.anyang.m.ui.wdg

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT as MATCH
import android.widget.FrameLayout

/**
 * A drawer laid over its siblings: the content view slides in from the drawer gravity's edge and
 * leaves drawerEmptySize px uncovered. open()/close() animate; when openable, the content can also
 * be dragged from that edge or back to it.
 */
class GenericDrawerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * onPreOpen fires only when leaving the fully closed state; start calls come with every
     * animation, end calls only when it reaches its target, and onTranslating comes on each
     * animated or dragged frame.
     */
    interface DrawerCallback {
        fun onStartOpen()
        fun onEndOpen()
        fun onStartClose()
        fun onEndClose()
        fun onPreOpen()
        fun onTranslating(gravity: Int, translation: Float, fraction: Float)
    }

    private var drawerGravity = Gravity.LEFT
    private var content: View? = null
    private var emptySize = 0
    private var openable = true
    private var opaque = false
    private var callback: DrawerCallback? = null
    /** 0 closed .. 1 open */
    private var fraction = 0f
    private var animator: ValueAnimator? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * A 20 dp edge strip, which at density 3 is 60 px.
     */
    private val edgeSize = (20 * resources.displayMetrics.density).toInt()
    private var downMain = 0f
    private var downCross = 0f
    private var lastMain = 0f
    private var dragging = false

    /**
     * Any gravity other than LEFT or RIGHT, START and END included, counts as vertical, and
     * openDir is -1 for every gravity except LEFT and TOP.
     */
    private val horizontal get() = drawerGravity == Gravity.LEFT || drawerGravity == Gravity.RIGHT
    /** +1 when opening moves toward larger coordinates (LEFT/TOP drawers). */
    private val openDir get() = if (drawerGravity == Gravity.LEFT || drawerGravity == Gravity.TOP) 1 else -1

    fun setDrawerGravity(gravity: Int) {
        drawerGravity = gravity
        requestLayout()
    }

    fun setContentLayout(view: View) {
        content?.let { removeView(it) }
        content = view
        // Clickable, so taps on the drawer are consumed by it instead of reaching the views
        // beneath.
        view.isClickable = true
        addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
        applyFraction(false)
    }

    fun setOpaqueWhenTranslating(opaque: Boolean) {
        this.opaque = opaque
    }

    fun setDrawerEmptySize(size: Int) {
        emptySize = size
        requestLayout()
    }

    fun setOpenable(openable: Boolean) {
        this.openable = openable
    }

    fun setDrawerCallback(callback: DrawerCallback) {
        this.callback = callback
    }

    fun open() {
        if (fraction == 0f) callback?.onPreOpen()
        animateTo(1f)
    }

    fun close() {
        // A drawer that is already closed fires no close callbacks.
        if (fraction > 0f) animateTo(0f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        (content?.layoutParams as? FrameLayout.LayoutParams)?.apply {
            gravity = drawerGravity
            if (horizontal) {
                // This leaves emptySize uncovered: a 1080 px wide layout with emptySize 200 gives
                // an 880 px drawer.
                width = View.MeasureSpec.getSize(widthMeasureSpec) - emptySize
                height = MATCH
            } else {
                width = MATCH
                height = View.MeasureSpec.getSize(heightMeasureSpec) - emptySize
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyFraction(false)
    }

    private fun drawerSize() = content?.let { if (horizontal) it.measuredWidth else it.measuredHeight } ?: 0

    private fun applyFraction(notify: Boolean) {
        val v = content ?: return
        // A LEFT drawer 880 px wide at fraction 0.25 shifts by -660 px and shows 220 px; a RIGHT
        // drawer shifts by +660 px.
        val translation = -openDir * drawerSize() * (1 - fraction)
        if (horizontal) v.translationX = translation else v.translationY = translation
        v.alpha = if (opaque) 1f else fraction
        // At 0 the content is invisible, so a closed drawer neither draws nor takes touches.
        v.visibility = if (fraction > 0f) View.VISIBLE else View.INVISIBLE
        if (notify) callback?.onTranslating(drawerGravity, translation, fraction)
    }

    private fun animateTo(target: Float) {
        animator?.cancel()
        if (target == 1f) callback?.onStartOpen() else callback?.onStartClose()
        // The animation starts at the current fraction, so a released drag or a reversed call
        // carries on from where it is, always over 250 ms whatever the distance.
        animator = ValueAnimator.ofFloat(fraction, target).apply {
            duration = 250
            addUpdateListener {
                fraction = it.animatedValue as Float
                applyFraction(true)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // A cancelled run stops short of its target and reports no end.
                    if (fraction != target) return
                    if (target == 1f) callback?.onEndOpen() else callback?.onEndClose()
                }
            })
            start()
        }
    }

    private fun main(ev: MotionEvent) = if (horizontal) ev.x else ev.y
    private fun cross(ev: MotionEvent) = if (horizontal) ev.y else ev.x

    private fun inEdge(ev: MotionEvent): Boolean {
        val pos = main(ev)
        val length = if (horizontal) width else height
        // With width 1080 and a 60 px strip, a LEFT drawer needs x < 60 and a RIGHT drawer needs x
        // > 1020.
        return if (openDir > 0) pos < edgeSize else pos > length - edgeSize
    }

    private fun startTouch(ev: MotionEvent) {
        downMain = main(ev)
        downCross = cross(ev)
        lastMain = downMain
        dragging = false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A closed drawer is never intercepted; opening it goes through onTouchEvent.
        if (!openable || fraction == 0f) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startTouch(ev)
            MotionEvent.ACTION_MOVE -> {
                val d = Math.abs(main(ev) - downMain)
                // A move must pass the slop and run more along the axis than across it. For a LEFT
                // drawer with a slop under 30 px, dx 30 with dy 10 is taken, while dx 30 with dy
                // 40 stays with the child.
                if (d > touchSlop && d > Math.abs(cross(ev) - downCross)) {
                    animator?.cancel()
                    dragging = true
                    lastMain = main(ev)
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!openable) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Returning false on down gives up the whole gesture, so only a down in the edge
                // strip of a closed drawer starts a gesture here.
                if (fraction > 0f || !inEdge(ev)) return false
                startTouch(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && Math.abs(main(ev) - downMain) > touchSlop) {
                    dragging = true
                    animator?.cancel()
                    if (fraction == 0f) callback?.onPreOpen()
                }
                val size = drawerSize()
                if (dragging && size > 0) {
                    // The move in px is divided by the drawer size and clamped to 0..1: an 88 px
                    // move on an 880 px LEFT drawer adds 0.1, and for a RIGHT drawer openDir makes
                    // a leftward move open it.
                    fraction = Math.min(1f, Math.max(0f, fraction + openDir * (main(ev) - lastMain) / size))
                    applyFraction(true)
                }
                lastMain = main(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Snaps open past half, as at 0.6, and shut otherwise.
                if (dragging) animateTo(if (fraction > 0.5f) 1f else 0f)
                dragging = false
            }
        }
        return true
    }
}
