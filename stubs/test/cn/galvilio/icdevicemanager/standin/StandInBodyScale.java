// Stand-in for a body scale (service FD7B), a device that can't be had: it answers as the body scale worker's code reads.
package cn.galvilio.icdevicemanager.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Hands out a fresh key on 0xF0 and from then on decodes the worker's commands and answers with
 * that key. A person stepping on is sent as 0xA808 frames (stepping on, measuring, final state 2),
 * or kept as a history record while no worker holds a key; history goes out as 0xA809 after the
 * time sync and is dropped once acknowledged. Weights are in steps of 0.1 kg and 0.2 lb.
 */
public class StandInBodyScale extends StandInScale {

    public static final UUID SERVICE = uuid("FD7B");
    public static final UUID CHARACTERISTIC = uuid("00000001");
    static final double GRAMS_PER_LB = 453.59237;
    static final int LB_PER_ST = 14, PRECISION = 1, KG_DIVISION = 1, LB_DIVISION = 2;
    static final SecureRandom RANDOM = new SecureRandom();

    /** Every command decoded, oldest first, with its type under "cmd". */
    public final List<Map<String, Object>> commands = new ArrayList<>();
    /** The users, as the 0xA818 user list carries them, by user id. */
    public final Map<Long, Map<String, Object>> users = new LinkedHashMap<>();
    public final List<Map<String, Object>> history = new ArrayList<>();
    public int battery = 80;
    /** The unit the scale shows: set from the worker or on the scale itself. */
    public boolean lb;
    public boolean bound;
    public long currentUser;
    private final List<Object[]> networks = new ArrayList<>();
    private final BluetoothGattCharacteristic characteristic;
    private String key;
    private Integer nextStatus;
    private boolean scanning;

