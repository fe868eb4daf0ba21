/*
 * Drives ICKitchenScaleGeneralWorker through WorkerRecorder against a scale object attached at a
 * fresh address, then checks both sides: the packets the scale received, looked up by package_type
 * with last giving the newest, and what the worker posted or answered. Each test connects with a
 * subtype and a list of feature numbers, and the features decide which requests are supported.
 * Every action is followed by an idle so queued work runs before the asserts.
 */
package cn.galvilio.icdevicemanager.manager.worker.kitchen;

import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICConfigWifiMode.*;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICKitchenScaleUnit.*;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSendDataType.*;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode.*;
import static cn.galvilio.icdevicemanager.model.other.ICConstant.ICUpgradeStatus.*;
import static cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent.ICSettingPublishCode.*;
import static cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent.ICWUploadEventType.*;
import static cn.galvilio.icdevicemanager.standin.StandInKitchenScale.map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.galvilio.icdevicemanager.manager.worker.WorkerRecorder;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICFoodInfo;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICWifiInfoData;
import cn.galvilio.icdevicemanager.model.device.ICKitchenDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICNutritionFact;
import cn.galvilio.icdevicemanager.model.device.ICRNIData;
import cn.galvilio.icdevicemanager.model.device.ICRNIHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.standin.StandInKitchenScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each job of the kitchen worker, started as a caller starts it, against a stand-in kitchen scale.
 */
@RunWith(RobolectricTestRunner.class)
public class ICKitchenScaleGeneralWorkerTest {

    private StandInKitchenScale scale;
    private ICKitchenScaleGeneralWorker worker;
    private WorkerRecorder rec;
    private ICUserInfo user;
    private String mac;
    /**
     * scales counts the scales made so each gets its own address, and id numbers setting events so
     * their answers can be looked up.
     */
    private int scales, id;

    /** A scale of the given subtype and features, waiting at a new address. */
    private void scale(int subType, Integer... features) {
        // The last octet is the scale count in hex, so the first scale is at ...:01 and the second
        // at ...:02.
        mac = String.format("C8:47:8C:00:00:%02X", ++scales);
        scale = new StandInKitchenScale(subType, List.of(features));
        scale.attach(RuntimeEnvironment.getApplication(), mac);
    }

    /** The worker for the last scale, with user 7 and one nutrient intake. */
    private void start() {
        worker = new ICKitchenScaleGeneralWorker();
        ICBaseWorker.ICWorkerScanInfo info = new ICBaseWorker.ICWorkerScanInfo();
        // The scale's device type is 0x40 plus its subtype, and subtracting gives back the
        // subtype: subtype 2 reports device_type 0x42.
        info.deviceSubType = scale.deviceType - 0x40;
        user = new ICUserInfo();
        user.userId = 7;
        ICRNIData rni = new ICRNIData();
        rni.type = 1;
        rni.current = 500;
        rni.max = 2000;
        rni.progress = 0.25f;
        user.rniList.add(rni);
        // This one intake (type 1, 500 of 2000, progress 0.25) is what the scale later shows in
        // its user packet.
        rec = WorkerRecorder.start(worker, mac, info, user);
    }

    private void connect(int subType, Integer... features) {
        scale(subType, features);
        start();
    }

    private static void idle() {
        WorkerRecorder.idle(0);
    }

    private ICConstant.ICSettingCallBackCode set(ICSettingPublishEvent.ICSettingPublishCode code, Object obj) {
        // Each call takes a new id. The result is null when the worker has not answered by the end
        // of the idle.
        worker.onSettingCmdEvent(++id, code, obj);
        idle();
        return rec.settings.get(id);
    }

    private <T> List<T> posted(Class<T> kind) {
        List<T> list = new ArrayList<>();
        // Reads only UploadData events, where weights, unit codes and typed maps arrive as
        // different classes.
        for (Object o : rec.data(ICWUploadEventTypeUploadData)) {
            if (kind.isInstance(o)) {
                list.add(kind.cast(o));
            }
        }
        return list;
    }

