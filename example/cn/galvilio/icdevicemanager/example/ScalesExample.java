/*
 * Drives a kitchen scale worker, a body scale worker and a body-fat request against in-process
 * scale and server objects under Robolectric, printing every callback. The context goes into
 * ICConfigManager first, because workers read it from there. Each scale is attached to an address
 * before a worker is started with that same address. After each step the main looper runs, so the
 * Bluetooth callbacks the workers post are delivered and reach the shared printer listener. The
 * body-fat request is pointed at the local server through HttpConfig, and run waits on a latch
 * until an answer arrives or ten seconds pass.
 */
package cn.galvilio.icdevicemanager.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.manager.worker.kitchen.ICKitchenScaleGeneralWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleWyzeWorker;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;
import cn.galvilio.icdevicemanager.standin.StandInBodyScale;
import cn.galvilio.icdevicemanager.standin.StandInKitchenScale;

import com.normevik.bluetoothlib.device.BleDevice;
import com.solretro.httplibrary.HttpConfig;
import com.solretro.httplibrary.eightAlgorithm.EightApiServiceIm;
import com.solretro.httplibrary.eightAlgorithm.EightBodyFatScaleUtils;
import com.solretro.httplibrary.eightAlgorithm.UserAdcBean;
import com.solretro.httplibrary.eightAlgorithm.UserInfoBean;
import com.solretro.httplibrary.eightAlgorithm.oneEight.ReqOneEightItemBean;
import com.solretro.httplibrary.stub.EightBodyFatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as a caller uses it, on Robolectric (the Android host) with the stand-in kitchen
 * scale, body scale and body-fat service: it prints what the listeners receive.
 * Run with: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ScalesExample {

    /**
     * One listener shared by both workers. Each printed line starts with the worker's class name,
     * so the kitchen and body outputs can be told apart.
     */
    private final ICBaseWorker.ICWorkerListener printer = new ICBaseWorker.ICWorkerListener() {
        @Override
        public void onWorkerEvent(ICBaseWorker worker, ICWUploadEvent event) {
            System.out.println(worker.getClass().getSimpleName() + " " + event.type + " " + describe(event.data));
        }

        @Override
        public void onSettingCallBack(ICBaseWorker worker, Integer eventId, ICConstant.ICSettingCallBackCode code) {
            System.out.println(worker.getClass().getSimpleName() + " setting " + eventId + ": " + code);
        }

        @Override
        public void onWorkerOver(ICBaseWorker worker) {
            // Closes the worker's GATT and unregisters its adapter receiver once the worker
            // reports it is over, which ICBaseWorker leaves to its caller.
            worker.dealloc();
        }
    };

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Must run before any worker starts, since ICBaseWorker.connect and dealloc both take
        // their context from ICConfigManager.
        ICConfigManager.shared().setContext(context);

        StandInKitchenScale kitchenScale = new StandInKitchenScale(2, List.of(1, 2));
        // The same address is passed to start below, so the worker's connect looks up this
        // attached scale.
        kitchenScale.attach(context, "AA:BB:CC:DD:EE:01");
        ICKitchenScaleGeneralWorker kitchen = new ICKitchenScaleGeneralWorker();
        start(kitchen, "AA:BB:CC:DD:EE:01");
        kitchenScale.putWeight(250, true);
        // Lets the posted GATT callbacks run, so the worker sees the reading and the listener
        // prints it.
        runLooper();
        // Changes the unit through the worker's setting entry point with event id 1. The same
        // weight is then sent again, so the readings before and after the change can be compared.
        kitchen.onSettingCmdEvent(1, ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit,
                ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitOz);
        runLooper();
        kitchenScale.putWeight(250, true);
        runLooper();

        StandInBodyScale bodyScale = new StandInBodyScale("WL-36", "SN0042", "2.1.7");
        bodyScale.attach(context, "C8:47:80:00:00:01");
        ICWeightScaleWyzeWorker body = new ICWeightScaleWyzeWorker();
        // Uses the same start path as the kitchen worker, with the body scale's address.
        start(body, "C8:47:80:00:00:01");
        bodyScale.stepOn(1, 72350, 480, 178, 35, ICConstant.ICSexType.ICSexTypeMale);
        runLooper();

        // Built with the same key and secret that are written into HttpConfig just below.
        EightBodyFatServer service = new EightBodyFatServer("demo-key", "demo-secret");
        HttpConfig.setMANAGE_HTTP_API(service.baseUrl());
        HttpConfig.setAppKey("demo-key");
        HttpConfig.setAppSecret("demo-secret");
        // Comes after all three HttpConfig settings are written.
        EightApiServiceIm.Companion.getInstance().resetAPIService();
        // Either callback counts the latch down, so await returns after the first answer, whether
        // it is a success or an error.
        CountDownLatch answered = new CountDownLatch(1);
        new EightBodyFatScaleUtils().getOneEightBodyData(new BleDevice(1), new UserInfoBean(35, 1, 178f, 72.35f),
                new UserAdcBean(480, 310, 260, 310, 260), new EightBodyFatScaleUtils.OnOneEightBodyFatListener() {
                    @Override
                    public void onBodyFatDataSuccess(ReqOneEightItemBean bean) {
                        System.out.println("Body-fat service: BMI " + bean.getBmi() + ", body fat " + bean.getBodyFatRate()
                                + " %, fat mass " + bean.getFatMassKg() + " kg");
                        answered.countDown();
                    }

                    @Override
                    public void onBodyFatDataError(int code, String msg) {
                        System.out.println("Body-fat service: error " + code + " " + msg);
                        answered.countDown();
                    }
                });
        // The boolean from await is ignored. If the service never answers, the body-fat line is
        // simply not printed, and the server is still stopped.
        answered.await(10, TimeUnit.SECONDS);
        service.stop();
    }

    /**
     * Fills the public fields ICBaseWorker expects to be set before initWorker, then runs the
     * looper so callbacks posted during the start are delivered.
     */
    private void start(ICBaseWorker worker, String mac) {
        worker.device = new ICDevice();
        worker.device.macAddr = mac;
        worker.scanInfo = new ICBaseWorker.ICWorkerScanInfo();
        worker.scanInfo.deviceSubType = 2;
        worker.userInfo = new ICUserInfo();
        worker.setListener(printer);
        worker.initWorker();
        runLooper();
    }

    /**
     * Android delivers Bluetooth callbacks on the main looper: let it run a little.
     */
    private static void runLooper() {
        // Moves the main looper's clock forward by 1.1 s and runs every task that falls due,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Formats the three data types the workers send in this example. Anything else goes through
     * String.valueOf, so null data prints as "null".
     */
    private static String describe(Object data) {
        if (data instanceof ICKitchenScaleData) {
            ICKitchenScaleData w = (ICKitchenScaleData) data;
            return w.value_g + " g = " + w.value_oz + " oz, unit " + w.unit + ", stable " + w.isStabilized;
        }
        if (data instanceof ICWUUploadDataExModel) {
            ICWUUploadDataExModel step = (ICWUUploadDataExModel) data;
            ICWeightData w = (ICWeightData) step.model;
            return step.step + " " + w.weight_kg + " kg, " + w.weight_lb + " lb, BMI " + w.bmi + ", body fat " + w.bodyFatPercent + " %";
        }
        if (data instanceof ICDeviceInfo) {
            ICDeviceInfo info = (ICDeviceInfo) data;
            return info.mac + " " + info.model + " " + info.sn + " " + info.firmwareVer;
        }
        return String.valueOf(data);
    }
}
