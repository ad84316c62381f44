/*
 * Shows one parking lot fetched from the server, lets the user pick a spot, and sends either an
 * access (maneuver) request or a reservation request for the picked spot. Each screen view goes
 * through logScreenView, which loads the lot unless spotsDrawn is set. onParkingLotLoaded parses
 * the JSON with Gson, copies pricing into UiUtils fields and the "zen" preferences, then builds
 * the styled rate texts and a grid of spot buttons. The selected spot lives in a ZenViewModel
 * scoped to the activity, so it survives the grid being redrawn. The request handlers restore
 * content, re-enable the opposite button, navigate on success and turn 405 and 409 statuses into
 * specific messages.
 */
package app.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.api.ApiClient
import app.api.ApiRepository
import app.base.BaseContentFragment
import app.base.BaseActivity
import app.common.BytesUtil
import app.util2.UiUtils
import app.zen.databinding.ZenParkingBinding
import com.android.volley.VolleyError
import com.google.gson.Gson
import org.json.JSONObject
import ro.talbetro.bsc.R
import ro.talbetro.bsc.ZenParkingActivity
import ro.talbetro.bsc.ZenParkingHistoryActivity
import ro.talbetro.bsc.models.ZenParkingLot
import ro.talbetro.bsc.models.ZenSpot
import ro.talbetro.bsc.models.ZenViewModel
import java.util.concurrent.TimeUnit

class ZenParkingFragment : BaseContentFragment(), View.OnClickListener {
    /**
     * Inflated in onCreateView. Every handler below reads it, so none of them may run before the
     * view exists.
     */
    private lateinit var binding: ZenParkingBinding
    /**
     * Obtained in onViewCreated from the activity's ViewModelProvider, so selectedSpot outlives
     * this fragment's view. Its id is appended to both request URLs.
     */
    private lateinit var viewModel: ZenViewModel

    /**
     * Set only inside the spot loop. A lot with zero spots leaves it false, so each later screen
     * view fetches again.
     */
    private var spotsDrawn = false

    /**
     * Puts the number under "section_number" in the arguments. Nothing in this class reads that
     * key back.
     */
    companion object Factory {
        @JvmStatic
        fun create(
            sectionNumber: Int
        ): ZenParkingFragment = ZenParkingFragment().apply {
            arguments = Bundle().apply {
                putInt("section_number", sectionNumber)
            }
        }
    }

    /**
     * POSTs to accessSpotUrl with the selected id appended, so id 12 gives accessSpotUrl + "12".
     * The progress view stays up until one of the two callbacks calls showContent.
     */
    private fun requestManeuver() {
        showProgress()
        ApiRepository.getInstance()
            .postSimple(
                ApiClient.ParkingUrls.accessSpotUrl + viewModel.selectedSpot.id,
                { response -> this.onManeuverResponse(response) },
                { error -> this.onManeuverError(error) }
            )
    }

    private fun onManeuverResponse(response: JSONObject) {
        showContent()
        // The dialog disabled this button before the request. The access button is re-enabled by
        // its own 500 ms timer instead.
        binding.parkingReservationButton.isEnabled = true

        // activity is null after detaching. The cast requires the host to be ZenParkingActivity.
        if (activity != null) {
            // update status
            (activity as ZenParkingActivity).navigateTo(BaseActivity.Screen.ZEN_MANEVRE)
        }

        // Clearing spotsDrawn lets the next screen view reload the lot.
        spotsDrawn = false
    }

    private fun onManeuverError(error: VolleyError?) {
        showContent()
        binding.parkingReservationButton.isEnabled = true

        // A null error also leaves response null, which sends it to the generic branch.
        val response = error?.networkResponse

        // A 409 means the spot is busy. Any other status, or no network response at all, shows the
        // generic error. A screen already left has no context, so its message is dropped.
        if (response != null && response.statusCode == 409) {
            val msg: String? = context?.getString(R.string.zen_parking_lot_busy)
            UiUtils.showError(msg)
        } else {
            UiUtils.showError(error)
        }
    }

    /**
     * A GET of the lot. Success goes to onParkingLotLoaded and failure to onLotLoadError, and both
     * end the progress shown here.
     */
    private fun loadParkingLot() {
        showProgress()
        ApiRepository.getInstance().getObject(
            ApiClient.ParkingUrls.parkingLotsUrl,
            { response -> this.onParkingLotLoaded(response) },
            { error -> this.onLotLoadError(error) }
        )
    }