    /** Posted maps of the given "type". */
    private List<Map<?, ?>> typed(int type) {
        List<Map<?, ?>> list = new ArrayList<>();
        for (Map<?, ?> m : posted(Map.class)) {
            // Uses Integer.equals, so a map whose type is not an Integer never matches.
            if (m.get("type").equals(type)) {
                list.add(m);
            }
        }
        return list;
    }

    private ICKitchenScaleData weight() {
        List<ICKitchenScaleData> list = posted(ICKitchenScaleData.class);
        // The newest reading. With none posted, this throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    private static Map<String, Object> file(ICConstant.ICSendDataType type, Object obj) {
        // Every file goes for user 7 and food 31 at index 2, values the scale keeps in its file
        // record.
        return map("type", type, "userId", 7, "foodId", 31, "foodIndex", 2, "obj", obj);
    }

    private static ICFoodInfo food(int foodId, int foodIndex) {
        ICFoodInfo food = new ICFoodInfo();
        food.foodId = foodId;
        food.foodIndex = foodIndex;
        return food;
    }

    private byte[] received(int file) {
        // The bytes of the n-th file the scale received, counting from 0 across the test.
        return (byte[]) scale.files.get(file).get("bytes");
    }

    /** Width, height and file type of a received OM image. */
    private int[] om(int file) {
        byte[] bytes = received(file);
        assertEquals("OMOF", new String(bytes, 0, 4));
        int size = ByteBuffer.wrap(bytes, 48, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // Width is the 11 bits from bit 10 of the little-endian size word at 48, and height is the
        // bits from 21, the layout CommonTest reads. A 40 by 40 icon gives 40 and 40.
        return new int[]{(size >> 10) & 0x7ff, size >>> 21, (int) scale.files.get(file).get("fileType")};
    }

    @Test
    public void connectReadsDeviceInfoRaisesTheMtuAndSendsTheUserOnceNotificationsAreOn() {
        // Subtype 2 with features 1 and 2. The one held history record makes historyCount 1.
        scale(2, 1, 2);
        scale.holdHistory(250, 0, 1700000000);
        start();

        assertEquals(1, rec.data(ICWUploadEventTypeConnected).size());
        // Subtype 2 ends up with an MTU of 512, while subtype 0 in the next test stays at 20.
        assertEquals(512, scale.mtu());
        Map<String, Object> sent = scale.last(0xdb);
        // userId travels as a long, as it is declared in ICUserInfo.
        assertEquals(7L, sent.get("userId"));
        // The intake travels as floats under cur_rni, max_rni and progress.
        assertEquals(List.of(map("type", 1, "cur_rni", 500f, "max_rni", 2000f, "progress", 0.25f)), sent.get("rnis"));
        ICKitchenDeviceInfo info = (ICKitchenDeviceInfo) rec.data(ICWUploadEventTypeUploadDeviceInfo).get(0);
        assertEquals(List.of(mac, "KS-2", "SN02", "2.0.2", "1.0", "1.0", "Stand-in"), List.of(info.mac, info.model,
                info.sn, info.firmwareVer, info.hardwareVer, info.softwareVer, info.manufactureName));
        // supportFuns lists exactly the features the scale was built with.
        assertEquals(List.of(1, List.of(1, 2), List.of(0), 32, 40, 40), List.of(info.historyCount, info.supportFuns,
                info.supportDataTypes, info.foodNameHeight, info.foodImageWidth, info.foodImageHeight));
        // One battery post, of type 11, at 80.
        assertEquals(List.of(map("battery", 80, "type", 11)), typed(11));
        // The scale's last 0xd1 packet acknowledges type 0xA0 with status 0.
        assertEquals(map("device_type", 0x42, "type", 0xA0, "status", 0, "package_type", 0xd1), scale.last(0xd1));
    }

    @Test
    public void userInfoGoesByTheTimerBelow0x41AndFor0x41AgainForDroppedPacketsAndAfterDeviceInfo() {
        scale(0);
        // With batteryType 0 no battery is reported, so no type-11 post follows.
        scale.batteryType = 0;
        start();
        // Subtype 0 (device type 0x40) sends nothing during the first 999 ms.
        WorkerRecorder.idle(999);
        assertTrue(scale.commands.isEmpty());
        // At 1000 ms the timer sends the user in a 0xd0 packet.
        WorkerRecorder.idle(1);
        assertEquals(0x40, scale.last(0xd0).get("device_type"));
        assertEquals(1, rec.data(ICWUploadEventTypeUploadDeviceInfo).size());
        assertTrue(typed(11).isEmpty());
        assertEquals(20, scale.mtu());

        scale(1);
        // While silent is set the scale sends no device info, so the worker has none when readings
        // come.
        scale.silent = true;
        scale.noFunInfo = true;
        start();
        for (int grams = 1; grams <= 4; grams++) {
            // Readings of 1 to 4 g arrive before any device info, so none of them is posted.
            scale.putWeight(grams, true);
        }
        idle();
        // Sent once notifications are on, then again for three of the four readings dropped
        // before any device info.
        assertEquals(4, scale.commands(0xd0).size());
        assertTrue(posted(ICKitchenScaleData.class).isEmpty());
        scale.silent = false;
        // An update with the same user as old and new still sends the user, one of the two 0xd0
        // packets added below.
        worker.onUpdateUserInfo(user, user);
        idle();
        // 0x41 sends the user once more after its first device info; each device info is acknowledged.
        assertEquals(6, scale.commands(0xd0).size());
        assertEquals(2, scale.commands(0xd1).size());
        assertEquals(1, rec.data(ICWUploadEventTypeUploadDeviceInfo).size());
        scale.putWeight(5, true);
        idle();
        // 5 g is 5000 mg, and readings post now that device info has arrived.
        assertEquals(5000, weight().value_mg);
    }

    @Test
    public void readingsCarryEveryUnitWithThePrecisionOfTheActiveUnitAndAUnitChangeIsPosted() {
        connect(2);
        // The scale's food id 5 comes back in the reading's foodId.
        scale.foodId = 5;
        scale.putWeight(1234.5, true);
        idle();
        ICKitchenScaleData w = weight();
        // value_lb 2 with value_lb_oz 11.5 splits 1234.5 g into pounds and ounces: 2 lb is 907.18
        // g, and the remaining 327.32 g is 11.5 oz.
        assertEquals(List.of(1234500, 2, ICKitchenScaleUnitG, 1, true, false, 5, 7),
                List.of(w.value_mg, w.value_lb, w.unit, w.precision, w.isStabilized, w.isNegative, w.foodId, w.userId));
        // Grams keep one decimal, ml round to whole units and oz to two decimals: 1234.5 / 28.3495
        // = 43.545, shown as 43.55.
        assertArrayEquals(new double[]{1234.5, 1235, 1199, 43.55, 11.5, 41.7, 43.45, 40.53, 42.183},
                new double[]{w.value_g, w.value_ml, w.value_ml_milk, w.value_oz, w.value_lb_oz, w.value_fl_oz,
                        w.value_fl_oz_uk, w.value_fl_oz_milk, w.value_fl_oz_milk_uk}, 1e-9);

        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetKitchenScaleUnit, ICKitchenScaleUnitOz));
        // ICKitchenScaleUnitOz goes out as param 3, its code.
        assertEquals(map("device_type", 0x42, "type", 2, "param", 3, "package_type", 0xd2), scale.last(0xd2));
        // The new unit is posted to the caller as its Integer code, and no other Integer is
        // posted.
        assertEquals(List.of(3), posted(Integer.class));
        scale.putWeight(500, true);
        idle();
        w = weight();
        // Precision follows the active unit: 500 g is 17.637 oz, shown as 17.64 with two decimals.
        assertEquals(List.of(ICKitchenScaleUnitOz, 2, 17.64), List.of(w.unit, w.precision, w.value_oz));
    }

    @Test
    public void commandsWrittenWithoutResponseGoOutOnceInOrder() {
        // A separate address keeps this scale apart from the ones the counter names.
        mac = "C8:47:8C:00:01:00";
        // The third argument gives the write characteristic only the write-without-response
        // property.
        scale = new StandInKitchenScale(2, List.of(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        scale.attach(RuntimeEnvironment.getApplication(), mac);
        start();
        // Both events are queued before any idle runs.
        worker.onSettingCmdEvent(++id, ICSettingPublishCodeSetKitchenScalePowerOff, null);
        worker.onSettingCmdEvent(++id, ICSettingPublishCodeSetKitchenScaleWeight, 250);
        idle();
        List<Object> sent = new ArrayList<>();
        for (Map<String, Object> c : scale.commands) {
            sent.add(List.of(c.get("package_type"), c.getOrDefault("type", 0)));
        }
        // Each packet goes out once and in order: the user (0xdb), the acknowledgement (0xd1 type
        // 0xA0), power off (0xd2 type 1) and weight (0xd2 type 3). Packets without a type count as
        // 0.
        assertEquals(List.of(List.of(0xdb, 0), List.of(0xd1, 0xA0), List.of(0xd2, 1), List.of(0xd2, 3)), sent);
    }

    @Test
    public void aStableZeroIsUnstableANegativeNetIsFlaggedAndAnIdenticalReadingIsPostedOnce() {
        connect(2);
        // The reading is still queued, and the tare answer and the reading after it both arrive in
        // the idle inside set.
        scale.putWeight(500, true);
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetKitchenScaleTareWeight, null));
        ICKitchenScaleData w = weight();
        // The reading after tare shows 0 and is posted as not stable, though the scale sent it as
        // stable.
        assertEquals(List.of(0, false, true), List.of(w.value_mg, w.isStabilized, w.isTare));
        // Lifting the 500 g after tare reads as 500000 mg with isNegative set, a net of -500 g.
        scale.putWeight(0, true);
        idle();
        w = weight();
        assertEquals(List.of(500000, true, true), List.of(w.value_mg, w.isStabilized, w.isNegative));
        int count = posted(ICKitchenScaleData.class).size();
        // The same reading sent again adds no post.
        scale.putWeight(0, true);
        idle();
        assertEquals(count, posted(ICKitchenScaleData.class).size());
    }

    @Test
    public void historyIsReadPostedAsAListAndAcknowledgedWithItsOwnType() {
        scale(2);
        scale.holdHistory(250, 0, 1700000000);
        // The tare of 1100 applies to the record held after it, so only the second record is a
        // tare.
        scale.tare = 1100;
        // -1000 in unit 3, ounces.
        scale.holdHistory(-1000, 3, 1700000600);
        start();
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeReadHistoryData, null));
        assertEquals(1, scale.commands(0xd4).size());
        List<?> list = (List<?>) rec.data(ICWUploadEventTypeUploadHistoryData).get(0);
        // The records come as one list, in the order they were held.
        ICKitchenScaleData first = (ICKitchenScaleData) list.get(0), second = (ICKitchenScaleData) list.get(1);
        assertEquals(List.of(250.0, ICKitchenScaleUnitG, 1, 1700000000L), List.of(first.value_g, first.unit, first.precision, first.time));
        // 1000 g is 35.27 oz (1000 / 28.3495 = 35.274), with the two decimals of the oz precision.
        assertEquals(List.of(35.27, ICKitchenScaleUnitOz, 2, 1700000600L), List.of(second.value_oz, second.unit, second.precision, second.time));
        assertEquals(List.of(false, false, true, true), List.of(first.isTare, first.isNegative, second.isTare, second.isNegative));
        // The acknowledgement echoes the history packet's type, 0xA9 unless changed.
        assertEquals(0xA9, scale.last(0xd1).get("type"));

        // With the history type changed, the acknowledgement follows it to 0xAC.
        scale.historyType = 0xAC;
        set(ICSettingPublishCodeReadHistoryData, null);
        assertEquals(2, rec.data(ICWUploadEventTypeUploadHistoryData).size());
        assertEquals(0xAC, scale.last(0xd1).get("type"));
    }

    @Test
    public void settingsCommandsAndKitchenCommandsReachTheScale() {
        // With features 1, 2, 7, 9 and 14, every request below is supported.
        connect(2, 1, 2, 7, 9, 14);
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetKitchenScalePowerOff, null));
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetKitchenScaleWeight, 250));
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetKitchenScaleFactory, null));
        // A generic command sends cmd as the 0xd2 type and param unchanged.
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeCommand, map("cmd", 5, "param", 1)));
        // Command 7 is answered when the scale's 0xAB data_type 2 reply comes.
        worker.onSettingCmdEvent(++id, ICSettingPublishCodeCommand, map("cmd", 7, "param", "https://scale.test/api"));
        // No answer yet, because this command waits for the scale's reply.
        assertNull(rec.settings.get(id));
        idle();
        assertEquals(ICSettingCallBackCodeSuccess, rec.settings.get(id));

        ICNutritionFact fact = new ICNutritionFact();
        fact.type = 2;
        fact.value = 12.5f;
        ICRNIHistoryData day = new ICRNIHistoryData();
        day.month = 3;
        day.day = 14;
        day.rnis.add(user.rniList.get(0));
        List<?> facts = List.of(fact), foods = List.of(food(31, 2));
        // One map per kitchen command type, 0 to 7, each sent as its own packet: 0 as 0xd5, 1 as
        // 0xd6, 2 as 0xda, 3 as 0xd2 type 10, 4 as 0xd7, 5 as 0xd8, 6 as 0xd2 type 11 and 7 as
        // 0xdc.
        Object[] params = {map("type", 0, "foodId", 31, "facts", facts),
                map("type", 1, "foodId", 31, "weight", 100, "name", "Rice", "icon", "rice", "facts", facts),
                map("type", 2, "userId", 7L, "rnis", List.of(day)), map("type", 3),
                map("type", 4, "foodIndex", 2, "foodId", 31, "weight", 100, "name", "Rice", "icon", "rice", "facts", facts),
                map("type", 5, "foods", foods), map("type", 6), map("type", 7, "foods", foods)};
        for (Object p : params) {
            assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetKitchenScaleCMD, p));
        }
        List<Object> settings = new ArrayList<>();
        for (Map<String, Object> c : scale.commands(0xd2)) {
            settings.add(List.of(c.get("type"), c.get("param")));
        }
        // In order: power off, weight 250, factory reset as 0xff, command 5, command 7 with its
        // URL, then kitchen types 3 and 6.
        assertEquals(List.of(List.of(1, 0), List.of(3, 250), List.of(0xff, 0), List.of(5, 1),
                List.of(7, "https://scale.test/api"), List.of(10, 0), List.of(11, 0)), settings);
        // A nutrition fact goes as its type and its value under foodValue.
        Map<String, Object> factMap = map("type", 2, "foodValue", 12.5f), d6 = scale.last(0xd6), d7 = scale.last(0xd7);
        assertEquals(List.of(31, List.of(factMap)), List.of(scale.last(0xd5).get("foodId"), scale.last(0xd5).get("foods")));
        // Without features 8 and 13: no magnification and no icon.
        assertEquals(List.of(31, "Rice", "", 0, 100, List.of(factMap)), List.of(d6.get("foodId"), d6.get("name"),
                d6.get("icon"), d6.get("magnification"), d6.get("weight"), d6.get("foods")));
        assertEquals(List.of(2, 31, "Rice", "", 100), List.of(d7.get("foodIndex"), d7.get("foodId"), d7.get("name"), d7.get("icon"), d7.get("weight")));
        // A day's intakes go in the same form as the rnis of the user packet.
        assertEquals(List.of(7L, List.of(map("month", 3, "day", 14, "facts", scale.last(0xdb).get("rnis")))),
                List.of(scale.last(0xda).get("userId"), scale.last(0xda).get("days")));
        assertEquals(List.of(map("foodId", 31, "foodIndex", 2)), scale.last(0xd8).get("foods"));
        assertEquals(List.of(map("foodId", 31, "foodIndex", 2)), scale.last(0xdc).get("foods"));
    }

    @Test
    public void withoutTheirFeaturesKitchenCommandsWifiAndUpgradesAreNotSupported() {
        connect(2);
        List<Object> codes = new ArrayList<>();
        // Tries kitchen command types 0 to 7 on a scale with no features.
        for (int type = 0; type < 8; type++) {
            codes.add(set(ICSettingPublishCodeSetKitchenScaleCMD, map("type", type)));
        }
        ICConstant.ICSettingCallBackCode no = ICSettingCallBackCodeFunctionIsNotSupport, ok = ICSettingCallBackCodeSuccess;
        // Only types 3 and 6 work without a feature.
        assertEquals(List.of(no, no, no, ok, no, no, ok, no), codes);
        assertEquals(no, set(ICSettingPublishCodeSetScaleConfigWifi, map()));
        // Upgrade and its cancel give no setting answer. Each posts a type-5 status of
        // FailNotSupport at 0 percent instead.
        assertNull(set(ICSettingPublishCodeUpgradeWiFi, "https://scale.test/fw"));
        assertNull(set(ICSettingPublishCodeCancelUpgradeWiFi, null));
        assertEquals(List.of(map("type", 5, "status", ICUpgradeStatusFailNotSupport, "percent", 0),
                map("type", 5, "status", ICUpgradeStatusFailNotSupport, "percent", 0)), typed(5));
        Set<String> sent = new HashSet<>();
        for (Map<String, Object> c : scale.commands) {
            int type = (int) c.get("package_type");
            sent.add(Integer.toHexString(type) + (type == 0xd2 ? "/" + c.get("type") : ""));
        }
        // Refused requests send nothing: besides the user and acknowledgement sent on connecting,
        // only kitchen types 3 and 6 went out.
        assertEquals(Set.of("db", "d1", "d2/10", "d2/11"), sent);
    }

    @Test
    public void wifiScansConnectsAndReportsUpgradeProgress() {
        // With features 0 and 15, Wi-Fi configuration and upgrade are supported.
        connect(2, 0, 15);
        // One network, Kitchen at -48 dBm, for the scan to find.
        scale.networks.put("Kitchen", -48);
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetScaleConfigWifi,
                map("ssid", "", "password", "", "method", 0, "mode", ICConfigWifiModeStartScan)));
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetScaleConfigWifi,
                map("ssid", "", "password", "", "method", 0, "mode", ICConfigWifiModeStopScan)));
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetScaleConfigWifi,
                map("ssid", "Kitchen", "password", "secret", "method", 3, "mode", ICConfigWifiModeDefault)));
        Map<String, Object> config = scale.last(0xb9);
        assertEquals(List.of("Kitchen", "secret", 3, 0), List.of(config.get("ssid"), config.get("password"), config.get("method"), config.get("mode")));
        List<Map<?, ?>> wifi = typed(10);
        // The type-10 posts come in order: the network found (data_type 5), a state (1) and the
        // network joined (6).
        assertEquals(List.of(5, 1, 6), List.of(wifi.get(0).get("data_type"), wifi.get(1).get("data_type"), wifi.get(2).get("data_type")));
        ICWifiInfoData found = (ICWifiInfoData) wifi.get(0).get("wifi_info"), joined = (ICWifiInfoData) wifi.get(2).get("wifi_info");
        assertEquals(List.of("Kitchen", -48, 3), List.of(found.getSsid(), found.getRssi(), found.getMethod()));
        assertEquals(0, wifi.get(1).get("state"));
        // The joined network reports status 1 and the address the scale got.
        assertEquals(List.of(1, "Kitchen", -48, "192.168.4.20"), List.of(joined.getStatus(), joined.getSsid(), joined.getRssi(), joined.getIp()));

        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeUpgradeWiFi, "https://scale.test/fw"));
        // Upgrade goes as 0xd2 type 9 carrying the URL, and cancel as type 12.
        assertEquals(List.of(9, "https://scale.test/fw"), List.of(scale.last(0xd2).get("type"), scale.last(0xd2).get("param")));
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeCancelUpgradeWiFi, null));
        assertEquals(12, scale.last(0xd2).get("type"));
        List<Object> progress = new ArrayList<>();
        for (Map<?, ?> m : typed(5)) {
            progress.add(m.get("status") + " " + m.get("percent"));
        }
        // Progress arrives as type-5 posts in this order, ending with a fail at 100.
        assertEquals(List.of("ICUpgradeStatusFileDownloading 50", "ICUpgradeStatusUpgrading 80",
                "ICUpgradeStatusSuccess 100", "ICUpgradeStatusFail 100"), progress);
    }

    @Test
    public void foodsTheScaleHoldsArePostedAndCountZeroGivesAnEmptyList() {
        // Feature 2 lets the scale report the foods it holds.
        connect(2, 2);
        scale.holdFood(31, 0);
        scale.holdFood(32, 1);
        idle();
        List<Map<?, ?>> posts = typed(0xaf);
        // The second food post lists both foods by index.
        assertEquals("[ICFoodInfo{foodIndex=0, foodId=31}, ICFoodInfo{foodIndex=1, foodId=32}]", posts.get(1).get("foods").toString());
        // Type 5 with both foods, after which the scale reports a count of zero.
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSetKitchenScaleCMD, map("type", 5, "foods", List.of(food(31, 0), food(32, 1)))));
        posts = typed(0xaf);
        // A count of zero posts an empty list, not null.
        assertEquals(List.of(), posts.get(2).get("foods"));
    }

    @Test
    public void sendDataAnnouncesAFileSendsItInWindowsAndAnswersTheCallersEvent() {
        connect(2);
        // A small window and 50-byte frames split the 300 bytes over several windows.
        scale.window = 2;
        scale.maxFrameLength = 50;
        byte[] bytes = new byte[300];
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            // i * 7 is cut to a byte, and sum adds the unsigned values.
            bytes[i] = (byte) (i * 7);
            sum += bytes[i] & 0xff;
        }
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSendData, file(ICSendDataTypeNickName, bytes)));
        Map<String, Object> got = scale.files.get(0);
        assertArrayEquals(bytes, received(0));
        // The announcement carries file type 1 for a nickname, the size, the byte sum cut to 16
        // bits as checksum, and the food id and index from the request.
        assertEquals(List.of(1, 300, sum & 0xffff, 31, 2), List.of(got.get("fileType"), got.get("fileSize"), got.get("cs"), got.get("foodId"), got.get("foodIndex")));
    }

    @Test
    public void aFailedWindowIsResentASecondFileWaitsAndABadTransferFails() {
        connect(2);
        scale.window = 2;
        scale.maxFrameLength = 50;
        // The scale fails window 1 once.
        scale.failWindow = 1;
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 3);
        }
        worker.onSettingCmdEvent(++id, ICSettingPublishCodeSendData, file(ICSendDataTypeNickName, bytes));
        int first = id;
        // A second file while the first is in flight is turned away at once.
        assertEquals(ICSettingCallBackCodeWaitLastTaskOver, set(ICSettingPublishCodeSendData, file(ICSendDataTypeFoodIcon, bytes)));
        // The scale keeps no bytes of a failed window, so the file is whole only if it came again.
        assertEquals(ICSettingCallBackCodeSuccess, rec.settings.get(first));
        assertArrayEquals(bytes, received(0));

        // With garble set the transfer comes out corrupt, and the worker answers Failed.
        scale.garble = true;
        assertEquals(ICSettingCallBackCodeFailed, set(ICSettingPublishCodeSendData, file(ICSendDataTypeFoodIcon, bytes)));
        // A window of 0 also makes the transfer fail.
        scale.window = 0;
        assertEquals(ICSettingCallBackCodeFailed, set(ICSettingPublishCodeSendData, file(ICSendDataTypeFoodIcon, bytes)));
    }

    @Test
    public void nicknamesAndFoodIconsBecomeBitmapFontOrOmImageFiles() {
        connect(2);
        // Without feature 8, a plain string nickname becomes a bitmap font.
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSendData, file(ICSendDataTypeNickName, "Ana")));
        byte[] font = received(0);
        // Rows of the scale's name height (32), at least 41 pixels (6 bytes) wide, some pixels dark.
        assertEquals(0, font.length % 32);
        assertTrue(font.length >= 6 * 32);
        assertFalse(Arrays.equals(new byte[font.length], font));
        Bitmap icon = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // A nickname bitmap, a food icon bitmap, and raw bytes given as a food icon.
        Object[] objs = {icon, icon, new byte[]{1, 2, 3}};
        for (int i = 0; i < objs.length; i++) {
            assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSendData, file(i == 0 ? ICSendDataTypeNickName : ICSendDataTypeFoodIcon, objs[i])));
        }
        // A nickname bitmap keeps its own 20 by 10 size and goes as file type 1.
        assertArrayEquals(new int[]{20, 10, 1}, om(1));
        // A food icon takes the scale's icon size.
        assertArrayEquals(new int[]{40, 40, 4}, om(2));
        // Raw bytes go unchanged, still as food icon type 4.
        assertArrayEquals(new byte[]{1, 2, 3}, received(3));
        assertEquals(4, scale.files.get(3).get("fileType"));

        // With feature 8, a nickname string becomes an OM image instead.
        connect(2, 8);
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSendData, file(ICSendDataTypeNickName, "Ana")));
        int[] name = om(0);
        assertTrue(name[0] >= 41);
        // The image is 32 high, the name height, and goes as file type 1.
        assertEquals(List.of(32, 1), List.of(name[1], name[2]));
    }

    @Test
    public void aFoodIconFromAPngFileTakesTheScalesIconSize() throws Exception {
        connect(2);
        Bitmap icon = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        File png = File.createTempFile("icon", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file path is read as a PNG and scaled like a bitmap icon.
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSendData, file(ICSendDataTypeFoodIcon, png.getPath())));
        assertArrayEquals(new int[]{40, 40, 4}, om(0));
    }

    @Test
    public void cancelStopsTheFileInFlightAndFailsWithoutOne() {
        connect(2);
        // Nothing is in flight, so cancel fails.
        assertEquals(ICSettingCallBackCodeFailed, set(ICSettingPublishCodeCancelSendData, null));
        // Not idled, so the file is still in flight when the cancel comes.
        worker.onSettingCmdEvent(++id, ICSettingPublishCodeSendData, file(ICSendDataTypeNickName, new byte[300]));
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeCancelSendData, null));
        // Cancel sends 0xd9 with file type 255, and the scale keeps no file.
        assertEquals(255, scale.last(0xd9).get("fileType"));
        assertTrue(scale.files.isEmpty());
        // A new file then goes through and is the first one received.
        assertEquals(ICSettingCallBackCodeSuccess, set(ICSettingPublishCodeSendData, file(ICSendDataTypeNickName, new byte[]{5})));
        assertArrayEquals(new byte[]{5}, received(0));
    }

    @Test
    public void aUserChangeIsSentAndADisconnectOrBluetoothOffEndsTheWorker() {
        connect(2);
        ICUserInfo next = new ICUserInfo();
        next.userId = 9;
        worker.onUpdateUserInfo(user, next);
        idle();
        assertEquals(9L, scale.last(0xdb).get("userId"));
        // The user change brings no second device info.
        assertEquals(1, rec.data(ICWUploadEventTypeUploadDeviceInfo).size());
        scale.putWeight(10, true);
        idle();
        // Readings after the change carry the new user id.
        assertEquals(9, weight().userId);
        scale.disconnect();
        idle();
        // The disconnect ends the worker once and posts one DisConnected.
        assertEquals(1, rec.overCount);
        assertEquals(1, rec.data(ICWUploadEventTypeDisConnected).size());

        // A new scale, worker and recorder, so the counts start again at zero.
        connect(1);
        // A Bluetooth STATE_OFF broadcast ends this worker as well.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(1, rec.overCount);
    }
}
