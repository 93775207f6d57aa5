/*
 * Exchanges fixed 64-byte frames with a device over Bluetooth SPP. It connects out to a known
 * address, or, after a failed connect or a read timeout, listens for the device to connect in.
 * ConnectThread or AcceptThread produces a socket that connected() hands to ConnectedThread. That
 * thread sets the shared output stream, polls for whole frames, decodes them through PackManager
 * by their first byte and answers most with an 0xFE acknowledgement. Request methods write mCMD on
 * the caller's thread, so they need a reader. Events go to the CallMsg passed in, which
 * PackManager also receives.
 */
package com.valberia.pm10helper.communicate;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.valberia.pm10helper.bean.CaseInfo;
import com.valberia.pm10helper.tools.PackManager;

import java.io.BufferedInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 连接管理类 功能：蓝牙连接 SPP大数据拆包组包
 *
 */
@SuppressLint("HandlerLeak")
public class BluetoothConnect implements Connect {
    private final String TAG = "BluetoothConnect";
    /**
     * Standard Serial Port Profile UUID, used both for the outgoing socket and for the listening
     * service record.
     */
    private static final UUID MY_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Context mContext;
    private String mAddress;
    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private BluetoothAdapter mAdapter = null;
    private AcceptThread mAcceptThread = null;
    private CallMsg mDealMsg;
    /**
     * Set by communicate and cleared only by bluetoothDestroy. While it is set, communicate does
     * nothing, even after a failed connect or a timeout. A failing ConnectThread reads it to tell
     * a teardown from a real connection error.
     */
    private boolean mFlag = false; //自定义初始值为false

    public BluetoothConnect(Context c, String address, CallMsg msg) {
        mContext = c;
        mAddress = address;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mDealMsg = msg;
        PackManager.setDealMsg(mDealMsg);
        // All buffers are 64 bytes, the fixed frame size used for every read and write. mCMD is
        // there from the start, as configDevice and getSetInfo use it before any other command.
        mCMD = new byte[64];
        mSend = new byte[64];
        retCMD = new byte[64];
        mFlag = false;

    }

    /**
     * Starts an outgoing connect attempt, closing any earlier connect and reader threads first so
     * a stale socket does not keep feeding a reader.
     */
    @Override
    public void communicate() {
        if (!mFlag) {
            mFlag = true;
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            mConnectThread = new ConnectThread(mAddress);
            mConnectThread.start();
        }
    }

