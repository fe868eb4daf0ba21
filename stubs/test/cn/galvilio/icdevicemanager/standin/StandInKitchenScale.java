// Stand-in for a kitchen scale, a device that can't be had here: it answers the kitchen worker's
// commands over Robolectric's GATT shadow, with values computed from what the test tells it.
package cn.galvilio.icdevicemanager.standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import cn.galvilio.icbleprotocol.ICBleProtocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Services FFB0 (FFB1 commands, FFB2 notifications, FFB4 file frames) beside 180A. It keeps a
 * weight, a unit, a tare, history, foods, the Wi-Fi networks it sees and the file being sent, and
 * records every decoded command.
 */
public class StandInKitchenScale extends StandInScale {

    public static final UUID SERVICE = uuid("FFB0"), WRITE = uuid("FFB1"), NOTIFY = uuid("FFB2"), FILE = uuid("FFB4");
    /** Grams per ounce and per pound, millilitres per US and UK fluid ounce, grams per ml of milk. */
    public static final double OZ = 28.349523125, LB = 453.59237, FLOZ_US = 29.5735295625, FLOZ_UK = 28.4130625, MILK = 1.03;
    public static final String[] UNITS = {"g", "ml", "lboz", "oz", "ml_milk", "floz_us", "floz_uk", "floz_milk_us", "floz_milk_uk"};

    public final int deviceType;
    public final List<Integer> features;
    /** Decimals of each of UNITS. */
    public int[] precision = {1, 0, 1, 2, 0, 1, 2, 2, 3};
    public int batteryType = 1, battery = 80, unitType = 0, foodNameHeight = 32, foodImageWidth = 40, foodImageHeight = 40;
    public List<Integer> dataTypes = List.of(0);
    /** Does not answer user info with device info; leaves funInfo out of its device info. */
    public boolean silent, noFunInfo;
    public int unit, foodId, userId, historyType = 0xA9;
    public double gross, tare;
    public boolean stable;
    public final List<Object[]> history = new ArrayList<>();
    public final List<Map<String, Object>> foods = new ArrayList<>();
    /** SSID to RSSI of the networks it sees; the address it gets on one. */
    public final Map<String, Integer> networks = new HashMap<>();
    public String ip = "192.168.4.20";
    /** Frames a window, bytes a frame; the window (counted from 0, every try) answered as failed; a byte spoilt. */
    public int window = 4, maxFrameLength = 64, failWindow = -1;
    public boolean garble;
    public final List<Map<String, Object>> commands = new ArrayList<>();
    /** Each file received whole: its 0xd9 announcement with "bytes" added. */
    public final List<Map<String, Object>> files = new ArrayList<>();

    private Map<String, Object> file;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream(), windowBytes = new ByteArrayOutputStream();
    private int windowFrames, windows;

