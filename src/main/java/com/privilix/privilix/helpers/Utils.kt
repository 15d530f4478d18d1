/*
 * Collects app-wide helpers in one singleton. It re-encodes image files as JPEG, shows a
 * build-info dialog and flattens flight ticket lists into outbound/return routes. It also builds
 * Glide request option presets and loads images while toggling related views, caches typefaces
 * from assets, checks connectivity and formats price-range labels in Russian. The members are
 * independent of one another except for the private helpers used by compressImageFile and
 * showAboutBuildDialog. The typeface cache is the only mutable state the object holds, and it is
 * guarded by synchronizing on the cache itself.
 */
package com.privilix.privilix.helpers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.IntRange
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.CircularProgressBar
import com.privilix.privilix.entities.awad.AviaRoute
import com.privilix.privilix.entities.awad.AviaRouteNew
import com.privilix.privilix.entities.awad.AviaTicket
import com.privilix.privilix.entities.awad.AviaTicketNew
import com.privilix.privilix.entities.awad.AviaTicketPart
import com.privilix.privilix.entities.awad.AviaTicketSended
import com.privilix.privilix.ui.dialogs.InfoMainDialog
import com.privilix.privilix.utils.StringFormat

import io.realm.RealmList

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.util.Hashtable
import java.util.Random

object Utils : IContract.ITypeFile {
    /**
     * Rounds half-up through BigDecimal built from the float's decimal string rather than its
     * binary value, so round(2.345f, 2) works on "2.345" and yields 2.35; a negative places rounds
     * to tens, hundreds and so on.
     */
    @JvmStatic
    fun round(value: Float, places: Int): Float {
        val bigDecimal = BigDecimal(value.toString())
            .setScale(places, BigDecimal.ROUND_HALF_UP)
        return bigDecimal.toFloat()
    }

    /**
     * Re-encodes the image as JPEG with the given quality and writes it next to the source
     * as "<name>_q<quality><ext>". Returns the source file if anything fails.
     */
    @JvmStatic
    fun compressImageFile(file: File, @IntRange(from = 0, to = 100) quality: Int): File {
        var ins: FileInputStream? = null
        var out: FileOutputStream? = null
        var bos: ByteArrayOutputStream? = null
        var bmp: Bitmap? = null
        // The output file is created only after decoding and compression succeed, so a failed
        // decode leaves no partial file behind.
        return try {
            ins = FileInputStream(file)
            bmp = BitmapFactory.decodeStream(ins)
            bos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            // Frees the bitmap's pixel memory as soon as the JPEG bytes are in memory, before the
            // file write; the finally block calls clearBitmap again for the paths that fail before
            // this line.
            clearBitmap(bmp)

            val srcFileName = file.name
            // A name without a dot gives -1 here, so substring throws, the catch runs and the
            // source file is returned unchanged; "photo.png" at quality 80 becomes "photo_q80.png"
            // even though the content is JPEG.
            val dotIdx = srcFileName.lastIndexOf(".")
            val name = srcFileName.substring(0, dotIdx)
            val ext = srcFileName.substring(dotIdx)
            val compressedFileName = name + "_q" + quality + ext
            val dist = File(file.parent, compressedFileName)
            out = FileOutputStream(dist)
            bos.writeTo(out)
            dist
        } catch (e: Exception) {
            e.printStackTrace()
            file
        } catch (error: OutOfMemoryError) {
            error.printStackTrace()
            file
        } finally {
            // Runs on success and failure alike; each close helper skips nulls, so streams never
            // opened on an early failure are ignored.
            closeInputStream(ins)
            closeOutputStream(out)
            closeOutputStream(bos)
            clearBitmap(bmp)
        }
    }

    /**
     * Maps a font file name under assets/fonts to its loaded Typeface; Hashtable rejects null keys
     * and values, so only successfully created typefaces are stored.
     */
    private val cache = Hashtable<String, Typeface>()

