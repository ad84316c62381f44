/*
 * Runs the screen for a reservation the user is holding: a countdown driven by a once-per-second
 * coroutine tick, repeated polling of the current session, an auto-prolong switch, and buttons to
 * cancel or to request access to the spot. logScreenView sets the texts, attaches the listeners
 * and calls startUpdates. Each tick redraws the visible timer as countdownStart minus tickCount,
 * and on multiples of 30 it fetches the session. That reply resyncs tickCount, may extend the
 * countdown once for a charged fee, and may close the activity. Replies to the access and cancel
 * posts either move the activity to the maneuver screen or finish it, and those paths cancel the
 * tick scope first.
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import app.api.ApiClient
import app.api.ApiRepository
import app.base.BaseContentFragment
import app.base.BaseActivity
import com.android.volley.VolleyError
import com.google.gson.Gson
import app.zen.databinding.ZenActiveReservationBinding
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.joda.time.LocalTime
import org.json.JSONObject
import ro.talbetro.bsc.R
import ro.talbetro.bsc.ZenParkingActivity
import ro.talbetro.bsc.models.ZenCurrentSession
import ro.talbetro.bsc.models.ZenSession
import ro.talbetro.bsc.models.ZenViewModel
import app.util2.UiUtils

class ZenActiveReservationFragment : BaseContentFragment() {

    companion object {
        @JvmStatic
        fun newInstance(sectionNumber: Int): ZenActiveReservationFragment {
            val fragment = ZenActiveReservationFragment()
            val args = Bundle()
            args.putInt("section_number", sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }

    /* Data fetching variables */
    private lateinit var viewModel: ZenViewModel
    /**
     * Guards the one-time extension of the countdown: the session is polled many times and may
     * report the fee as charged on every reply, but countdownStart moves forward only on the first
     * such reply.
     */
    private var chargeFeeApplied = false

    /* Time counting to display in the UI */
    private val freeCountdownStart = LocalTime.now()
            .withMinuteOfHour(UiUtils.reservationFreeDuration)
            .withSecondOfMinute(0)
    /**
     * The countdown origin is a time of day whose minutes and seconds are shown. For example, a
     * free duration of 10 gives HH:10:00, and after 75 ticks minusSeconds(75) formats as "08:45".
     */
    private var countdownStart = freeCountdownStart
    /**
     * Seconds elapsed since the reservation started; each tick adds one, and each session reply
     * overwrites it with the server's time difference.
     */
    private var tickCount = 0

    /* Automatic update scheduler */
    private var updatesRunning = false
    /**
     * Replaced rather than reused by stopUpdates, because coroutines launched in a cancelled scope
     * are cancelled immediately.
     */
    private var updateScope = MainScope()

    /* View binding */
    private lateinit var binding: ZenActiveReservationBinding

    /*
     * Request the maneuver state for the selected spot.
     */
    private fun requestManeuverStatus() {
        showProgress()
        val repository = ApiRepository.getInstance()
        // The spot id is appended to the path, so viewModel must already have been set in
        // onViewCreated before this runs.
        val accessSpotUrl = ApiClient.ParkingUrls.accessSpotUrl + viewModel.selectedSpot.getId()
        repository.postSimple(accessSpotUrl
                , { onManeuverStatus(it) }
                , { onManeuverStatusError(it) })
    }

    /*
     * Decide which should happen next, based on the response status.
     */
    private fun onManeuverStatus(response: JSONObject) {
        showContent()
        val gson = Gson()
        val sessionStatus = gson.fromJson(response.toString(), ZenCurrentSession::class.java)
        // Only status 2 leads to the maneuver screen; any other status leaves this screen in
        // place, and the ticks keep running.
        if (sessionStatus.currentSession.status == 2) {
            stopUpdates()
            // The reply can arrive after the fragment has left its activity, so the cast and
            // navigation happen only while an activity is attached.
            if (activity != null) {
                val targetActivity = activity as ZenParkingActivity
                targetActivity.navigateTo(BaseActivity.Screen.ZEN_MANEVRE)
            }
        }
    }

    private fun onManeuverStatusError(error: VolleyError) {
        showContent()
        UiUtils.showError(error)
    }

    /*
     * Request to leave whatever reservation the user is currently holding.
     */
    private fun requestLeaveStatus() {
        showProgress()
        val repository = ApiRepository.getInstance()
        val cancelReservationUrl = ApiClient.ParkingUrls.cancelReservationUrl + viewModel.selectedSpot.getId()
        repository.postSimple(cancelReservationUrl
                , { onLeaveStatus(it) }
                , { onLeaveStatusError(it) })
    }

    /*
     * Leave the screen once the server reports the session as ended.
     */
    private fun onLeaveStatus(response: JSONObject) {
        showContent()
        val gson = Gson()
        val sessionStatus = gson.fromJson(response.toString(), ZenCurrentSession::class.java)
        // Any status other than 0 keeps the reservation screen and its polling running.
        if (sessionStatus.currentSession.status == 0) {
            stopUpdates()
            if (activity != null) {
                activity!!.finish()
            }
        }
    }

    private fun onLeaveStatusError(error: VolleyError) {
        showContent()
        UiUtils.showError(error)
    }

    /*
     * Fetch the current session from the server.
     */
    private fun fetchCurrentSession() {
        val repository = ApiRepository.getInstance()
        // Unlike the button requests, this poll calls neither showProgress nor showContent.
        repository.getObject(ApiClient.ParkingUrls.base + "users/getcurrentsession"
                , { onCurrentSession(it) }
                , { onCurrentSessionError(it) })
    }

    private fun onCurrentSession(response: JSONObject) {
        val gson = Gson()
        val sessionStatus = gson.fromJson(response.toString(), ZenSession::class.java)

        /* Check if session is active and everything is OK */
        if (sessionStatus.status == 0 || !sessionStatus.isAllTechOK) {
            // Either a status of 0 or a tech flag that is not OK ends the screen, and the rest of
            // the reply is then ignored.
            stopUpdates()
            if (activity != null) {
                activity!!.finish()
            }
            return
        }

        /* A reservation fee was charged, so the timer is extended once */
        if (sessionStatus.isChargedReservationFee && !chargeFeeApplied) {
            // For example, a countdown at HH:10:00 with a paid duration of 20 becomes HH:30:00.
            // tickCount is not reset, so the paid time counts down from the same elapsed count.
            countdownStart = countdownStart
                    .plusMinutes(UiUtils.reservationPaidDuration)
                    .withSecondOfMinute(0)
            showReservationFee()
            chargeFeeApplied = true
        }

        /* In case user didn't switch the toggle, we check what was set previously
         * and apply it now */
        if (!isDetached
                && isResumed
                && binding.freeReservationLayout.visibility == View.VISIBLE) {
            // This only ever turns the switch on. Setting isChecked fires the change listener, so
            // it also posts the server's value back through onAutoProlongueToggled.
            if (!binding.extendSwitch.isChecked && sessionStatus.isAutoProlongue) {
                binding.extendSwitch.isChecked = true
            }
        }

        /* Update the counters with actual values */
        tickCount = (sessionStatus.serverTime - sessionStatus.reservationStartTime).toInt()
    }

    private fun onCurrentSessionError(error: VolleyError) {
        UiUtils.showError(error)
    }

    private fun onTick() {
        // Timers are drawn before the count advances; a fetch started here resyncs tickCount only
        // when its reply arrives on a later tick.
        updateTimers()

        /* One request every 30 seconds */
        if (tickCount % 30 == 0) {
            // A reply rewrites tickCount, so the next multiple of 30 depends on the server's
            // elapsed time; a count of 0 polls on the very first tick.
            fetchCurrentSession()
        }

        tickCount = tickCount + 1
    }

    /*
     * Update the active timer
     */
    private fun updateCountdownText(activeTimer: TextView) {
        // Once the text reads "00:00" it is no longer rewritten, which freezes the display and
        // lets updateTimers detect expiry by comparing the text.
        if (activeTimer.text != "00:00") {
            activeTimer.text = countdownStart.minusSeconds(tickCount).toString("mm:ss")
        }
    }

    /*
     * Launch a coroutine that ticks once per second while the fragment is shown.
     */
    private fun startUpdates() {
        if (updatesRunning) {
            // If a loop was already launched, a repeated call only fetches the session at once
            // instead of starting a second loop.
            fetchCurrentSession()
            return
        }

        updatesRunning = true
        // MainScope runs on the main dispatcher, so onTick can touch views. The loop ends only
        // when the scope is cancelled. While the fragment is not resumed it keeps waiting without
        // ticking, so tickCount does not advance then.
        updateScope.launch {
            while (true) {
                if (!isDetached && isResumed) {
                    onTick()
                }
                delay(1000)
            }
        }
        updatesRunning = true
    }

    /*
     * Terminate a running updateScope and prepare a new one to start the updates at later time.
     */
    private fun stopUpdates() {
        // Cancelling ends the loop at its next delay.
        updateScope.cancel()
        updateScope = MainScope()
    }

    private fun updateTimers() {
        // The binding's views are touched only while the fragment is attached and resumed.
        if (!isDetached && isResumed) {
            /* Update whichever timer is currently shown */
            if (binding.freeReservationLayout.visibility == View.VISIBLE) {
                updateCountdownText(binding.timerRezervare)
            } else {
                updateCountdownText(binding.paidTimeText)
            }

            /* Leave when the reservation timer ran out and auto prolongue is off */
            if (binding.timerRezervare.text == "00:00") {
                // Only the free timer's text is compared; with the switch on, reaching zero keeps
                // the screen and the polling running.
                if (!binding.extendSwitch.isChecked) {
                    stopUpdates()
                    if (activity != null) {
                        activity!!.finish()
                    }
                }
            }
        }
    }

    private fun setSwitchEnabled(autoProlongue: CompoundButton) {
        // A reply can return after the fragment stopped being resumed; the switch is then left
        // disabled.
        if (!isDetached && isResumed) {
            autoProlongue.isEnabled = true
        }
    }

    /*
     * Send user's desire for automatically extending the active reservation.
     */
    private fun onAutoProlongueToggled(autoProlongue: CompoundButton, checked: Boolean) {
        // The switch stays disabled until the save or error callback re-enables it, so a second
        // toggle cannot start a parallel request.
        autoProlongue.isEnabled = false
        val prolongingValue = JSONObject()
        prolongingValue.put("AutoProlongueValue", checked)
        val repository = ApiRepository.getInstance()
        repository.post(ApiClient.ParkingUrls.base + "users/setautoprolongue"
                , prolongingValue
                , { onAutoProlongueSaved(autoProlongue, it) }
                , { onAutoProlongueError(autoProlongue, it) })
    }

    /*
     * Re-enable the switch once the request finished.
     */
    private fun onAutoProlongueSaved(autoProlongue: CompoundButton, autoProlongueResponse: JSONObject?) {
        setSwitchEnabled(autoProlongue)
    }

    private fun onAutoProlongueError(autoProlongue: CompoundButton, error: VolleyError) {
        setSwitchEnabled(autoProlongue)
        UiUtils.showError(error)
    }

    /*
     * Cancel the reservation.
     */
    private fun onLeaveButtonClick(view: View) {
        requestLeaveStatus()
    }

    /*
     * Request access to the lot, keeping the button disabled for half a second.
     */
    private fun onManeuverButtonClick(view: View) {
        // The re-enable is scheduled regardless of the request's outcome, so the button works
        // again after 500 ms even if no reply has arrived.
        view.postDelayed({ reenableView(view) }, 500L)
        view.isEnabled = false
        requestManeuverStatus()
    }

    private fun reenableView(view: View) {
        view.isEnabled = true
    }

    /*
     * Show paid reservation, hide free reservation
     */
    private fun showReservationFee() {
        if (!isDetached && isResumed) {
            // Runs only while the paid layout is still hidden, so repeated calls do not reset
            // paidTimeText. From then on, ticks overwrite paidTimeText with countdownStart minus
            // tickCount.
            if (binding.paidReservationLayout.visibility == View.GONE) {
                // For example, a price of 5.0 shows as "5 RON"; %.0f rounds to whole units.
                binding.rateText.text = String.format("%.0f RON", UiUtils.reservationPrice)
                binding.paidTimeText.text = LocalTime.now()
                        .withMinuteOfHour(UiUtils.reservationPaidDuration)
                        .withSecondOfMinute(0)
                        .toString("mm:ss")
                binding.paidReservationLayout.visibility = View.VISIBLE
                binding.freeReservationLayout.visibility = View.GONE
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        /* Close the activity when the back button is pressed */
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (activity != null) {
                    activity!!.finish()
                }
            }
        }

        if (activity != null) {
            val dispatcher = activity!!.onBackPressedDispatcher
            if (dispatcher != null) {
                // The callback is registered with this fragment as lifecycle owner, so it is
                // active only while the fragment is started and is removed when the fragment is
                // destroyed. The back press finishes the activity without calling stopUpdates.
                dispatcher.addCallback(this, callback)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen that is gone stops asking.
        stopUpdates()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = ZenActiveReservationBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast fails for any other host activity. The ViewModel is scoped to that activity, so
        // selectedSpot is whatever that activity-scoped model holds.
        val parentActivity = activity as ZenParkingActivity
        parentActivity.setTitle(R.string.zenParking)
        viewModel = ViewModelProvider(parentActivity).get(ZenViewModel::class.java)
        // Shows the full free duration as mm:ss before the first tick replaces it.
        binding.freeTimeText.text = freeCountdownStart.toString("mm:ss")
    }

    override fun logScreenView() {
        super.logScreenView()
        binding.parkingTitle.text = UiUtils.parkingName
        binding.parkingAddress.text = UiUtils.parkingAddress
        binding.extendText.text = getString(R.string.zen_auto_prolongue, UiUtils.reservationPaidDuration, UiUtils.reservationPrice)
        binding.parkingLocation.text = getString(R.string.zen_active_reservation_await, viewModel.selectedSpot.getNumber())
        binding.accessParkingButton.text = getString(R.string.zen_access_lot_button, viewModel.selectedSpot.getNumber())

        binding.extendSwitch.setOnCheckedChangeListener { button: CompoundButton, checked: Boolean -> onAutoProlongueToggled(button, checked) }
        binding.cancelButton.setOnClickListener { view: View -> onLeaveButtonClick(view) }
        binding.accessParkingButton.setOnClickListener { view: View -> onManeuverButtonClick(view) }
        // Safe to reach more than once for this fragment's loop: later calls only trigger a
        // session fetch.
        startUpdates()
    }
}
