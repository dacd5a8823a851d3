/*
 * Decides whether to ask for a seller code before opening the main screen. If a code is already
 * saved and no forced input is requested, it forwards straight to the main screen. Otherwise it
 * shows a digit-only field, prefilled if possible, and checks the entry when the Done key or
 * button is used. A valid code is saved, then the main screen opens.
 */
package kr.co.velveza.user

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import kr.co.velveza.user.databinding.ActivitySellerCodeBinding
import kr.co.velveza.user.store.SellerCodeStore
import kr.co.velveza.user.update.AppUpdateChecker

class SellerCodeActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySellerCodeBinding
    private lateinit var sellerCodeStore: SellerCodeStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sellerCodeStore = SellerCodeStore(this)

        // With the force extra set, this screen stays open even when a code is saved, so the user
        // can replace it.
        val force = intent.getBooleanExtra(EXTRA_FORCE_INPUT, false)
        if (sellerCodeStore.hasSellerCode() && !force) {
            openMain()
            finish()
            return
        }

        binding = ActivitySellerCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.inputSellerCode.apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            keyListener = DigitsKeyListener.getInstance("0123456789")
        }
        binding.txtAppVersion.text = "v${BuildConfig.VERSION_NAME}"

        // A non-blank preset extra wins; otherwise the saved code is used, and the field stays
        // empty if both are empty.
        val preset = intent.getStringExtra(EXTRA_PRESET_CODE).orEmpty()
            .ifBlank { sellerCodeStore.sellerCode.orEmpty() }
        if (preset.isNotBlank()) {
            binding.inputSellerCode.setText(preset)
        }

        binding.inputSellerCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitSellerCode()
                true
            } else {
                false
            }
        }

        binding.btnContinue.setOnClickListener {
            submitSellerCode()
        }

        // Posting to the root view runs the update check later on the main thread, after onCreate
        // has returned.
        binding.root.post { AppUpdateChecker.maybeStart(this) }
    }

    private fun submitSellerCode() {
        val code = binding.inputSellerCode.text?.toString().orEmpty().trim()
        // Any earlier error is hidden first, so a message only reflects the latest attempt.
        binding.inputError.visibility = View.GONE

        if (!SellerCodeStore.isValidFormat(code)) {
            showError(getString(R.string.seller_code_invalid))
            return
        }

        sellerCodeStore.sellerCode = code
        openMain()
        finish()
    }

    private fun showError(message: String) {
        binding.inputError.text = message
        binding.inputError.visibility = View.VISIBLE
    }

    private fun openMain() {
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                // These flags reuse a MainActivity already in the task and clear activities above
                // it, rather than stacking a new instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
        )
    }

    companion object {
        const val EXTRA_PRESET_CODE = "preset_code"
        const val EXTRA_FORCE_INPUT = "force_input"
    }
}