    private fun onParkingLotLoaded(response: JSONObject) {
        // The JSON is serialized back to text because Gson parses strings, not org.json objects.
        val parkingLot: ZenParkingLot = Gson().fromJson(response.toString(), ZenParkingLot::class.java)

        // These are shared fields on UiUtils, so each load overwrites what earlier loads stored
        // there.
        UiUtils.reservationPrice = parkingLot.reservationPrice
        UiUtils.reservationPaidDuration = parkingLot.reservationPaidDuration
        UiUtils.reservationFreeDuration = parkingLot.reservationFreeDuration
        // blockSize takes the charge unit and minutesPerHour takes the parking unit from the
        // server, not a fixed 60.
        UiUtils.blockSize = parkingLot.parkingPricePolicy.chargeTimeUnitInMinutes
        UiUtils.minutesPerHour = parkingLot.parkingPricePolicy.parkingTimeUnitInMinutes
        UiUtils.minimumFee = parkingLot.parkingPricePolicy.minimumCharge
        UiUtils.ratePerHour = parkingLot.parkingPricePolicy.price
        UiUtils.parkingAddress = parkingLot.address
        UiUtils.parkingName = parkingLot.name

        if (activity != null) {
            // save prefs
            val settings: SharedPreferences = requireActivity().getSharedPreferences("zen", Context.MODE_PRIVATE)

            // Each put opens and applies its own editor, and apply writes asynchronously. Doubles
            // go through putDouble as raw long bits, so a reader needs getLong plus
            // longBitsToDouble.
            settings.edit().putInt("ChargeTimeUnitInMinutes", parkingLot.parkingPricePolicy.chargeTimeUnitInMinutes).apply()
            settings.edit().putInt("ParkingTimeUnitInMinutes", parkingLot.parkingPricePolicy.parkingTimeUnitInMinutes).apply()
            settings.edit().putDouble("MinimumCharge", parkingLot.parkingPricePolicy.minimumCharge).apply()
            settings.edit().putInt("freeReservationMinutes", parkingLot.reservationFreeDuration).apply()
            settings.edit().putDouble("paidReservationPrice", parkingLot.reservationPrice).apply()
            settings.edit().putInt("paidReservationTime", parkingLot.reservationPaidDuration).apply()
            // "Price" takes parkingLot.parkingPrice, a different field from the policy price
            // copied into UiUtils.ratePerHour.
            settings.edit().putDouble("Price", parkingLot.parkingPrice).apply()
            settings.edit().putString("description", parkingLot.address).apply()
            settings.edit().putString("title", parkingLot.name).apply()

            settings.edit().apply()
        }

        // update UI
        if (!isRemoving && isAdded && context != null) {
            // the label before ':' is bold, the value after it is colored
            val rateText = getString(R.string.zen_parking_price, parkingLot.parkingPricePolicy.price,  parkingLot.parkingPricePolicy.parkingTimeUnitInMinutes)
            // For a text shaped like "Label: 5.0/60 min", rateLabel is "Label", rateValue is "
            // 5.0" and rateUnit is "/60 min". If the text has no '/', indexOf returns -1 and
            // substring throws.
            val rateLabel = rateText.substringBefore(":")
            val rateValue = rateText.substringAfter(":").substringBefore("/")
            val rateUnit = rateText.substring(rateText.indexOf("/"), rateText.length)

            val color: Int = ContextCompat.getColor(requireContext(), R.color.blue)

            val rateSpannable = SpannableStringBuilder(rateLabel)
            rateSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, rateLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            rateSpannable.append(rateValue)
            // The colon is dropped from the builder, so rateLabel.length + 1 skips the first
            // character of rateValue. With "Label" plus " 5.0", the span covers indices 6 to 9,
            // which is "5.0".
            rateSpannable.setSpan(ForegroundColorSpan(color), rateLabel.length + 1, rateSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            rateSpannable.append(rateUnit)

            binding.parkingRate.text = rateSpannable

            val reservationPrice: String = getString(R.string.zen_reservation_price, parkingLot.reservationFreeDuration, parkingLot.reservationPrice, parkingLot.reservationPaidDuration)
            val reservationLabel = reservationPrice.substringBefore(":")
            // For a text shaped like "Label: 15min-2.0/30 min", freeDuration is " 15",
            // afterFreeDuration is "min-2.0/30 min", freeUnit is "min" and paidPrice is "2.0".
            val freeDuration = reservationPrice.substringAfter(":").substringBefore("min")
            // reservationPrice must contain "min", or substring throws.
            val afterFreeDuration = reservationPrice.substring(reservationPrice.indexOf("min"), reservationPrice.length)
            val freeUnit = afterFreeDuration.substringBefore("-")
            val paidPrice = reservationPrice.substringAfter("-").substringBefore("/")

            val reservationSpannable = SpannableStringBuilder(reservationLabel)
            reservationSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, reservationLabel.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // colorize the freeDuration
            reservationSpannable.append(freeDuration)
            // As with the rate text, the +1 leaves the leading character of freeDuration
            // uncolored.
            reservationSpannable.setSpan(ForegroundColorSpan(color), reservationLabel.length + 1, reservationSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            reservationSpannable.append(freeUnit)
            // colorize the paidPrice
            reservationSpannable.append(paidPrice)
            reservationSpannable.setSpan(ForegroundColorSpan(color), reservationPrice.indexOf("-"), reservationPrice.indexOf("-") + paidPrice.length-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The tail is rebuilt from reservationPaidDuration rather than taken from the
            // formatted string.
            reservationSpannable.append("/ " + parkingLot.reservationPaidDuration + " min")

            binding.reservationRate.text = reservationSpannable
            // The button label carries the free reservation minutes.
            binding.parkingReservationButton.text = getString(R.string.zen_reserve_button, parkingLot.reservationFreeDuration)

            binding.parkingAddress.text = parkingLot.address
            binding.parkingTitle.text = parkingLot.name

            // The rows of an earlier answer go first. With no free spots, both actions are disabled
            // and the empty-state message and image are shown.
            binding.spotsContainer.removeAllViews()
            if (parkingLot.spots.isEmpty()) {
                binding.spotsTitle.text = getString(R.string.zen_no_free_lots_title)
                binding.parkingAccessButton.isEnabled = false
                binding.parkingReservationButton.isEnabled = false
                binding.spotsMessage.visibility = View.VISIBLE
                binding.spotsImage.visibility = View.VISIBLE
            } else {
                binding.spotsTitle.text = getString(R.string.zen_reserve_select_lot)
                binding.parkingAccessButton.isEnabled = true
                binding.parkingReservationButton.isEnabled = true
                binding.spotsMessage.visibility = View.GONE
                binding.spotsImage.visibility = View.GONE

                // getDimension already returns pixels, so the text size is set in COMPLEX_UNIT_PX.
                // ten is rounded by getDimensionPixelSize, while eight is truncated by toInt.
                val sixteen: Float = resources.getDimension(R.dimen.sixteen)
                val ten: Int = resources.getDimensionPixelSize(R.dimen.ten)
                val eight: Int = resources.getDimension(R.dimen.eight).toInt()
                val bkgColor: Int = ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark)
                val txtColor: Int = ContextCompat.getColor(requireContext(), android.R.color.white)

                // A single params object is shared by every spot. Width 0 with weight 1 splits a
                // row equally, so a short last row gets wider cells.
                val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F)

                layoutParams.setMargins(eight, eight, eight, eight)

                var horizontalLayout: LinearLayout? = null

                // spots are laid out in rows of five
                var i = 0
                for (spot in parkingLot.spots) {
                    // A new row starts at spots 0, 5, 10 and so on. For example, 12 spots give
                    // rows of 5, 5 and 2.
                    if (i % 5 == 0) {
                        horizontalLayout = LinearLayout(context)
                        binding.spotsContainer.addView(horizontalLayout)
                        horizontalLayout.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        horizontalLayout.orientation = LinearLayout.HORIZONTAL
                        horizontalLayout.gravity = Gravity.CENTER
                    }

                    val spotButton = TextView(context)
                    spotButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sixteen)
                    spotButton.isAllCaps = false
                    spotButton.gravity = Gravity.CENTER
                    spotButton.text = spot.number.toString()
                    spotButton.setPadding(0, ten, 0, ten)
                    spotButton.setBackgroundColor(bkgColor)
                    spotButton.setTextColor(txtColor)
                    spotButton.layoutParams = layoutParams
                    // findViewWithTag later finds buttons by this id. onSpotSelected casts the tag
                    // back to Int.
                    spotButton.tag = spot.id
                    spotButton.setOnClickListener { view -> onSpotSelected(spotButton, spot, view) }

                    // i starts at 0, so the first pass has already created a row before this
                    // check.
                    if (horizontalLayout != null) {
                        horizontalLayout.addView(spotButton)
                    }
                    ++i
                    // Any drawn spot sets spotsDrawn, so logScreenView skips loadParkingLot while
                    // it stays true.
                    spotsDrawn = true
                }

                // An id above 0 means a spot was chosen earlier. Clicking its button restores the
                // highlight after the redraw. If that spot is gone, btn is null, nothing is
                // highlighted and the view model keeps the old spot.
                if (viewModel.selectedSpot.id > 0) {
                    val btn = binding.spotsContainer.findViewWithTag<TextView>(viewModel.selectedSpot.id)
                    btn?.callOnClick()
                } else {
                    val btn = binding.spotsContainer.findViewWithTag<TextView>(parkingLot.spots[0].id)
                    btn?.callOnClick()

                    viewModel.selectedSpot = parkingLot.spots[0]
                }
            }

            // These replace the listeners set in onCreateView. After any successful load, the
            // reservation button reserves instead of navigating.
            binding.parkingAccessButton.setOnClickListener { v -> onValidateClick(v) }
            binding.parkingReservationButton.setOnClickListener { view -> onReserveClick(view) }
        }

        // Runs even when the UI block was skipped, ending the progress started by loadParkingLot.
        showContent()
    }

