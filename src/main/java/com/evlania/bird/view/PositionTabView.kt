/*
 * Offers three text tabs for left, center and right, and keeps the chosen one as an Int ordinal of
 * Position. Each click assigns pointerPosition, whose setter refreshes which tab is selected and
 * then notifies onPositionChanged.
 */
package com.evlania.bird.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.evlania.bird.R
import unnamed.onClick

class PositionTabView @JvmOverloads constructor(
    context: Context, set: AttributeSet? = null
) : FrameLayout(context, set) {

    var onPositionChanged: ((position: Int) -> Unit)? = null

    //左右中
    enum class Position {
        Left, Center, Right
    }

    /**
     * Holds 0, 1 or 2 for Left, Center and Right; any other value leaves no tab selected. Every
     * assignment fires the callback, even a repeat of the current value, but the initial Center
     * value does not.
     */
    var pointerPosition = Position.Center.ordinal
        set(value) {
            field = value
            updateSelection()
            onPositionChanged?.invoke(pointerPosition)
        }

    /**
     * pointerPosition is declared above this block, so it already holds Center when
     * updateSelection runs here.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_position_tab, this)
        bindClickListeners()
    }

    fun bindClickListeners() {
        updateSelection()
        findViewById<TextView>(R.id.tv_position_left).onClick {
            pointerPosition = Position.Left.ordinal
        }
        findViewById<TextView>(R.id.tv_position_right).onClick {
            pointerPosition = Position.Right.ordinal
        }
        findViewById<TextView>(R.id.tv_position_center).onClick {
            pointerPosition = Position.Center.ordinal
        }
    }

    fun updateSelection() {
        findViewById<TextView>(R.id.tv_position_left).isSelected =
            pointerPosition == Position.Left.ordinal
        findViewById<TextView>(R.id.tv_position_center).isSelected =
            pointerPosition == Position.Center.ordinal
        findViewById<TextView>(R.id.tv_position_right).isSelected =
            pointerPosition == Position.Right.ordinal
    }
}
