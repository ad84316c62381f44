/*
 * Shows the maneuver screen while a chosen spot is freed, then polls the current session to decide
 * where to go next. logScreenView waits three seconds, updates the labels and calls startUpdates,
 * whose loop ticks once a second through advanceTimer. Each tick redraws a two-minute countdown,
 * and every tenth tick fetches the session. The result either keeps this screen, opens the active
 * parking screen or returns to the main parking screen. Each navigation first cancels the
 * coroutine scope.
 */
package app.fragments

import android.graphics.drawable.AnimationDrawable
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
import app.zen.databinding.ZenParkingManeuversBinding
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.joda.time.LocalTime
import ro.talbetro.bsc.R
import ro.talbetro.bsc.ZenParkingActivity
import ro.talbetro.bsc.models.ZenSession
import ro.talbetro.bsc.models.ZenViewModel

class ZenParkingManeuversFragment : BaseContentFragment() {

    private var updatesStarted = false

    /**
     * Only the minute and second fields matter, because the timer prints mm:ss. Counting down from
     * 02:00 by elapsedSeconds means 45 elapsed seconds shows "- 01:15 -".
     */
    private var countdownStart = LocalTime.now().withMinuteOfHour(2).withSecondOfMinute(0)

    /**
     * Advances only on ticks where the fragment is resumed, so time spent paused is not counted.
     * It also picks the message fetchCurrentSession shows on exit.
     */
    private var elapsedSeconds = 0

    private lateinit var binding: ZenParkingManeuversBinding
    private var scope: CoroutineScope = MainScope()

    private var tapCount = 0
    private var pressCount = 0
    private lateinit var viewModel: ZenViewModel

    private fun navigateToScreen(screen: BaseActivity.Screen) {
        cancelUpdates()
        if (activity != null) {
            (activity as ZenParkingActivity).navigateTo(screen)
        }
    }

    private fun advanceTimer() {
        updateCountdown()
        // Ticks 0, 10, 20 and so on fetch the session, because the check runs before the
        // increment.
        if (elapsedSeconds % 10 == 0) {
            fetchCurrentSession()
        }
        elapsedSeconds++
    }

    private fun occupySpot() {
        showProgress()
        val url =
            ApiClient.ParkingUrls.occupySpotUrl + viewModel.selectedSpot.id
        // On success the session is fetched at once instead of waiting for the next tenth tick.
        ApiRepository.getInstance().postSimple(url,
            {
                showContent()
                fetchCurrentSession()
            },
            {
                showContent()
                UiUtils.showError(it)
            })
    }

    private fun onCallCenterClicked() {
        callPhone(UiUtils.supportPhone)
    }

    private fun onTapCounted() {
        tapCount++
    }

    private fun onPressCounted() {
        pressCount++
        // Hidden gesture: enough taps on both hidden buttons within the delay occupies the spot
        Handler(Looper.getMainLooper()).postDelayed({
            if (pressCount >= 3 && tapCount >= 4) occupySpot()
            tapCount = 0
            pressCount = 0
        }, 3500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen that is gone stops asking.
        cancelUpdates()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ZenParkingManeuversBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun fetchCurrentSession() {
        ApiRepository.getInstance().getObject(ApiClient.ParkingUrls.base + "users/getcurrentsession", {
            val session = Gson().fromJson(
                it.toString(),
                ZenSession::class.java
            )
            // The outer branch catches a zero status, failed technical checks or a parked car.
            // Only a nonzero status with checks passed and a parked car leads to active parking.
            // Every other case here shows an error and returns to the main parking screen.
            if (session.status == 0 || !session.isAllTechOK || session.isCarParked) {
                if (session.status != 0 && session.isAllTechOK && session.isCarParked)
                    navigateToScreen(BaseActivity.Screen.ZEN_PARCARE_ACTIVA)
                else {
                    // Past 120 seconds the exit is reported as a finished session, not a technical
                    // issue. A screen already left has no context, so its message is dropped.
                    if (elapsedSeconds > 120) {
                        UiUtils.showError(context?.getString(R.string.zen_parking_session_finished))
                    } else {
                        UiUtils.showError(context?.getString(R.string.zen_technical_issue))
                    }
                    navigateToScreen(BaseActivity.Screen.ZENPARKING)
                }
            } else if (!isDetached && isResumed) {
                binding.parkingLocation.text =
                    getString(R.string.zen_lot_unblocked, viewModel.selectedSpot.number)
                binding.parkingInfo.text = getString(R.string.zen_lot_blocked_time)
            }
        },
            {
                UiUtils.showError(it)
            })
    }

    private fun startUpdates() {
        // updatesStarted is never cleared, so later calls, including those after cancelUpdates, do
        // one fetch instead of starting a second loop.
        if (updatesStarted) {
            fetchCurrentSession()
            return
        }
        updatesStarted = true
        scope.launch {
            while (true) {
                // The loop keeps running while the fragment is paused but skips those ticks,
                // keeping its one-second pace.
                if (!isDetached && isResumed)
                    advanceTimer()
                delay(1000)
            }
        }
    }

    private fun cancelUpdates() {
        // A cancelled scope accepts no new launches, so a fresh MainScope replaces it for later
        // launches such as the one in logScreenView.
        scope.cancel()
        scope = MainScope()
    }

    private fun updateCountdown() {
        if (!isDetached && isResumed && elapsedSeconds <= 120)
            binding.maneuverTimer.text =
                countdownStart.minusSeconds(elapsedSeconds).toString("- mm:ss -")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(activity as ZenParkingActivity) {
            setTitle(R.string.zenParking)
            viewModel = ViewModelProvider(this).get(ZenViewModel::class.java)

            binding.callCenter.setOnClickListener {
                onCallCenterClicked()
            }
            binding.parkingLocation.text =
                this@ZenParkingManeuversFragment.getString(R.string.zen_lot_unblocking, viewModel.selectedSpot.number)
            binding.maneuverTimer.visibility = View.INVISIBLE
            binding.rightHiddenButton.setOnClickListener { onTapCounted() }
            binding.leftHiddenButton.setOnClickListener { onPressCounted() }
        }
    }

    override fun logScreenView() {
        super.logScreenView()
        // The animation starts only before polling begins, so coming back to the screen later does
        // not restart it.
        if (!updatesStarted)
            (binding.animation.drawable as AnimationDrawable).start()
        scope.launch {
            delay(3000)
            if (!isDetached && isResumed) {
                binding.parkingLocation.text =
                    getString(R.string.zen_lot_unblocked, viewModel.selectedSpot.number)
                binding.parkingInfo.text = getString(R.string.zen_lot_blocked_time)
                binding.maneuverTimer.visibility = View.VISIBLE
            }
            startUpdates()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(sectionNumber: Int) =
            ZenParkingManeuversFragment().apply {
                arguments = Bundle().apply {
                    putInt("section_number", sectionNumber)
                }
            }
    }
}
