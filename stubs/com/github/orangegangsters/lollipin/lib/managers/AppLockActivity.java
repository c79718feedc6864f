// Stand-in for lollipin's PIN screen (com.github.omadahealth:lollipin), which no registry serves
// here. The extra "type" says what it does: 0 sets a PIN and turns the lock on, 1 checks the PIN
// and removes it, 2 checks the PIN and sets a new one, 4 unlocks the app. A new PIN is asked twice.
// It answers RESULT_OK when done. Its screen is built in code.
package com.github.orangegangsters.lollipin.lib.managers;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Concrete here; lollipin's AppLockActivity is abstract, and its subclass supplies the PIN
 * callbacks.
 */
public class AppLockActivity extends Activity {

    public static final String EXTRA_TYPE = "type";
    static final int ENABLE = 0;
    static final int DISABLE = 1;
    static final int CHANGE = 2;
    public static final int UNLOCK = 4;

    private static final int PIN_LENGTH = 4;
    private static final int STEP_CHECK = 0;
    private static final int STEP_NEW = 1;
    private static final int STEP_CONFIRM = 2;

    private int type;
    private int step;
    private String newPin;
    private TextView prompt;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra(EXTRA_TYPE, UNLOCK);
        step = type == ENABLE ? STEP_NEW : STEP_CHECK;
        if (type != ENABLE && !LockManager.hasPin(this)) {
            // No PIN is kept, so there is none to check.
            if (type != CHANGE) {
                done();
                return;
            }
            step = STEP_NEW;
        }

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (24 * density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        prompt = new TextView(this);
        prompt.setGravity(Gravity.CENTER);
        prompt.setTextSize(18);
        layout.addView(prompt);

        input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
        input.setGravity(Gravity.CENTER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener((view, actionId, event) -> {
            submit();
            return true;
        });
        layout.addView(input, new LinearLayout.LayoutParams((int) (160 * density), LinearLayout.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(view -> submit());
        layout.addView(ok);

        setContentView(layout);
        showStep(null);
    }

    private void showStep(String error) {
        String text = step == STEP_CHECK ? "Enter your PIN"
                : step == STEP_NEW ? "Enter a new PIN of " + PIN_LENGTH + " digits"
                : "Enter the new PIN again";
        prompt.setText(error == null ? text : error + "\n" + text);
        input.setText("");
    }

    private void submit() {
        String pin = input.getText().toString();
        if (pin.length() != PIN_LENGTH) {
            showStep("A PIN has " + PIN_LENGTH + " digits.");
            return;
        }
        switch (step) {
            case STEP_CHECK:
                if (!LockManager.checkPin(this, pin)) {
                    showStep("Wrong PIN.");
                } else if (type == CHANGE) {
                    step = STEP_NEW;
                    showStep(null);
                } else {
                    if (type == DISABLE) {
                        LockManager.removePin(this);
                    }
                    done();
                }
                break;
            case STEP_NEW:
                newPin = pin;
                step = STEP_CONFIRM;
                showStep(null);
                break;
            default:
                if (!pin.equals(newPin)) {
                    step = STEP_NEW;
                    showStep("The PINs do not match.");
                    break;
                }
                LockManager.setPin(this, pin);
                if (type == ENABLE) {
                    LockManager.getInstance().enableAppLock(this, getClass());
                }
                done();
                break;
        }
    }

    private void done() {
        LockManager.getInstance().setPassed(true);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (type == UNLOCK) {
            // The app stays locked: it goes to the background with this screen on top.
            moveTaskToBack(true);
        } else {
            // These screens are opened from inside the unlocked app, which stays unlocked.
            LockManager.getInstance().setPassed(true);
            super.onBackPressed();
        }
    }
}
