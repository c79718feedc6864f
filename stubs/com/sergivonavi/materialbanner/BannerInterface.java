// Stand-in for Material Banner (com.sergivonavi:materialbanner), which no registry serves here.
package com.sergivonavi.materialbanner;

public interface BannerInterface {

    interface OnClickListener {
        void onClick(BannerInterface banner);
    }

    interface OnDismissListener {
        void onDismiss();
    }
}
