/*
 * Wraps a seek bar, a value label and a title from view_common_slide into one setting row. The
 * label follows the seek bar through its change listener. Tapping the label opens a number picker
 * whose choice is written back to the seek bar, so both paths reach onProgressChanged. All of this
 * wiring happens only when the view is built with XML attributes.
 */
package com.evlania.bird.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.evlania.bird.R
import unnamed.NumberPickerDialog
import unnamed.onClick

class CommonSlideItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    val mContext = context
    /**
     * Called on every progress change, whether from a drag, setProgress or the picker, because
     * fromUser is not checked.
     */
    var onProgressChanged: ((Int) -> Unit)? = null

    init {
        LayoutInflater.from(mContext).inflate(R.layout.view_common_slide, this)
        //获取自定义属性
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonSlideItemView)
            //标题
            val title = typedArray.getString(R.styleable.CommonSlideItemView_slide_title)
            // Both bounds default to 0 when the attribute is absent.
            val maxValue = typedArray.getInt(R.styleable.CommonSlideItemView_slide_max, 0)
            val minValue = typedArray.getInt(R.styleable.CommonSlideItemView_slide_min, 0)
            findViewById<SeekBar>(R.id.sb_slide_item).max = maxValue
            // SeekBar.min exists only from API 26, so older devices apply only max, while the
            // picker still receives minValue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                findViewById<SeekBar>(R.id.sb_slide_item).min = minValue
            }
            //设置监听
            findViewById<SeekBar>(R.id.sb_slide_item).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    setValue(progress.toString())
                    onProgressChanged?.invoke(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            findViewById<TextView>(R.id.tv_slide_item_value).onClick {
                // The picker is shown through supportFragmentManager, so with any other context
                // the tap does nothing.
                if (context !is FragmentActivity) return@onClick
                NumberPickerDialog().apply {
                    this.maxValue = maxValue
                    this.minValue = minValue
                    currentValue = findViewById<SeekBar>(R.id.sb_slide_item).progress
                    // Setting progress here goes through the seek bar listener, which also updates
                    // the label and calls onProgressChanged.
                    onNumberChosen = {
                        findViewById<TextView>(R.id.tv_slide_item_value).text = it.toString()
                        findViewById<SeekBar>(R.id.sb_slide_item).progress = it
                    }
                }.show(context.supportFragmentManager, "chooseDialog")
            }
            // Shows the starting progress, since the listener only fires on later changes.
            findViewById<TextView>(R.id.tv_slide_item_value).text =
                findViewById<SeekBar>(R.id.sb_slide_item).progress.toString()
            findViewById<TextView>(R.id.tv_slide_item_title).text = title
            typedArray.recycle()
        }
    }

    /**
     * Returns the label text, which a direct setValue call can make differ from the progress.
     */
    fun getValue(): String {
        return findViewById<TextView>(R.id.tv_slide_item_value).text.toString()
    }

    fun getProgress(): Int {
        return findViewById<SeekBar>(R.id.sb_slide_item).progress
    }

    fun setProgress(value: Int) {
        findViewById<SeekBar>(R.id.sb_slide_item).progress = value
    }

    fun getMaxValue(): Int {
        return findViewById<SeekBar>(R.id.sb_slide_item).max
    }

    fun setValue(msg: String) {
        findViewById<TextView>(R.id.tv_slide_item_value).text = msg
    }
}