    /**
     * Resets the previously selected button, found through the view model's id, unless it is the
     * one clicked. It then inverts the clicked button's colors and stores its spot. Clicking the
     * current spot again leaves it highlighted.
     */
    private fun onSpotSelected(spotButton: TextView, spot: ZenSpot, view: View) {
        val spotId = spotButton.tag as Int

        val btn = binding.spotsContainer.findViewWithTag<TextView>(viewModel.selectedSpot.id)

        if (btn != null) {
            if (viewModel.selectedSpot.id != spotId) {
                btn.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark))
                btn.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
            }
        }

        // The access button label names the chosen spot's number.
        binding.parkingAccessButton.text = getString(R.string.zen_access_lot_button, spot.number)

        spotButton.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.white))
        spotButton.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark))

        viewModel.selectedSpot = spot
    }

    /**
     * The maneuver request only starts after the dialog's confirm button is pressed.
     */
    private fun onValidateClick(view: View) {
        showValidationDialog(view)
    }

    /**
     * This button comes back after 500 ms, so a second tap within that window is ignored. The
     * access button stays disabled until the reservation answers.
     */
    private fun onReserveClick(view: View){
        view.isEnabled = false

        binding.parkingAccessButton.isEnabled = false

        view.postDelayed({ reenableButton(view) }, 500)

        requestReservation()
    }

    private fun reenableButton(view: View) {
        view.isEnabled = true
    }

    /**
     * spotsDrawn is left unchanged, so if nothing was drawn the next screen view tries again.
     */
    private fun onLotLoadError(error: VolleyError) {
        showContent()

        UiUtils.showError(error)
    }

    /**
     * Leaving for the map clears spotsDrawn, so coming back reloads the lot.
     */
    private fun onParkClick(activity: ZenParkingActivity, view: View) {
        activity.navigateTo(BaseActivity.Screen.ZEN_HARTA_PARCARE, true)
        spotsDrawn = false
    }

    /**
     * Unlike the other navigation handlers, this one leaves spotsDrawn set, so returning from
     * history shows the existing grid without a reload.
     */
    private fun onHistoryClick(activity: ZenParkingActivity, view: View) {
        startActivity(Intent(activity, ZenParkingHistoryActivity::class.java))
    }

    private fun onHowToClick(activity: ZenParkingActivity, view: View) {
        activity.navigateTo(BaseActivity.Screen.ZEN_REZERVARE_HOW_TO, true)
        spotsDrawn = false
    }

    private fun onActiveReservationClick(activity: ZenParkingActivity, view: View) {
        activity.navigateTo(BaseActivity.Screen.ZEN_REZERVARE_ACTIVA, true)
        spotsDrawn = false
    }

    // stores a double as its raw long bits
    private fun SharedPreferences.Editor.putDouble(key: String, double: Double): SharedPreferences.Editor =
        putLong(key, java.lang.Double.doubleToRawLongBits(double))

    /**
     * Same flow as requestManeuver, but against reserveSpotUrl with the selected spot's id
     * appended.
     */
    private fun requestReservation() {
        showProgress()

        ApiRepository.getInstance()
            .postSimple(
                ApiClient.ParkingUrls.reserveSpotUrl + viewModel.selectedSpot.id,
                { response -> this.onReservationResponse(response) },
                { error -> this.onReservationError(error) }
            )
    }

    private fun onReservationResponse(response: JSONObject) {
        showContent()
        // Re-enables the access button that onReserveClick disabled.
        binding.parkingAccessButton.isEnabled = true

        if (activity != null) {
            // update status
            (activity as ZenParkingActivity).navigateTo(BaseActivity.Screen.ZEN_REZERVARE_ACTIVA)
        }

        spotsDrawn = false
    }

    /**
     * A 405 with a parsable body reports the block times, a 409 reports the busy spot, and
     * everything else shows the generic error.
     */
    private fun onReservationError(error: VolleyError?) {
        showContent()
        binding.parkingAccessButton.isEnabled = true

        val response = error?.networkResponse

        if (response != null && response.statusCode == 405) {

            // the body holds the block time and the remaining time in seconds, comma separated
            val timeoutsArray: List<String> = if (BytesUtil.isValid(response.data)) {
                // String(response.data) decodes the body with the platform default charset.
                listOf(*String(response.data).split(",").toTypedArray())
            } else {
                emptyList()
            }

            // Fewer than two parts falls back to the generic error. Parts after the second are
            // ignored.
            if (timeoutsArray.size > 1) {
                // A body of "7200,900" gives blockTime 2 hours and remainingTime 15 minutes. Both
                // conversions truncate, so 5400 seconds gives 1 hour. A non-numeric part makes
                // toLong throw NumberFormatException.
                val blockTime: Long = TimeUnit.SECONDS.toHours(timeoutsArray[0].toLong())
                val remainingTime: Long = TimeUnit.SECONDS.toMinutes(timeoutsArray[1].toLong())

                // show timeouts; a screen already left has no context, so its message is dropped
                val msg: String? = context?.getString(R.string.zen_parking_blocked, blockTime, remainingTime)
                UiUtils.showError(msg)
            } else {
                UiUtils.showError(error)
            }
        } else {
            if (response != null && response.statusCode == 409) {
                val msg: String? = context?.getString(R.string.zen_parking_lot_busy)
                UiUtils.showError(msg)
            } else {
                UiUtils.showError(error)
            }

        }
    }

    /**
     * Wires the navigation listeners. The cast means this fragment only runs inside
     * ZenParkingActivity. helpLayout and istoricParcare both open history. The reservation button
     * navigates to ZEN_REZERVARE_ACTIVA until a lot load replaces its listener.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = ZenParkingBinding.inflate(inflater, container, false)

        val activity = activity as ZenParkingActivity

        binding.parkingMapButton.setOnClickListener { view -> onParkClick(activity, view) }
        binding.helpLayout.setOnClickListener { view -> onHistoryClick(activity, view) }
        binding.istoricParcare.setOnClickListener { view -> onHistoryClick(activity, view) }
        binding.helpReservationButton.setOnClickListener { view -> onHowToClick(activity, view) }
        binding.parkingReservationButton.setOnClickListener { view -> onActiveReservationClick(activity, view) }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val zenActivity = activity as ZenParkingActivity

        zenActivity.setTitle(R.string.zenParking)

        // Scoping to the activity rather than the fragment keeps selectedSpot across view
        // recreation.
        viewModel = ViewModelProvider(zenActivity).get(ZenViewModel::class.java)
    }

    override fun logScreenView() {
        super.logScreenView()

        // The progress view is pointed at this layout before loadParkingLot calls showProgress.
        progressView = binding.contentProgress

        // Only loads when spotsDrawn is false. The maneuver, reservation and navigation handlers
        // reset it, so the next screen view fetches the lot again.
        if (!spotsDrawn){
            loadParkingLot()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            else -> {}
        }
    }

    /**
     * Only the confirm button sends the maneuver, while iv_close just dismisses. view is the
     * access button, which is disabled along with the reservation button while the request runs.
     */
    private fun showValidationDialog(view: View) {
        // custom dialog
        val validationDialog = Dialog(requireActivity())
        validationDialog.setContentView(R.layout.dialog_validation_zen)

        // set the custom dialog components - image and button
        val btnOrder = validationDialog.findViewById<Button>(R.id.btn)!!
        btnOrder.setOnClickListener { validationView ->
            validationDialog.dismiss()

            view.isEnabled = false

            binding.parkingReservationButton.isEnabled = false

            view.postDelayed({ reenableValidateButton(view) }, 500)

            requestManeuver()
        }

        val ivClose = validationDialog.findViewById<ImageView>(R.id.iv_close)!!
        ivClose.setOnClickListener { closeButtonView -> validationDialog.dismiss() }

        validationDialog.show()

        // Copies the window's current attributes and overrides only the width, so the dialog spans
        // the screen width.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(validationDialog.window?.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        validationDialog.window?.setAttributes(layoutParams)
    }

    /**
     * Same as reenableButton, called by the dialog's 500 ms timer for the access button.
     */
    private fun reenableValidateButton(view: View) {
        view.isEnabled = true
    }
}
