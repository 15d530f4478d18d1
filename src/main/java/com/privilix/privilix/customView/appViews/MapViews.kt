/*
 * Creates map marker views in code: a cluster badge and two styles of info window.
 * getMapClusterItem layers a background image under centered text inside a padded FrameLayout.
 * getMapInfoItem and getAfishaMapInfoItem both reuse getMapName and getMapAddress, so their name
 * and address fields share ids and text styles, and the same lookup code can fill either one.
 * Every call returns new view instances, and nothing is cached.
 */
package com.privilix.privilix.customView.appViews

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.helpers.ConverterHelper

object MapViews {

    @JvmStatic
    fun getMapClusterItem(context: Context): FrameLayout {

        val clusterParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        clusterParams.gravity = Gravity.CENTER

        val clusterBg = FrameLayout(context)
        clusterBg.setPadding(
                ConverterHelper.getPxFromDp(context, 2),
                ConverterHelper.getPxFromDp(context, 2),
                ConverterHelper.getPxFromDp(context, 2),
                ConverterHelper.getPxFromDp(context, 2))

        clusterBg.layoutParams = clusterParams
        // Order matters here. A FrameLayout draws later children on top of earlier ones, so the
        // text is added after the image to sit over it.
        clusterBg.addView(getClusterBG(context))
        clusterBg.addView(getClusterText(context))

        return clusterBg

    }


    private  fun getClusterBG(context: Context): ImageView {
        // The image matches the badge width and is centered, so it spans behind the label.
        val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER

        val res = MainViews.getImageView(context, params, -1, R.drawable.hotel_map_cluster)

        return res

    }



    private fun getClusterText(context:Context):TextView{
        val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER


        // R.id.amu_text lets the label be found later with findViewById to set its text.
        val text = MainViews.getTextView(context,params,
                R.id.amu_text,12.0f,R.color.colorAccentWhite,false,0.0F,-1,Gravity.CENTER,false,-1,"futurabook.ttf",false)
        return text
    }


    @JvmStatic
    fun getMapInfoItem(context: Context): LinearLayout {

        val layoutTextParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutTextParams.gravity = Gravity.CENTER

        //Название Отеля на карте (Layout)
        val layoutHotelMapText = LinearLayout(context)
        layoutHotelMapText.setBackgroundResource(R.drawable.marker_bg)
        // This padding of 17 left and right and 13 top and bottom, passed through getPxFromDp,
        // spaces the text from the edges of marker_bg.
        layoutHotelMapText.setPadding(
                ConverterHelper.getPxFromDp(context, 17),
                ConverterHelper.getPxFromDp(context, 13),
                ConverterHelper.getPxFromDp(context, 17),
                ConverterHelper.getPxFromDp(context, 13))

        layoutHotelMapText.orientation = LinearLayout.VERTICAL

        layoutHotelMapText.layoutParams = layoutTextParams
        // The name sits above the address in this vertical stack, and each is built with its own
        // id, R.id.tv_name and R.id.tv_address.
        layoutHotelMapText.addView(getMapName(context))
        layoutHotelMapText.addView(getMapAddress(context))

        return  layoutHotelMapText

    }


    private fun getMapName(context: Context): TextView {

        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

        val tvHotelName = MainViews.getTextView(context,params,
                R.id.tv_name,18.0f,R.color.colorAccentWhite,false,0.0F,2,-1,false,-1,"futurabook.ttf",false)


        return tvHotelName

    }

    private fun getMapAddress(context: Context): TextView {

        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        // The bottom margin adds to whatever the container gives. In getMapInfoItem that is 16
        // plus 13 padding, so 29 below the address. In the Afisha column it is 16 plus a 10
        // margin.
        params.topMargin = ConverterHelper.getPxFromDp(context, 6)
        params.bottomMargin = ConverterHelper.getPxFromDp(context, 16)

        val tvHotelAddress =  MainViews.getTextView(context,params,
                R.id.tv_address,14.0f,R.color.colorAccentWhite,false,0.0F,2,-1,false,-1,"futurabook.ttf",false)

        return tvHotelAddress

    }


    @JvmStatic
    fun getAfishaMapInfoItem(context: Context): LinearLayout {

        val mapInfoParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)


        val layoutHotelMapText = LinearLayout(context)
        layoutHotelMapText.setBackgroundResource(R.drawable.marker_bg)
        // No padding is set here. Spacing comes from the 10 margins on every side of the inner
        // column.
        layoutHotelMapText.orientation = LinearLayout.HORIZONTAL

        layoutHotelMapText.layoutParams = mapInfoParams
        layoutHotelMapText.addView(getLayoutAfishaMapInfo(context))
        return  layoutHotelMapText


    }


    private fun getLayoutAfishaMapInfo(context:Context):LinearLayout{
        // A zero width with weight 1 lets the column take the remaining width of this horizontal
        // row, after its margins.
        val params = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 1f
        params.bottomMargin = ConverterHelper.getPxFromDp(context,10)
        params.topMargin = ConverterHelper.getPxFromDp(context,10)
        params.leftMargin = ConverterHelper.getPxFromDp(context,10)
        params.rightMargin = ConverterHelper.getPxFromDp(context,10)

        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams = params

        val textName = getMapName(context)
        val addressName = getMapAddress(context)

        linearLayout.addView(textName)
        linearLayout.addView(addressName)
        return linearLayout
    }





}
