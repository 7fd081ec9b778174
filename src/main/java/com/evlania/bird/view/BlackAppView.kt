/*
 * Shows one app's icon and name with a check box. setData fills the views from an AppInfo and
 * ticks the box when AppListManager.musicBlackSet holds the package name. Each later change of the
 * box passes the new state and that AppInfo to onCheckedListener, and the view never edits
 * musicBlackSet itself.
 */
package com.evlania.bird.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.evlania.bird.R
import com.evlania.bird.model.AppInfo
import unnamed.AppListManager

/**
 * 应用程序信息展示条目
 */
class BlackAppView @JvmOverloads constructor(
    mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(mContext, attrs, defStyleAttr) {

    /**
     * If the box changes before setData while onCheckedListener is set, reading this throws.
     */
    lateinit var info: AppInfo

    var onCheckedListener : ((Boolean, AppInfo) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_black_app, this)
        findViewById<CheckBox>(R.id.cb_black_check).setOnCheckedChangeListener { buttonView, isChecked ->
            onCheckedChanged(buttonView, isChecked)
        }
    }

    /**
     * 设置数据
     */
    fun setData(info: AppInfo) {
        this.info = info
        findViewById<ImageView>(R.id.iv_black_icon).setImageDrawable(info.appDrawable)
        findViewById<TextView>(R.id.tv_black_name).text = info.name
        // The listener is already attached, so when this changes the box's state it also calls
        // onCheckedListener.
        findViewById<CheckBox>(R.id.cb_black_check).isChecked =
            AppListManager.musicBlackSet.contains(info.packageName)
    }

    /**
     * 勾选监听
     */
    private fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        onCheckedListener?.invoke(isChecked,info)
    }
}