    /**
     * Close failures are only logged, so cleanup in a finally block never replaces the method's
     * result with an exception.
     */
    private fun closeInputStream(ins: InputStream?) {
        if (ins != null) {
            try {
                ins.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Flushes before closing so buffered bytes reach the file; for the ByteArrayOutputStream both
     * calls do nothing.
     */
    private fun closeOutputStream(out: OutputStream?) {
        if (out != null) {
            try {
                out.flush()
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun clearBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            bitmap.recycle()
        }
    }

    /**
     * Returns 0 when the package lookup fails. On Android P and later it reads longVersionCode and
     * keeps only its low 32 bits through toInt().
     */
    private fun getCodeVersion(context: Context): Int {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toInt()
                } else {
                    packageInfo.versionCode
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * Treats an empty versionName the same as a missing one and returns null for both, which
     * showAboutBuildDialog uses to suppress the dialog.
     */
    private fun getNameVersion(context: Context): String? {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                return if (packageInfo.versionName != null && packageInfo.versionName!!
                        .isNotEmpty()
                ) packageInfo.versionName else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Shows app version name, version code and server label in an InfoMainDialog; a null activity
     * does nothing.
     */
    @JvmStatic
    fun showAboutBuildDialog(context: Activity?) {
        if (context != null) {
            val codeVersion = getCodeVersion(context)
            val nameVersion = getNameVersion(context)
            // The label stays "staging" only when the host string contains "staging"; any other
            // host reports "production".
            var serverVersion = "staging"

            // The server type is derived from the chat host name
            val apiRepo = "https://chat.app.example"
            if (!apiRepo.contains("staging")) {
                serverVersion = "production"
            }

            // The dialog is skipped entirely when the version code is 0 or the version name is
            // missing, so a failed package lookup shows nothing.
            if (codeVersion > 0 && nameVersion != null) {
                val msg = context.resources.getString(R.string.app_version) + nameVersion + "\n" +
                        context.resources.getString(R.string.code_version) + codeVersion + "\n" +
                        context.resources.getString(R.string.server_version) + serverVersion
                val infoDialog = InfoMainDialog(context)
                infoDialog.setMessage(msg)
                infoDialog.setPositiveButton(
                    context.getString(R.string.ok),
                    object :
                        InfoMainDialog.OnActionsClickListener {
                        // The only button just closes the dialog; no other action is attached.
                        override fun onActionClick(dialog: InfoMainDialog) {
                            dialog.dismiss()
                        }
                    })
                infoDialog.show()
            }

        }
    }


    /**
     * Groups consecutive tickets by offer, merges segments with the same variant into one
     * ticket and pairs outbound ("1") with return ("2") directions into routes.
     */
    @JvmStatic
    fun getAviaRoutes(
        aviaTickets: ArrayList<AviaTicket>?,
        anywhere: Boolean
    ): List<AviaRoute> {
        // Three passes follow: split the tickets into runs of equal f, merge consecutive segments
        // of one variant inside each run, then pair direction "1" tickets with direction "2"
        // tickets.
        val aviaRoutes: MutableList<AviaRoute> = ArrayList<AviaRoute>()
        if (aviaTickets == null || aviaTickets.isEmpty()) return aviaRoutes
        val ticketList: MutableList<MutableList<AviaTicket>> =
            ArrayList()
        val ticketListRemoved: MutableList<MutableList<AviaTicket>> =
            ArrayList()
        val ticketListRec: MutableList<MutableList<AviaTicket>> =
            ArrayList()
        var newList: MutableList<AviaTicket> =
            ArrayList()
        val size = aviaTickets.size
        // Pass one starts a new group each time f differs from the previous ticket, so tickets
        // with f values A, A, B, A form three groups: [A, A], [B] and [A].
        if (size > 1) {
            var varint: String? = null
            for (aviaTicket in aviaTickets) {
                if (varint != null) {
                    val currentVarint = aviaTicket.f
                    if (varint != currentVarint) {
                        if (!newList.isEmpty()) {
                            ticketList.add(ArrayList(newList))
                            newList = ArrayList()
                        }
                    }
                }
                varint = aviaTicket.f
                newList.add(aviaTicket)
            }
            if (!newList.isEmpty()) {
                ticketList.add(ArrayList(newList))
            }
        } else {
            // A single ticket becomes a one-ticket route directly, without the direction check
            // applied below, so even a lone return ticket yields a route.
            aviaRoutes.add(AviaRoute(aviaTickets[0]))
            return aviaRoutes
        }


        // Pass two: for each group, newList collects merged tickets and ticketRec keeps every
        // original segment of the group.
        newList = ArrayList()
        for (i in ticketList.indices) {
            var ticketRem = ticketList[i][0]
            val ticketRec =
                ArrayList<AviaTicket>()
            var count = 0
            var varintId: String? = null
            // On the first segment varintId is still null, so the else branch always creates the
            // first merged ticket; tickets whose varintId is null never merge with their
            // neighbours.
            for (j in ticketList[i].indices) {
                val varintIdListRem = ticketList[i][j].varintId
                // Three consecutive segments with varintId V merge into one ticket whose departure
                // comes from the first segment and arrival from the third, with movementCount 2
                // when anywhere is set.
                if (varintId != null && varintId == varintIdListRem) {
                    // Next segment of the same variant: extend the arrival of the merged ticket
                    count++
                    ticketRem.arrival_airport = ticketList[i][j].arrival_airport
                    ticketRem.arrival_city = ticketList[i][j].arrival_city
                    ticketRem.arrival_date = ticketList[i][j].arrival_date
                    ticketRem.arrival_terminal = ticketList[i][j].arrival_terminal
                    ticketRem.arrival_city_code = ticketList[i][j].arrival_city_code
                    // movementCount is set only when anywhere is true; count restarts at 0 for
                    // each new variant.
                    if (anywhere) ticketRem.movementCount = count
                    ticketRec.add(ticketList[i][j])
                } else {
                    // The merged ticket is a fresh AviaTicket filled by setData, so the arrival
                    // overwrites above land on this new object rather than on the ticket assigned
                    // at the top of the loop.
                    ticketRem = AviaTicket()
                    ticketRem.setData(ticketList[i][j])
                    newList.add(ticketRem)
                    ticketRec.add(ticketList[i][j])
                    count = 0
                }
                varintId = ticketList[i][j].varintId
            }

            // ticketListRemoved and ticketListRec get one entry per group in the same order, so
            // index i refers to the same group in both lists in pass three.
            if (!newList.isEmpty()) {
                ticketListRemoved.add(ArrayList(newList))
                newList = ArrayList()
            }
            if (ticketRec.size > 0) {
                ticketListRec.add(ticketRec)
            }
        }

        // Pass three: only merged tickets with dirId "1" start a route; a "2" ticket appears only
        // as the return of some "1", and other directions are dropped.
        var aviaRoute: AviaRoute? = null
        for (i in ticketListRemoved.indices) {
            var aviaTicketRem: AviaTicket
            var aviaTicketRec: AviaTicket
            var returnTicket: AviaTicket?
            for (j in ticketListRemoved[i].indices) {
                aviaTicketRem = ticketListRemoved[i][j]
                if (aviaTicketRem != null && aviaTicketRem.dirId != null) {
                    val dirIdRem = aviaTicketRem.dirId
                    if (dirIdRem == "1") {
                        // Reset for each outbound so the one-way check after the return search
                        // reflects only this outbound.
                        aviaRoute = null
                        // This route object only supplies the outbound fields for matching the
                        // original segments below; it is never added to the result.
                        val halfAviaRoute = AviaRoute(aviaTicketRem)
                        val listSended =
                            RealmList<AviaTicketSended>()
                        for (k in ticketListRec[i].indices) {
                            aviaTicketRec = ticketListRec[i][k]
                            // An original segment is attached to the outbound when f, varintId and
                            // a dirId of "1" all match the merged outbound.
                            if (halfAviaRoute.from.f == aviaTicketRec.f && halfAviaRoute.from.dirId != null && halfAviaRoute.from.dirId == aviaTicketRec.dirId && aviaTicketRec.dirId == "1" && halfAviaRoute.from.varintId == aviaTicketRec.varintId) {
                                val aviaTicketSended =
                                    AviaTicketSended()
                                aviaTicketSended.setData(aviaTicketRec)
                                listSended.add(aviaTicketSended)
                            }
                        }
                        // The return search scans the group from its start, so each outbound pairs
                        // with the first "2" ticket in the group and several outbounds can share
                        // the same return.
                        var j2 = 0
                        while (j2 < ticketListRemoved[i].size) {
                            returnTicket = ticketListRemoved[i][j2]
                            if (returnTicket != null && returnTicket.dirId != null) {
                                val returnDirId = returnTicket.dirId
                                if (returnDirId == "2") {
                                    aviaRoute = AviaRoute(aviaTicketRem, returnTicket)
                                    for (k in ticketListRec[i].indices) {
                                        aviaTicketRec = ticketListRec[i][k]
                                        if (aviaRoute.to.f == aviaTicketRec.f && aviaRoute.to.dirId != null && aviaRoute.to.dirId == aviaTicketRec.dirId && aviaTicketRec.dirId == "2" && aviaRoute.to.varintId == aviaTicketRec.varintId) {
                                            val aviaTicketSended =
                                                AviaTicketSended()
                                            aviaTicketSended.setData(aviaTicketRec)
                                            listSended.add(aviaTicketSended)
                                        }
                                    }
                                    // listSended now holds the outbound's original segments
                                    // followed by the return's.
                                    aviaRoute = AviaRoute(aviaTicketRem, returnTicket, listSended)
                                    aviaRoutes.add(aviaRoute)
                                    // Stops at the first return found, so at most one round-trip
                                    // route is produced per outbound.
                                    break
                                }
                            }
                            j2++
                        }
                        // With no "2" ticket in the group aviaRoute is still null, and the
                        // outbound becomes a one-way route carrying only its own segments.
                        if (aviaRoute == null) {
                            aviaRoutes.add(AviaRoute(aviaTicketRem, listSended))
                        }
                    }
                }
            }
        }
        return aviaRoutes
    }

    /**
     * Builds one route per forward part, or one per forward and backward pair when backward parts
     * exist: two forward parts and three backward parts give six routes. Each route carries a
     * ticket with the parent's request_id, f_id and currency but only its own parts.
     */
    @JvmStatic
    fun getAviaRoutes(aviaTickets: ArrayList<AviaTicketNew>?): List<AviaRouteNew> {
        val aviaRoutes: MutableList<AviaRouteNew> = ArrayList<AviaRouteNew>()
        if (aviaTickets == null || aviaTickets.isEmpty()) return aviaRoutes

        for (aviaTicket: AviaTicketNew in aviaTickets) {
            for (forwardTicket in aviaTicket.forward) {
                val aviaRouteNew = AviaRouteNew()
                aviaRouteNew.setFrom(forwardTicket)

                // Holds just this forward part; it becomes the route's ticket only in the one-way
                // case.
                val sendedTicketNew = AviaTicketNew()
                sendedTicketNew.request_id = aviaTicket.request_id
                sendedTicketNew.f_id = aviaTicket.f_id
                sendedTicketNew.currency = aviaTicket.currency
                val forward = RealmList<AviaTicketPart>()
                forward.add(forwardTicket)
                sendedTicketNew.forward = forward

                // A null or empty backward list means the forward part is one-way.
                if (aviaTicket.backward != null && aviaTicket.backward.size > 0) {
                    for (backwardTicket in aviaTicket.backward) {
                        val backwardRoute = AviaRouteNew()
                        backwardRoute.setFrom(forwardTicket)
                        backwardRoute.setTo(backwardTicket)
                        aviaRoutes.add(backwardRoute)

                        val backwardSended = AviaTicketNew()
                        backwardSended.request_id = aviaTicket.request_id
                        backwardSended.f_id = aviaTicket.f_id
                        backwardSended.currency = aviaTicket.currency
                        // Every round-trip ticket built from the same forward part shares this
                        // single RealmList instance rather than getting its own copy.
                        backwardSended.forward = forward
                        val backward = RealmList<AviaTicketPart>()
                        backward.add(backwardTicket)
                        backwardSended.backward = backward
                        backwardRoute.setListSendedTicket(backwardSended)
                    }

                } else {
                    // The forward-only route is added to the result only when there are no
                    // backward parts; otherwise it is built but discarded.
                    aviaRoutes.add(aviaRouteNew)
                }
                // Runs in both branches, but in the round-trip case it attaches the ticket to a
                // route that was never added.
                aviaRouteNew.setListSendedTicket(sendedTicketNew)
            }
        }
        return aviaRoutes
    }

    /**
     * A null or empty code falls back to the currency that StringFormat.getStringAWADCurrency
     * derives from the context, then maps either code to its symbol.
     */
    @JvmStatic
    fun getCurrency(code: String?, context: Context?): String {
        if (code == null || code.isEmpty()) {
            return StringFormat.getCurrencySymbol(StringFormat.getStringAWADCurrency(context))
        } else {
            return StringFormat.getCurrencySymbol(code)
        }
    }

    /**
     * Caches original and transformed images on disk; the memory cache is skipped only when both
     * skipMemoryCache and offline are true, because offline is passed as the value.
     */
    @JvmStatic
    @SuppressLint("CheckResult")
    fun getGlideOptions(skipMemoryCache: Boolean, offline: Boolean): RequestOptions {
         val options = RequestOptions()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        // When skipMemoryCache is false, offline has no effect and Glide's default memory caching
        // stays on.
        if (skipMemoryCache) options.skipMemoryCache(offline)
        return options
    }

    /**
     * Same as getGlideOptions but decodes at half the target size to save memory.
     */
    @JvmStatic
    @SuppressLint("CheckResult")
    fun getGlideOptionsRest(skipMemoryCache: Boolean, offline: Boolean): RequestOptions {
        val options = RequestOptions()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        // sizeMultiplier 0.5 makes Glide load a 400 px wide target at about 200 px.
        options.sizeMultiplier(0.5f)
        if(skipMemoryCache) options.skipMemoryCache(offline)
        return options
    }

    /**
     * Center-crops to fill the view, with the same disk and memory cache rules as getGlideOptions.
     */
    @JvmStatic
    @SuppressLint("CheckResult")
    fun getGlideOptionsCenterCrop(skipMemoryCache: Boolean, offline: Boolean): RequestOptions {
        val options = RequestOptions()
        options.centerCrop()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        if (skipMemoryCache) options.skipMemoryCache(offline)
        return options
    }

    /**
     * Center-crop preset that also halves the loaded size.
     */
    @JvmStatic
    @SuppressLint("CheckResult")
    fun getGlideOptionsCenterCropKassa(skipMemoryCache: Boolean, offline: Boolean): RequestOptions {
        val options = RequestOptions()
        options.centerCrop()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        options.sizeMultiplier(0.5f)
        if (skipMemoryCache) options.skipMemoryCache(offline)
        return options
    }

    /**
     * Fits the whole image inside the view without cropping, with the same cache rules as
     * getGlideOptions.
     */
    @JvmStatic
    @SuppressLint("CheckResult")
    fun getGlideOptionsFitCenter(skipMemoryCache: Boolean, offline: Boolean): RequestOptions {
        val options = RequestOptions()
        options.fitCenter()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        if (skipMemoryCache) options.skipMemoryCache(offline)
        return options
    }
    /**
     * Fit-center preset with half-size loading and a fixed request size.
     */
    @JvmStatic
    @SuppressLint("CheckResult")
    fun getGlideOptionsFitCenterWeather(skipMemoryCache: Boolean, offline: Boolean): RequestOptions {
        val options = RequestOptions()
        options.fitCenter()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        options.sizeMultiplier(0.5f)
        // override fixes the requested size at 228 by 228 pixels regardless of the view's measured
        // size; sizeMultiplier is then applied to that size.
        options.override(228,228)
        if (skipMemoryCache) options.skipMemoryCache(offline)
        return options
    }


    /**
     * Loads the link with a crossfade and hides the ImageView when loading fails, showing it again
     * when a load succeeds; a null link goes to the failure path.
     */
    @JvmStatic
    fun loadImageWithGlide(ivImage: ImageView, link: String?, options: RequestOptions) {
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(ivImage.context).load(link)
        requestBuilder.apply(options)
        requestBuilder.transition(DrawableTransitionOptions().crossFade())
        requestBuilder.listener(object : com.bumptech.glide.request.RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                ivImage.visibility = View.GONE
                // Returning false in both callbacks lets Glide go on to its normal handling, such
                // as setting the error drawable or the loaded image on the view.
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                ivImage.visibility = View.VISIBLE
                return false
            }
        })
        requestBuilder.into(ivImage)
    }

    /**
     * The caller's listener replaces any listener; passing null leaves the load without callbacks.
     */
    @JvmStatic
    fun loadImageWithGlide(ivImage: ImageView, link: String?, options: RequestOptions, listener: com.bumptech.glide.request.RequestListener<Drawable>?) {
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(ivImage.context).load(link)
        requestBuilder.apply(options)
        requestBuilder.transition(DrawableTransitionOptions().crossFade())
        requestBuilder.listener(listener)
        requestBuilder.into(ivImage)
    }

    /**
     * On failure the placeholder resource is set as the view's background, and on success the
     * background is cleared so it does not show around the image; the progress view is hidden in
     * both cases.
     */
    @JvmStatic
    fun loadImageWithGlide(
        ivImage: ImageView,
        link: String?,
        progressBar: CircularProgressBar,
        options: RequestOptions,
        placeholder: Int
    ) {
        var requestBuilder: RequestBuilder<Drawable> =
            Glide.with(ivImage.context).load(link)
        requestBuilder=requestBuilder.apply(options)
        requestBuilder.transition(DrawableTransitionOptions().crossFade())
        requestBuilder.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                // Sets the placeholder as the background, not the image drawable, so it sits
                // behind whatever error drawable the options may define.
                ivImage.setBackgroundResource(placeholder)
                progressBar.visibility = View.GONE
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // Clears any placeholder background left by an earlier failed load of the same
                // view.
                ivImage.background=null
                progressBar.visibility = View.GONE
                return false
            }
        })
        requestBuilder.into(ivImage)
    }

    /**
     * Same placeholder handling as the progress-bar overloads, for screens without a progress
     * indicator.
     */
    @JvmStatic
    fun loadImageWithGlide(
        ivImage: ImageView,
        link: String?,
        options: RequestOptions,
        placeholder: Int
    ) {
        var requestBuilder: RequestBuilder<Drawable> =
            Glide.with(ivImage.context).load(link)
        requestBuilder=requestBuilder.apply(options)
        requestBuilder.transition(DrawableTransitionOptions().crossFade())
        requestBuilder.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                ivImage.setBackgroundResource(placeholder)
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                ivImage.background=null
                return false
            }
        })
        requestBuilder.into(ivImage)
    }


    /**
     * Identical to the CircularProgressBar overload but takes a platform ProgressBar.
     */
    @JvmStatic
    fun loadImageWithGlide(
        ivImage: ImageView,
        link: String?,
        progressBar: ProgressBar,
        options: RequestOptions,
        placeholder: Int
    ) {
        var requestBuilder: RequestBuilder<Drawable> =
            Glide.with(ivImage.context).load(link)
        requestBuilder=requestBuilder.apply(options)
        requestBuilder.transition(DrawableTransitionOptions().crossFade())
        requestBuilder.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                ivImage.setBackgroundResource(placeholder)
                progressBar.visibility = View.GONE
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                ivImage.background=null
                progressBar.visibility = View.GONE
                return false
            }
        })
        requestBuilder.into(ivImage)
    }

    /**
     * The text view acts as a fallback label: it is hidden once the icon loads and stays visible
     * when loading fails; no crossfade is applied.
     */
    @JvmStatic
    fun loadTicketIconWithGlide(ivImage: ImageView, textView: TextView, link: String?, options: RequestOptions) {
        var requestBuilder: RequestBuilder<Drawable> = Glide.with(ivImage.context).load(link)
        requestBuilder=requestBuilder.apply(options)
        requestBuilder.listener(object : com.bumptech.glide.request.RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                // Failure leaves both views as they are so the text remains visible.
                return false
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                textView.visibility = View.GONE
                return false
            }
        })
        requestBuilder.into(ivImage)
    }

    /**
     * The four loadImageWithListener overloads differ only in the model type (file, string link,
     * Uri, bytes) and apply no transition; all callbacks are left to the caller.
     */
    @JvmStatic
    fun loadImageWithListener(imageView: ImageView, file: File?, options: RequestOptions, listener: com.bumptech.glide.request.RequestListener<Drawable>?) {
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(imageView.context).load(file)
        requestBuilder.apply(options)
        requestBuilder.listener(listener)
        requestBuilder.into(imageView)
    }

    /**
     * A string model is resolved by Glide as a URL, file path or resource string.
     */
    @JvmStatic
    fun loadImageWithListener(imageView: ImageView, link: String?, options: RequestOptions, listener: com.bumptech.glide.request.RequestListener<Drawable>?) {
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(imageView.context).load(link)
        requestBuilder.apply(options)
        requestBuilder.listener(listener)
        requestBuilder.into(imageView)
    }

    /**
     * Uri model, for content or file URIs.
     */
    @JvmStatic
    fun loadImageWithListener(imageView: ImageView, uri: Uri?, options: RequestOptions, listener: com.bumptech.glide.request.RequestListener<Drawable>?) {
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(imageView.context).load(uri)
        requestBuilder.apply(options)
        requestBuilder.listener(listener)
        requestBuilder.into(imageView)
    }

    /**
     * Raw encoded image bytes; Glide decodes them the same way as a file.
     */
    @JvmStatic
    fun loadImageWithListener(imageView: ImageView, bytes: ByteArray?, options: RequestOptions, listener: com.bumptech.glide.request.RequestListener<Drawable>?) {
        val requestBuilder: RequestBuilder<Drawable> = Glide.with(imageView.context).load(bytes)
        requestBuilder.apply(options)
        requestBuilder.listener(listener)
        requestBuilder.into(imageView)
    }

    // Typefaces are loaded from assets/fonts once and cached by name
    @JvmStatic
    fun getTypeface(c: Context, name: String): Typeface? {
        // Locking on the cache makes the check and insert atomic, so two threads asking for the
        // same name create the typeface only once.
        synchronized(cache) {
            if (!cache.containsKey(name)) {
                val t: Typeface?
                val path = "fonts/" + name
                try {
                    t = Typeface.createFromAsset(c.assets, path)
                    cache[name] = t
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
            return cache[name]
        }
    }

    /**
     * Picks one of ten drawables at random on each read; each read builds a fresh list, so
     * consecutive reads can return the same drawable.
     */
    @JvmStatic
    val uniqueIcon: Int
        get() {
            val resIds = mutableListOf<Int>()
            resIds.add(R.drawable.bgevent_1)
            resIds.add(R.drawable.bgevent_2)
            resIds.add(R.drawable.bg_3)
            resIds.add(R.drawable.bg_4)
            resIds.add(R.drawable.bg_5)
            resIds.add(R.drawable.bg_6)
            resIds.add(R.drawable.bg_7)
            resIds.add(R.drawable.bg_8)
            resIds.add(R.drawable.bg_9)
            resIds.add(R.drawable.bg_10)

            var result = R.drawable.bgevent_1

            try {
                // Seeding with the current time means two reads within the same millisecond pick
                // the same drawable.
                val random = Random(System.currentTimeMillis())
                val position = random.nextInt(resIds.size)
                result = resIds[position]
                resIds.removeAt(position)
            } catch (e: Exception) {
                result = R.drawable.bgevent_1
            }
            return result
        }

    /**
     * Returns the fragment already registered under tag, or def when the manager is null or has no
     * such fragment.
     */
    @JvmStatic
    fun findFragment(fragmentManager: FragmentManager?, tag: String?, def: Fragment?): Fragment {
        var fragment = fragmentManager?.findFragmentByTag(tag)
        if (fragment == null) {
            fragment = def
        }
        // Throws NullPointerException when nothing is found and def is null.
        return fragment!!
    }

    /**
     * Reports true only for an active network over Wi-Fi, cellular or Ethernet; it does not test
     * whether the network actually reaches the internet.
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork and NetworkCapabilities exist from API 23 (M); older devices use the
        // NetworkInfo path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            if (network != null) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                if (networkCapabilities != null) {
                    // Other transports, such as a VPN or Bluetooth link reported alone, make this
                    // false.
                    val result: Boolean = if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    ) {
                        true
                    } else {
                        false
                    }
                    return result
                }
            }
        } else {
            // Below M the answer is simply whether the active network is connected; no active
            // network falls through to false.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isConnected
            }
        }

        return false
    }

    /**
     * Labels integer rouble prices: (0, 0) gives "Бесплатно" (free), (500, 500) or (500, 0) gives
     * "500 ₽", (500, 1500) gives "500-1500 ₽"; (0, 300) also takes the range branch as "0-300 ₽".
     */
    @JvmStatic
    fun getKassaPrice(priceFrom: Int, priceTo: Int): String {
        return if (priceFrom == 0 && priceTo == 0) {
            "Бесплатно"
        } else if (priceFrom == priceTo) {
            "$priceFrom ₽"
        } else if (priceTo == 0) {
            "$priceFrom ₽"
        } else {
            "$priceFrom-$priceTo ₽"
        }
    }

    /**
     * Null bounds are checked before the zero case, so (0f, null) gives "от 0.0 …"; floats print
     * with a decimal part, so 500f shows as "500.0". Both nulls give "По запросу" (on request).
     */
    @JvmStatic
    fun getKassaPrice(priceFrom: Float?, priceTo: Float?, currency: String?): String {
        // A missing lower bound yields "до X" (up to X) and a missing upper bound yields "от X"
        // (from X), each followed by the symbol for the currency code.
        return if (priceFrom == null && priceTo == null) {
            "По запросу"
        } else if (priceFrom == null) {
            "до $priceTo ${StringFormat.getCurrencySymbol(currency)}"
        } else if (priceTo == null) {
            "от $priceFrom ${StringFormat.getCurrencySymbol(currency)}"
        } else if (priceFrom == 0.0f && priceTo == 0.0f) {
            "Бесплатно"
        } else if (priceFrom == priceTo) {
            "$priceFrom ${StringFormat.getCurrencySymbol(currency)}"
        } else {
            "$priceFrom-$priceTo ${StringFormat.getCurrencySymbol(currency)}"
        }
    }

    fun getKassaPrice(priceFrom: Float?, priceTo: Float?): String {
        return if (priceFrom == null && priceTo == null) {
            "По запросу"
        } else if (priceFrom == null) {
            "до $priceTo "
        } else if (priceTo == null) {
            "от $priceFrom "
        } else if (priceFrom == 0.0f && priceTo == 0.0f) {
            "Бесплатно"
        } else if (priceFrom == priceTo) {
            "$priceFrom "
        } else {
            "$priceFrom-$priceTo "
        }
    }

    /**
     * Same cases as the integer getKassaPrice, but an open upper bound reads "от 500 ₽" and a
     * range reads "от 500 ₽ до 1500 ₽".
     */
    fun getKassaPriceMain(priceFrom: Int, priceTo: Int): String {
        return if (priceFrom == 0 && priceTo == 0) {
            "Бесплатно"
        } else if (priceFrom == priceTo) {
            "$priceFrom ₽"
        } else if (priceTo == 0) {
            "от $priceFrom ₽"
        } else {
            "от $priceFrom ₽ до $priceTo ₽"
        }
    }

    /**
     * Float variant of the long-form label; a range such as (500f, 1500f) with currency gives "от
     * 500.0 до 1500.0" plus the symbol.
     */
    fun getKassaPriceMain(priceFrom: Float?, priceTo: Float?, currency: String?): String {
        return when {
            priceFrom == null && priceTo == null -> {
                "По запросу"
            }
            priceFrom == null -> {
                "до $priceTo ${StringFormat.getCurrencySymbol(currency)}"
            }
            priceTo == null -> {
                "от $priceFrom ${StringFormat.getCurrencySymbol(currency)}"
            }
            // Reached only when both bounds are non-null; (0f, 0f) gives "Бесплатно", while (0f,
            // 0f) with one side null never gets here.
            priceFrom == 0.0f && priceTo == 0.0f -> {
                "Бесплатно"
            }
            priceFrom == priceTo -> {
                "$priceFrom ${StringFormat.getCurrencySymbol(currency)}"
            }
            else -> {
                "от $priceFrom до $priceTo ${StringFormat.getCurrencySymbol(currency)}"
            }
        }
    }

}
