// Stand-in for versionchecklib v2's AllenVersionChecker: makes the update missions and takes their dialogs away
// when cancelAllMission is called.
package com.allenliu.versionchecklib.v2;

import android.content.Context;

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;

import java.util.ArrayList;
import java.util.List;

/**
 * A single shared instance records each DownloadBuilder from downloadOnly, and cancelAllMission
 * dismisses their dialogs and forgets them.
 */
public class AllenVersionChecker {
    private static final AllenVersionChecker INSTANCE = new AllenVersionChecker();
    private final List<DownloadBuilder> missions = new ArrayList<>();

    public static AllenVersionChecker getInstance() {
        return INSTANCE;
    }

    public DownloadBuilder downloadOnly(UIData uiData) {
        DownloadBuilder mission = new DownloadBuilder(uiData);
        missions.add(mission);
        return mission;
    }

    public void cancelAllMission(Context context) {
        for (DownloadBuilder mission : missions) {
            mission.cancel();
        }
        missions.clear();
    }
}
