/*
 * Hosts a centered bird view and a left and a right edge pair, each pair being a circle and an
 * expanding container, and plays battery or headphone animations on whichever one matches the
 * stored position. updateVisibility records the position and hidden flag, and expand and
 * showHeadPhone read them to choose a branch. Each branch chains callbacks: the circle or bird
 * opens, the content shows, the circle or container closes, and only then does onEndAction run. In
 * landscape both entry points skip the position and use the centered bird view. The pointer
 * setters cache size, width, top margin and edge margin in fields and push them to all child
 * views, because later setters reuse the cached values.
 */
package com.evlania.bird.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.evlania.bird.R
import com.evlania.bird.app.BirdApplication
import com.evlania.bird.util.DensityUtil
import unnamed.UiUtil

class BirdParentView : FrameLayout {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // Inflates into this view itself, so every findViewById below searches these inflated
        // children. The inner frame is then sized to the screen-derived width and 200 dp high,
        // which matches the dp(200) used by the center margin formulas below.
        LayoutInflater.from(context).inflate(R.layout.view_bird_parent, this)
        findViewById<FrameLayout>(R.id.fl_bird_parent).layoutParams =
            LayoutParams(
                DensityUtil.getFixedWidth(context).toInt(), UiUtil.dp(200)
            )
        // Only the right-hand views are switched to right gravity here; the left ones keep
        // whatever gravity they start with.
        findViewById<BirdEdgeView>(R.id.bird_right_view).setEdgeGravity(BirdEdgeView.Edge.RIGHT)
        findViewById<JustCircleView>(R.id.circle_just_right).setEdgeGravity(BirdEdgeView.Edge.RIGHT)
    }

    /**
     * Holds an ordinal of PositionTabView.Position. A value that matches none of Left, Center or
     * Right leaves every view invisible and makes expand and showHeadPhone do nothing.
     */
    private var position = 0
    /**
     * When true, the end-of-animation callbacks set the played view GONE again instead of leaving
     * it on screen.
     */
    private var hidden = false
    /**
     * Defaults for the pointer layout, in the units the child setters take. setEdgeMargin and the
     * edge width code read edgeMargin and pointerWidth back from these fields, and setPointerSize
     * reuses pointerMarginTop.
     */
    private var edgeMargin = 20
    private var pointerMarginTop = 20
    private var pointerSize = 22
    private var pointerWidth = 22

    // 设置整体是否可见
    fun updateVisibility(position: Int, isHidden: Boolean?) {
        // A null isHidden counts as shown. When hidden, all three views become GONE; otherwise
        // only the view whose ordinal equals position is VISIBLE, and the others become INVISIBLE
        // so they keep their layout space.
        this.position = position
        this.hidden = isHidden ?: false
        if (this.hidden) {
            findViewById<BirdView>(R.id.bv_bird_view).visibility = GONE
            findViewById<JustCircleView>(R.id.circle_just_left).visibility = GONE
            findViewById<JustCircleView>(R.id.circle_just_right).visibility = GONE
        } else {
            findViewById<BirdView>(R.id.bv_bird_view).visibility =
                if (this.position == PositionTabView.Position.Center.ordinal) VISIBLE else INVISIBLE
            findViewById<JustCircleView>(R.id.circle_just_left).visibility =
                if (this.position == PositionTabView.Position.Left.ordinal) VISIBLE else INVISIBLE
            findViewById<JustCircleView>(R.id.circle_just_right).visibility =
                if (this.position == PositionTabView.Position.Right.ordinal) VISIBLE
                else INVISIBLE
        }
    }

    // 在当前位置展开
    fun expand(
        onEndAction: (() -> Unit)? = null
    ) {
        // Landscape always plays the centered battery animation, whatever position is stored.
        if (DensityUtil.isHorizontalScreen(BirdApplication.getInstance())) {
            return expandBattery(onEndAction)
        }
        // If the position matches no branch, nothing runs and onEndAction is never invoked, so a
        // caller waiting on it is not notified.
        if (position == PositionTabView.Position.Left.ordinal) {
            expandLeft(onEndAction)
        } else if (position == PositionTabView.Position.Center.ordinal) {
            expandCenter(onEndAction)
        } else if (position == PositionTabView.Position.Right.ordinal) {
            expandRight(onEndAction)
        }
    }

    /**
     * Runs three chained steps: the circle expands, its result goes to the left edge view's
     * expandContainer, and when that finishes the circle closes. The hidden check and onEndAction
     * come only after the close. Calling this directly ignores the stored position.
     */
    fun expandLeft(onEndAction: (() -> Unit)?) {
        findViewById<JustCircleView>(R.id.circle_just_left).visibility = VISIBLE
        findViewById<JustCircleView>(R.id.circle_just_left).apply {
            val view = this
            startExpand() {
                this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_left_view).expandContainer(it) {
                    view.startClose {
                        if (hidden) {
                            this@BirdParentView.findViewById<JustCircleView>(R.id.circle_just_left).visibility = GONE
                        }
                        onEndAction?.invoke()
                    }
                }
            }
        }

    }

    /**
     * Same chain as expandLeft, on the right circle and the right edge view.
     */
    fun expandRight(onEndAction: (() -> Unit)?) {
        findViewById<JustCircleView>(R.id.circle_just_right).visibility = VISIBLE
        findViewById<JustCircleView>(R.id.circle_just_right).apply {
            val view = this
            startExpand() {
                this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_right_view).expandContainer(it) {
                    view.startClose {
                        if (hidden) {
                            this@BirdParentView.findViewById<JustCircleView>(R.id.circle_just_right).visibility = GONE
                        }
                        onEndAction?.invoke()
                    }
                }
            }
        }
    }

    fun expandCenter(onEndAction: (() -> Unit)?) {
        findViewById<BirdView>(R.id.bv_bird_view).visibility = VISIBLE
        findViewById<BirdView>(R.id.bv_bird_view).apply {
            val view = this
            // On completion, hides the bird view only when hidden is set, then reports to the
            // caller.
            openWithBattery {
                if (hidden) {
                    this@BirdParentView.findViewById<BirdView>(R.id.bv_bird_view).visibility = GONE
                }
                onEndAction?.invoke()
            }
        }
    }

    // 展示耳机
    fun showHeadPhone(
        level: Int, deviceName: String, onEndAction: (() -> Unit)? = null
    ) {
        // Landscape goes to showHorizontalHeadPhone, which drops deviceName and uses a fixed label
        // instead.
        if (DensityUtil.isHorizontalScreen(BirdApplication.getInstance())) {
            return showHorizontalHeadPhone(level, onEndAction)
        } else if (position == PositionTabView.Position.Left.ordinal) {
            showEdgeHeadPhone(PositionTabView.Position.Left.ordinal, level, deviceName, onEndAction)
        } else if (position == PositionTabView.Position.Center.ordinal) {
            showCenterHeadPhone(level, deviceName, onEndAction)
        } else if (position == PositionTabView.Position.Right.ordinal) {
            showEdgeHeadPhone(PositionTabView.Position.Right.ordinal, level, deviceName, onEndAction)
        }
    }

    /**
     * Unlike expandCenter, passes true to openWithBattery and always sets the bird view GONE at
     * the end, even when hidden is false.
     */
    fun expandBattery(
        onEndAction: (() -> Unit)?
    ) {
        findViewById<BirdView>(R.id.bv_bird_view).visibility = VISIBLE
        findViewById<BirdView>(R.id.bv_bird_view).apply {
            openWithBattery(true) {
                this@BirdParentView.findViewById<BirdView>(R.id.bv_bird_view).visibility = GONE
                onEndAction?.invoke()
            }
        }
    }

    fun showHorizontalHeadPhone(
        level: Int, onEndAction: (() -> Unit)?
    ) {
        findViewById<BirdView>(R.id.bv_bird_view).visibility = VISIBLE
        findViewById<BirdView>(R.id.bv_bird_view).apply {
            // The first lambda hides the bird view and reports completion. The trailing lambda
            // receives the left and right levels and the charge state, fills the headphone
            // container at the fixed width minus 40 dp, and once that container finishes asks the
            // bird view to close its container.
            openContainer(true, {
                this@BirdParentView.findViewById<BirdView>(R.id.bv_bird_view).visibility = GONE
                onEndAction?.invoke()
            }) { leftLevel, rightLevel, isCharge ->
                this@BirdParentView.findViewById<HeadPhoneContainerView>(R.id.hpcv_main_head_phone).showHeadPhone(
                    leftLevel,
                    rightLevel,
                    isCharge,
                    DensityUtil.getFixedWidth(this@BirdParentView.context) - UiUtil.dp(40),
                    level,
                    "耳机"
                ) {
                    this@BirdParentView.findViewById<BirdView>(R.id.bv_bird_view).startCloseContainer()
                }
            }
        }
    }

    fun showCenterHeadPhone(level: Int, headphoneName: String, onEndAction: (() -> Unit)?) {
        findViewById<BirdView>(R.id.bv_bird_view).visibility = VISIBLE
        findViewById<BirdView>(R.id.bv_bird_view).apply {
            // Portrait counterpart of showHorizontalHeadPhone: it passes false, uses the caller's
            // headphone name, and at the end hides the bird view only when hidden is set.
            openContainer(
                false,
                {
                    if (hidden) {
                        this@BirdParentView.findViewById<BirdView>(R.id.bv_bird_view).visibility = GONE
                    }
                    onEndAction?.invoke()
                },
            ) { leftLevel, rightLevel, isCharge ->
                this@BirdParentView.findViewById<HeadPhoneContainerView>(R.id.hpcv_main_head_phone).showHeadPhone(
                    leftLevel,
                    rightLevel,
                    isCharge,
                    DensityUtil.getFixedWidth(this@BirdParentView.context) - UiUtil.dp(40),
                    level,
                    headphoneName
                ) {
                    this@BirdParentView.findViewById<BirdView>(R.id.bv_bird_view).startCloseContainer()
                }
            }
        }
    }

    fun showEdgeHeadPhone(
        edge: Int, level: Int, headphoneName: String, onEndAction: (() -> Unit)?
    ) {
        // Any edge value other than the Left ordinal selects the right-hand pair.
        val justCircleView = findViewById<JustCircleView>(
            if (edge == PositionTabView.Position.Left.ordinal) R.id.circle_just_left
            else R.id.circle_just_right
        )
        val edgeView = findViewById<BirdEdgeView>(
            if (edge == PositionTabView.Position.Left.ordinal) R.id.bird_left_view
            else R.id.bird_right_view
        )
        justCircleView.visibility = VISIBLE
        // The circle expands first, the edge view then shows the headphone, and the circle closes
        // before the hidden check and onEndAction.
        justCircleView.startExpand {
            edgeView.showHeadPhone(level, headphoneName) {
                justCircleView.startClose {
                    if (hidden) {
                        justCircleView.visibility = GONE
                    }
                    onEndAction?.invoke()
                }
            }
        }
    }

    // 设置电量
    fun setBattery(battery: Int) {
        // Only the bird view and the two edge views receive the level; the circle views are not
        // given it.
        findViewById<BirdView>(R.id.bv_bird_view).setBattery(battery)
        findViewById<BirdEdgeView>(R.id.bird_left_view).setBattery(battery)
        findViewById<BirdEdgeView>(R.id.bird_right_view).setBattery(battery)
    }

    // 设置耳机容器距离边缘的Margin值
    fun setEdgeMargin(margin: Int) {
        edgeMargin = margin
        // Each edge view's margin is applied with the cached pointerWidth, so a width set earlier
        // through setPointerWidth or setPointerLayout carries over.
        findViewById<JustCircleView>(R.id.circle_just_left).apply {
            setCircleEdgeMargin(margin)
            this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_left_view)
                .applyEdgeMargin(margin, this@BirdParentView.pointerWidth)
        }
        findViewById<JustCircleView>(R.id.circle_just_right).apply {
            setCircleEdgeMargin(margin)
            this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_right_view)
                .applyEdgeMargin(margin, this@BirdParentView.pointerWidth)
        }
    }

    // 设置指针距离顶部Margin值
    fun setPointerMarginTop(topMargin: Int) {
        pointerMarginTop = topMargin
        // The center is updated before the edges, and both take the new value from the argument,
        // not from the field.
        setCenterPointerMarginTop(topMargin)
        setEdgePointerMarginTop(topMargin)
    }

    // 设置指针大小
    fun setPointerSize(size: Int) {
        pointerSize = size
        // Combines the new size with the cached top margin, so set the top margin first when both
        // change.
        setCenterSize(size, pointerMarginTop)
        setEdgeSize(size, pointerMarginTop)
    }

    // 设置指针宽度
    fun setPointerWidth(width: Int) {
        pointerWidth = width
        // The field is assigned before setEdgePointerWidth runs because that helper reads
        // pointerWidth back for applyEdgeMargin.
        setCenterPointerWidth(width)
        setEdgePointerWidth(width)
    }

    // 一次设置大小、宽度、顶部距离、边缘距离和位置
    fun setPointerLayout(size: Int, width: Int, marginTop: Int, marginEdge: Int, position: Int) {
        // Every field is assigned before the helpers run, because setEdgePointer reads
        // pointerWidth back from the field. The position is only stored; visibility stays as it is
        // until updateVisibility is called.
        pointerMarginTop = marginTop
        pointerSize = size
        edgeMargin = marginEdge
        pointerWidth = width
        this.position = position
        setCenterPointer(size, width, marginTop)
        setEdgePointer(size, width, marginTop, marginEdge)
    }

    private fun setCenterPointerMarginTop(topMargin: Int) {
        findViewById<BirdView>(R.id.bv_bird_view).apply {
            // Here `this` is the bird view, so this.pointerSize is the bird view's own value, not
            // the cached field. The margin is half of 200 dp, minus half the pointer size, minus
            // the top margin, each converted by dp separately with integer division. For size 22
            // and margin 20 that is 100 - 11 - 20 = 69 dp.
            UiUtil.setLeftMargin(
                this,
                UiUtil.dp(200) / 2 - UiUtil.dp(this.pointerSize) / 2 - UiUtil.dp(topMargin)
            )
            setCircleTopMargin(topMargin)
        }
    }

    private fun setEdgePointerMarginTop(topMargin: Int) {
        findViewById<JustCircleView>(R.id.circle_just_left).apply {
            setCircleTopMargin(topMargin)
        }
        // The edge view copies the circle's containerSize after the circle's top margin is set,
        // then takes the top margin together with the cached pointerSize.
        findViewById<BirdEdgeView>(R.id.bird_left_view).apply {
            setSize(this@BirdParentView.findViewById<JustCircleView>(R.id.circle_just_left).containerSize)
            setTopMargin(topMargin, this@BirdParentView.pointerSize)
        }
        findViewById<JustCircleView>(R.id.circle_just_right).apply {
            setCircleTopMargin(topMargin)
        }
        findViewById<BirdEdgeView>(R.id.bird_right_view).apply {
            setSize(this@BirdParentView.findViewById<JustCircleView>(R.id.circle_just_right).containerSize)
            setTopMargin(topMargin, this@BirdParentView.pointerSize)
        }
    }

    private fun setCenterPointerWidth(width: Int) {
        findViewById<BirdView>(R.id.bv_bird_view).setPointerWidth(width)
    }

    private fun setEdgePointerWidth(width: Int) {
        // The circle gets the raw width, but the edge view gets the circle's containerWidth, so it
        // follows whatever width the circle derives from it. The edge margin is then reapplied
        // with the cached values.
        findViewById<JustCircleView>(R.id.circle_just_left).apply {
            val view = this
            view.setPointerWidth(width)
            view.setCircleEdgeMargin(this@BirdParentView.edgeMargin)

            this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_left_view).apply {
                setPointerWidth(view.containerWidth)
                applyEdgeMargin(this@BirdParentView.edgeMargin, this@BirdParentView.pointerWidth)
            }
        }
        findViewById<JustCircleView>(R.id.circle_just_right).apply {
            val view = this
            view.setPointerWidth(width)
            view.setCircleEdgeMargin(this@BirdParentView.edgeMargin)
            this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_right_view).apply {
                setPointerWidth(view.containerWidth)
                applyEdgeMargin(this@BirdParentView.edgeMargin, this@BirdParentView.pointerWidth)
            }
        }
    }

    /**
     * Uses the same margin formula as setCenterPointerMarginTop, but with the passed size: size 30
     * and margin 20 give 100 - 15 - 20 = 65 dp.
     */
    fun setCenterSize(size: Int, topMargin: Int) {
        findViewById<BirdView>(R.id.bv_bird_view).apply {
            setSize(size)
            UiUtil.setLeftMargin(
                this,
                UiUtil.dp(200) / 2 - UiUtil.dp(size) / 2 - UiUtil.dp(topMargin)
            )
            setCircleTopMargin(topMargin)
        }
    }

    /**
     * Each edge view's size is copied from its circle after the circle is resized, so the circle
     * must be updated first.
     */
    fun setEdgeSize(size: Int, topMargin: Int) {
        findViewById<JustCircleView>(R.id.circle_just_left).apply {
            setSize(size)
            this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_left_view).setSize(containerSize)
        }
        findViewById<JustCircleView>(R.id.circle_just_right).apply {
            setSize(size)
            this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_right_view).setSize(containerSize)
        }
    }

    /**
     * Sets the size and width on the bird view, then the left margin from the same formula.
     */
    fun setCenterPointer(size: Int, width: Int, marginTop: Int) {
        findViewById<BirdView>(R.id.bv_bird_view).apply {
            setSize(size)
            setPointerWidth(width)
            UiUtil.setLeftMargin(
                this,
                UiUtil.dp(200) / 2 - UiUtil.dp(size) / 2 - UiUtil.dp(marginTop)
            )
            setCircleTopMargin(marginTop)
        }
    }

    fun setEdgePointer(size: Int, width: Int, marginTop: Int, marginEdge: Int) {
        // The circle is updated first (size, top margin, width, edge margin), and then the edge
        // view copies the circle's containerSize and containerWidth. Reversing the order would
        // copy stale values.
        findViewById<JustCircleView>(R.id.circle_just_left).apply {
            val view = this
            setSize(size)
            setCircleTopMargin(marginTop)
            setPointerWidth(width)
            setCircleEdgeMargin(marginEdge)

            this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_left_view).apply {
                setSize(view.containerSize)
                setTopMargin(marginTop, size)
                setPointerWidth(view.containerWidth)
                applyEdgeMargin(marginEdge, this@BirdParentView.pointerWidth)
            }
        }
        findViewById<JustCircleView>(R.id.circle_just_right).apply {
            val view = this
            setSize(size)
            setCircleTopMargin(marginTop)
            setPointerWidth(width)
            setCircleEdgeMargin(marginEdge)
            this@BirdParentView.findViewById<BirdEdgeView>(R.id.bird_right_view).apply {
                setSize(view.containerSize)
                setTopMargin(marginTop, size)
                setPointerWidth(view.containerWidth)
                applyEdgeMargin(marginEdge, this@BirdParentView.pointerWidth)
            }
        }
    }

    /**
     * Reports only the centered bird view's state; the edge views are not consulted.
     */
    fun isOpen():Boolean{
        return findViewById<BirdView>(R.id.bv_bird_view).isOpen()
    }
}
