package com.valberia.pm10helper.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a PM10 recorder on Bluetooth LE, a device that can't be had here: a GATT peripheral
 * with service 0000ff12 (write characteristic ff01; notify characteristic ff02 with descriptor 2902)
 * that holds the recordings its caller gives it. It reaches the app through Robolectric's
 * BluetoothDevice and BluetoothGatt and answers each PM10Cmd write with notifications, all on its
 * own thread, after connectGatt has returned, as the phone's Bluetooth stack does: setTime (0x83)
 * F3; setParameter (0x85) F5; getStoreageInfo (0x90) E0 with total and not yet uploaded;
 * getDataInfo (0x95) the E5 header of its next recording; getSingleData (0x96) 0 / 1 / 2 the first /
 * next / same group of up to ten 17-byte E6 packets of six samples, the last one flagged 0x40;
 * 0x7E keeps that recording as uploaded, 0x7F deletes it.
 */
public class BleRecorder implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final UUID SERVICE = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** What it holds; those in {@link #uploaded} have been kept after an upload. */
    public final List<Recording> recordings = new ArrayList<>();
    public final Set<Recording> uploaded = new HashSet<>();
    /** Its clock as last set (year, month, day, hour, minute, second), or null. */
    public volatile int[] clock;
    /** Bytes 1..7 of the last setParameter. */
    public final int[] settings = new int[7];
    public volatile BluetoothGatt gatt;
    /** Once set, the next recording's second group loses its fourth packet on the way, once. */
    public volatile boolean losePacket;
    private final ExecutorService link = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ble-recorder");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private Recording current;
    private int group;

    public BleRecorder(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Hands the app's callbacks on, and takes each write to ff01 as a command.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                final byte[] cmd = c.getValue().clone();
                link.execute(() -> answer(cmd));
            }
        });
        link.execute(() -> {
            try {
                Thread.sleep(100); // the link takes a moment to come up
            } catch (InterruptedException e) {
                return;
            }
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** The link drops, as when the recorder goes out of reach: the phone's stack reports it. */
    public void dropLink() {
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void answer(byte[] cmd) {
        switch (cmd[0] & 0xFF) {
            case 0x83:
                clock = new int[] {2000 + cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6]};
                send(0xF3, 0);
                break;
            case 0x85:
                for (int i = 0; i < settings.length; i++) {
                    settings[i] = cmd[1 + i];
                }
                send(0xF5, 0);
                break;
            case 0x90:
                int total = recordings.size();
                int pending = total - uploaded.size();
                send(0xE0, 0, total & 0x7F, total >> 7, pending & 0x7F, pending >> 7);
                break;
            case 0x95:
                current = null;
                for (Recording r : recordings) {
                    if (current == null && !uploaded.contains(r)) {
                        current = r;
                    }
                }
                if (current != null) {
                    sendHeader(current);
                }
                break;
            case 0x96:
                int what = cmd[1] & 0xFF;
                if (what == 0x7E) {
                    uploaded.add(current);
                } else if (what == 0x7F) {
                    recordings.remove(current);
                } else {
                    group = what == 0 ? 0 : what == 1 ? group + 1 : group;
                    sendGroup(current.samples, group);
                }
                break;
            default:
                break;
        }
    }

    /** E5: start time, pulse, six result codes and length in samples. */
    private void sendHeader(Recording r) {
        int[] header = new int[17];
        header[0] = 0xE5;
        header[1] = r.start[0] - 2000;
        for (int i = 1; i < 6; i++) {
            header[1 + i] = r.start[i];
        }
        header[7] = r.heartRate & 0x7F;
        header[8] = r.heartRate >> 7;
        for (int i = 0; i < r.results.length && i < 6; i++) {
            header[9 + i] = r.results[i];
        }
        header[15] = r.samples.length & 0x7F;
        header[16] = r.samples.length >> 7 & 0x7F;
        send(header);
    }

    /**
     * Packets 10 * group onward, up to ten: E6, packet number in the group (0x40 on the recording's
     * last), the top bits of the twelve sample bytes, their low 7 bits (low byte first) and a sum.
     */
    private void sendGroup(short[] samples, int group) {
        int packets = (samples.length + 5) / 6;
        for (int p = group * 10; p < packets && p < group * 10 + 10; p++) {
            if (losePacket && p == 13) {
                losePacket = false;
                continue;
            }
            int[] packet = new int[16];
            packet[0] = 0xE6;
            packet[1] = p % 10 | (p == packets - 1 ? 0x40 : 0);
            for (int j = 0; j < 12; j++) {
                int index = p * 6 + j / 2;
                int value = index < samples.length ? samples[index] & 0x7FFF : 0;
                int b = j % 2 == 0 ? value & 0xFF : value >> 8;
                packet[4 + j] = b & 0x7F;
                packet[2 + j / 7] |= (b >> 7) << (j % 7);
            }
            send(packet);
        }
    }

    /** Notifies ff02 with these bytes and a 7-bit sum of them. */
    private void send(int... bytes) {
        byte[] value = new byte[bytes.length + 1];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
            value[bytes.length] += (byte) (bytes[i] & 0x7F);
        }
        value[bytes.length] &= 0x7F;
        notify.setValue(value);
        // As on Android 13 and later; its default hands on to the two-argument form.
        app.onCharacteristicChanged(gatt, notify, value);
    }
}
