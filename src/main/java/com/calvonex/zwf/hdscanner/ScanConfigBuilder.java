package com.calvonex.zwf.hdscanner;

import android.os.Bundle;

/** Builds the extras that style ScanActivity. */
public class ScanConfigBuilder {
    private final Bundle mConfig = new Bundle();

    public ScanConfigBuilder setToolbarColor(int color) {
        mConfig.putInt(ScanActivity.EXTRA_TOOLBAR_COLOR, color);
        return this;
    }

    public ScanConfigBuilder setTitleColor(int color) {
        mConfig.putInt(ScanActivity.EXTRA_TITLE_COLOR, color);
        return this;
    }

    public ScanConfigBuilder setLaserColor(int color) {
        mConfig.putInt(ScanActivity.EXTRA_LASER_COLOR, color);
        return this;
    }

    public ScanConfigBuilder setTitle(int titleRes) {
        mConfig.putInt(ScanActivity.EXTRA_TITLE, titleRes);
        return this;
    }

    public ScanConfigBuilder setScanTip(int tipRes) {
        mConfig.putInt(ScanActivity.EXTRA_SCAN_TIP, tipRes);
        return this;
    }

    public Bundle create() {
        return new Bundle(mConfig);
    }
}
