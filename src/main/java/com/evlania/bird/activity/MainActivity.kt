/*
 * Main settings screen for a floating pointer overlay. On creation it loads the pointer settings
 * from BirdConfig, binds sliders, permission rows, test buttons and the start control to that
 * config, and then plays an intro animation. The animation moves the bird icon toward the pointer,
 * shrinks it to nothing, and then reveals the main container in a circle. Slider and position
 * changes are saved to BirdConfig, broadcast through EventBus, and applied to the in-screen
 * NewBirdParentView preview. onResume recomputes the service status and shows a permission row
 * only while that permission is missing. All view lookups go through findViewCached, which only
 * works after setContentView.
 */
package com.evlania.bird.activity

import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewAnimationUtils
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.evlania.bird.R
import com.evlania.bird.app.BirdConfig
import com.evlania.bird.receiver.BatteryReceiver
import com.evlania.bird.service.BirdFloatService
import com.evlania.bird.service.BirdNotificationService
import com.evlania.bird.util.BirdSpec
import com.evlania.bird.view.AccExplainView
import com.evlania.bird.view.BirdPermissionView
import com.evlania.bird.view.CommonSlideItemView
import com.evlania.bird.view.HzCardSettingView
import com.evlania.bird.view.PositionTabView
import com.evlania.bird.view.SlideProcessView
import com.evlania.bird.view.bird.NewBirdParentView
import com.evlania.scale_module.CommonScaleContainer

import kotlin.math.roundToInt

import unnamed.AccessHelper
import unnamed.AccessibilityUtils
import unnamed.AppListManager
import unnamed.EventBus
import unnamed.ExplainPolicy
import unnamed.LoadingDialogFragment
import unnamed.ScreenUtils
import unnamed.dpToPx
import unnamed.setSize
import unnamed.setClickListener
import unnamed.translationLeft
import unnamed.translationRight
import unnamed.translationTop