    public StandInBodyScale(String model, String sn, String firmware) {
        super(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightWyze, model, sn, firmware);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = addCharacteristic(service, "00000001",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        services.add(service);
    }

    public String key() {
        return key;
    }

    public int mtu() {
        return protocol.mtu;
    }

    public boolean indicating() {
        return Arrays.equals(characteristic.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /** The next answer carries this status instead of the one meaning success. */
    public void failNext(int status) {
        nextStatus = status;
    }

    /** A network the scale finds when scanning. */
    public void wifi(String ssid, String password, int rssi, int method) {
        networks.add(new Object[]{ssid, password, rssi, method});
    }

    /** The last command of the given type, or null. */
    public Map<String, Object> last(int type) {
        Map<String, Object> found = null;
        for (Map<String, Object> command : commands) {
            found = type(command) == type ? command : found;
        }
        return found;
    }

    public int count(int type) {
        return (int) commands.stream().filter(c -> type(c) == type).count();
    }

    public void stepOn(long userId, int grams, double imp, int height, int age, ICConstant.ICSexType sex) {
        Map<String, Object> weighing = weighing(userId, grams, imp, height, age, sex);
        if (key == null) {
            weighing.put("time", (int) (System.currentTimeMillis() / 1000));
            history.add(weighing);
            return;
        }
        measure(weighing(userId, grams / 2, 0, height, age, sex), 1);
        measure(weighing(userId, grams, 0, height, age, sex), 0);
        measure(weighing, 2);
    }

    private void measure(Map<String, Object> weighing, int state) {
        weighing.put("state", state);
        weighing.put("unit", lb ? 2 : 1);
        weighing.put("battery", battery);
        answer(0xA808, weighing);
    }

    private static Map<String, Object> weighing(long userId, int grams, double imp, int height, int age, ICConstant.ICSexType sex) {
        int scale = (int) Math.pow(10, PRECISION);
        long kg = Math.round(grams * scale / 1000.0 / KG_DIVISION) * KG_DIVISION;
        long lb = Math.round(grams * scale / GRAMS_PER_LB / LB_DIVISION) * LB_DIVISION;
        int st = (int) (lb / (LB_PER_ST * scale));
        Map<String, Object> m = new HashMap<>(Map.of("weight_g", grams, "weight_kg", kg / (double) scale,
                "weight_lb", lb / (double) scale, "weight_st", st, "weight_st_lb", (lb - st * LB_PER_ST * scale) / (double) scale,
                "precision_kg", PRECISION, "precision_lb", PRECISION, "kg_division", KG_DIVISION, "lb_division", LB_DIVISION,
                "userId", userId));
        m.putAll(Map.of("sex", sex.ordinal(), "age", age, "height", height, "ahleteMode", 0,
                "onlyWeight", imp > 0 ? 0 : 1, "imp", imp, "bfp", 0.0));
        return m;
    }

    private static int type(Map<String, Object> command) {
        return (Integer) command.getOrDefault("package_type", command.get("cmd"));
    }

    private void answer(int type, Map<String, Object> map) {
        map.put("encrypt_key", key);
        send(SERVICE, CHARACTERISTIC, map, type);
    }

    /** Answers with the status (or the one it was told to fail with); true when it was the given one. */
    private boolean reply(int type, int status) {
        int sent = nextStatus != null ? nextStatus : status;
        nextStatus = null;
        answer(type, new HashMap<>(Map.of("status", sent)));
        return sent == status;
    }

    @Override
    protected void onWrite(UUID uuid, byte[] value) {
        if (!shadowOf(gatt).isConnected()) {
            return; // the link is down: the scale hears nothing
        }
        Map<String, Object> m = receive(value, Map.of("encrypt_key", key == null ? "" : key));
        if (m == null) {
            return;
        }
        commands.add(m);
        int type = type(m);
        switch (type) {
            case 0xF0:
                key = Long.toHexString(RANDOM.nextLong());
                answer(0xF0, new HashMap<>());
                break;
            case 0xA801:
                if (!history.isEmpty()) {
                    answer(0xA809, new HashMap<>(Map.of("weights", new ArrayList<>(history))));
                }
                break;
            case 0xA809:
                if ((Integer) m.get("status") == 0) history.clear();
                break;
            case 0xA808: case 0xA814: case 0xA821:
                break;
            case 0xA804:
                lb = reply(type, 0) ? (Integer) m.get("unit") == 1 : lb;
                break;
            case 0x88:
                bound = reply(0x89, 0);
                break;
            case 0xA80C:
                reply(type, bound ? 1 : 0);
                break;
            case 0xA806:
                bound = false;
                users.clear();
                break;
            case 0xA80B:
                if (reply(type, 0)) users.remove((Long) m.get("userId"));
                break;
            case 0xA80F:
                if (reply(type, 0)) users.clear();
                break;
            case 0xA81A:
                if (reply(type, 0)) {
                    Map<String, Object> user = new HashMap<>(m);
                    user.put("ahleteMode", user.remove("ahleetMode"));
                    user.put("targetType", user.remove("target_type"));
                    users.put((Long) m.get("userId"), user);
                }
                break;
            case 0xA819:
                currentUser = reply(type, 0) ? (Long) m.get("userId") : currentUser;
                break;
            case 0xA818:
                answer(type, new HashMap<>(Map.of("userlist", new ArrayList<>(users.values()))));
                break;
            case 0xA813:
                if ((Integer) m.get("cmd") == 1) {
                    scanning = !reply(type, 3);
                } else if (scanning = reply(type, 1)) {
                    for (int i = 0; i < networks.size(); i++) {
                        Object[] n = networks.get(i);
                        answer(0xA814, new HashMap<>(Map.of("index", i, "ssid", n[0], "rssi", n[2], "method", n[3])));
                    }
                }
                break;
            case 0xA815:
                Object[] n = networks.stream().filter(w -> w[0].equals(m.get("ssid"))).findFirst().orElse(null);
                boolean joins = n != null && n[1].equals(m.get("password")) && n[3].equals(m.get("method"));
                if (reply(type, joins ? 0 : 2) && joins) {
                    answer(type, new HashMap<>(Map.of("status", 3)));
                    answer(0xA816, new HashMap<>(Map.of("status", 1, "ssid", n[0], "rssi", n[2],
                            "ip", "192.168.0." + (2 + networks.indexOf(n)))));
                }
                break;
            case 0xA820:
                if (reply(type, 0)) {
                    for (int status : new int[]{1, 2}) {
                        answer(0xA821, new HashMap<>(Map.of("status", status)));
                    }
                }
                break;
            default:
                reply(type, 0);
        }
    }
}
