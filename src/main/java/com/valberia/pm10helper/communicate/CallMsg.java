/*
 * Callbacks through which BluetoothConnect reports link state and received data; the same instance
 * is handed to PackManager. BluetoothConnect calls them on its worker threads.
 */
package com.valberia.pm10helper.communicate;

import com.valberia.pm10helper.bean.CaseInfo;

/**
 * 连接的消息管理程序
 *
 */
public abstract class CallMsg {

    /**
     * 连接进度回调
     *
     * @param value
     */
    abstract public void callProgressMsg(int value);

    /**
     * 连接成功
     */
    abstract public void ConnectedMsg();

    /**
     * 连接异常
     */
    abstract public void ConnectionexceptionMsg();

    /**
     * 连接超时
     */
    abstract public void ConnectionTimeout();

    abstract public void SingleCaseEndMsg(int ID);

    abstract public void SingleCaseStartMsg(int ID);

    abstract public void DeviceVersionMsg(String UID);

    /**
     * BluetoothConnect passes null when the last summary frame arrives, so implementations must
     * accept null.
     */
    abstract public void CaseListMsg(CaseInfo[] Cases);

    abstract public void getSetInfoSuccess();

    abstract public void configDeviceSuccess();

    /**
     * 时间设置成功
     */
    abstract public void setTimeSuccess();

    /**
     * 设备参数配置成功（设备返回的设备参数）
     */
    abstract public void ConfigDeviceMsg(int[] DevConf);

    /**
     * 接收到新数据
     *
     * @param n 数据包中的数据字节
     */
    abstract public void NewDataMsg(int n);
}
