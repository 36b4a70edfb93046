// Stand-in for a real Bluetooth pen, used by the tests and the start example. It runs over
// Robolectric's Bluetooth shadows: advertises, takes the GATT connection and answers from its state.
package cn.renrador.pen.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.service.RobotPenService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class StandInPen {

    static final UUID SERVICE_UUID = RobotPenService.SERVICE_UUID;
    static final UUID WRITE_UUID = RobotPenService.WRITE_UUID;
    static final UUID NOTIFY_UUID = RobotPenService.NOTIFY_UUID;
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One stored matrix block: its records, record length (13 TypeA / 15 TypeB), number, date. */
    public record Block(byte[] data, int recordLen, int number, Calendar date) {
    }

    public final String name;
    public final String mac;
    public final boolean matrix;
    public int battery = 90;
    public int sleepMinutes = 30;
    public int decodeType;
    public int penState;
    public int mcuVersion = 0x0100;
    public int bleVersion = 0x0100;
    public boolean heartbeat;
    public boolean report;
    /** Hardware offset sent in the 0x90 packet; offX, offY and angle in hundredths. */
    public int hwX, hwY, offX, offY, angle;
    public int aec, space, gain, vcm;
    /** Offline notes, each a run of 5-byte records. */
    public final List<byte[]> notes = new ArrayList<>();
    public final List<Block> blocks = new ArrayList<>();

    private final List<byte[]> commands = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean syncing;
    private int nextBlock = 1;

    /** The fifth octet of mac is the device type. */
    public StandInPen(String name, String mac) {
        this.name = name;
        this.mac = mac;
        matrix = DeviceType.toDeviceType(Integer.parseInt(mac.split(":")[4], 16)).isMatrixPen();
    }

    /** Every command frame the app wrote, in order (e.g. to check the heartbeat switch). */
    public List<byte[]> commands() {
        return commands;
    }

    /** Advertise (before the app scans) and take GATT connections to this MAC. */
    public void advertise() {
        shadowOf(addScanResult(name, mac, true)).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** A device that is no pen: its advert lacks the pen's service UUID. */
    public static void advertisePlain(String name, String mac) {
        addScanResult(name, mac, false);
    }

    private static BluetoothDevice addScanResult(String name, String mac, boolean pen) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = le(3 + (pen ? 18 : 0) + 2 + n.length).put(new byte[] {2, 0x01, 0x06});
        if (pen) {
            ad.put((byte) 17).put((byte) 0x07)
                    .putLong(SERVICE_UUID.getLeastSignificantBits())
                    .putLong(SERVICE_UUID.getMostSignificantBits());
        }
        ad.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        ScanRecord record = ScanRecord.parseFromBytes(ad.array());
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    private void onNewGattConnection(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = connection;
        app = shadow.getGattCallback();
        report = true;
        BluetoothGattCallback appCallback = app;
        // The shadow calls these on the wrapper; notifications go straight to the app (see send).
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                appCallback.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                appCallback.onCharacteristicWrite(g, c, status);
                if (c.getUuid().equals(WRITE_UUID)) {
                    handle(c.getValue().clone());
                }
            }
        });
        main.post(() -> shadow.notifyConnection(mac));
    }

    private boolean online() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void handle(byte[] f) {
        commands.add(f);
        byte[] p = Arrays.copyOfRange(f, 3, 3 + (f[2] & 0xFF));
        switch (f[1] & 0xFF) {
            case 0x91:
                send(0x91, le(8).put((byte) battery).putShort((short) notes.size()).put((byte) decodeType)
                        .putShort((short) mcuVersion).putShort((short) bleVersion).array());
                send(0x90, Math.abs(hwX), sign(hwX), Math.abs(hwY), sign(hwY), Math.abs(offX), sign(offX),
                        Math.abs(offY), sign(offY), Math.abs(angle), sign(angle), penState);
                break;
            case 0x9A:
                if (p.length > 0) sleepMinutes = p[0] & 0xFF;
                send(0x9A, sleepMinutes);
                break;
            case 0x9B:
                if (p[0] != 1) notes.clear();
                if (p[0] != 0) blocks.clear();
                send(0x9B, 0);
                break;
            case 0x9C:
                report = p[0] == 1;
                break;
            case 0x9D:
                heartbeat = p[0] == 1;
                break;
            case 0xA0:
                syncing = true;
                send(0xA0);
                main.post(this::syncNote);
                break;
            case 0xA3:
                syncing = false;
                break;
            case 0x93:
                send(0x93, le(13).putInt(blocks.size())
                        .putInt(blocks.isEmpty() ? recordLen() : blocks.get(0).recordLen())
                        .putInt(blocks.isEmpty() ? 0 : blocks.get(0).number()).put((byte) 1).array());
                break;
            case 0x94:
                send(0x94, space, gain, aec, vcm);
                break;
            case 0xB7:
                syncBlock();
                break;
            case 0xBA:
                send(0xBA, blocks.isEmpty() ? 1 : 0);
                if (!blocks.isEmpty()) blocks.remove(0);
                break;
            case 0xC7:
                decodeType = p[0];
                send(0xC7, 0);
                break;
        }
    }

    /** Sends the first stored note, then posts itself for the next one until stopped or none left. */
    private void syncNote() {
        if (!syncing || notes.isEmpty()) {
            syncing = false;
            return;
        }
        byte[] note = notes.remove(0);
        for (int i = 0; i < note.length; i += 125) {
            send(0xA1, Arrays.copyOfRange(note, i, Math.min(note.length, i + 125)));
        }
        send(0xA2, notes.size(), notes.size() >> 8);
        main.post(this::syncNote);
    }

    private void syncBlock() {
        if (blocks.isEmpty()) {
            send(0xB7, new byte[17]);
            return;
        }
        Block b = blocks.get(0);
        int sum = 0;
        for (byte x : b.data()) sum += x & 0xFF;
        Calendar d = b.date();
        ByteBuffer info = put3(le(17).putInt(b.number()).put((byte) b.recordLen()), b.data().length)
                .putInt(sum)
                .putShort((short) ((d.get(Calendar.YEAR) - 2000) << 9 | (d.get(Calendar.MONTH) + 1) << 5
                        | d.get(Calendar.DAY_OF_MONTH)))
                .put((byte) d.get(Calendar.HOUR_OF_DAY)).put((byte) d.get(Calendar.MINUTE))
                .put((byte) d.get(Calendar.SECOND));
        send(0xB7, info.array());
        for (int i = 0; i < b.data().length; i += 127) {
            send(0xB8, Arrays.copyOfRange(b.data(), i, Math.min(b.data().length, i + 127)));
        }
        send(0xB9, le(4).putInt(b.number()).array());
    }

    /**
     * Writes one stroke of {x, y, pressureLevel 1..15} points (x, y in 1/128 matrix units for a
     * matrix pen): sent live while reporting, otherwise stored as an offline note or matrix block.
     */
    public void write(int[][] stroke) {
        boolean live = report && online();
        int[] last = stroke[stroke.length - 1];
        if (!matrix) {
            ByteBuffer note = le(5 * stroke.length + 5);
            for (int[] pt : stroke) {
                note.put((byte) (0xF0 | pt[2])).putShort((short) pt[0]).putShort((short) pt[1]);
            }
            note.put((byte) 0xF0).putShort((short) last[0]).putShort((short) last[1]);
            if (!live) {
                notes.add(note.array());
                return;
            }
            for (int i = 0; i < note.capacity(); i += 5) {
                send(0x95, Arrays.copyOfRange(note.array(), i, i + 5));
            }
        } else if (live) {
            for (int[] pt : stroke) send(0x96, matrixPoint(0x11, pt[0], pt[1], pt[2] << 6));
            send(0x96, matrixPoint(0x10, last[0], last[1], 0));
        } else {
            boolean typeB = decodeType == 1;
            ByteBuffer data = le(recordLen() * (stroke.length + 1));
            int[] prev = stroke[0];
            for (int i = 0; i <= stroke.length; i++) {
                int[] pt = i < stroke.length ? stroke[i] : last;
                int pen = i < stroke.length ? pt[2] << 6 : 0;
                int speed = Math.min(0xFFF, (int) Math.hypot(pt[0] - prev[0], pt[1] - prev[1]));
                data.put((byte) (typeB ? 0x03 : 0x01)).put((byte) (i == 0 ? 1 : i < stroke.length ? 2 : 0));
                if (typeB) {
                    data.putInt(pt[0]).putInt(pt[1]);
                } else {
                    put3(put3(data, pt[0]), pt[1]);
                }
                data.put((byte) speed).put((byte) ((speed >> 8) | (pen & 0x0F) << 4)).put((byte) (pen >> 4))
                        .putShort((short) 10);
                prev = pt;
            }
            blocks.add(new Block(data.array(), recordLen(), nextBlock++, Calendar.getInstance()));
        }
    }

    public void sendBattery(int level) {
        battery = level;
        send(0x92, level);
    }

    public void sendPage(long page, int category) {
        send(0x97, le(5).putInt((int) page).put((byte) category).array());
    }

    public void sendKey(int keyCode) {
        send(0x98, keyCode);
    }

    public void sendPenState(int state) {
        penState = state;
        send(0x99, state);
    }

    public void sendBook(int index, int bookId, int frontOrBack) {
        send(0xD7, index, bookId, bookId >> 8, frontOrBack);
    }

    private int recordLen() {
        return decodeType == 1 ? 15 : 13;
    }

    private static int sign(int v) {
        return v < 0 ? 1 : 0;
    }

    private static byte[] matrixPoint(int state, int x, int y, int pressure) {
        return put3(put3(le(9).put((byte) state), x), y).putShort((short) pressure).array();
    }

    private static ByteBuffer put3(ByteBuffer b, int v) {
        return b.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16));
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void send(int cmd, int... bytes) {
        byte[] payload = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) payload[i] = (byte) bytes[i];
        send(cmd, payload);
    }

    /** Frames the payload and delivers it as a notification on NOTIFY after the current task. */
    private void send(int cmd, byte[] payload) {
        byte[] f = new byte[3 + payload.length];
        f[0] = (byte) 0xAA;
        f[1] = (byte) cmd;
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        main.post(() -> {
            if (online()) {
                notify.setValue(f);
                app.onCharacteristicChanged(gatt, notify, f);
            }
        });
    }
}
