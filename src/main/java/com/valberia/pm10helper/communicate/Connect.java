/*
 * Device link operations: communicate opens the link, bluetoothDestroy tears it down, and the
 * other calls send requests over it.
 */
package com.valberia.pm10helper.communicate;

import com.valberia.pm10helper.bean.CaseInfo;

public interface Connect {

    void communicate();

    void bluetoothDestroy();

    void getSingleCase(CaseInfo mCase);

    void getCaseList(int Datatype);

    void setTime();

    void getSetInfo();

    void configDevice(int[] DevConf);

    void endDownload();
}