    public StandInKitchenScale(int subType, List<Integer> features) {
        this(subType, features, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    /** writeProperties: those of its command characteristic. */
    public StandInKitchenScale(int subType, List<Integer> features, int writeProperties) {
        super(subType >= 2 ? ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerKitchenScaleGeneralV2
                : ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerKitchenScaleGeneral, "KS-" + subType, "SN0" + subType, "2.0." + subType);
        deviceType = 0x40 | subType;
        this.features = features;
        BluetoothGattService ffb0 = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(ffb0, "FFB1", writeProperties);
        addCharacteristic(ffb0, "FFB2", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(ffb0, "FFB4", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        services.add(ffb0);
    }

    public int mtu() {
        return protocol.mtu;
    }

    public List<Map<String, Object>> commands(int type) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : commands) {
            if ((int) c.get("package_type") == type) {
                list.add(c);
            }
        }
        return list;
    }

    public Map<String, Object> last(int type) {
        List<Map<String, Object>> list = commands(type);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** The weight on the pan in grams (gross); it sends the reading. */
    public void putWeight(double grams, boolean stable) {
        gross = grams;
        this.stable = stable;
        sendReading();
    }

    /** A stored weighing in net grams, tared when a tare is set now. */
    public void holdHistory(double grams, int unit, int time) {
        history.add(new Object[]{grams, unit, time, tare != 0 ? 1 : 0});
    }

    public void holdFood(int foodId, int foodIndex) {
        foods.add(map("foodId", foodId, "foodIndex", foodIndex));
        sendFoods();
    }

    /** One weighing in every unit from grams, each rounded to its precision. */
    public Map<String, Object> weighing(double grams, int unit) {
        double g = Math.abs(grams), milk = g / MILK;
        int lb = (int) (g / LB);
        double[] v = {g, g, (g - lb * LB) / OZ, g / OZ, milk, g / FLOZ_US, g / FLOZ_UK, milk / FLOZ_US, milk / FLOZ_UK};
        Map<String, Object> m = map("weight_mg", (int) Math.round(g * 1000), "weight_lboz_lb", lb, "unit", unit,
                "foodId", foodId, "userId", userId, "flag", grams < 0 ? 1 : 0);
        for (int i = 0; i < UNITS.length; i++) {
            double f = Math.pow(10, precision[i]);
            m.put("weight_" + (i == 2 ? "lboz_oz" : UNITS[i]), Math.round(v[i] * f) / f);
            m.put("precision_" + UNITS[i], precision[i]);
        }
        return m;
    }

    private void sendReading() {
        if (gatt == null) {
            return;
        }
        double net = gross - tare;
        Map<String, Object> m = weighing(net, unit);
        m.putAll(map("state", stable ? 1 : 0, "isTare", tare != 0 ? 1 : 0));
        send(m, 0xA6);
    }

    private void sendFoods() {
        Map<String, Object> m = map("count", foods.size());
        if (!foods.isEmpty()) {
            m.put("foods", new ArrayList<>(foods));
        }
        send(m, 0xAF);
    }

    private void send(Map<String, Object> m, int type) {
        send(SERVICE, NOTIFY, m, type);
    }

    private void wifi(int dataType, Object... more) {
        Map<String, Object> m = map(more);
        m.put("data_type", dataType);
        send(m, 0xAB);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (characteristic.equals(FILE)) {
            onFrame(value);
            return;
        }
        Map<String, Object> c = characteristic.equals(WRITE) ? receive(value, null) : null;
        if (c == null) {
            return;
        }
        commands.add(c);
        int type = (int) c.get("package_type");
        if (type == 0xd0 || type == 0xdb) {
            userId = ((Number) c.get("userId")).intValue();
            if (!silent) {
                Map<String, Object> info = map("device_type", deviceType, "funInfo", map("batteryType", batteryType, "unitType", unitType),
                        "battery", battery, "historyCount", history.size(), "supportDataTypes", dataTypes,
                        "funInfo2", features, "foodNameHeight", foodNameHeight, "foodImageWidth", foodImageWidth,
                        "foodImageHeight", foodImageHeight);
                if (noFunInfo) {
                    info.remove("funInfo");
                }
                send(info, 0xA0);
            }
        } else if (type == 0xd2) {
            setting((int) c.get("type"), c.get("param"));
        } else if (type == 0xd4) {
            List<Map<String, Object>> records = new ArrayList<>();
            for (Object[] h : history) {
                Map<String, Object> r = weighing((double) h[0], (int) h[1]);
                r.put("time", h[2]);
                r.put("isTare", h[3]);
                records.add(r);
            }
            send(map("count", records.size(), "weights", records), historyType);
        } else if (type == 0xb9) {
            int mode = (int) c.get("mode");
            Integer rssi = networks.get(c.get("ssid"));
            if (mode == 1) {
                wifi(3, "state", 0);
                networks.forEach((ssid, r) -> wifi(5, "ssid", ssid, "rssi", r, "method", 3));
            } else if (mode == 2) {
                wifi(4, "state", 0);
            } else {
                wifi(1, "state", rssi == null ? 1 : 0);
                if (rssi != null) {
                    wifi(6, "state", 1, "ssid", c.get("ssid"), "rssi", rssi, "ip", ip);
                }
            }
        } else if (type == 0xd7 || type == 0xd8 || type == 0xdc) {
            List<Map<String, Object>> given = (List<Map<String, Object>>) c.get("foods");
            if (type == 0xd7) {
                foods.removeIf(f -> f.get("foodIndex").equals(c.get("foodIndex")));
                foods.add(map("foodId", c.get("foodId"), "foodIndex", c.get("foodIndex")));
            } else if (type == 0xd8) {
                foods.removeIf(f -> given.stream().anyMatch(g -> g.get("foodId").equals(f.get("foodId"))));
            } else {
                foods.clear();
                foods.addAll(given);
            }
            sendFoods();
        } else if (type == 0xd9) {
            int fileType = (int) c.get("fileType");
            if (fileType == 255) {
                file = null;
                send(map("status", 0, "fileType", 255), 0xAE);
                return;
            }
            file = c;
            received.reset();
            windowBytes.reset();
            windowFrames = 0;
            windows = 0;
            send(map("status", 0, "fileType", fileType, "data", map("totalFrame", window, "maxFrameLength", maxFrameLength)), 0xAE);
        }
    }

    private void setting(int type, Object param) {
        if (type == 0) {
            tare = gross;
            sendReading();
        } else if (type == 2) {
            unit = (int) param;
            sendReading();
        } else if (type == 0xff) {
            unit = 0;
            tare = 0;
        } else if (type == 7) {
            wifi(2, "state", 0);
        } else if (type == 9) {
            wifi(7, "state", 2, "percent", 50);
            wifi(7, "state", 3, "percent", 80);
            wifi(7, "state", 0);
        } else if (type == 12) {
            wifi(7, "state", 1);
        }
    }

    /** A raw file frame: its index in the window, then its bytes. */
    private void onFrame(byte[] frame) {
        if (file == null || (frame[0] & 0xff) != windowFrames) {
            return;
        }
        windowBytes.write(frame, 1, frame.length - 1);
        windowFrames++;
        int size = (int) file.get("fileSize");
        if (windowFrames < window && received.size() + windowBytes.size() < size) {
            return;
        }
        boolean failed = windows++ == failWindow;
        if (!failed) {
            received.writeBytes(windowBytes.toByteArray());
        }
        windowBytes.reset();
        windowFrames = 0;
        if (failed || received.size() < size) {
            send(map("status", 1, "fileType", file.get("fileType"),
                    "data", map("sendStatus", failed ? 1 : 0, "percent", received.size() * 100 / size)), 0xAE);
            return;
        }
        byte[] bytes = received.toByteArray();
        if (garble) {
            bytes[0]++;
        }
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xff;
        }
        boolean ok = (sum & 0xffff) == (int) file.get("cs") && bytes.length == size;
        file.put("bytes", bytes);
        files.add(file);
        send(map("status", 4, "fileType", file.get("fileType"), "data", map("sendStatus", ok ? 0 : 1)), 0xAE);
        file = null;
    }
}
