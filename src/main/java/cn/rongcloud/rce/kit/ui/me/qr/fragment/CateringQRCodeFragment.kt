/*
 * Shows a dining-hall QR code together with the user's meal account details, and keeps the code
 * fresh by counting down to the next refresh. Data arrives through two LiveData streams on a view
 * model shared with the host activity. Smart-code data draws the QR bitmap from its token and
 * starts a CountDownTimer. When that timer ends it requests a new code, and the answer comes back
 * through the same observer, so the cycle repeats. User data drives updateView, which picks which
 * blocks to show from the authorization flag and personnel type. The timer and
 * serverCountdownMillis hold the countdown state between these calls.
 */
package cn.rongcloud.rce.kit.ui.me.qr.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.activityViewModels

import cn.rongcloud.BaseFragment
import cn.rongcloud.ScreenUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.CoroutineTimers
import cn.rongcloud.rce.kit.ui.me.OnCloseRequestedListener
import cn.rongcloud.rce.kit.ui.me.coroutines.QRCodeGenerator
import cn.rongcloud.rce.kit.ui.me.coroutines.data.CustomOneQrCodeUserData
import cn.rongcloud.rce.kit.ui.me.coroutines.data.PersonalSmartCodeData
import cn.rongcloud.rce.kit.ui.me.coroutines.viewmodel.PersonalSmartCodeViewModel
import cn.rongcloud.utils.GsonUtil

import java.util.Locale

class CateringQRCodeFragment : BaseFragment() {

    companion object {
        /**
         * 餐厅二维码刷新
         */
        const val QR_CATER_REFRESH_KEY = "qr_cater_refresh"

        const val TAG = "CateringQRCodeFragment"
    }

    /**
     * Scoped to the host activity, so this fragment and the activity work with the same view model
     * instance and see the same LiveData values.
     */
    private val sharedViewModel: PersonalSmartCodeViewModel by activityViewModels()

    /**
     * Set from the host context in onAttach and cleared in onDetach; the dining-status button
     * forwards its clicks here.
     */
    private var closeListener: OnCloseRequestedListener? = null


    /**
     * The running countdown that updates the refresh hint each second; it is replaced on every
     * restart and cancelled when data goes null or the view is destroyed.
     */
    private var timer: CountDownTimer? = null
    /**
     * Remaining milliseconds taken from the latest server payload; zero or less means no countdown
     * runs, and it is reset to 0 when a countdown finishes.
     */
    private var serverCountdownMillis: Long = 0L

    private var expiresAt: Long = 0

      private var refreshDuration: Long =0


    private val coroutineTimers = CoroutineTimers()