    /**
     * Replaces any listener with a fresh server socket, so the device can connect in after a
     * failed connect or a read timeout.
     */
    public void listenRemoteDevice() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        mAcceptThread = new AcceptThread();
        mAcceptThread.start();

    }

    // 取消监听
    public void cancelListenRemoteDevice() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    // 断开连接
    public void bluetoothDestroy() {
        // Cleared first so that the ConnectThread, whose blocked connect fails when its socket is
        // closed below, returns without reporting an error or starting a listener.
        this.mFlag = false;

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;

        }
        // A connect or a listen still under way is closed too, so no late link starts a reader.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        cancelListenRemoteDevice();

    }

    /**
     * Sleeps on the calling thread; an interrupt is only logged, so the sleep may end early.
     */
    public void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // ///////////发送命令
    private byte[] mCMD;
    /**
     * Acknowledgement frame. Byte 0 becomes 0xFE when a frame is acknowledged and is reset to 0 at
     * the end of that loop pass.
     */
    private byte[] mSend;
    /**
     * Holds the first three bytes of the last 0xA0 request, with the rest zero, and is resent by
     * the reader when a 0xD0 data frame fails to unpack.
     */
    private byte[] retCMD;
    /**
     * Reader loop flag, set true by connected() and false by ConnectedThread.cancel.
     */
    private Boolean iRead;
    /**
     * Output stream of the current reader and also its write lock; it is null until the first
     * connection.
     */
    private FilterOutputStream os;

    @SuppressWarnings("unused")
    private void sendCommand(byte cmdId, int Datatype, int CaseId) {

        // 0x83 keeps the current buffer so that the parameters packed by configDevice are sent;
        // every other command starts from 64 zero bytes.
        if (cmdId != (byte) 0x83)
            mCMD = new byte[64];
        boolean can_send;
        if (mConnectedThread != null)
            can_send = true;
        else
            can_send = false;
        if (can_send) {
            boolean cmd_OK = true;
            switch (cmdId) {
                case (byte) 0x80:
                    mCMD[0] = (byte) 0x80;
                    break;
                case (byte) 0x81:
                    mCMD[0] = (byte) 0x81;
                    break;
                case (byte) 0x82:
                    mCMD[0] = (byte) 0x82;
                    Time t = new Time("GMT+8");
                    PackManager.packDate(t, mCMD);
                    break;
                case (byte) 0x83:
                    mCMD[0] = (byte) 0x83;
                    mCMD[1] = (byte) CaseId;
                    break;
                case (byte) 0x90:
                    mCMD[0] = (byte) 0x90;
                    mCMD[1] = (byte) Datatype;
                    // The ID goes out as two 7-bit bytes, low byte first, keeping the high bit
                    // clear as checkSum requires of incoming frames. For example, ID 300 gives 300
                    // & 0x7f = 44 and 300 >> 7 = 2.
                    mCMD[2] = (byte) (CaseId & 0x7f);
                    mCMD[3] = (byte) ((CaseId >> 7) & 0x7f);
                    // Read later by the reader when it unpacks 0xE1 frames.
                    iSingle = Datatype == 0x02;
                    break;

                case (byte) 0xA0:
                    mCMD[0] = (byte) 0xA0;
                    mCMD[1] = (byte) (CaseId & 0x7f);
                    mCMD[2] = (byte) ((CaseId >> 7) & 0x7f);
                    // Stored for resending after a failed 0xD0 frame; for example, ID 300 stores
                    // A0, 44, 2.
                    for (int i = 0; i < 3; i++)
                        retCMD[i] = mCMD[i];
                    break;
                case (byte) 0xB0:
                    mCMD[0] = (byte) 0xB0;
                    mCMD[1] = (byte) 0x00;
                    break;
                // Builds an 0xA0 frame with both ID bytes set to 0x7F; unlike 0xA0, it leaves
                // retCMD unchanged.
                case (byte) 0xAF:
                    mCMD[0] = (byte) 0xA0;
                    mCMD[1] = (byte) 0x7F;
                    mCMD[2] = (byte) 0x7F;
                    break;
                default:
                    cmd_OK = false;
                    break;
            }
            if (cmd_OK) {

                // os is set by the ConnectedThread constructor; write errors are ignored. The
                // reader thread writes its acknowledgements to the same stream, under the same lock.
                synchronized (os) {
                    try {
                        os.write(mCMD);
                        os.flush();
                    } catch (IOException e) {
                    }
                }
            } else {
                Log.e("mCmd", "invalid");
            }
        } else
            Log.e("mCmd", "disconnect");

    }

    /**
     * 获取单个病例
     *
     * @param IDs
     */
    private void getSingleCase(int IDs) {
        sendCommand((byte) 0xA0, 0, IDs);
    }

    /**
     * Registers the case with PackManager before the request is written, then reports the start
     * with the case ID.
     */
    public void getSingleCase(CaseInfo mCase) {
        PackManager.setCaseInfo(mCase);
        int CaseId = mCase.getID();
        getSingleCase(CaseId);
        mDealMsg.SingleCaseStartMsg(CaseId);
    }

    private boolean iSingle;

    /**
     * 获取病例列表
     *
     * @param Datatype
     */
    public void getCaseList(int Datatype) {
        sendCommand((byte) 0x90, Datatype, 0);
    }

    /**
     * 设备时间校准
     */
    public void setTime() {
        sendCommand((byte) 0x82, 0, 0);
    }

    /**
     * 获得用户设置信息
     */
    public void getSetInfo() {
        sendCommand((byte) 0x83, 0, 0);
    }

    /**
     * 获取设备基本信息
     */
    public void getDeviceInfo() {
        sendCommand((byte) 0x81, 0, 0);
    }

    /**
     * 配置设备信息
     */
    public void configDevice(int[] DevConf) {
        // Packs the settings into mCMD first; sendCommand keeps that buffer for 0x83 and puts 1 in
        // byte 1, where getSetInfo puts 0.
        PackManager.packSetParam(mCMD, DevConf);
        sendCommand((byte) 0x83, 0, 1);
    }

    /**
     * 重置
     */
    public void resetDevice() {
        sendCommand((byte) 0x80, 0, 0);
    }

    /**
     * 结束下载
     */
    public void endDownload() {
        sendCommand((byte) 0xB0, 0, 0);
    }

    /**
     * Accepts a frame only if bytes 1 to 59 all have the high bit clear, that is, are non-negative
     * as Java bytes. Byte 0, the frame type, and bytes 60 to 63 are not checked. A frame with 0x80
     * at byte 5 fails.
     */
    private boolean checkSum(byte[] n) {
        boolean OK = true;
        for (int i = 1; i < 60; i++) {
            if (n[i] < 0) {
                OK = false;
                break;
            }
        }
        return OK;
    }

    // 管理链接: a linked socket, connected out or accepted, gets the reader thread.
    private void connected(BluetoothSocket socket) {
        // The ConnectedThread constructor sets os, so commands can be sent once this returns.
        // iRead must be true before start, or the loop exits at once.
        mConnectedThread = new ConnectedThread(socket);
        iRead = true;
        mConnectedThread.start();
        mDealMsg.ConnectedMsg();
    }

    /**
     * Server side: waits on an RFCOMM listener for the device to connect in.
     */
    private class AcceptThread extends Thread {
        // 本地服务端通信 socket
        private final BluetoothServerSocket mmServerSocket;
        private Boolean iContinue;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            iContinue = true;
            // 创建服务端通信 socket
            try {
                tmp = mAdapter
                        .listenUsingRfcommWithServiceRecord("Mul", MY_UUID);

            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);

            }
            // Null if listening failed; run then returns at once.
            mmServerSocket = tmp;
        }

        public void run() {

            while (iContinue) {
                BluetoothSocket socket = null;
                // 监听服务连接，直到成功连接的时候 或者 有异常抛出的时候
                try {
                    // 这个是阻塞调用 blocking
                    Log.e(TAG, "accept() start");
                    if (mmServerSocket != null) {
                        socket = mmServerSocket.accept();
                    } else {
                        return;
                    }
                    // The remote name and address are read and discarded.
                    socket.getRemoteDevice().getName();
                    socket.getRemoteDevice().getAddress();

                    // Closes the server socket, so listening stops after the first accepted
                    // connection, which is then used as a connect's would be.
                    cancel();
                    connected(socket);

                } catch (IOException e) {
                    Log.e(TAG, "accept() failed", e);
                    // Any accept failure ends the thread, including the one raised when cancel
                    // closes the server socket.
                    iContinue = false;
                    break;
                }
            }
        }

        // 取消监听
        public void cancel() {
            try {
                iContinue = false;
                if (mmServerSocket != null)
                    mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of server failed", e);
            }
        }

    }

    /**
     * Client side: makes one RFCOMM connect attempt to the configured address.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothAdapter mmAdapter = BluetoothAdapter
                .getDefaultAdapter();
        private final BluetoothDevice mmDevice;

        public ConnectThread(String address) {
            BluetoothSocket tmp = null;
            // getRemoteDevice throws on an invalid address string, and it does so here, on the
            // thread that called communicate.
            mmDevice = mmAdapter.getRemoteDevice(address);

            try {
                tmp = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
            }
            mmSocket = tmp;
        }

        public void run() {

            try {
                // 在这个socket上连接
                // 阻塞调用
                cancelListenRemoteDevice();
                // A socket that could not be created fails as a connect does.
                if (mmSocket == null)
                    throw new IOException("create() failed");
                mmSocket.connect();
                connected(mmSocket);
            } catch (IOException e) {
                // 连接异常
                cancel(); // 关闭socket
                // Closed by bluetoothDestroy: nobody waits for this link any more.
                if (!mFlag)
                    return;
                // A real failure is reported, and the object falls back to listening for the
                // device.
                mDealMsg.ConnectionexceptionMsg();
                listenRemoteDevice();
            }
        }

        public void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect, socket failed");
            }
        }

    }

    /**
     * Reader for one socket; it also provides the locked write used for acknowledgements and
     * resends.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final BufferedInputStream mmBIS;
        private final FilterOutputStream fOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {

            }
            mmInStream = tmpIn;
            mmBIS = new BufferedInputStream(mmInStream);
            mmOutStream = tmpOut;
            fOutStream = new FilterOutputStream(mmOutStream);
            os = fOutStream;
        }

        public void run() {
            delay(100);
            boolean OK = false;
            int rErr = 0;
            int waitCount = 0;
            while (iRead) {
                byte[] b = new byte[64];
                int L = read(b);
                // Only whole 64-byte frames are handled; a frame that fails checkSum is dropped
                // without an acknowledgement.
                if (L == 64) {

                    OK = checkSum(b);

                    if (OK) {
                        // F0 is not acknowledged and the reader waits 200 ms. F1 to F3, E0, E1, C0
                        // and DF fall through to the 0xFE acknowledgement below. D0 and unknown
                        // types continue without one.
                        if (b[0] == (byte) 0xF0) //没有新病例
                        {
                            delay(200);
                            waitCount = 0;
                            continue;
                        } else if (b[0] == (byte) 0xF1)
                            PackManager.unPackDeviceInf(b);
                        else if (b[0] == (byte) 0xF2)
                            PackManager.unPackDate(b);
                        else if (b[0] == (byte) 0xF3)
                            PackManager.unPackSetParam(b);
                        else if (b[0] == (byte) 0xE0) {
                            PackManager.unPackSummary(b);
                            if (b[1] == (byte) 0x00) //接收到最后一个病例字节
                            {
                                mDealMsg.CaseListMsg(null);
                            }
                        } else if (b[0] == (byte) 0xE1)
                            PackManager.unPackSingleCaseInfo(b, iSingle);
                        else if (b[0] == (byte) 0xD0) {
                            // rErr counts failed data frames across the whole link and is cleared
                            // only on reaching 2. The first failure resends retCMD; the next
                            // failure skips the resend and clears the count.
                            OK = PackManager.unPackData(b);
                            if (!OK) {
                                rErr++;
                                delay(10);
                                if (rErr < 2)
                                    write(retCMD);
                                else {
                                    // 重发失败后计数清零，继续接收
                                    rErr = 0;
                                    waitCount = 0;
                                    continue;
                                }
                            }
                            waitCount = 0;
                            continue;
                        } else if (b[0] == (byte) 0xC0) {
                        } else if (b[0] == (byte) 0xDF) {
                            mDealMsg.NewDataMsg(b[1]);
                        } else {
                            waitCount = 0;
                            continue;
                        }
                        // Acknowledges the frame. The write shares its lock with sendCommand, so
                        // frames from the two threads do not interleave.
                        mSend[0] = (byte) 0xFE;
                        write(mSend);

                    }
                    waitCount = 0;

                } else {
                    delay(5);
                    waitCount++;
                    // Reached after 2001 empty polls of 5 ms each, about 10 s plus loop overhead.
                    // The link is then closed and the object listens for the device to connect
                    // again.
                    if (waitCount > 2000) {
                        mDealMsg.ConnectionTimeout();
                        cancel();
                        Log.e("BLE", "ReTry");
                        listenRemoteDevice();
                        break;
                    }
                }
                // Clears the acknowledgement byte; passes that end in continue skip this step.
                mSend[0] = 0x00;
            }

        }

        /**
         * Returns -1 while fewer than 64 bytes are buffered, so run never blocks on a partial
         * frame and counts the pass as a wait.
         */
        public int read(byte[] B) {
            int available = 0;
            try {
                available = mmBIS.available();
                if (available >= 64) {
                    int len = mmBIS.read(B);
                    available = len;
                } else {
                    available = -1;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return available;
        }

        public void write(byte[] B) {
            synchronized (fOutStream) {
                try {
                    fOutStream.write(B);
                    fOutStream.flush();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Stops the loop, waits 100 ms, then closes the socket; an IOException on close is
         * ignored.
         */
        public void cancel() {
            iRead = false;
            try {
                delay(100);
                mmSocket.close();

            } catch (IOException e) {
            }
        }

    }

}
