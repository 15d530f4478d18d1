package com.privilix.privilix.ui.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.privilix.privilix.R
import com.privilix.privilix.customView.lollipin.managers.LockManager

import kotlinx.android.synthetic.main.activity_lock.*

/**
 * The passcode screen. The "type" extra picks the flow: 0 sets a passcode (entered twice), 1
 * removes it, 2 changes it (the current one, then the new one twice) and 4 unlocks the app. Each
 * flow that succeeds finishes with RESULT_OK.
 */
class LockActivity : AppCompatActivity() {

    private var type = UNLOCK

    private var step = STEP_CURRENT

    private var code = ""

    private var newCode = ""

    private val appLock get() = LockManager.getInstance().appLock

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        type = intent.getIntExtra("type", UNLOCK)
        // Setting a passcode starts at the new one; every other flow first asks for the current.
        step = if (type == SET) STEP_NEW else STEP_CURRENT
        initViews()
    }

    private fun initViews() {
        if (appLock.logoId != 0) {
            ivLogo.setImageResource(appLock.logoId)
        }
        listOf(btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9).forEachIndexed { digit, button ->
            button.setOnClickListener { onDigit(digit) }
        }
        btnDelete.setOnClickListener {
            if (code.isNotEmpty()) {
                code = code.dropLast(1)
                showCode()
            }
        }
        showStep()
    }

    private fun onDigit(digit: Int) {
        if (code.length >= CODE_LENGTH) return
        code += digit
        tvMessage.visibility = View.INVISIBLE
        showCode()
        if (code.length == CODE_LENGTH) {
            onCodeEntered(code)
        }
    }

    private fun onCodeEntered(entered: String) {
        code = ""
        when (step) {
            STEP_CURRENT -> {
                if (!appLock.checkPasscode(entered)) {
                    showMessage(R.string.lock_wrong_code)
                } else when (type) {
                    REMOVE -> {
                        appLock.setPasscode(null)
                        finishWithResult()
                    }
                    CHANGE -> step = STEP_NEW
                    else -> finishWithResult()
                }
            }
            STEP_NEW -> {
                newCode = entered
                step = STEP_CONFIRM
            }
            STEP_CONFIRM -> {
                if (entered == newCode) {
                    appLock.setPasscode(entered)
                    finishWithResult()
                } else {
                    // A mismatch starts the new passcode over.
                    step = STEP_NEW
                    showMessage(R.string.lock_codes_mismatch)
                }
            }
        }
        showStep()
    }

    private fun showStep() {
        tvTitle.setText(when (step) {
            STEP_NEW -> R.string.lock_title_new
            STEP_CONFIRM -> R.string.lock_title_confirm
            else -> R.string.lock_title_current
        })
        showCode()
    }

    private fun showCode() {
        tvCode.text = "●".repeat(code.length) + "○".repeat(CODE_LENGTH - code.length)
    }

    private fun showMessage(resId: Int) {
        tvMessage.setText(resId)
        tvMessage.visibility = View.VISIBLE
    }

    private fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Back leaves the set, remove and change flows without a result. The unlock screen is not
     * passed by back: the app goes to the background with the screen still on top.
     */
    override fun onBackPressed() {
        if (type == UNLOCK) {
            moveTaskToBack(true)
        } else {
            setResult(RESULT_CANCELED)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    companion object {
        private const val SET = 0
        private const val REMOVE = 1
        private const val CHANGE = 2
        private const val UNLOCK = 4

        private const val STEP_CURRENT = 0
        private const val STEP_NEW = 1
        private const val STEP_CONFIRM = 2

        private const val CODE_LENGTH = 4
    }
}
