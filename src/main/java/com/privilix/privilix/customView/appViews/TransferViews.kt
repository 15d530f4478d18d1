/*
 * Builds one transfer list row in code. It is a vertical container indented 50 on the left and 16
 * on the right, holding a name and address block with a separator from CommonViews below it. The
 * text views are created with ids R.id.tv_depart_name and R.id.tv_depart_address so they can be
 * filled after inflation. Each call returns fresh views.
 */
package com.privilix.privilix.customView.appViews

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.helpers.ConverterHelper

object TransferViews {

    @JvmStatic
    fun getTransferItem(context: Context): LinearLayout {

        val rlParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

        rlParams.leftMargin = ConverterHelper.getPxFromDp(context, 50)
        rlParams.rightMargin = ConverterHelper.getPxFromDp(context, 16)


        val llItemTrans = LinearLayout(context)

        llItemTrans.orientation = LinearLayout.VERTICAL
        llItemTrans.layoutParams = rlParams
        llItemTrans.addView(getLayoutTransferInfo(context))
        // The separator is added after the info block, so it ends up as the bottom edge of the
        // row, under the text.
        llItemTrans.addView(CommonViews.getSeparatorView(context))

        return llItemTrans
    }


    private fun getLayoutTransferInfo(context:Context):LinearLayout{
        val ttvParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)

        val layoutInfo = LinearLayout(context)

        layoutInfo.orientation = LinearLayout.VERTICAL
        layoutInfo.layoutParams = ttvParams

        val tvDepartName = getDepartName(context)
        val tvDepartAddress = getDepartAddress(context)

        layoutInfo.addView(tvDepartName)
        layoutInfo.addView(tvDepartAddress)
        return  layoutInfo

    }


    private fun getDepartName(context: Context):TextView{
        // The name spans the full row width, while the address below only wraps its own text.
        val ttvParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        ttvParams.topMargin = ConverterHelper.getPxFromDp(context, 8.0F)
        return  MainViews.getTextView(context,ttvParams,
                R.id.tv_depart_name,18.0f,R.color.colorAccentBlack,false,0.0F,-1,-1,false,-1,"futurabook.ttf",false)
    }


    private fun getDepartAddress(context: Context):TextView{
        val tvDepartAddressParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        // Together with the name's top margin of 8, this gives 8 above and 8 below the text pair,
        // with 3 between the name and the address.
        tvDepartAddressParams.bottomMargin = ConverterHelper.getPxFromDp(context, 8)
        tvDepartAddressParams.topMargin = ConverterHelper.getPxFromDp(context, 3)

       return MainViews.getTextView(context,tvDepartAddressParams,
               R.id.tv_depart_address,12.0f,R.color.colorAccentGrey,false,0.0F,-1,-1,false,-1,"futurabook.ttf",false)


    }






}
