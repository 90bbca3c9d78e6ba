/*
 * Shows an access QR code and keeps it fresh with a countdown. Its data comes from the fragment
 * arguments first, or, if they hold none, from a request through the activity-scoped shared view
 * model. Every value observed from that view model's LiveData redraws the code, sets the bottom
 * text and restarts a CountDownTimer. When the timer finishes, it asks for a new code, and the
 * answer comes back through the same observer. A null value shows the error layout and stops the
 * countdown. Tapping refresh asks again.
 */
package cn.rongcloud.rce.kit.ui.me.qr.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import cn.rongcloud.BaseFragment
import cn.rongcloud.ScreenUtil
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.CoroutineTimers
import cn.rongcloud.rce.kit.ui.me.coroutines.QRCodeGenerator
import cn.rongcloud.rce.kit.ui.me.coroutines.data.HikVersionQrCodeVoInfo
import cn.rongcloud.rce.kit.ui.me.coroutines.viewmodel.PersonalSmartCodeViewModel
import java.util.Locale

class AccessQRCodeFragment : BaseFragment() {

    /**
     * Latest code info. It is first read from the arguments and then replaced by each LiveData
     * emission, including null.
     */
    private var hikVersionQrCodeVoInfo: HikVersionQrCodeVoInfo? = null
    private lateinit var ivQrCode: ImageView
    private lateinit var llErrorQrImage: LinearLayout
    private lateinit var llRefresh: LinearLayout
    private lateinit var tvRefresh: TextView
    private lateinit var tvWarn: TextView
    private val coroutineTimers = CoroutineTimers()
    private var refreshDuration: Long = 0
    /**
     * Milliseconds the next CountDownTimer runs for; zero or less means restartCountdown starts
     * nothing.
     */
    private var serverCountdownMillis: Long = 0
    private var expiresAt: Long = 0
    private val sharedViewModel: PersonalSmartCodeViewModel by activityViewModels()
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // The safe cast yields null when the key is absent or holds another type, which makes
            // initData request a code instead.
            hikVersionQrCodeVoInfo = getSerializable(HIK_VERSION_QR_CODE_KEY) as? HikVersionQrCodeVoInfo
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.rce_fragment_qr_code_access, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initData()
    }

    private fun initView(view: View) {
        Log.d(TAG, "门禁initView: ")
        ivQrCode = view.findViewById(R.id.ivAccessQrCode)
        llErrorQrImage = view.findViewById(R.id.ll_error_qr_image)
        llRefresh = view.findViewById(R.id.llRefresh)
        tvRefresh = view.findViewById(R.id.tvRefresh)
        tvWarn = view.findViewById(R.id.tv_warn)

        llRefresh.setOnClickListener {
            sharedViewModel.getHikQrCode()
        }
    }

    private fun initData() {
        // Bound to the view lifecycle, so emissions stop after onDestroyView. A value the LiveData
        // already holds is delivered once the view is started.
        sharedViewModel.accessHikQrCodeLiveData.observe(viewLifecycleOwner) { info ->
            hikVersionQrCodeVoInfo = info
            if (info != null) {
                llErrorQrImage.visibility = View.GONE
                generateQrCode(info.barCode, ivQrCode)
                tvWarn.text = info.bottomContent ?: ""
                // A missing duration becomes 0, so no hint text is set and no timer starts.
                val validTime = info.refreshDuration ?: 0L
                // 调用服务器返回倒计时启动方法
                startCountdownFromServer(validTime)
            } else {
                // Failure path: hide the code, show the error layout, drop the running countdown
                // and show the plain refresh label in place of the remaining time.
                ivQrCode.visibility = View.GONE
                llErrorQrImage.visibility = View.VISIBLE
                timer?.cancel()
                timer = null
                tvRefresh.text = getString(R.string.rce_qr_code_refresh)
            }
        }


        // The argument path draws the code at once, without waiting for the view model.
        hikVersionQrCodeVoInfo?.let { info ->
            val barCode = info.barCode
            generateQrCode(barCode, ivQrCode)
            tvWarn.text = info.bottomContent ?: ""
            val validTime = info.refreshDuration ?: 0L
            Log.d(TAG, "门禁定时器initData222: 开启定时")
            // 调用服务器返回倒计时启动方法
            startCountdownFromServer(validTime)
        } ?: run {
            ivQrCode.visibility = View.GONE
            llErrorQrImage.visibility = View.VISIBLE
            Log.d(TAG, "门禁定时器initData: 开启定时")
            // With no initial info, the error layout stays until the requested code arrives
            // through the observer above.
            sharedViewModel.getHikQrCode()
        }
    }

    // 初始化/重置服务器倒计时器
    private fun startCountdownFromServer(seconds: Long) {

        // The value is treated as milliseconds, so 30000 shows 30 in the hint.
        if (seconds > 0) { // 只有当秒数大于0时，才执行格式化和设置文本
            val formatString = getString(R.string.rce_qr_code_refresh_hint)
            tvRefresh.text = String.format(Locale.CHINA, formatString, seconds / 1000)
        }

        val serverCountdownMillis = seconds

        // Stored in the field because restartCountdown and onFinish read and reset it there.
        this.serverCountdownMillis = serverCountdownMillis

        // 立即重启倒计时器来应用新的时间
        restartCountdown()
    }

    private fun restartCountdown() {
        // Cancelling first keeps only one countdown alive when a new code arrives before the old
        // timer ends.
        timer?.cancel()
        if (serverCountdownMillis <= 0) return

        Log.d("AccessQRCodeFragment", "门禁【手动设置】剩余: ${serverCountdownMillis / 1000}s")

        // Ticks every 1000 ms. onTick truncates the seconds, so 29500 ms left shows 29.
        timer = object : CountDownTimer(serverCountdownMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                Log.d("AccessQRCodeFragment", "门禁【onTick】剩余: ${seconds}s")

                val formatString = getString(R.string.rce_qr_code_refresh_hint)
                tvRefresh.text = String.format(Locale.CHINA, formatString, seconds)
            }

            override fun onFinish() {
                Log.d("AccessQRCodeFragment", "门禁【onFinish】倒计时结束")
                // Cleared so that a restart before a new value arrives returns early, not
                // replaying the old duration.
                serverCountdownMillis = 0
                // The new code reaches initData's observer, which starts the next countdown, so
                // the refresh repeats for as long as codes keep arriving.
                sharedViewModel.getHikQrCode()
            }
        }.start()
    }

    /**
     * Stops every coroutine timer first. It restarts only while the fragment is added, visible and
     * has a view, and only for a positive refreshDuration.
     */
    private fun startTimers() {
        coroutineTimers.stopAllTimers()
        Log.d(TAG, "门禁定时器startTimers: isAdded && isVisible && view != null==${isAdded && isVisible && view != null}")
        Log.d(TAG, "门禁定时器startTimers: refreshDuration==${refreshDuration}")
        if (isAdded && isVisible && view != null) {
            if (refreshDuration > 0) {
                coroutineTimers.startTimer(QR_ACCESS_REFRESH_KEY, refreshDuration) {
                    Log.d("1213", "门禁定时器startTimers: 刷新门禁")
                    sharedViewModel.getHikQrCode()
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Stops both kinds of timer so no callback touches views or requests codes after the view is
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        coroutineTimers.clear()
        timer?.cancel()
        timer = null
    }

    /**
     * Checks the timer by its key so that a running refresh timer is not reset.
     */
    private fun startTimersIfNeeded() {
        if (!coroutineTimers.isTimerRunning(QR_ACCESS_REFRESH_KEY)) {
            Log.d("1213", "门禁定时器页面可见startTimers: 刷新门禁")
            startTimers()
        }
    }

    private fun stopTimersIfNeeded() {
        Log.d("1213", "门禁定时器页面不可见startTimers: 刷新门禁")
        coroutineTimers.stopTimer(QR_ACCESS_REFRESH_KEY)
    }

    /**
     * Null or empty content, or a failed bitmap, leaves only the error layout visible. The bitmap
     * is 210 dp wide, converted to pixels, and carries the main_logo drawable.
     */
    private fun generateQrCode(qrCodeContent: String?, qrCodeImageView: ImageView) {
        if (qrCodeContent.isNullOrEmpty()) {
            qrCodeImageView.visibility = View.GONE
            llErrorQrImage.visibility = View.VISIBLE
            return
        }
        val bitmap = QRCodeGenerator.generateQRCodeWithLogoResourceId(
            requireContext(), qrCodeContent, R.drawable.main_logo, ScreenUtil.dip2px(context, 210f), 0.2f
        )
        if (bitmap != null) {
            llErrorQrImage.visibility = View.GONE
            qrCodeImageView.visibility = View.VISIBLE
            qrCodeImageView.setImageBitmap(bitmap)
        } else {
            llErrorQrImage.visibility = View.VISIBLE
            qrCodeImageView.visibility = View.GONE
        }
    }

    companion object {
        const val HIK_VERSION_QR_CODE_KEY = "hikVersionQrCode"
        const val QR_ACCESS_REFRESH_KEY = "qr_access_refresh"
        const val TAG = "AccessQRCodeFragment"

        @JvmStatic
        fun getInstance(hikVersionQrCodeVoInfo: HikVersionQrCodeVoInfo?) = AccessQRCodeFragment().apply {
            arguments = Bundle().apply {
                putSerializable(HIK_VERSION_QR_CODE_KEY, hikVersionQrCodeVoInfo)
            }
        }
    }
}
