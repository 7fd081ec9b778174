/*
 * Always reports itself as selected and focused, so TextView keeps its marquee scrolling even
 * while another view holds the real focus.
 */
package com.evlania.bird.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 *  始终视为获得焦点和选中状态,让文本框一直滚动
 */
class MarqueeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun isSelected(): Boolean {
        return true
    }

    override fun isFocused(): Boolean {
        return true;
    }

}