/**
 * Host screen; every helper below reaches views through findViewCached, so each one must run after
 * setContentView in onCreate.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Static-style entry points that take an explicit MainActivity and forward to its members,
     * including private ones that outside code cannot call directly.
     */
    companion object {
        fun callTestButtonClick(
            mainActivity: MainActivity,
            view: View,
        ) = mainActivity.onTestButtonClick(view)

        fun callOpenNotificationAccess(mainActivity: MainActivity) = mainActivity.openNotificationAccess()

        /**
         * Positive-button handler of the accessibility dialog: opens the system accessibility
         * settings first and dismisses the dialog afterwards; which is ignored.
         */
        fun onGotoOpenClick(
            mainActivity: MainActivity,
            dialog: DialogInterface,
            which: Int,
        ) {
            mainActivity.openAccessibilitySettings()
            dialog.dismiss()
        }

        /**
         * 启动图标位移、缩放动画，然后触发 reveal 动画
         */
        fun startRevealAnimation(mainActivity: MainActivity) {
            // Horizontal reveal centre in px, picked by the pointer position ordinal. Example:
            // screen width 1080, pointerEdgeMargin giving 30 px through dpToPx: Left gives 30,
            // Right gives 1050, Center gives 540, and any other ordinal gives 0.
            val cx = when (mainActivity.pointerPosition) {
                PositionTabView.Position.Left.ordinal -> {
                    mainActivity.pointerEdgeMargin.dpToPx()
                }

                PositionTabView.Position.Right.ordinal -> {
                    ScreenUtils.getScreenWidth() - mainActivity.pointerEdgeMargin.dpToPx()
                }

                PositionTabView.Position.Center.ordinal -> {
                    ScreenUtils.getScreenWidth() / 2
                }

                else -> {
                    0
                }
            }
            // The reveal runs on the main container, and its start radius of 0 grows to the screen
            // height plus 100 dp, so the circle covers the whole screen from any centre on it.
            val revealView = mainActivity.findViewCached<View>(R.id.ll_main_container)!!
            // Vertical centre is the pointer's top margin plus half its size, in dp, converted
            // once; with integer division, size 25 contributes 12.
            val cy =
                (mainActivity.pointerTopMargin + mainActivity.pointerSize / 2).dpToPx()
            // Stored on the activity because it is started later from the fade animator's end
            // listener; revelAnim is lateinit, so this assignment must happen before that listener
            // fires.
            mainActivity.revelAnim = ViewAnimationUtils.createCircularReveal(
                revealView,
                cx,
                cy,
                0f,
                ScreenUtils.screenHeight().toFloat() + 100.dpToPx(),
            ).apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    // Hides the icon as soon as the circle begins to grow, so the icon is not left
                    // on top of the revealed content.
                    override fun onAnimationStart(animation: Animator) {
                        mainActivity.findViewCached<ImageView>(R.id.iv_main_bird_icon)!!
                            .visibility = View.GONE
                    }
                })
                duration = 400
            }

            val bubbleView = mainActivity.findViewCached<ImageView>(R.id.iv_main_bird_icon)!!
            // Full icon size in px from resources; the vertical offset below and the fade
            // animator's start value both use it.
            val iconSize = mainActivity.resources.getDimension(R.dimen.main_bird_icon_size)

            // The scale stage is a plain 0..1 progress value over 500 ms; the update listener
            // turns it into translations.
            mainActivity.birdScaleAnimator.apply {
                setFloatValues(0f, 1f)
                duration = 500
                interpolator = DecelerateInterpolator(1.2f)
            }

            // Vertical distance the icon travels so that it ends at the pointer's top margin. It
            // is half the size difference plus the icon's current y, minus the margin. Example:
            // icon 200, pointer 60, y 400, margin 30 gives 70 + 400 − 30 = 440, and at progress
            // 0.5 that is 220. Because it reads bubbleView.y, it relies on the layout being done,
            // which the 300 ms post in startIntroAnimation allows time for.
            val translationTop =
                (iconSize - mainActivity.pointerSize.dpToPx()) / 2 + bubbleView.y - mainActivity.pointerTopMargin.dpToPx()
            // Horizontal distance from the screen centre to the pointer's centre. Example: width
            // 1080, edge 10 dp and width 40 dp (half 20) give 30 dp; at 3 px per dp that is 90, so
            // 540 − 90 = 450.
            val translationX =
                ScreenUtils.getScreenWidth() / 2 - (mainActivity.pointerEdgeMargin + mainActivity.pointerSizeWidth / 2).dpToPx()
            mainActivity.birdScaleAnimator.addUpdateListener { animation: ValueAnimator ->
                val value = animation.animatedValue as Float
                val translationY = value * translationTop
                // Left moves the icon toward the left edge and Right toward the right edge. For
                // Center, or any other value, only the vertical translation is applied.
                if (mainActivity.pointerPosition == PositionTabView.Position.Left.ordinal) {
                    bubbleView.translationLeft = (translationX * value).roundToInt()
                } else if (mainActivity.pointerPosition == PositionTabView.Position.Right.ordinal) {
                    bubbleView.translationRight = (translationX * value).roundToInt()
                }
                bubbleView.translationTop = translationY.roundToInt()
            }

            // The end listener is attached just after start(); it still receives onAnimationEnd,
            // which fires on a later frame.
            mainActivity.birdScaleAnimator.start()

            // 位移动画结束后开始缩小图标
            mainActivity.birdScaleAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                // Chains the stages: the shrink begins only once the move has finished.
                override fun onAnimationEnd(animation: Animator) {
                    mainActivity.birdFadeAnimator.start()
                }
            })

            // Second stage, 250 ms, accelerating: the animated value is a pixel size going from
            // the full icon dimension down to 0.
            mainActivity.birdFadeAnimator.apply {
                duration = 250
                interpolator = AccelerateInterpolator()
                setFloatValues(
                    mainActivity.resources.getDimension(R.dimen.main_bird_icon_size),
                    0f,
                )
            }
            // Applies the current size to both width and height, so the icon shrinks as a square
            // toward its layout origin.
            mainActivity.birdFadeAnimator.addUpdateListener { animation: ValueAnimator ->
                val iconSize = animation.animatedValue as Float
                mainActivity.findViewCached<ImageView>(R.id.iv_main_bird_icon)!!
                    .setSize(iconSize.roundToInt(), iconSize.roundToInt())
            }
            mainActivity.birdFadeAnimator.addListener(object : Animator.AnimatorListener {
                // Hides the whole icon container before the reveal, then starts the circular
                // reveal stored in revelAnim.
                override fun onAnimationEnd(animation: Animator) {
                    mainActivity.findViewCached<View>(R.id.fl_main_bird_icon_container)!!
                        .visibility = View.GONE
                    mainActivity.revelAnim.start()
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }
            })
        }
    }

    /**
     * Created lazily by showLoading and reused for every later show; null until the first show.
     */
    var loadingDialog: LoadingDialogFragment? = null
    /**
     * Circular reveal built in startRevealAnimation; it must not be read before that method runs.
     */
    lateinit var revelAnim: Animator

    /**
     * Drives the icon's move toward the pointer; its values, duration and listeners are set in
     * startRevealAnimation.
     */
    val birdScaleAnimator: ValueAnimator = ValueAnimator.ofFloat()

    /**
     * Drives the icon's shrink after the move, as a pixel size from the icon dimension to 0.
     */
    val birdFadeAnimator: ValueAnimator = ValueAnimator.ofFloat()

    /**
     * Maps a view id to the view found for it, so repeated lookups skip findViewById; ids that
     * resolve to null are never stored.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /* 圆点配置项 */
    var pointerSize = 0

    /* 圆点位于刘海位置多高 */
    var pointerTopMargin = 0

    /* 圆点占据刘海位多宽 */
    var pointerSizeWidth = 0

    /**
     * Distance of the pointer from the screen edge in dp, used for the Left and Right reveal
     * centres and translations.
     */
    var pointerEdgeMargin = 0

    /**
     * Ordinal of PositionTabView.Position. The slider listeners write only to BirdConfig and leave
     * the pointer fields above unchanged, while onPositionChanged also updates this one.
     */
    var pointerPosition = 0

    /**
     * 一些圆点配置项
     */
    private fun loadConfig() {
        // Copies the saved config into fields; onCreate calls this before initViews, which seeds
        // the sliders and position tab from these fields.
        this.pointerSize = BirdConfig.pointerSize
        this.pointerTopMargin = BirdConfig.pointerTopMargin
        this.pointerSizeWidth = BirdConfig.pointerSizeWidth
        this.pointerEdgeMargin = BirdConfig.pointerEdgeMargin
        this.pointerPosition = BirdConfig.pointerPosition
    }

    /**
     * 加载一些权限提示
     */
    private fun initPermissionViews() {
        // Sets the message on each permission row. Only the overlay row gets the error colour;
        // onResume controls each row's visibility.
        findViewCached<BirdPermissionView>(R.id.permission_main_float)!!.setText(
            getString(R.string.float_permission_msg),
        )
        findViewCached<BirdPermissionView>(R.id.permission_main_float)!!.applyErrorColor()
        findViewCached<BirdPermissionView>(R.id.permission_main_acc)!!.setText(
            getString(R.string.acc_permission_msg),
        )
        findViewCached<BirdPermissionView>(R.id.permission_main_blue_tooth)!!.setText(
            getString(R.string.blue_tooth_permission_msg),
        )

        findViewCached<BirdPermissionView>(R.id.permission_main_notify)!!.setText(
            getString(
                R.string.notify_permission_des,
            ),
        )

        /* 声明 */
        findViewCached<AccExplainView>(R.id.main_acc_explain)!!.visibility =
            if (BirdConfig.acceptPermission || !ExplainPolicy.shouldExplain()) {
                View.GONE
            } else {
                View.VISIBLE
            }

        // Declining the disclosure closes the screen.
        findViewCached<AccExplainView>(R.id.main_acc_explain)!!
            .mDontUse = {
                finish()
            }

        // Accepting hides the disclosure and saves the acceptance, so the next launch skips it.
        findViewCached<AccExplainView>(R.id.main_acc_explain)!!
            .mContinueUse = {
                findViewCached<AccExplainView>(R.id.main_acc_explain)!!.visibility =
                    View.GONE
                BirdConfig.acceptPermission = true
            }
    }

    /**
     * 开启进场动画
     */
    private fun startIntroAnimation() {
        // Delays the reveal by 300 ms so the icon has been laid out before startRevealAnimation
        // reads its position.
        findViewCached<ImageView>(R.id.iv_main_bird_icon)!!
            .postDelayed({
                startRevealAnimation(this)
            }, 300)

        findViewCached<Button>(R.id.bt_main_hftest)!!.setClickListener {

        }
    }

    private fun initViews() {
        /* 刷新权限信息 */
        initPermissionViews()

        // Makes the fake bird visible inside the preview so that slider changes have something to
        // show.
        findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!.findChildView(R.id.v_bird_fake)!!
            .visibility = View.VISIBLE

        findViewCached<TextView>(R.id.tv_main_privacy)!!.setClickListener {
            val intent = Intent(this.applicationContext, PrivacyActivity::class.java)
            startActivity(intent)
        }

        // Attaches the listener before the position is restored; whether restoring it fires the
        // callback depends on PositionTabView.
        findViewCached<PositionTabView>(R.id.ptb_main_position)!!
            .onPositionChanged = ::onPositionChanged

        /* 配置是否上一次保存的数据，初始化UI */
        findViewCached<PositionTabView>(R.id.ptb_main_position)!!
            .pointerPosition = this.pointerPosition

        // Sliders start from the fields copied by loadConfig, except the screen radius slider,
        // which reads BirdSpec.
        findViewCached<CommonSlideItemView>(R.id.sb_main_size)!!
            .setProgress(this.pointerSize)

        findViewCached<CommonSlideItemView>(R.id.sb_main_marginTop)!!
            .setProgress(this.pointerTopMargin)

        findViewCached<CommonSlideItemView>(R.id.sb_main_pointer_width)!!
            .setProgress(this.pointerSizeWidth)

        findViewCached<CommonSlideItemView>(R.id.sb_main_margin_edge)!!
            .setProgress(this.pointerEdgeMargin)

        findViewCached<CommonSlideItemView>(R.id.sb_main_screen_radius)!!
            .setProgress(BirdSpec.screenRadius)

        (
            findViewCached<FrameLayout>(R.id.fl_main_header)!!
                .background as GradientDrawable
            )
            .setCornerRadius(BirdSpec.screenRadius.dpToPx().toFloat())

        findViewCached<EditText>(R.id.et_main_headphone_name)!!
            .setText(BirdConfig.headPhoneUser)

        // The four test buttons all forward to onTestButtonClick, which tells them apart by
        // comparing the clicked view with the cached view for each id.
        findViewCached<CommonScaleContainer>(R.id.bt_main_test_battery)!!
            .setClickListener {
                callTestButtonClick(
                    this@MainActivity,
                    findViewCached<CommonScaleContainer>(R.id.bt_main_test_battery)!!,
                )
            }

        findViewCached<CommonScaleContainer>(R.id.bt_main_test_headphone)!!
            .setClickListener {
                callTestButtonClick(
                    this@MainActivity,
                    findViewCached<CommonScaleContainer>(R.id.bt_main_test_headphone)!!,
                )
            }

        findViewCached<CommonScaleContainer>(R.id.bt_main_test_notification)!!
            .setClickListener {
                callTestButtonClick(
                    this@MainActivity,
                    findViewCached<CommonScaleContainer>(R.id.bt_main_test_notification)!!,
                )
            }

        findViewCached<CommonScaleContainer>(R.id.bt_main_test_more)!!
            .setClickListener {
                callTestButtonClick(
                    this@MainActivity,
                    findViewCached<CommonScaleContainer>(R.id.bt_main_test_more)!!,
                )
            }


        // Saves the new radius and applies it to the header corners right away, converting dp to
        // px.
        findViewCached<CommonSlideItemView>(R.id.sb_main_screen_radius)!!
            .onProgressChanged = { pro ->
                BirdConfig.screenRadius = pro
                (
                    findViewCached<FrameLayout>(R.id.fl_main_header)!!
                        .background as GradientDrawable
                    )
                    .setCornerRadius(pro.dpToPx().toFloat())
            }

        // Besides saving and broadcasting the size, this also rebroadcasts the current top margin
        // read from its slider, so receivers get both values after a size change; the preview is
        // then re-laid out.
        findViewCached<CommonSlideItemView>(R.id.sb_main_size)!!
            .onProgressChanged = { pro ->
                BirdConfig.pointerSize = pro

                EventBus.sendBroadcast(
                    "ACTION_SET_CIRCLE_SIZE",
                    mapOf("value" to pro),
                )
                EventBus.sendBroadcast(
                    "ACTION_SET_CIRCLE_TOP_MARGIN",
                    mapOf(
                        "value" to findViewCached<CommonSlideItemView>(
                            R.id.sb_main_marginTop,
                        )!!.getProgress(),
                    ),
                )
                findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!.updatePointerLayout()
            }

        // The width, top-margin and edge sliders share one pattern: save to BirdConfig, broadcast
        // the value under an action name, then refresh the preview layout.
        findViewCached<CommonSlideItemView>(R.id.sb_main_pointer_width)!!
            .onProgressChanged = { pro ->
                BirdConfig.pointerSizeWidth = pro
                EventBus.sendBroadcast(
                    "ACTION_SET_POINTER_WIDTH",
                    mapOf("value" to pro),
                )
                findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!.updatePointerLayout()
            }

        findViewCached<CommonSlideItemView>(
            R.id.sb_main_marginTop,
        )!!.onProgressChanged = { pro ->
            BirdConfig.pointerTopMargin = pro
            EventBus.sendBroadcast(
                "ACTION_SET_CIRCLE_TOP_MARGIN",
                mapOf("value" to pro),
            )
            findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!.updatePointerLayout()
        }

        findViewCached<CommonSlideItemView>(R.id.sb_main_margin_edge)!!
            .onProgressChanged = { pro ->
                BirdConfig.pointerEdgeMargin = pro
                EventBus.sendBroadcast(
                    "ACTION_SET_POINTER_EDGE_MARGIN",
                    mapOf("value" to pro),
                )
                findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!.updatePointerLayout()
            }

        // Start control: with no overlay permission it only shows a notice and returns before
        // showLoading; otherwise it stops or starts the service, and then shows the loading
        // dialog.
        findViewCached<SlideProcessView>(R.id.process_start)!!
            .setOnProcessClick {
                if (!AccessHelper.hasOverlayPermission(this)) {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.float_permission_notice),
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@setOnProcessClick
                } else if (BirdFloatService.isServiceRunning()) {
                    // 如果服务已启动，则点击关闭服务
                    stopService(
                        Intent(
                            applicationContext,
                            BirdFloatService::class.java,
                        ),
                    )
                    // stopService is asynchronous, so the status is refreshed 1 s later. Calling
                    // onResume directly recomputes the status and permission rows.
                    findViewCached<FrameLayout>(R.id.process_start)!!.postDelayed(
                        {
                            dismissLoading()
                            onResume()
                        },
                        1000,
                    )
                } else {
                    /* 如果服务未启动，点击开启服务 */
                    BirdFloatService.start(this)
                    /* 加载完成后延迟刷新界面状态 */
                    AppListManager.loadApps(this) { _ ->
                        findViewCached<SlideProcessView>(R.id.process_start)!!.postDelayed(
                            {
                                dismissLoading()
                                org.greenrobot.eventbus.EventBus.getDefault().post(BirdNotificationService.SessionEvent())
                                onResume()
                            },
                            1000,
                        )
                    }
                }
                /* 显示加载的动画 */
                showLoading()
            }

        /* 打开悬浮窗权限 */
        findViewCached<BirdPermissionView>(R.id.permission_main_float)!!
            .onItemClick = {
                /* 跳转到悬浮窗设置界面 */
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName"),
                )
                startActivityForResult(intent, 1)
            }

        /* 打开无障碍权限 */
        findViewCached<BirdPermissionView>(R.id.permission_main_acc)!!
            .onItemClick = {
                showAccessibilityDialog()
            }

        /* 申请蓝牙权限 */
        findViewCached<BirdPermissionView>(R.id.permission_main_blue_tooth)!!
            .onItemClick = {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                    1,
                )
            }

        // Saves the headphone name only if it is non-blank after trimming; for example, "  buds "
        // is stored as "buds", while whitespace alone shows the not_null toast.
        findViewCached<Button>(R.id.bt_username_confirm)!!
            .setClickListener {
                val username = findViewCached<EditText>(R.id.et_main_headphone_name)!!
                    .text.toString().trim()
                if (username.isEmpty()) {
                    Toast.makeText(
                        applicationContext,
                        this.getString(R.string.not_null),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    Toast.makeText(
                        applicationContext,
                        "‘$username’${
                            this.getString(
                                R.string.update_success,
                            )
                        }",
                        Toast.LENGTH_SHORT,
                    ).show()
                    BirdConfig.headPhoneUser = username
                }
            }
        /* 通知设置 */
        findViewCached<HzCardSettingView>(R.id.st_main_notification)!!
            .setClickListener {
                if (!BirdFloatService.isServiceRunning()) {
                    Toast.makeText(
                        this,
                        this.getString(R.string.open_main_service),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else if (!AccessHelper.hasNotificationPermission(this)) {
                    Toast.makeText(
                        this,
                        this.getString(R.string.open_notify_permission),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    startActivity(Intent(this, NotificationSettingActivity::class.java))
                }
            }

        // Music settings use the same two checks in the same order as the notification card.
        findViewCached<HzCardSettingView>(R.id.st_main_music)!!
            .setClickListener {
                if (!BirdFloatService.isServiceRunning()) {
                    Toast.makeText(
                        this,
                        this.getString(R.string.open_main_service),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else if (!AccessHelper.hasNotificationPermission(this)) {
                    Toast.makeText(
                        this,
                        this.getString(R.string.open_notify_permission),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    startActivity(Intent(this, MusicSettingActivity::class.java))
                }
            }

        /* 通知权限 */
        findViewCached<BirdPermissionView>(R.id.permission_main_notify)!!
            .onItemClick = {
                callOpenNotificationAccess(this@MainActivity)
            }
    }

    /**
     * 更新刘海位置
     */
    private fun onPositionChanged(position: Int) {
        // Keeps the field, the saved config, the broadcast and the preview in step for a position
        // change.
        this.pointerPosition = position
        BirdConfig.pointerPosition = position
        EventBus.sendBroadcast(
            "ACTION_SET_POINTER_POSITION",
            mapOf("value" to position),
        )
        findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!.updatePointerLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light status bar icons, then fullscreen flags. These are set before setContentView and
        // the window content is created.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        /* 隐藏状态栏 */
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )

        // Order matters: the config is loaded before the views are seeded, setContentView comes
        // before any findViewCached, and the animation starts last.
        loadConfig()
        setContentView(R.layout.activity_main)
        /* 初始化控件 */
        initViews()

        /* 开始进场动画 */
        startIntroAnimation()
    }

    override fun onDestroy() {
        // Dismisses any loading dialog still showing before the activity goes away.
        dismissLoading()
        super.onDestroy()
    }

    /**
     * 刷新服务状态和权限提示
     */
    override fun onResume() {
        super.onResume()
        // Refreshes AccessHelper before the permission queries below run.
        AccessHelper.refresh(this)
        findViewCached<SlideProcessView>(R.id.process_start)!!
            .setOpenedState(BirdFloatService.isServiceRunning())
        findViewCached<SlideProcessView>(R.id.process_start)!!.setTitle(
            getString(
                when (BirdFloatService.isServiceRunning()) {
                    true -> {
                        R.string.service_hava_running
                    }

                    false -> {
                        R.string.service_not_running
                    }
                },
            ),
        )
        // The subtitle names the first missing step in priority order: overlay permission, then
        // the accessibility service, otherwise the all-done text.
        if (!AccessHelper.hasOverlayPermission(this)) {
            findViewCached<SlideProcessView>(R.id.process_start)!!
                .setSubTitle(getString(R.string.open_necessary_permission))
        } else if (!AccessibilityUtils.isAccessibilityServiceEnabled(this)) {
            findViewCached<SlideProcessView>(R.id.process_start)!!
                .setSubTitle(getString(R.string.open_acc))
        } else {
            findViewCached<SlideProcessView>(R.id.process_start)!!
                .setSubTitle(getString(R.string.all_done))
        }
        // Each permission row is shown only while its permission or service is missing, so granted
        // items disappear when the screen returns to the foreground.
        findViewCached<BirdPermissionView>(R.id.permission_main_blue_tooth)!!.visibility =
            when (
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT,
                )
            ) {
                PackageManager.PERMISSION_GRANTED -> {
                    View.GONE
                }

                else -> {
                    View.VISIBLE
                }
            }
        findViewCached<BirdPermissionView>(R.id.permission_main_acc)!!.visibility =
            if (AccessibilityUtils.isAccessibilityServiceEnabled(applicationContext)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        findViewCached<BirdPermissionView>(R.id.permission_main_float)!!.visibility =
            if (AccessHelper.hasOverlayPermission(this)) {
                View.GONE
            } else {
                View.VISIBLE
            }
        findViewCached<BirdPermissionView>(R.id.permission_main_notify)!!.visibility =
            if (AccessHelper.hasNotificationPermission(this)) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    private fun openAccessibilitySettings() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        // Launched in a new task so the settings screen opens as its own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun openNotificationAccess() {
        try {
            // 尝试打开通知栏设置页面
            val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                // 如果没有对应的 Activity，尝试手动构造 Intent
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.component = ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings\$NotificationAccessSettingsActivity",
                )
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings")
                startActivity(intent)
            } catch (ce: Exception) {
                ce.printStackTrace()
            }
            // The first exception is printed after the fallback attempt, whether or not the
            // fallback succeeded.
            e.printStackTrace()
        }
    }

    private fun onTestButtonClick(view: View) {
        // Compares the clicked view with each cached button using equals; a view that matches none
        // does nothing. Battery shows 50 while charging, headphone shows 75 with the headset
        // label, notification shows the launcher icon with the template text, and more shows the
        // music view.
        when (view) {
            findViewCached<CommonScaleContainer>(R.id.bt_main_test_battery) -> {
                findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!
                    .showBattery(50, BatteryReceiver.BatteryEvent.Charge) {
                    }
            }

            findViewCached<CommonScaleContainer>(R.id.bt_main_test_headphone) -> {
                findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!
                    .showHeadPhone(75, getString(R.string.headset)) {
                    }
            }

            findViewCached<CommonScaleContainer>(R.id.bt_main_test_notification) -> {
                findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!.showNotification(
                    getDrawable(R.drawable.ic_launcher),
                    getString(R.string.notify_tmp),
                )
            }

            findViewCached<CommonScaleContainer>(R.id.bt_main_test_more) -> {
                findViewCached<NewBirdParentView>(R.id.main_new_bird_parent)!!.showMusic {
                }
            }
        }
    }

    fun showLoading() {
        // Builds the dialog once as non-cancelable, so the user cannot dismiss it and only
        // dismissLoading closes it.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogFragment()
            loadingDialog?.isCancelable = false
        }
        loadingDialog?.show(supportFragmentManager, "loading")
    }

    fun dismissLoading() {
        // Does nothing when no dialog exists yet. Exceptions from dismiss are caught and printed,
        // so onDestroy and the delayed callbacks still finish.
        try {
            loadingDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the cached view, or looks it up and caches it. The return inside the inline getOrPut
     * exits the whole function with null, so missing ids are not cached and are looked up again
     * next time. The as? cast gives null on a type mismatch.
     */
    fun <T : View> findViewCached(id: Int): T? =
        viewCache.getOrPut(id) {
            findViewById<T>(id)
                ?: return null
        } as? T

    private fun showAccessibilityDialog() {
        // Shows the accessibility disclosure; only the positive button leads to settings, through
        // onGotoOpenClick, while cancel just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_disclosure))
            .setMessage(
                getString(R.string.acc_des),
            )
            .setPositiveButton(getString(R.string.goto_open)) { dialog, which ->
                onGotoOpenClick(this@MainActivity, dialog, which)
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                dialog.dismiss()
            }
            .create()
            .show()
    }
}
