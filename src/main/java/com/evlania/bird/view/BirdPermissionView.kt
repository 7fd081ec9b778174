/*
 * Inflates a tips panel whose CommonScaleContainer forwards taps to onItemClick. setText replaces
 * the message, and applyErrorColor recolors the container.
 */
package com.evlania.bird.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import com.evlania.bird.R
import com.evlania.scale_module.CommonScaleContainer
import unnamed.setClickListener

class BirdPermissionView @JvmOverloads constructor(
    mContext: Context,
    attrs: AttributeSet? = null
) : FrameLayout(mContext, attrs) {

    init {
        LayoutInflater.from(mContext).inflate(R.layout.view_bird_permission, this)
        bindClickListeners()
    }

    /**
     * Read at tap time, so it may be set after construction; while it is null, taps are ignored.
     */
    var onItemClick: (() -> Unit)? = null

    /**
     * 初始化view的点击事件
     */
    private fun bindClickListeners() {
        findViewById<CommonScaleContainer>(R.id.main_correct_tips).setClickListener {
            onItemClick?.invoke()
        }
    }

    /**
     * 应用服务错误状态颜色
     */
    fun applyErrorColor() {
        // The color is looked up from resources on each call, and nothing here restores the
        // earlier color.
        findViewById<CommonScaleContainer>(R.id.main_correct_tips).setContainerColor(resources.getColor(R.color.service_error))
    }

    fun setText(text:String){
        findViewById<TextView>(R.id.tv_tips_msg).text = text
    }

}
