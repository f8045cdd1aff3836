// Stand-in for AMap's AMapLocationClient on the device (the served SDK needs its vendor's servers and key):
// startLocation reads Android's LocationManager (GPS provider, or network provider in battery-saving mode) and
// reports, on the main thread, the last known position with error code 0 and its city from the Geocoder (else the
// position's "city" extra, else empty), or an error code and text when there is no fix, no permission, or a mock
// position that the option refuses. Unless set to locate once, it then reports each new position until onDestroy.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    private static final int ERROR_NO_FIX = 4;
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_MOCK = 15;
    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        String provider = option.locationMode == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                report(last);
            } else if (option.onceLocation) {
                deliver(new AMapLocation(provider, ERROR_NO_FIX, "没有定位结果: " + provider + " 无位置"));
            }
            if (!option.onceLocation) {
                locationManager.requestLocationUpdates(provider, 2000, 0, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            deliver(new AMapLocation(provider, ERROR_NO_PERMISSION, "缺少定位权限: " + e.getMessage()));
        }
    }

    public void onDestroy() {
        locationManager.removeUpdates(updates);
        handler.removeCallbacksAndMessages(null);
    }

    private void report(Location fix) {
        if (fix.isFromMockProvider() && !option.mockEnable) {
            deliver(new AMapLocation(fix.getProvider(), ERROR_MOCK, "定位结果来自模拟位置"));
        } else {
            deliver(new AMapLocation(fix, city(fix)));
        }
    }

    private String city(Location fix) {
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                    return addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                // no answer from the geocoder: fall back to the fix's own extras
            }
        }
        Bundle extras = fix.getExtras();
        String city = extras != null ? extras.getString("city") : null;
        return city != null ? city : "";
    }

    private void deliver(final AMapLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }
}
