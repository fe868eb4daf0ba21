/*
 * Robolectric tests drive an ICWeightScaleWyzeWorker against a StandInBodyScale attached to a
 * Bluetooth address. They check connection, measurements, history, user and device settings, Wi-Fi
 * and upgrade commands, and shutdown. Each test first calls start(), which builds the worker,
 * creates a WorkerRecorder over it and connects. The test then acts on the scale object or sends
 * settings through set(), idles the looper, and reads what the worker posted from the recorder and
 * what it wrote from the scale. Tests that need a second connection use a new address, so the
 * field scale and rec are replaced rather than reused.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode.*;
import static cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode.*;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.manager.worker.WorkerRecorder;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSexType;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;
import cn.galvilio.icdevicemanager.standin.StandInBodyScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ICWeightScaleWyzeWorkerTest {

    private static final ICSexType MALE = ICSexType.ICSexTypeMale, FEMALE = ICSexType.ICSexTypeFemal;
    private static final ICConstant.ICSettingCallBackCode OK = ICSettingCallBackCodeSuccess;
    private static final String MAC = "C8:47:80:00:00:01";
    private static final ICConstant.ICDeviceCommunicationType CONNECT = ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
    private StandInBodyScale scale;
    private ICWeightScaleWyzeWorker worker;
    private WorkerRecorder rec;
    /**
     * Counter behind set(): each setting gets the next id, and rec.settings is keyed by that id,
     * so a test can look up the answer to a specific earlier event.
     */
    private int eventId;

    /**
     * Replaces the scale field, so later assertions in a test always refer to the most recently
     * attached scale.
     */
    private StandInBodyScale scale(String mac) {
        scale = new StandInBodyScale("WL-36", "SN0042", "2.1.7");
        scale.attach(RuntimeEnvironment.getApplication(), mac);
        return scale;
    }

    /** Starts the worker as a caller does. */
    private void start(String mac, ICConstant.ICDeviceCommunicationType type) {
        ICBaseWorker.ICWorkerScanInfo scanInfo = new ICBaseWorker.ICWorkerScanInfo();
        scanInfo.communication_type = type;
        worker = new ICWeightScaleWyzeWorker();
        // The worker's own user (id 9, 160 cm, female) differs from the people the tests put on
        // the scale, so the assertions can tell which profile the worker used.
        rec = WorkerRecorder.start(worker, mac, scanInfo, user(9, "Me", 160, 55, FEMALE));
    }

    private void start() {
        scale(MAC);
        start(MAC, CONNECT);
    }

    private static ICUserInfo user(long id, String name, int height, double weight, ICSexType sex) {
        ICUserInfo user = new ICUserInfo();
        user.userId = id;
        user.nickName = name;
        user.height = height;
        user.weight = weight;
        user.age = 30;
        user.sex = sex;
        return user;
    }

    /**
     * Returns the callback code recorded for this event id, or null when the worker answered in
     * some other way, as the bind query does.
     */
    private ICConstant.ICSettingCallBackCode set(ICSettingPublishCode code, Object data) {
        worker.onSettingCmdEvent(++eventId, code, data);
        // Idling runs the queued Bluetooth exchange so that the reply has already been recorded
        // when the lookup below runs.
        WorkerRecorder.idle(0);
        return rec.settings.get(eventId);
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on
     * pairs[i + 1].
     */
    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The UploadData maps of the given type. */
    private List<Map<?, ?>> uploads(int type) {
        List<Map<?, ?>> list = new ArrayList<>();
        for (Object data : rec.data(ICWUploadEventTypeUploadData)) {
            // Every UploadData map must hold a "type" key; the value is compared with a boxed
            // Integer, so a type stored as another number class would not match.
            if (((Map<?, ?>) data).get("type").equals(type)) {
                list.add((Map<?, ?>) data);
            }
        }
        return list;
    }

    @Test
    public void connectExchangesTheKeyThenPostsConnectedDeviceInfoAndSyncsTime() {
        start();
        // Connecting is expected to raise the MTU to 512 and enable indications before anything is
        // posted.
        assertEquals(512, scale.mtu());
        assertTrue(scale.indicating());
        assertEquals(List.of(ICWUploadEventTypeConnected, ICWUploadEventTypeUploadDeviceInfo), rec.events.stream().map(e -> e.type).toList());
        ICScaleDeviceInfo info = (ICScaleDeviceInfo) rec.data(ICWUploadEventTypeUploadDeviceInfo).get(0);
        assertEquals(List.of(MAC, "WL-36", "SN0042", "2.1.7", "Stand-in"),
                List.of(info.mac, info.model, info.sn, info.firmwareVer, info.manufactureName));
        assertEquals(List.of(0xF0, 0xA801), scale.commands.stream().map(c -> c.get("cmd")).toList());
        assertEquals(System.currentTimeMillis() / 1000, (Integer) scale.last(0xA801).get("time"), 5);

        // The time sync went out encrypted with the handed-out key.
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Reads the last bytes the worker wrote through the shadowed GATT of the remote device.
        byte[] written = shadowOf(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0)).getLatestWrittenBytes();
        ICBleProtocol codec = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightWyze);
        byte[] frame = codec.addData(written, null).data;
        // Decoding with no key yields nothing, while decoding with scale.key() yields cmd 0xA801.
        // This shows the frame can only be read with the key the scale handed out.
        assertTrue(codec.decodeData(frame, 0, Map.of()).isEmpty());
        assertEquals(0xA801, codec.decodeData(frame, 0, Map.of("encrypt_key", scale.key())).get(0).get("cmd"));
    }

    @Test
    public void measurementPostsStepsAndBodyCompositionFromTheReportedPerson() {
        start();
        scale.stepOn(7, 72350, 480.0, 178, 35, MALE);
        WorkerRecorder.idle(0);

        assertEquals(List.of(map("type", 0x0B, "battery", 80)), uploads(0x0B));
        assertTrue(uploads(0x01).isEmpty());
        List<ICWUUploadDataExModel> steps = rec.data(ICWUploadEventTypeUploadDataEx).stream().map(o -> (ICWUUploadDataExModel) o).toList();
        assertEquals(List.of(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData,
                ICConstant.ICMeasureStep.ICMeasureStepMeasureOver), steps.stream().map(s -> s.step).toList());
        // ADC start carries half the final weight (72350 / 2 = 36175). The weight step and the
        // finished step both carry the full 72350 g.
        assertEquals(List.of(36175, 72350, 72350), steps.stream().map(s -> ((ICWeightData) s.model).weight_g).toList());
        ICWeightData over = (ICWeightData) steps.get(2).model;
        // 72350 g: 72.4 kg, 159.50 lb -> 159.6 in 0.2 lb steps = 11 st 5.6 lb; height 178 and male
        // from the scale, not the worker's user (160, female).
        assertEquals(List.of(72.4, 159.6, 5.6, 480.0, 22.9, 19.2),
                List.of(over.weight_kg, over.weight_lb, over.weight_st_lb, over.imp, over.bmi, over.bodyFatPercent));
        assertEquals(List.of(11, 2, 7L), List.of(over.weight_st, over.state, over.userId));
        // The scale records the worker's acknowledgement of the measurement with status 0.
        assertEquals(0, scale.last(0xA808).get("status"));
    }

    @Test
    public void historyRecordsArePostedAndAcknowledged() {
        // Both readings are taken before the worker connects, so they sit in scale.history and
        // arrive only as history during the connection.
        scale(MAC).stepOn(3, 65000, 500.0, 170, 30, FEMALE);
        scale.stepOn(4, 80000, 0, 185, 40, MALE);
        start(MAC, CONNECT);

        List<ICWeightHistoryData> records = rec.data(ICWUploadEventTypeUploadHistoryData).stream().map(o -> (ICWeightHistoryData) o).toList();
        assertEquals(List.of(3L, 4L), records.stream().map(r -> r.userId).toList());
        assertEquals(List.of(65.0, 80.0), records.stream().map(r -> r.weight_kg).toList());
        // The reading with impedance 0 is kept as 0.0 rather than dropped.
        assertEquals(List.of(List.of(500.0), List.of(0.0)), records.stream().map(r -> r.impendences).toList());
        assertEquals(System.currentTimeMillis() / 1000, records.get(0).time, 5);
        // History records are not replayed as measurement steps.
        assertTrue(rec.data(ICWUploadEventTypeUploadDataEx).isEmpty());
        assertEquals(0, scale.last(0xA809).get("status"));
        assertTrue(scale.history.isEmpty());
    }

    @Test
    public void usersAreUpdatedChangedDeletedAndListed() {
        start();
        ICUserInfo ann = user(1, "Ann", 165, 58.5, FEMALE);
        ICUserInfo bob = user(2, "Bob", 180, 82.0, MALE);
        bob.peopleType = ICConstant.ICPeopleType.ICPeopleTypeSportman;
        bob.enableMeasureImpendence = false;
        bob.lastImpedance = 510;
        bob.targetType = 1;
        bob.startWeight = 85;
        bob.targetWeight = 78;
        bob.headType = 3;
        bob.headTypeSequence = 2;
        // Ann and Bob are both added, Bob is made current, and Ann is deleted by id 1L. The raw
        // command 9 then asks the scale for its user list, which arrives as a 0xfa upload.
        assertEquals(List.of(OK, OK, OK, OK, OK),
                List.of(set(ICSettingPublishCodeWyzeUpdateUser, ann), set(ICSettingPublishCodeWyzeUpdateUser, bob),
                        set(ICSettingPublishCodeWyzeChangeUser, bob), set(ICSettingPublishCodeWyzeDeleteUser, 1L),
                        set(ICSettingPublishCodeCommand, map("cmd", 9, "param", ""))));
        assertEquals(2L, scale.currentUser);

        List<?> users = (List<?>) uploads(0xfa).get(0).get("users");
        assertEquals(1, users.size());
        ICUserInfo got = (ICUserInfo) users.get(0);
        // Every field sent with Bob, including the sportsman type and the disabled impedance, must
        // come back unchanged through the scale's list.
        assertEquals(List.of(2L, "Bob", 180, 82.0, 30, MALE, ICConstant.ICPeopleType.ICPeopleTypeSportman, false),
                List.of(got.userId, got.nickName, got.height, got.weight, got.age, got.sex, got.peopleType, got.enableMeasureImpendence));
        assertEquals(List.of(510.0, 1, 85.0, 78.0, 3, 2),
                List.of(got.lastImpedance, got.targetType, got.startWeight, got.targetWeight, got.headType, got.headTypeSequence));

        assertEquals(OK, set(ICSettingPublishCodeWyzeDelAllUser, null));
        set(ICSettingPublishCodeCommand, map("cmd", 9, "param", ""));
        // The second 0xfa upload follows DelAllUser and holds an empty list.
        assertEquals(List.of(), uploads(0xfa).get(1).get("users"));
    }

    @Test
    public void deviceSettingsAreAnsweredByTheScale() {
        start();
        assertEquals(List.of(OK, OK, OK, OK, OK, OK), List.of(
                set(ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb),
                set(ICSettingPublishCodeWyzeScreenTime, 30), set(ICSettingPublishCodeWyzeHello, true),
                set(ICSettingPublishCodeWyzePower, true), set(ICSettingPublishCodeWyzeShowPages, List.of(1, 3)),
                set(ICSettingPublishCodeWyzeWakeUp, null)));
        assertTrue(scale.lb);
        // Reading the mapping off these values: screen time 30 goes out in 0xA81C, hello true is
        // sent as show 1, and power true is sent as state 0. The page list is passed through, and
        // wake-up sends a single 0xA81E.
        assertEquals(List.of(30, 1, 0, List.of(1, 3), 1), List.of(scale.last(0xA81C).get("time"), scale.last(0xA805).get("show"),
                scale.last(0xA807).get("state"), scale.last(0xA817).get("screen"), scale.count(0xA81E)));

        // This event is sent without idling. The set() call below then processes both, and the
        // check on eventId - 1 shows the earlier event is still answered under its own id.
        worker.onSettingCmdEvent(++eventId, ICSettingPublishCodeWyzeScreenTime, 20);
        assertEquals(OK, set(ICSettingPublishCodeWyzeBind, null));
        assertEquals(OK, rec.settings.get(eventId - 1));
        // The bind query gives no callback. Its result arrives as the second 0xA80C upload,
        // alongside the one produced by binding.
        assertNull(set(ICSettingPublishCodeWyzeQueryBind, null));
        assertEquals(List.of(map("type", 0xA80C, "state", 1), map("type", 0xA80C, "state", 1)), uploads(0xA80C));
        assertEquals(List.of(OK, OK), List.of(set(ICSettingPublishCodeWyzeReset, null),
                set(ICSettingPublishCodeCommand, map("cmd", 3, "param", ""))));
        // Reset and raw command 3 each send one 0xA806, and afterwards the scale is no longer
        // bound.
        assertEquals(2, scale.count(0xA806));
        assertFalse(scale.bound);

        assertEquals(OK, set(ICSettingPublishCodeCommand, map("cmd", 7, "param", "https://scale.example/api")));
        assertEquals("https://scale.example/api", scale.last(0xFFF0).get("url"));
        assertEquals(OK, set(ICSettingPublishCodeWyzeStartUpgrade, map("currentVersion", "2.1.7", "newVersion", "2.2.0")));
        Map<String, Object> upgrade = scale.last(0xA820);
        // Each version string is split on dots into three integers: "2.1.7" gives 2, 1, 7 and
        // "2.2.0" gives 2, 2, 0.
        assertEquals(List.of(2, 1, 7, 2, 2, 0), List.of(upgrade.get("current_ver_1"), upgrade.get("current_ver_2"),
                upgrade.get("current_ver_3"), upgrade.get("new_ver_1"), upgrade.get("new_ver_2"), upgrade.get("new_ver_3")));
        assertEquals(List.of(map("type", 0xA821, "state", 1)), uploads(0xA821));
    }

    @Test
    public void wifiScanConfigAndStatus() {
        start();
        scale.wifi("Home", "secret", -48, 3);
        scale.wifi("Cafe", "", -71, 0);
        assertEquals(OK, set(ICSettingPublishCodeWyzeStartScanWiFi, null));
        // Networks are indexed in the order the scale reports them, and the scale records one
        // 0xA814 frame per network.
        assertEquals(List.of(map("type", 0xA814, "data", map("ssid", "Home", "index", 0, "rssi", -48, "method", 3)),
                map("type", 0xA814, "data", map("ssid", "Cafe", "index", 1, "rssi", -71, "method", 0))), uploads(0xA814));
        assertEquals(2, scale.count(0xA814));
        assertEquals(OK, set(ICSettingPublishCodeWyzeStopScanWiFi, null));
        assertEquals(OK, set(ICSettingPublishCodeWyzeConfigWiFi, map("ssid", "Home", "password", "secret", "method", 3)));
        // Configuring Wi-Fi yields one 0xA816 status upload carrying the SSID, state, RSSI and IP
        // the scale reports.
        assertEquals(List.of(map("type", 0xA816, "data", map("ssid", "Home", "state", 1, "rssi", -48, "ip", "192.168.0.2"))),
                uploads(0xA816));
    }

    @Test
    public void stopBluetoothOffAndLinkLossEndTheWorker() {
        // Three endings are tested: stop(), Bluetooth turning off, and the link dropping. Each
        // gets its own address and recorder.
        start();
        worker.stop();
        assertOver(false);

        scale("C8:47:80:00:00:02");
        start("C8:47:80:00:00:02", CONNECT);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        assertOver(false);

        scale("C8:47:80:00:00:03");
        start("C8:47:80:00:00:03", CONNECT);
        scale.disconnect();
        // Only after link loss does the scale still report indicating. In the other two cases
        // indications are off when the worker ends.
        assertOver(true);
    }

    private void assertOver(boolean indicating) {
        WorkerRecorder.idle(0);
        assertEquals(indicating, scale.indicating());
        // Each ending must call over exactly once and post exactly one DisConnected, and that
        // DisConnected must be the last event.
        assertEquals(1, rec.overCount);
        assertEquals(1, rec.data(ICWUploadEventTypeDisConnected).size());
        assertEquals(ICWUploadEventTypeDisConnected, rec.events.get(rec.events.size() - 1).type);
    }

    @Test
    public void settingsNeedTheKeyExchangeAndAConnectingDevice() {
        // An unconnectable scale produces no events at all, and settings sent meanwhile are
        // answered Failed.
        scale(MAC).setConnectable(false);
        start(MAC, CONNECT);
        assertTrue(rec.events.isEmpty());
        assertEquals(ICSettingCallBackCodeFailed, set(ICSettingPublishCodeWyzeHello, true));

        scale("C8:47:80:00:00:02");
        start("C8:47:80:00:00:02", ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast);
        // A worker started for broadcast communication rejects the setting as unsupported and
        // writes nothing to the scale.
        assertEquals(ICSettingCallBackCodeFunctionIsNotSupport, set(ICSettingPublishCodeWyzeHello, true));
        assertEquals(0, scale.count(0xA805));
    }

    @Test
    public void aNonZeroStatusAnswersFailedToTheCallersEventId() {
        start();
        ICUserInfo ann = user(1, "Ann", 165, 58.5, FEMALE);
        Object[][] cases = {{ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitLb, 1},
                {ICSettingPublishCodeWyzeScreenTime, 30, 1}, {ICSettingPublishCodeWyzeHello, true, 1},
                {ICSettingPublishCodeWyzePower, false, 1}, {ICSettingPublishCodeWyzeShowPages, List.of(1), 1},
                {ICSettingPublishCodeWyzeWakeUp, null, 1}, {ICSettingPublishCodeWyzeUpdateUser, ann, 1},
                {ICSettingPublishCodeWyzeChangeUser, ann, 1}, {ICSettingPublishCodeWyzeDeleteUser, 1L, 1},
                {ICSettingPublishCodeWyzeDelAllUser, null, 1}, {ICSettingPublishCodeCommand, map("cmd", 7, "param", "u"), 1},
                {ICSettingPublishCodeWyzeStartUpgrade, map("currentVersion", "1.0.0", "newVersion", "1.0.1"), 1},
                {ICSettingPublishCodeWyzeStartScanWiFi, null, 2}, {ICSettingPublishCodeWyzeStopScanWiFi, null, 4},
                {ICSettingPublishCodeWyzeConfigWiFi, map("ssid", "Home", "password", "x", "method", 3), 1}};
        for (Object[] c : cases) {
            // The third column is the argument passed to failNext, and each case expects Failed
            // under its own event id.
            scale.failNext((Integer) c[2]);
            assertEquals(c[0].toString(), ICSettingCallBackCodeFailed, set((ICSettingPublishCode) c[0], c[1]));
        }
        // One answer per case shows no event was answered twice or dropped. The checks on the next
        // line show the failed user and upgrade commands left no users and posted no upgrade
        // state.
        assertEquals(cases.length, rec.settings.size());
        assertTrue(scale.users.isEmpty() && uploads(0xA821).isEmpty());
    }

    @Test
    public void upgradeNeedsThreeNumbersAndForwardsTheFirstStatusOfEachStart() {
        start();
        // Either version must be three dot-separated integers. "2.1" and "2.x.0" are rejected
        // before any 0xA820 is sent.
        assertEquals(ICSettingCallBackCodeInvalidParameter,
                set(ICSettingPublishCodeWyzeStartUpgrade, map("currentVersion", "2.1", "newVersion", "2.2.0")));
        assertEquals(ICSettingCallBackCodeInvalidParameter,
                set(ICSettingPublishCodeWyzeStartUpgrade, map("currentVersion", "2.1.7", "newVersion", "2.x.0")));
        assertEquals(0, scale.count(0xA820));

        set(ICSettingPublishCodeWyzeStartUpgrade, map("currentVersion", "2.1.7", "newVersion", "2.2.0"));
        set(ICSettingPublishCodeWyzeStartUpgrade, map("currentVersion", "2.2.0", "newVersion", "2.3.0"));
        assertEquals(List.of(1, 1), uploads(0xA821).stream().map(m -> m.get("state")).toList());
        // The scale records four 0xA821 frames for the two starts, but the caller sees one state
        // upload per start.
        assertEquals(4, scale.count(0xA821));
    }

    @Test
    public void batteryAndUnitArePostedOnlyWhenTheyChange() {
        start();
        // The first measurement posts battery 80. The second repeats the same battery and unit, so
        // it posts neither.
        scale.stepOn(7, 70000, 500, 178, 35, MALE);
        scale.stepOn(7, 70200, 500, 178, 35, MALE);
        scale.battery = 55;
        scale.lb = true;
        // The battery drop to 55 and the switch to lb are each posted once. The fourth measurement
        // repeats them and posts nothing.
        scale.stepOn(7, 70400, 500, 178, 35, MALE);
        scale.stepOn(7, 70600, 500, 178, 35, MALE);
        WorkerRecorder.idle(0);
        set(ICSettingPublishCodeSetScaleUnit, ICConstant.ICWeightUnit.ICWeightUnitKg);
        scale.stepOn(7, 70800, 500, 178, 35, MALE);
        WorkerRecorder.idle(0);

        assertEquals(List.of(80, 55), uploads(0x0B).stream().map(m -> m.get("battery")).toList());
        // The only unit upload is the switch to lb. After the caller sets kg, the next
        // measurement's kg is not posted.
        assertEquals(List.of(map("type", 1, "unit", ICConstant.ICWeightUnit.ICWeightUnitLb.ordinal())), uploads(0x01));
        assertFalse(scale.lb);
        // Each of the five measurements is acknowledged with one 0xA808.
        assertEquals(5, scale.count(0xA808));
    }
}
