// Stand-in for AMap's AMapLocationClientOption: one result or continuous updates, whether a mock position is
// accepted, and the mode (high accuracy reads the GPS provider, battery saving the network provider).
package com.amap.api.location;

public class AMapLocationClientOption {
    boolean onceLocation;
    boolean mockEnable = true;
    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;

    public enum AMapLocationMode {
        Hight_Accuracy, Battery_Saving
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public void setMockEnable(boolean mockEnable) {
        this.mockEnable = mockEnable;
    }

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
