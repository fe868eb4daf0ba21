/*
 * Acts as a worker's caller in the tests. start puts a device, scan info, user and this listener
 * into the worker, initialises it and drains the main looper. The listener methods then record
 * events, setting answers and end-of-worker calls for the assertions. Tests call idle after each
 * action so work queued on the main looper runs before they look.
 */
package cn.galvilio.icdevicemanager.manager.worker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The caller's side of a worker in the tests: starts it as a caller does and records what it
 * posts.
 */
public class WorkerRecorder implements ICBaseWorker.ICWorkerListener {

    /**
     * Every event in arrival order, whatever its type.
     */
    public final List<ICWUploadEvent> events = new ArrayList<>();
    /**
     * Keyed by event id. A later answer for the same id replaces the earlier one, and an id never
     * answered stays absent, so get returns null.
     */
    public final Map<Integer, ICConstant.ICSettingCallBackCode> settings = new HashMap<>();
    public int overCount;

    public static WorkerRecorder start(ICBaseWorker worker, String mac, ICBaseWorker.ICWorkerScanInfo scanInfo, ICUserInfo user) {
        ICConfigManager.shared().setContext(RuntimeEnvironment.getApplication());
        WorkerRecorder recorder = new WorkerRecorder();
        worker.device = new ICDevice();
        worker.device.macAddr = mac;
        worker.scanInfo = scanInfo;
        worker.userInfo = user;
        worker.setListener(recorder);
        // Device, scan info, user and listener are all in place before initWorker, the same order
        // a caller follows.
        worker.initWorker();
        // Runs only work already due, so a timed task such as a delayed send waits for a later
        // idle with enough time.
        idle(0);
        return recorder;
    }

    /**
     * Runs what the main looper has, and what falls due within the given time.
     */
    public static void idle(long millis) {
        // Robolectric's paused main looper runs nothing until told. idleFor advances its clock and
        // runs each task that falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The data of each event of the given type, oldest first.
     */
    public List<Object> data(ICWUploadEvent.ICWUploadEventType type) {
        List<Object> list = new ArrayList<>();
        for (ICWUploadEvent event : events) {
            if (event.type == type) {
                // Adds the data as posted, null included, so the list length counts events.
                list.add(event.data);
            }
        }
        return list;
    }

    @Override
    public void onWorkerEvent(ICBaseWorker worker, ICWUploadEvent event) {
        events.add(event);
    }

    @Override
    public void onSettingCallBack(ICBaseWorker worker, Integer eventId, ICConstant.ICSettingCallBackCode code) {
        settings.put(eventId, code);
    }

    @Override
    public void onWorkerOver(ICBaseWorker worker) {
        // Counts the end, then deallocs the worker as a caller would. Another call for the same
        // worker would count again.
        overCount++;
        worker.dealloc();
    }
}
