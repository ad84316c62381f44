/*
 * Shows a running parking session. A once-per-second coroutine loop advances a local
 * elapsed-seconds counter and redraws the timer. Every 30 seconds that counter is replaced by
 * server time minus parking start, which corrects drift. The loop starts when the screen view is
 * logged. cancelUpdates tears its scope down when the server reports a non-active session, when
 * the hidden tap gesture ends the session, or when the fragment is destroyed. The fee and spot
 * label are refreshed only on a server sync, using the activity-scoped view model.
 */
package app.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.api.ApiClient
import app.api.ApiRepository
import app.base.BaseContentFragment
import app.base.BaseActivity
import app.util2.UiUtils
import app.zen.databinding.ZenActiveParkingBinding
import com.android.volley.VolleyError
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import ro.talbetro.bsc.R
import ro.talbetro.bsc.ZenParkingActivity
import ro.talbetro.bsc.models.ZenSession
import ro.talbetro.bsc.models.ZenViewModel

class ZenActiveParkingFragment : BaseContentFragment() {
    private lateinit var binding: ZenActiveParkingBinding
    private lateinit var viewModel: ZenViewModel

    /**
     * Owns the update loop; cancelUpdates swaps in a new instance, so launches must read this
     * field rather than a cached copy.
     */
    private var scope: CoroutineScope = MainScope()

    private var gestureTapCount = 0
    private var gestureStepCount = 0
    private var updatesRunning = false
    /**
     * Starts at 0, so the first tick fetches from the server at once; every successful sync
     * overwrites it.
     */
    private var elapsedSeconds = 0

    companion object {
        @JvmStatic
        fun newInstance(sectionNumber: Int): ZenActiveParkingFragment {
            return ZenActiveParkingFragment().apply {
                arguments = Bundle().apply {
                    putInt("section_number", sectionNumber)
                }
            }
        }
    }

    // Called once per second; re-syncs with the server every 30 ticks
    private fun tick() {
        updateTimer()
        if (elapsedSeconds % 30 == 0) fetchCurrentSession()
        elapsedSeconds++
    }

    private fun fetchCurrentSession() {
        ApiRepository.getInstance().getObject(
            ApiClient.ParkingUrls.base + "users/getcurrentsession",
            { response: JSONObject? ->
                val session = Gson().fromJson(response.toString(), ZenSession::class.java)
                // Only status 2 with all technical checks passing keeps the screen alive; any
                // other response stops the loop and closes the activity.
                if (session.status == 2 && session.isAllTechOK) {
                    // For example, server time 1000 and start time 700 give 300, which the next
                    // tick displays before moving on to 301.
                    elapsedSeconds = (session.getServerTime() - session.getParkingStartTime()).toInt()
                    if (!isHidden && isAdded) {
                        binding.totalPayment.text = String.format("%.0f RON", UiUtils.calculateParkingFee(elapsedSeconds))
                        binding.parkingLocation.text = getString(R.string.zen_parked_on_lot, viewModel.selectedSpot.number)
                    }
                } else {
                    cancelUpdates()
                    activity?.finish()
                }
            }
        ) { error: VolleyError? -> UiUtils.showError(error) }
    }

    private fun startUpdates() {
        // A repeat call only forces a server sync, so a second loop is never started.
        if (updatesRunning) {
            fetchCurrentSession()
            return
        }
        updatesRunning = true
        scope.launch {
            while (true) {
                // While the fragment is hidden the loop keeps running but skips ticks, so
                // elapsedSeconds stays frozen until the next server sync corrects it.
                if (!isHidden && isAdded) tick()
                delay(1000)
            }
        }
    }

    private fun cancelUpdates() {
        scope.cancel()
        scope = MainScope() // recreate so we can launch a coroutine later
    }

    private fun updateTimer() {
        // For example, 3725 gives hours 1, minutes (3725-3600)/60 = 2 and seconds 5, shown as
        // "01:02:05"; 125 shows "02:05" with no hour part.
        val hours = elapsedSeconds / 3600
        val seconds = (elapsedSeconds % 60).toString().padStart(2, '0')
        val minutes = ((elapsedSeconds - hours * 3600)/ 60).toString().padStart(2, '0')
        if (!isHidden && isAdded) binding.timerParking.text = if (hours > 0) String.format("%s:%s:%s", hours.toString().padStart(2, '0'), minutes, seconds) else String.format("%s:%s", minutes, seconds)
    }

    private fun endSession() {
        // The progress indicator stays until either callback calls showContent; on failure the
        // update loop keeps running.
        showProgress()
        ApiRepository.getInstance().postSimple(
            ApiClient.ParkingUrls.finishParkingUrl + viewModel.selectedSpot.id,
            { response: JSONObject? ->
                showContent()
                cancelUpdates()
                activity?.finish()
            }
        ) { error: VolleyError? ->
            showContent()
            UiUtils.showError(error)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen that is gone stops asking.
        cancelUpdates()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ZenActiveParkingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This cast throws unless the fragment is hosted by ZenParkingActivity.
        val mainActivity = activity as ZenParkingActivity
        mainActivity.setTitle(R.string.zenParking)
        viewModel = ViewModelProvider(mainActivity).get(ZenViewModel::class.java)
        binding.callCenter.setOnClickListener { callPhone(UiUtils.supportPhone)}
        view.findViewById<View>(R.id.leaveHowTo)!!.setOnClickListener { mainActivity.navigateTo(BaseActivity.Screen.ZEN_LEAVE, true) }
        binding.rightHiddenButton.setOnClickListener { gestureTapCount++ }
        // Hidden gesture: enough taps on both hidden buttons within 3.5 s ends the session
        binding.leftHiddenButton.setOnClickListener {
            gestureStepCount++
            Handler(Looper.getMainLooper()).postDelayed({
                // Needs at least 3 left and 4 right taps. The earliest pending check also resets
                // both counts, so later checks see zero unless new taps arrive.
                if (gestureStepCount >= 3 && gestureTapCount >= 4) endSession()
                gestureTapCount = 0
                gestureStepCount = 0
            }, 3500)
        }
    }

    override fun logScreenView() {
        super.logScreenView()
        binding.parkingTitleActive.text = UiUtils.parkingName
        binding.parkingAddressActive.text = UiUtils.parkingAddress
        // Every logged screen view reaches here; after the first one, startUpdates only triggers a
        // sync.
        startUpdates()
    }
}
