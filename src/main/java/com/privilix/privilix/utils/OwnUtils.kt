/*
 * Holds stateless helpers for activities, dialogs and drawables: screen size, window flags, dialog
 * button text size, colours from string arrays or hex strings, a country's display name and the
 * stored tariff id. Each call reads from the Context, Activity or object passed in, and nothing is
 * kept between calls.
 */
package com.privilix.privilix.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.TypedValue

import androidx.core.content.ContextCompat

import com.privilix.privilix.entities.Country
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper

object OwnUtils {

    fun getCountryName(country: Country): String {
        // A non-empty translated name wins. Otherwise the plain name is used, and a null name
        // throws at the !! below.
        if (country.translated_name != null && country.translated_name!!.isNotEmpty()) {
            return country.translated_name!!
        }
        return country.name!!
    }

    fun getColors(context: Context, idRes: Int): List<Int> {
        // The array resource must hold colour strings such as "#FF0000"; Color.parseColor throws
        // IllegalArgumentException on the first entry it cannot parse, so no partial list is
        // returned.
        val colorStrings = context.resources.getStringArray(idRes)
        val colorList = mutableListOf<Int>()
        for (color in colorStrings) {
            colorList.add(Color.parseColor(color))
        }
        return colorList
    }


    @JvmStatic
    @Suppress("DEPRECATION")
    fun getHeight(activity: Activity): Int {
        // getSize gives the usable display area in pixels, so on devices with system bars the
        // result can be smaller than the physical screen.
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.y
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun getWidth(activity: Activity): Int {
        val display = activity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    @JvmStatic
    fun setPickerDialogInterface(datePickerDialog: AlertDialog) {
        // Expects the dialog to have all three buttons; getButton gives null for a missing one,
        // and the setTextSize calls below would then throw.
        val acceptButton = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val cancelButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        val neutralButton = datePickerDialog.getButton(DialogInterface.BUTTON_NEUTRAL)

        acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    @JvmStatic
    fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            // Example with flags 0x5 and bits 0x4: turning on gives 0x5 | 0x4 = 0x5, and turning
            // off gives 0x5 & ~0x4 = 0x1. Only the given bits change.
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        // The window applies the new flags only when the edited params are assigned back to it.
        win.attributes = winParams
    }

    @JvmStatic
    fun getTariffID(context : Context): String {
        val storage = AppStorage(context)
        val tariff = storage.getTariff()
        // Throws if the stored tariff has no id.
        return tariff.id!!
    }

    @JvmStatic
    fun setBgColor(color: String?, drawable: Drawable, context: Context, defaultColorId: Int) {

        // A non-empty string is parsed as a colour, and a bad format throws. A null or empty
        // string falls back to the colour resource defaultColorId.
        if(color != null && color.isNotEmpty()){
            when (drawable) {
                is ShapeDrawable -> {
                    drawable.paint.color = Color.parseColor(color)
                }
                is GradientDrawable -> {
                    // For a GradientDrawable only a 1dp stroke is recoloured and the fill stays as
                    // it was. Drawable types not listed in either branch are left untouched.
                    drawable.setStroke(ConverterHelper.getPxFromDp(context, 1), Color.parseColor(color))
                }
                is ColorDrawable -> {
                    drawable.color = Color.parseColor(color)
                }
            }
        }
        else{
            when (drawable) {
                is ShapeDrawable -> {
                    drawable.paint.color = ContextCompat.getColor(context, defaultColorId)
                }
                is GradientDrawable -> {
                    drawable.setStroke(ConverterHelper.getPxFromDp(context, 1), ContextCompat.getColor(context, defaultColorId))
                }
                is ColorDrawable -> {
                    drawable.color = ContextCompat.getColor(context, defaultColorId)
                }
            }

        }

    }

}
