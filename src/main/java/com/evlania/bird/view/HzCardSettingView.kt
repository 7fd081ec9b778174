/*
 * Builds a settings card from view_card_setting, with a title and icon taken from XML attributes.
 * Taps on the inner scale container are forwarded to performClick, so a click listener set on the
 * card itself receives them.
 */
package com.evlania.bird.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evlania.bird.R
import com.evlania.scale_module.CommonScaleContainer
import unnamed.onClick

class HzCardSettingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var titleTextView: TextView
    private lateinit var iconView: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_card_setting, this)
        titleTextView = findViewById(R.id.tv_card_title)
        iconView = findViewById(R.id.iv_card_icon)
        // A missing title shows as blank, and a missing icon falls back to icon_edit.
        attrs?.run {
            val typedArray = context.obtainStyledAttributes(this, R.styleable.HzCardSettingView)
            val title = typedArray.getString(R.styleable.HzCardSettingView_card_title)
            val resourceId =
                typedArray.getResourceId(
                    R.styleable.HzCardSettingView_card_icon, R.drawable.icon_edit
                )
            // Switches the receiver back to the view, because inside attrs.run this refers to the
            // attribute set.
            this@HzCardSettingView.run {
                titleTextView.text = title ?: ""
                iconView.setImageResource(resourceId)
            }
            // Recycling after all values are read releases the TypedArray, which must not be read
            // afterwards.
            typedArray.recycle()
        }
        findViewById<CommonScaleContainer>(R.id.csc_card_container).onClick {
            performClick()
        }
    }

    /**
     * Looks up the same view already held in titleTextView.
     */
    fun getTitleView(): TextView = findViewById(R.id.tv_card_title)
}
