/*
 * Rotates a FrameLayout once, after the observed view's first layout, sizing it so the rotated
 * content covers that view.
 */
package com.bellarex.abidetv

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

internal class ApplyRotationLayoutListener(
    private val container: FrameLayout,
    private val rotation: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, l: Int, t: Int, r: Int, b: Int,
        oldL: Int, oldT: Int, oldR: Int, oldB: Int
    ) {
        // Detaches first so later layout passes don't rerun this.
        v.removeOnLayoutChangeListener(this)
        val parentW = v.width
        val parentH = v.height
        container.rotation = rotation.toFloat()
        if (rotation == 90 || rotation == 270) {
            // Swapped size: a 1920x1080 parent yields a centred 1080x1920 container, which turning
            // 90 degrees makes fill it.
            container.layoutParams = FrameLayout.LayoutParams(parentH, parentW, Gravity.CENTER)
        } else {
            container.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }
}
