/*
 * Builds a settings row from XML attributes: a title, a tip line, and either a Switch or an arrow
 * image. Taps on the row go to onItemClickListener. Switch changes reach onItemCheckedListener
 * only while the switch is pressed, so setChecked updates the state without notifying the
 * listener.
 */
package com.evlania.bird.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.annotation.ColorInt

import com.evlania.bird.R

class CommonSettingView @JvmOverloads constructor(
    val mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(mContext, attrs, defStyleAttr) {

    var onItemCheckedListener :((isChecked:Boolean) -> Unit)? = null    //勾选状态监听

    var onItemClickListener :(() -> Unit)? = null    //点击事件监听

    init {
        LayoutInflater.from(mContext).inflate(R.layout.view_slide_setting,this)
        // When the row is created in code with no attributes, it gets no click or switch listener,
        // and both the switch and the arrow stay visible.
        attrs?.apply {
            val ta = context.obtainStyledAttributes(this,R.styleable.CommonSettingView)
            val title = ta.getString(R.styleable.CommonSettingView_setting_title)
            val tips = ta.getString(R.styleable.CommonSettingView_setting_tips)
            // This defaults to false, so a row without setting_checkable hides the switch and
            // keeps the arrow.
            if (ta.getBoolean(R.styleable.CommonSettingView_setting_checkable,false)){
                findViewById<ImageView>(R.id.iv_setting_arrow).visibility = View.GONE
                findViewById<Switch>(R.id.sw_setting).setOnCheckedChangeListener { buttonView, isChecked ->
                    onCheckedChanged(buttonView, isChecked)
                }
            }else{
                findViewById<Switch>(R.id.sw_setting).visibility = View.GONE
            }

            // The listener is set on the row itself, and onItemClickListener is read at tap time,
            // so it can be assigned later.
            setOnClickListener {
                onClick(it)
            }

            findViewById<TextView>(R.id.tv_setting_title).text = title ?: ""
            findViewById<TextView>(R.id.tv_setting_tips).text = tips ?: ""
            // The array is recycled only after both strings and the flag have been read from it.
            ta.recycle()
        }
    }

    /**
     * item是否被勾选
     */
    fun getChecked() = findViewById<Switch>(R.id.sw_setting).isChecked

    /**
     * 设置item是否被勾选
     */
    fun setChecked(checked:Boolean){
        // Fires the Switch's change listener, but onCheckedChanged drops the change because the
        // switch is not pressed.
        findViewById<Switch>(R.id.sw_setting).isChecked = checked
    }

    /**
     * Returns the empty string when the title attribute was missing.
     */
    fun getTitle() = findViewById<TextView>(R.id.tv_setting_title).text.toString()

    fun setTitle(msg: String) {
        findViewById<TextView>(R.id.tv_setting_title).text = msg
    }

    fun setTips(text: String) {
        findViewById<TextView>(R.id.tv_setting_tips).text = text
    }

    fun setTextColor(@ColorInt color :Int){
        findViewById<TextView>(R.id.tv_setting_title).setTextColor(color)
        findViewById<TextView>(R.id.tv_setting_tips).setTextColor(color)
    }

    /**
     * 勾选监听
     */
    private fun onCheckedChanged(button: CompoundButton, isChecked: Boolean){
        // isPressed is true only during a touch on the switch itself, which filters out
        // programmatic changes.
        if(button.isPressed)
            onItemCheckedListener?.invoke(isChecked)
    }

    /**
     * 点击监听
     */
    private fun onClick(view: View){
        onItemClickListener?.invoke()
    }
}
