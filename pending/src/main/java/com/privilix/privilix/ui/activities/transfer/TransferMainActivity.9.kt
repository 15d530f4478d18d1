package com.privilix.privilix.ui.activities.transfer

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.AsyncTask
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.MapViews
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity

class TransferMainActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, OnMapReadyCallback, ClusterManager.OnClusterClickListener<AtmItemMap>,
    ClusterManager.OnClusterInfoWindowClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemInfoWindowClickListener<AtmItemMap>, GoogleMap.OnMarkerClickListener,
    OnDataManagerListener {

    companion object

    // Resolves the departure and arrival places in the background, then places their markers on the map.
    @SuppressLint("StaticFieldLeak")
    inner class MyTaskOnClickMap : AsyncTask<Void, Void, ArrayList<Pair<String, String>>>() {

        override fun doInBackground(vararg params: Void?): ArrayList<Pair<String, String>> {
            // Filled in a fixed order, departure before arrival; onPostExecute picks entries by
            // position and relies on this.
            val listAddress = ArrayList<Pair<String, String>>()

            this@TransferMainActivity.latLngDepart =
                this@TransferMainActivity.getLocationFromAddress(
                    this@TransferMainActivity.placeFromName,
                    this@TransferMainActivity.placeFromAddress
                )

            this@TransferMainActivity.latLngArrive = this@TransferMainActivity.getLocationFromAddress(
                this@TransferMainActivity.placeToName,
                this@TransferMainActivity.placeToAddress
            )

            // The same latLng and map checks guard the markers in onPostExecute, so each entry
            // added here has a marker that reads it.
            if (this@TransferMainActivity.latLngDepart != null && this@TransferMainActivity.map != null) {
                this@TransferMainActivity.latLngDepart.let {
                    listAddress.add(
                        this@TransferMainActivity.getCompleteAddressString(
                            it!!.latitude,
                            it!!.longitude
                        )
                    )
                }
            }

            if (this@TransferMainActivity.latLngArrive != null && this@TransferMainActivity.map != null) {
                this@TransferMainActivity.latLngArrive.let {
                    listAddress.add(
                        this@TransferMainActivity.getCompleteAddressString(
                            it!!.latitude,
                            it!!.longitude
                        )
                    )
                }
            }

            // A route needs both ends, so nothing is drawn when either place failed to resolve.
            if (this@TransferMainActivity.latLngDepart != null && this@TransferMainActivity.latLngArrive != null) {
                this@TransferMainActivity.setRoute()
            }

            return listAddress
        }

        /**
         * result holds the depart entry first and the arrive entry second, each present only if
         * that point resolved and map was set, so indexes below follow that order.
         */
        override fun onPostExecute(result: ArrayList<Pair<String, String>>) {
            super.onPostExecute(result)

            if (this@TransferMainActivity.latLngDepart != null && this@TransferMainActivity.map != null) {
                val address = result[0]
                val marker = MarkerOptions()
                // The "from:" and "to:" prefixes tell the two snippets apart on the map.
                marker.snippet("from:" + address.second)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.a_point))
                    .position(this@TransferMainActivity.latLngDepart!!)
                    .title(address.first)
                    .draggable(true)
                this@TransferMainActivity.map!!.addMarker(marker)
                // The given address wins; the resolved address is the fallback. If both are empty
                // the view keeps its earlier visibility and text.
                if (this@TransferMainActivity.placeFromAddress.length > 0) {
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressDepart)!!.visibility = View.VISIBLE
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressDepart)!!.text = this@TransferMainActivity.placeFromAddress
                } else if (address.second.length > 0) {
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressDepart)!!.visibility = View.VISIBLE
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressDepart)!!.text = address.second
                }

                // Zoom onto this point only when it is the sole marker; with both points present
                // the camera is left alone.
                if (this@TransferMainActivity.latLngArrive == null) {
                    this@TransferMainActivity.map!!.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            this@TransferMainActivity.latLngDepart,
                            10f
                        )
                    )
                }
            }

            if (this@TransferMainActivity.latLngArrive != null && this@TransferMainActivity.map != null) {
                // With a departure present the arrival entry is second; otherwise it is the only
                // entry, at index 0.
                var addr = if (this@TransferMainActivity.latLngDepart != null) {
                    result[1]
                } else {
                    result[0]
                }
                val address = addr
                val marker = MarkerOptions()
                marker.snippet("to:" + address.second)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.b_point))
                    .position(this@TransferMainActivity.latLngArrive!!)
                    .title(address.first)
                    .draggable(true)
                this@TransferMainActivity.map!!.addMarker(marker)
                if (this@TransferMainActivity.placeToAddress.length > 0) {
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.visibility = View.VISIBLE
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.text = this@TransferMainActivity.placeToAddress
                } else if (address.second.length > 0) {
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.visibility = View.VISIBLE
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.text = address.second
                }

                // Mirrors the departure case: only an arrival point gets this zoom.
                if (this@TransferMainActivity.latLngDepart == null) {
                    this@TransferMainActivity.map!!.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            this@TransferMainActivity.latLngArrive,
                            10f
                        )
                    )
                }
            }

            // Additional info is shown only when showMap is true, and only after both markers are
            // placed.
            if (this@TransferMainActivity.showMap) {
                this@TransferMainActivity.setAdditionalInfo()
            }
        }
    }

    private var placeFromName: String = ""
    private var placeFromAddress: String = ""
    private var placeToName: String = ""
    private var placeToAddress: String = ""
    private var latLngDepart: LatLng? = null
    private var latLngArrive: LatLng? = null
    private var map: GoogleMap? = null
    private var showMap = false
    private var mClusterManager: ClusterManager<AtmItemMap>? = null

    /**
     * map and mClusterManager are read when the renderer is built, so both must be set before it
     * is constructed.
     */
    private inner class KassaEventRender(
    ) : DefaultClusterRenderer<AtmItemMap>(
        this@TransferMainActivity.applicationContext,
        this@TransferMainActivity.map,
        this@TransferMainActivity.mClusterManager
    ) {

        private val mIconGenerator = IconGenerator(this@TransferMainActivity.applicationContext)
        private val mClusterIconGenerator =
            IconGenerator(this@TransferMainActivity.applicationContext)
        private val mImageView: ImageView
        private val mDimension: Int

        init {
            val mapClusterItem = MapViews.getMapClusterItem(this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.context)

            // Minimum size of 80 by 75 dp, converted to pixels for this screen.
            mapClusterItem.minimumHeight = ConverterHelper.getPxFromDp(this@TransferMainActivity, 75)
            mapClusterItem.minimumWidth = ConverterHelper.getPxFromDp(this@TransferMainActivity, 80)

            mClusterIconGenerator.setContentView(mapClusterItem)
            // No bubble background, so only the item view is drawn in the icon.
            mClusterIconGenerator.setBackground(null)

            mImageView = ImageView(this@TransferMainActivity.applicationContext)
            mDimension =
                this@TransferMainActivity.resources.getDimension(R.dimen.custom_profile_image)
                    .toInt()
            // mDimension is used for both sides, so the image slot is square.
            mImageView.layoutParams = ViewGroup.LayoutParams(mDimension, mDimension)
            val padding =
                this@TransferMainActivity.resources.getDimension(R.dimen.custom_profile_padding)
                    .toInt()
            mImageView.setPadding(padding, padding, padding, padding)
            // One ImageView is shared by every item; makeIcon draws its current state into a new
            // bitmap, so the image must be set before each call.
            mIconGenerator.setContentView(mImageView)
            mIconGenerator.setBackground(null)
        }

        @SuppressLint("WrongViewCast")
        override fun onBeforeClusterItemRendered(
            person: AtmItemMap,
            markerOptions: MarkerOptions
        ) {

            try {

                // Every item gets the same bank image; only the title differs, taken from the
                // item's name.
                mImageView.setImageResource(R.drawable.bank)

                markerOptions

                    .icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon()))
                    .title(person.name)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onBeforeClusterRendered(
            cluster: Cluster<AtmItemMap>,
            markerOptions: MarkerOptions
        ) {
            try {

                // The cluster icon shows how many items it holds, such as "7".
                markerOptions.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        mClusterIconGenerator.makeIcon(
                            cluster.size.toString()
                        )
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        /**
         * Five or more items are drawn as one cluster; four or fewer are drawn as separate
         * markers.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<AtmItemMap>?): Boolean {
            return cluster!!.size > 4
        }

    }

}
