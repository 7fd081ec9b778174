/*
 * Inflates the explanation layout into itself and forwards taps on its two buttons to the nullable
 * callbacks mDontUse and mContinueUse. The listeners read the callbacks at tap time, so callers
 * may assign them after construction.
 */
package com.evlania.bird.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout

import com.evlania.bird.R
import unnamed.setClickListener

/**
 *
 * Description:无障碍服务说明界面
 *
 */
class AccExplainView @JvmOverloads constructor(
    mContext: Context,
    attrs: AttributeSet? = null
) : LinearLayout(mContext, attrs) {

    init {
        LayoutInflater.from(mContext).inflate(R.layout.view_acc_explain, this)
        bindClickListeners()
    }

    /**
     * Left null, a tap on bt_main_dont_use does nothing.
     */
    var mDontUse: (() -> Unit)? = null

    var mContinueUse: (() -> Unit)? = null

    private fun bindClickListeners() {
        findViewById<Button>(R.id.bt_main_dont_use).setClickListener {
            mDontUse?.invoke()
        }
        findViewById<Button>(R.id.bt_main_dont_continue).setClickListener {
            mContinueUse?.invoke()
        }
    }

}