    private lateinit var llRefresh: LinearLayout
    private lateinit var tvRefresh: TextView
    private lateinit var llErrorQrImage: LinearLayout
    private lateinit var ivQrCode: ImageView
    private lateinit var btnDiningStatus: Button
    private lateinit var llData: LinearLayout
    private lateinit var rlRegularEmployee: RelativeLayout
    private lateinit var llExecutive: LinearLayout
    private lateinit var tvBalance: TextView
    private lateinit var tvSubsidy: TextView
    private lateinit var tvRecharge: TextView
    private lateinit var tvMealAllowance: TextView
    private lateinit var tvUseConditionHint: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, otherwise attaching fails at once instead of
        // failing silently on the first button click.
        if (context is OnCloseRequestedListener) {
            closeListener = context
        } else {
            throw RuntimeException("$context must implement OnCloseRequestedListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.rce_fragment_qr_code_catering, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observers registered in initData write to these views, so the views must be bound
        // first.
        initView(view)
        initData()
    }

    private fun initData() {
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed. A
        // null value switches to the error image, stops the countdown and restores the plain
        // refresh label.
        sharedViewModel.refreshPersonalSmartCodeLiveData.observe(viewLifecycleOwner) { personalSmartCodeData ->
            if (personalSmartCodeData != null) {
                Log.d(
                    "1111",
                    "餐厅二维码餐厅sharedViewModel.personalSmartCodeLiveData: " + GsonUtil.getInstance()
                        .objToJson(personalSmartCodeData)
                )
                llErrorQrImage.visibility = View.GONE
                generateQrCode(personalSmartCodeData.token)
                // A missing duration becomes 0, which startCountdownFromServer treats as no
                // countdown: the hint is left unchanged and no timer starts.
                val duration = personalSmartCodeData.refreshDuration?:0L
                Log.d(TAG, "餐厅initData:refreshDuration: $duration")
                startCountdownFromServer(duration)
            } else {
                ivQrCode.visibility = View.GONE
                llErrorQrImage.visibility = View.VISIBLE
                timer?.cancel()
                timer = null
                tvRefresh.text=getString(R.string.rce_qr_code_refresh)
            }
        }
        Log.d("1213", "扫码initData:开启请求 ")
        // The new token comes back through the observer above, which redraws the code and restarts
        // the countdown.
        refreshQrCode()
        sharedViewModel.qrCodeUserLiveData.observe(viewLifecycleOwner) { customOneQrCodeUserData ->
            if (customOneQrCodeUserData != null) {
                updateView(customOneQrCodeUserData)
            }
        }

        // Both requests are made only after their observers are registered.
        sharedViewModel.getPersonalSmartCodeData()
    }

    /**
     * Public entry point that reissues both requests, for callers outside the fragment.
     */
    fun refreshAll() {
        sharedViewModel.getPersonalSmartCodeData()
        sharedViewModel.refreshPersonalSmartCodeData()
    }

    fun refreshQrCode() {
        sharedViewModel.refreshPersonalSmartCodeData()

    }

    /**
     * Stops every coroutine timer first so that at most one refresh timer runs. A new one starts
     * only while the fragment is added, visible and has a view, and only when refreshDuration is
     * positive; each firing requests a new code.
     */
    private fun startTimers() {
        coroutineTimers.stopAllTimers()
        Log.d(
            TAG,
            "餐厅定时器startTimers: isAdded && isVisible && view != null："
                    + (isAdded && isVisible && view != null)
        )



        if (isAdded && isVisible && view != null) {

            // 二维码刷新
            if (refreshDuration > 0) {
                Log.d(TAG, "餐厅定时器startTimers: 启动定时器")
                coroutineTimers.startTimer(QR_CATER_REFRESH_KEY, refreshDuration) {
                    Log.d(TAG, "餐厅定时器startTimers: 刷新一码通")
                    refreshQrCode()
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineTimers.clear()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Every balance is stored in hundredths and divided by 100.0 before formatting; for example
     * 12345 becomes 123.45, and a null becomes 0.0.
     */
    private fun updateView(customOneQrCodeUserData: CustomOneQrCodeUserData) {
        //员工类型 0=未关联 1=正式员工 2=外部来宾 3=高管 10=离职员工


        Log.d(
            TAG,
            "餐厅数据updateView: " + GsonUtil.getInstance().objToJson(customOneQrCodeUserData)
        )
        //餐厅是否有授权 true 可以使用 false不可以使用
        val diningHallAuth = customOneQrCodeUserData.diningHallAuth
        // Comparing with true makes a null flag count as unauthorized.
        if (diningHallAuth == true) {
            val diningHallPsnType = customOneQrCodeUserData.diningHallPsnType
            if (diningHallPsnType == 0 || diningHallPsnType == 10) {
                //未激活
                btnDiningStatus.visibility = View.GONE
                llData.visibility = View.GONE
                return
            }
            llData.visibility = View.VISIBLE
            btnDiningStatus.visibility = View.VISIBLE
            // Types other than 1, 2 and 3 leave the sub-layouts as they were, with the data block
            // and button visible.
            when (customOneQrCodeUserData.diningHallPsnType) {
                1 -> {
//                1=正式员工 bottom layout
                    rlRegularEmployee.visibility = View.VISIBLE
                    llExecutive.visibility = View.GONE
                    tvBalance.text = String.format(
                        requireContext().resources.getString(R.string.rce_qr_code_cater_balance),
                        (customOneQrCodeUserData.diningHallAccBal ?: 0) / 100.0
                    )
                    tvSubsidy.text = String.format(
                        requireContext().resources.getString(R.string.rce_qr_code_cater_subsidy),
                        (customOneQrCodeUserData.diningHallSubsidyBal ?: 0) / 100.0
                    )
                    tvRecharge.text = String.format(
                        requireContext().resources.getString(R.string.rce_qr_code_cater_recharge),
                        (customOneQrCodeUserData.diningHallWalletBal ?: 0) / 100.0
                    )
                }

                3 -> {
//3=高管 left textview
                    rlRegularEmployee.visibility = View.GONE
                    tvMealAllowance.text = String.format(
                        requireContext().resources.getString(R.string.rce_qr_code_cater_meal_allowance),
                        (customOneQrCodeUserData.diningHallQuota ?: 0) / 100.0
                    )
                    llExecutive.visibility = View.VISIBLE

                }

                // The data block is hidden, but the dining-status button stays visible because it
                // was shown just above.
                2 -> {
//2=外部来宾 不显示 bottom layout
                    llData.visibility = View.GONE
                }


                else -> {
                }
            }
        } else {
            //未授权
            if (customOneQrCodeUserData.diningHallPsnType == 0) {
                // When unauthorized, only type 0 changes anything; other types keep whatever
                // visibility an earlier call or the layout set.
                btnDiningStatus.visibility = View.GONE
                llData.visibility = View.GONE
            }
        }


    }

    private fun initView(view: View) {
        llRefresh = view.findViewById(R.id.llRefresh)
        tvRefresh = view.findViewById(R.id.tvRefresh)
        llErrorQrImage = view.findViewById(R.id.ll_error_qr_image)
        ivQrCode = view.findViewById<ImageView>(R.id.ivCaterQrCode)

        btnDiningStatus = view.findViewById(R.id.btnDiningStatus)
        llData = view.findViewById(R.id.llData)
        rlRegularEmployee = view.findViewById(R.id.rl_regular_employee)
        llExecutive = view.findViewById(R.id.ll_executive)
        tvBalance = view.findViewById<TextView>(R.id.tvBalance)
        tvSubsidy = view.findViewById<TextView>(R.id.tvSubsidy)
        tvRecharge = view.findViewById<TextView>(R.id.tvRecharge)
        tvMealAllowance = view.findViewById<TextView>(R.id.tvMealAllowance)
        tvUseConditionHint = view.findViewById<TextView>(R.id.tvUseConditionHint)

        // A manual refresh that is independent of the countdown; the countdown restarts once the
        // new data arrives.
        llRefresh.setOnClickListener{
            refreshQrCode()
        }
        btnDiningStatus.setOnClickListener {
            handleCloseButtonClick()
        }

    }

    /**
     * A null or empty token shows the error image without trying to build a bitmap. The code is
     * drawn 210dp wide, converted to pixels, with the app logo in the middle, and a null bitmap
     * also falls back to the error image.
     */
    private fun generateQrCode(qrCodeContent: String?) {

        if (null == qrCodeContent || qrCodeContent.length == 0) {
            llErrorQrImage.visibility = View.VISIBLE
            ivQrCode.visibility = View.GONE
            return
        }

        val bitmap: Bitmap? = QRCodeGenerator.generateQRCodeWithLogoResourceId(
            requireContext(),
            qrCodeContent, R.drawable.main_logo,  // 从资源中获取 Bitmap
            ScreenUtil.dip2px(getContext(), 210f),
            0.2f
        )
        if (bitmap == null) {
            ivQrCode.visibility = View.GONE
            llErrorQrImage.visibility = View.VISIBLE
        } else {
            ivQrCode.visibility = View.VISIBLE
            llErrorQrImage.visibility = View.GONE
            ivQrCode.setImageBitmap(bitmap)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the host so the fragment does not keep the activity after
        // detaching.
        closeListener = null
    }

    private fun handleCloseButtonClick() {
        closeListener?.onCloseRequested()
    }


    /**
     * The countdown's onTick writes to tvRefresh, so it is cancelled here along with the coroutine
     * timers before the view it updates goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        coroutineTimers.clear()
        timer?.cancel()      // 先停正在跑的计时器
        timer = null
    }

    /**
     * Starts the timers only when the refresh timer is not already running, so repeated calls do
     * not reset its schedule.
     */
    private fun startTimersIfNeeded() {
        if (!coroutineTimers.isTimerRunning(QR_CATER_REFRESH_KEY)) {
            Log.d(TAG, "定时器 可见开启startTimers")
            // 启动需要的定时器
            startTimers()
        }
    }

    /**
     * Stops only the refresh key's timer and leaves any other key in coroutineTimers running.
     */
    private fun stopTimersIfNeeded() {
        Log.d(TAG, "定时器 不可见stopTimers")
        // 只停止当前Fragment相关的定时器
        coroutineTimers.stopTimer(QR_CATER_REFRESH_KEY)
    }

    /**
     * Shows the hint at once in whole seconds, using integer division, so 30000 ms shows 30 and
     * 2500 ms shows 2; the per-second ticks then take over.
     */
    private fun startCountdownFromServer(refreshDuration: Long) {
        if (refreshDuration > 0) {
            val formatString = getString(R.string.rce_qr_code_refresh_hint)
           val text= String.format(Locale.CHINA, formatString, refreshDuration/1000)
            tvRefresh.text = text
        }

        serverCountdownMillis = refreshDuration
        restartCountdown()
    }

    /** 重新倒计时 */
    private fun restartCountdown() {
        // Cancelling first ensures two timers never update the label or request a refresh at the
        // same time; an early return still leaves the old timer stopped.
        timer?.cancel()
        if (serverCountdownMillis <= 0L) return

        Log.d(TAG, "餐厅【手动设置】剩余: ${serverCountdownMillis / 1000}s")
        // Ticks every second. Because ms / 1000 truncates, a tick at 29999 ms shows 29.
        timer = object : CountDownTimer(serverCountdownMillis, 1000L) {
            override fun onTick(ms: Long) {

                val s = ms / 1000
                Log.d(TAG, "餐厅【onTick】剩余: ${s}s")
                val formatString = getString(R.string.rce_qr_code_refresh_hint)
                val text= String.format(Locale.CHINA, formatString, s)
                tvRefresh.text =text
            }

            // Clearing the remaining time and then requesting a new code closes the refresh cycle:
            // the new payload reaches startCountdownFromServer through the observer, which starts
            // the next countdown as long as the server sends a positive duration.
            override fun onFinish() {
                Log.d(TAG, "餐厅【onFinish】倒计时结束")
                serverCountdownMillis = 0L
                refreshQrCode()
            }
        }.start()
    }
}
