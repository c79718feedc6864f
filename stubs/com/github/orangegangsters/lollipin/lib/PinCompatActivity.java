// Stand-in for lollipin's PinCompatActivity (com.github.omadahealth:lollipin), which no registry
// serves here. It is a DaggerAppCompatActivity, as the app's injector needs, that shows the PIN lock
// screen on resume while the lock applies (see LockManager).
package com.github.orangegangsters.lollipin.lib;

import android.content.Intent;

import com.github.orangegangsters.lollipin.lib.managers.AppLockActivity;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;

import dagger.android.support.DaggerAppCompatActivity;

public abstract class PinCompatActivity extends DaggerAppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        Class<? extends AppLockActivity> lockScreen = LockManager.getInstance().lockScreenToShow(this);
        if (lockScreen != null) {
            startActivity(new Intent(this, lockScreen).putExtra(AppLockActivity.EXTRA_TYPE, AppLockActivity.UNLOCK));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) {
            LockManager.getInstance().onAppHidden();
        }
    }
}
