/*
 * Drives a smart scale over a BLE connection: it reads the standard device-information
 * characteristics, raises the MTU, enables indications on the command service, and then runs an
 * encrypted command protocol through an ICBleProtocol handler. The connection steps run in a fixed
 * order. initWorker connects, then services are discovered, then the info characteristics are read
 * one by one, then the MTU is requested, then the command characteristic is discovered and
 * notifications are enabled. After that a key exchange (command 0xF0) stores _encrypt_key and sets
 * _isReady. Outgoing commands are encoded into packet lists and go through a single write queue
 * (_writeDatas, _writeIndex) that onWriteResult advances. Incoming bytes are reassembled by the
 * protocol handler and dispatched in handlePacketData. That method turns replies into weight,
 * history, user-list and status uploads, and into setting callbacks found through the eventId
 * stored in _settings by onSettingCmdEvent.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ICWeightScaleWyzeWorker extends ICBaseWorker {

    /**
     * Command service: every encoded command is written here, and every reply arrives from here.
     * The write and indicate constants hold the same characteristic UUID, so both directions use
     * one characteristic.
     */
    private static final String SERVICE_UUID = "0000FD7B-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "00000001-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_INDICATE_UUID = "00000001-0000-1000-8000-00805F9B34FB";
    /**
     * Standard Bluetooth Device Information service. onUploadData compares its characteristics
     * against the 2A23–2A29 constants below to fill _deviceInfo before the MTU request.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002A24-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SN_UUID = "00002A25-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002A29-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002A26-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002A27-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002A28-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MAC_UUID = "00002A23-0000-1000-8000-00805F9B34FB";

    boolean _isNewConfigWifi;
    boolean _isSupportNickName;
    boolean _isSupportNickNameImg;
    int _protocol_ver2 = -1;
    boolean _isAllNotify;
    int _nHistoryTime;
    int _nLastPackageIndex;
    /**
     * Session key taken from the 0xF0 reply. Until that reply arrives, every encode and decode
     * call is given an empty string in its place.
     */
    String _encrypt_key;

    /**
     * Set only by the 0xF0 reply and cleared by stop; onSettingCmdEvent rejects every setting
     * while it is false.
     */
    boolean _isReady;
    private ICScaleDeviceInfo _deviceInfo;
    /**
     * True once a measurement has been uploaded as finished; the next 0xA808 packet then discards
     * _weightData and _nLastState so a new measurement starts fresh.
     */
    boolean _bStabilized;
    /**
     * Running measurement that 0xA808 packets update in place; clones of it are uploaded so later
     * updates do not change what was posted.
     */
    ICWeightData _weightData;
    private Map _deviceInfoDict;
    /**
     * Position of the next device-information characteristic to read; it is always one ahead of
     * the read in flight, which is how onUploadData detects the end of the list.
     */
    private int _deviceInfoUUIDsReadIndex;
    private ArrayList<String> _deviceInfoUUIDs;
    /**
     * Maps each setting kind (EVENT_* key) to the caller's eventId of the most recent request of
     * that kind, so a later device reply can be answered with the right id; a newer request of the
     * same kind overwrites the older id.
     */
    HashMap<String,Integer> _settings;
    /**
     * Gate for upgrade-status uploads: only the first 0xA821 status after it is set reaches the
     * caller, later ones are only acknowledged.
     */
    boolean _isReceiveUpgradeResult;
    boolean _isFirstRev;
    boolean _isSupportUploadBodyfat;
    boolean _isCall;

    @Override
    public void initWorker() {
        _isReceiveUpgradeResult = true;
        _isSupportNickName = false;
        _isSupportNickNameImg = false;
        _isNewConfigWifi = false;
        _protocol_ver2 = -1;
        _isAllNotify = false;
        _nHistoryTime = -1;
        _nLastPackageIndex = -1;
        _isReady = false;
        _bStabilized = false;
        _isFirstRev = false;
        _isSupportUploadBodyfat = false;
        _isCall = false;
        _temperature = 0;
        _isWriteWithResp = true;
        _noDeviceInfo = true;
        _isFirstCallDevInfo = true;
        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _package_index = 0;
        _nLastState = -1;
        _battery = 0;
        // Seeded from the user's unit so a 0xA808 packet uploads a unit change only when the scale
        // reports a different unit than the app already uses.
        _lastUploadUnit = self.userInfo.weightUnit;
        _settings = new HashMap<>();
        _deviceInfoUUIDs = new ArrayList<>();
        _deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICScaleDeviceInfo();
        // All encoding, decoding and packet reassembly goes through this handler; onMtuChanged
        // later sets its mtu, which presumably decides how commands are split into packets.
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightWyze);
        connect();
    }

    ICTimer _timer;

    @Override
    public void dealloc() {
        // Stops and releases the timer if one is held before the base class tears the worker down.
        if (_timer != null) {
            _timer.stop();
            _timer = null;
        }
        super.dealloc();
    }

    @Override
    public void stop() {
        if(scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast)
        {
            bStop = true;
            stopScan();
            postWorkerOver();
        }
        else
        {
            _isReady = false;
            // Notifications are turned off only on a live connection; the 100 ms pause gives that
            // request time before super.stop runs.
            if(state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected)
            {
                setNotify(false,SERVICE_UUID,CHARACTERISTICS_WRITE_UUID);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            super.stop();
        }
    }

    double _temperature;
    private boolean _isWriting;
    /**
     * FIFO of outgoing commands; each entry holds the packets of one encoded command, and only the
     * head entry is ever being written.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * Index of the packet of the head entry that was last written; writeNext advances it after
     * each write result.
     */
    private Integer _writeIndex;
    /**
     * Sequence number put into every outgoing command. It runs 0, 1, …, 15 and then wraps to 1, so
     * 0 is only used by the first command after initWorker.
     */
    private int _package_index;
    /**
     * Last measurement state that finished a weighing: -1 means none yet, and 0 is stored after a
     * finish has been uploaded.
     */
    private int _nLastState;
    /**
     * Last battery level uploaded; starting at 0 means the first nonzero level reported by a
     * weight packet is uploaded.
     */
    int _battery;
    ICConstant.ICWeightUnit _lastUploadUnit;
    private ICBleProtocol _protocolHandler;
    /**
     * Chooses the queued, acknowledgement-driven write path; it is cleared during characteristic
     * discovery depending on the write characteristic's properties.
     */
    boolean _isWriteWithResp;
    boolean _noDeviceInfo;
    boolean _isFirstCallDevInfo;

    /**
     * Wraps the packets of one command as a queue entry with eventId 0, since callbacks are found
     * through _settings rather than through the queue.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject obj = new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = datas;
        addWriteDatas(obj);
    }

    /**
     * Queues one command and starts writing if the queue is idle. On the with-response path, a
     * busy queue only appends; the entry goes out later, when writeNext reaches it.
     */
    private void addWriteDatas(ICBleWriteDataObject obj) {
        // An empty packet list is only logged, so encoders whose output is empty put nothing on
        // the queue.
        if (obj == null || obj.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr,"write data is empty");
            return;
        }
        _writeDatas.add(obj);
        if (_isWriteWithResp) {
            // Starting at packet 0 of the head entry; _isWriting stays true until onWriteResult
            // calls writeNext, which keeps two writes from being in flight at once.
            if (!_isWriting) {
                _writeIndex = 0;
                List<byte[]> datas = _writeDatas.get(0).datas;
                _isWriting = true;
                writeData(datas.get(_writeIndex),SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            }
        } else {
            // Without the with-response path, the first packet of the head entry is written
            // directly and nothing waits for a result.
            writeData(_writeDatas.get(0).datas.get(0),SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Called from onWriteResult for every write result: isOk false repeats the current packet,
     * isOk true moves to the next packet, or to the next queued command once the head is
     * exhausted.
     */
    private void writeNext(boolean isOk) {
        // A failed write is repeated with the same head entry and index, so the queue does not
        // move until a write succeeds.
        if (!isOk) {
            _isWriting = false;
            writeData(_writeDatas.get(0).datas.get(_writeIndex),SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            _isWriting = true;
            return;
        }
        // Guards a result arriving after the queue was emptied, leaving the writer idle at index
        // 0.
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        // Example: the head holds 3 packets. Results for indices 0 and 1 move to 1 and 2. The
        // result for index 2 makes _writeIndex 3, which is at least 3, so the head is removed and
        // packet 0 of the next command is written, or writing stops if none is queued.
        ++_writeIndex;
        _isWriting = false;
        List<byte[]> datas = _writeDatas.get(0).datas;
        if (_writeIndex >= datas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                datas = _writeDatas.get(0).datas;
            } else {
                datas = null;
            }
        }
        if (datas != null) {
            // 写数据
            _isWriting = true;
            writeData(datas.get(_writeIndex),SERVICE_UUID,CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Wraps a measurement object with its step (start, in progress, over) into the extended upload
     * event used for live weighing.
     */
    private void postUploadData(ICConstant.ICMeasureStep step,Object model)
    {
        ICWUUploadDataExModel exModel = new ICWUUploadDataExModel();
        exModel.step = step;
        exModel.model = model;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDataEx,exModel);
    }

    /**
     * Handles one reassembled packet from the protocol handler. Only a perfect packet is decrypted
     * and dispatched by command code; error, imperfect and verify-error packets are only logged.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData,String characteristicUUID) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"data imperfect");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            if (_deviceInfoDict == null) {
                _deviceInfoDict = new HashMap();
            }

            Map extDict = new HashMap();
            // Before the key exchange finishes, decoding runs with an empty key.
            extDict.put("encrypt_key",_encrypt_key != null ? _encrypt_key:"");
            ICLoggerHandler.logInfo(device.macAddr,"decrypt data:%s",ICCommon.byte2hex(packetData.data));
            // One packet can decode to several command maps, and each is dispatched in turn; an
            // empty list is logged as a decode failure after the loop.
            List<Map<String,Object>> modelDic = _protocolHandler.decodeData(packetData.data,0,extDict);
            for (Map<String,Object> dic : modelDic) {
                Integer package_index = (Integer)dic.get("package_index");
                Integer cmd = (Integer)dic.get("cmd");
                ICLoggerHandler.logInfo(device.macAddr,"decode data:%s", ICCommon.convertArrayToString(modelDic));
                // Key-exchange reply: it stores the session key, marks the worker ready, reports
                // the connection and the device info read earlier, and then syncs the clock.
                // Settings are accepted only from this point on.
                if (cmd == 0xF0) {
                    _encrypt_key = (String) dic.get("encrypt_key");
                    _isReady = true;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, _deviceInfo);
                    updateTime();
                }else if(cmd == 0x89){
                    // Uploaded with type 43020 and its status inverted into a flag: status 0 gives
                    // state 1, and any other status gives state 0.
                    int status =(int)dic.get("status");
                    Map uploadExDic = new HashMap();
                    uploadExDic.put("type",43020);
                    uploadExDic.put("state",status == 0 ? 1 : 0);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,uploadExDic);
                } else if(cmd == 0xFFF0){
                    int status =(int)dic.get("status");
                    ICConstant.ICSettingCallBackCode callCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                    int event = _settings.containsKey(EVENT_SET_URL) ? _settings.get(EVENT_SET_URL): 0;
                    if(status != 0){
                        callCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                    }
                    postFeedBackSettingEvent(event,callCode);
                }
                else if(cmd == 0xA80C){
                    int status =(int)dic.get("status");
                    Map uploadExDic = new HashMap();
                    uploadExDic.put("type",0xA80C);
                    uploadExDic.put("state",status);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,uploadExDic);
                }
                else if(cmd == 0xA813){
                    int status =(int)dic.get("status");
                    int event;
                    ICConstant.ICSettingCallBackCode callCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                    if(status == 3){
                        event = _settings.containsKey(EVENT_STOP_WIFI) ?  _settings.get(EVENT_STOP_WIFI) : 0;
                    }
                    else {
                        if(status == 4){
                            event = _settings.containsKey(EVENT_STOP_WIFI) ?  _settings.get(EVENT_STOP_WIFI) : 0;
                            callCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                        }
                        else {
                            event = _settings.containsKey(EVENT_START_WIFI) ? _settings.get(EVENT_START_WIFI) : 0;
                            if(status != 1){
                                callCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                            }
                        }
                    }
                    postFeedBackSettingEvent(event,callCode);
                }
                else if(cmd == 0xA816){
                    int status = (int)dic.get("status");
                    int rssi = (int)dic.get("rssi");
                    String ip = (String)dic.get("ip");
                    String ssid = (String)dic.get("ssid");
                    Map uploadExDic = new HashMap();
                    Map uploadDic = new HashMap();
                    if(ssid == null){
                        ssid = "";
                    }
                    uploadDic.put("ssid",ssid);
                    uploadDic.put("state",status);
                    uploadDic.put("rssi",rssi);
                    if(ip == null)
                        ip = "";
                    uploadDic.put("ip",ip);
                    uploadExDic.put("type",0xA816);
                    uploadExDic.put("data",uploadDic);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,uploadExDic);
                }
                else if(cmd == 0xA815){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_CFG_WIFI)){
                        int event = _settings.get(EVENT_CFG_WIFI);
                        if(status == 3){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        }
                        else
                        {
                            if(status != 0)
                                postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                }
                else if(cmd == 0xA814){
                    int index = (int)dic.get("index");
                    int rssi = (int)dic.get("rssi");
                    int method = (int)dic.get("method");
                    String ssid = (String)dic.get("ssid");
                    Map uploadExDic = new HashMap();
                    Map uploadDic = new HashMap();
                    if(ssid == null){
                        ssid = "";
                    }
                    uploadDic.put("ssid",ssid);
                    uploadDic.put("index",index);
                    uploadDic.put("rssi",rssi);
                    uploadDic.put("method",method);
                    uploadExDic.put("type",0xA814);
                    uploadExDic.put("data",uploadDic);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,uploadExDic);
                    replyDevice(0xA814,0);
                }

                else if(cmd == 0xA80B){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_DEL_USER)){
                        int event = _settings.get(EVENT_DEL_USER);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                }
                else if(cmd == 0xA80F){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_DEL_ALLUSER)){
                        int event = _settings.get(EVENT_DEL_ALLUSER);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                }
                else if(cmd == 0xA817){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_PAGE)){
                        int event = _settings.get(EVENT_PAGE);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);

                        }
                    }
                }
                else if(cmd == 0xA81E){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_WAKEUP)){
                        int event = _settings.get(EVENT_WAKEUP);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);

                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                }
                else if(cmd == 0xA81C){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_SCREEN_TIME)){
                        int event = _settings.get(EVENT_SCREEN_TIME);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);

                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                }
                else if(cmd == 0xA81A){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_UPDATE_USER)){
                        int event = _settings.get(EVENT_UPDATE_USER);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);

                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                }
                else if(cmd == 0xA807){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_POWER)){
                        int event = _settings.get(EVENT_POWER);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);

                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                }
                else if(cmd == 0xA805){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_HELLO)){
                        int event = _settings.get(EVENT_HELLO);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);

                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                }
                else if(cmd == 0xA819){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_CURRENT_USER)){
                        int event = _settings.get(EVENT_CURRENT_USER);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);

                        }
                    }
                }
                else if(cmd == 0xA804){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_UNIT)){
                        int event = _settings.get(EVENT_UNIT);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);

                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);

                        }
                    }
                }
                else if(cmd == 0xA820){
                    int status = (int)dic.get("status");
                    if(_settings.containsKey(EVENT_START_UPGRADE)){
                        int event = _settings.get(EVENT_START_UPGRADE);
                        if(status == 0){
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);

                        }
                        else {
                            postFeedBackSettingEvent(event,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);

                        }
                    }
                }
                else if(cmd == 0xA821){
                    int status = (int)dic.get("status");
                    ICLoggerHandler.logWarn(device.getMacAddr(),"upgrade status:%d",status);
                    replyDevice(0xA821,0);
                    // Returning here leaves handlePacketData altogether, so decoded entries after
                    // this one in the same packet are not dispatched.
                    if(!_isReceiveUpgradeResult)
                        return;
                    _isReceiveUpgradeResult = false;
                    ICLoggerHandler.logWarn(device.getMacAddr(),"upgrade status output:%d",status);

                    Map uploadDic = new HashMap();
                    uploadDic.put("type",0xA821);
                    uploadDic.put("state",status);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,uploadDic);
                }
                else if(cmd == 0xA818){
                    List<Map> userDicts = (List<Map>)dic.get("userlist");
                    List<ICUserInfo> userList = new ArrayList<>();
                    for (Map value : userDicts) {
                        Long user_id = (Long) value.get("userId");
                        int headSeq = (int)value.get("headSeq");
                        int headIndex = (int)value.get("headIndex");
                        double weight = (double)value.get("weight");
                        int height = (int)value.get("height");
                        int age = (int)value.get("age");
                        int sex = (int)value.get("sex");
                        int athleteMode = (int)value.get("ahleteMode");
                        int onlyWeight = (int)value.get("onlyWeight");
                        double lastImp = (double)value.get("lastImp");
                        int targetType = (int)value.get("targetType");
                        double startWeight = (double)value.get("targetStartValue");
                        double endWeight = (double)value.get("targetEndValue");
                        String nickName = (String)value.get("nickname");
                        ICUserInfo user = new ICUserInfo();
                        user.userId = user_id;
                        user.headTypeSequence = headSeq;
                        user.headType = headIndex;
                        user.weight = weight;
                        user.height = height;
                        // The scale encodes sex as 1 for male and any other value for female; the
                        // same mapping is used for live measurements.
                        user.sex = sex == 1 ? ICConstant.ICSexType.ICSexTypeMale : ICConstant.ICSexType.ICSexTypeFemal;
                        user.age = age;
                        user.lastImpedance = lastImp;
                        user.targetType = targetType;
                        user.startWeight = startWeight;
                        user.targetWeight = endWeight;
                        // onlyWeight 0 means the user is weighed with impedance; 1 disables
                        // impedance measurement.
                        user.enableMeasureImpendence = onlyWeight == 0;
                        user.peopleType = athleteMode == 1 ? ICConstant.ICPeopleType.ICPeopleTypeSportman : ICConstant.ICPeopleType.ICPeopleTypeNormal;
                        user.nickName =  nickName;
                        userList.add(user);
                    }
                    Map uploadDic = new HashMap();
                    uploadDic.put("type",0xfa);
                    uploadDic.put("users",userList);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, uploadDic);
                }
                else if (cmd == 0xA808) {
                    _nLastPackageIndex = -1;
                    int precision_kg = (int)dic.get("precision_kg");
                    int precision_lb = (int)dic.get("precision_lb");
                    int unit = (int)dic.get("unit");
                    int weight_g = (int)dic.get("weight_g");
                    double weight_kg = (double)dic.get("weight_kg");
                    double weight_lb = (double)dic.get("weight_lb");
                    double weight_lb_st = (double)dic.get("weight_st_lb");
                    int weight_st = (int)dic.get("weight_st");
                    int state = (int)dic.get("state");
                    int kgDivision = (int)dic.get("kg_division");
                    int lb_division = (int)dic.get("lb_division");
                    Long userId = (Long)dic.get("userId");
                    int sex = (int)dic.get("sex");
                    int age = (int)dic.get("age");
                    int height = (int)dic.get("height");
                    int athleteMode = (int)dic.get("ahleteMode");
                    int onlyWeight = (int)dic.get("onlyWeight");
                    double imp = (double)dic.get("imp");
                    double bfp = (double)dic.get("bfp");
                    int battery = (int)dic.get("battery");
                    // Battery is uploaded as type 0x0B only when it differs from the last value;
                    // for example, reports of 80, 80 and 79 give two uploads.
                    if (battery != _battery) {
                        _battery = battery;
                        Map uploadDic = new HashMap();
                        uploadDic.put("type",0x0B);
                        uploadDic.put("battery",battery);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,uploadDic);
                    }
                    // Unit 2 maps to lb, and any other positive unit maps to kg; 0 or below leaves
                    // the unit alone. The unit is uploaded as type 0x01 by ordinal only when it
                    // changes.
                    if(unit > 0){
                        ICConstant.ICWeightUnit nUnit;
                        if(unit == 2){
                            nUnit = ICConstant.ICWeightUnit.ICWeightUnitLb;
                        }
                        else {
                            nUnit = ICConstant.ICWeightUnit.ICWeightUnitKg;
                        }
                        if (nUnit != _lastUploadUnit) {
                            _lastUploadUnit = nUnit;
                            Map uploadDic = new HashMap();
                            uploadDic.put("type",0x01);
                            uploadDic.put("unit",_lastUploadUnit.ordinal());
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,uploadDic);
                        }
                    }
                    // The previous weighing finished, so this packet begins a new one with a fresh
                    // ICWeightData.
                    if (_bStabilized) {
                        _nLastState = -1;
                        _weightData = null;
                    }
                    boolean isNeedUpload = false;
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        // The body-fat algorithm type falls back to the user's setting when the
                        // device reports an unknown one; the isNeedUpload branch below later sets
                        // it to WLA36.
                        if (_deviceInfo.bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
                            _weightData.bfa_type = userInfo.bfaType;
                        } else {
                            _weightData.bfa_type = _deviceInfo.bfaType;
                        }
                    }
                    _bStabilized = false;
                    // Repeated packets are dropped. Example: the stored 65000 g in state 0,
                    // followed by 65000 g in state 0 with hr 0, uploads nothing, while 65200 g or
                    // a change to state 2 uploads.
                    if (Math.abs(weight_g - _weightData.weight_g) > 0 || state != _weightData.state || _weightData.hr != 0) {
                        isNeedUpload = true;
                    }
                    // Heart rate is not supported on this path, so hr is cleared before the next
                    // packet's comparison.
                    _weightData.isSupportHR = false;
                    _weightData.state = state;
                    _weightData.hr = 0;
                    if (isNeedUpload) {
                        // 更新
                        _weightData.kg_scale_division = kgDivision;
                        _weightData.lb_scale_division = lb_division;
                        _weightData.electrode = 4;
                        _weightData.precision_kg = precision_kg;
                        _weightData.precision_st_lb = precision_lb;
                        _weightData.precision_lb = precision_lb;
                        _weightData.weight_g = weight_g;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_lb_st;
                        _weightData.time = ICCommon.getTimestamp();
                        _weightData.isStabilized = false;
                        _weightData.imp = imp;
                        _weightData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;
                        // State 1 is reported as the ADC start step, and state 0 as a
                        // weight-in-progress step; both leave the measurement open.
                        if (state == 0 || state == 1) {
                            if (state == 1) {
                                // 开始测量
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepAdcStart,_weightData.clone());
                            } else {
                                // 测量中
                                postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData,_weightData.clone());
                            }
                        } else {
                            // Skips a finish state equal to the last finish state recorded in
                            // _nLastState.
                            if (_nLastState == state) {
                                return;
                            }
                            List<Double> impArr = new ArrayList<>();
                            impArr.add(_weightData.imp);
                            _weightData.impendences = impArr;
                            // The bound user is cloned, so the height, sex, age and athlete mode
                            // taken from the scale change only this calculation.
                            ICUserInfo userInfo = this.userInfo.clone();
                            // For states 2 and 4, the device's user id is stored and body
                            // composition is computed into _weightData before it is uploaded;
                            // other finish states upload weight and impedance only.
                            if (state == 2 || state == 4) {
                                userInfo.height = height;
                                userInfo.sex = sex == 1 ? ICConstant.ICSexType.ICSexTypeMale : ICConstant.ICSexType.ICSexTypeFemal;
                                userInfo.age = age;
                                userInfo.peopleType = athleteMode == 1 ? ICConstant.ICPeopleType.ICPeopleTypeSportman : ICConstant.ICPeopleType.ICPeopleTypeNormal;
                                _weightData.userId = userId;
                                ICAlgorithmManager.calc(userInfo, _weightData);
                            }
                            postUploadData(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver,_weightData.clone());
                            // Marks the weighing finished: the next packet resets the measurement,
                            // and the acknowledgement tells the scale the result was received.
                            _bStabilized = true;
                            _nLastState = 0;
                            replyDevice(0xA808,0);
                        }
                    }
                }  else if (cmd == 0xA809) {
                    List<Map> sampleDatas = (List)dic.get("weights");
                    for (Map data : sampleDatas) {
                        int precision_kg = (int)data.get("precision_kg");
                        int precision_lb = (int)data.get("precision_lb");
                        int weight_g = (int)data.get("weight_g");
                        double weight_kg = (double)data.get("weight_kg");
                        double weight_lb = (double)data.get("weight_lb");
                        double weight_st_lb = (double)data.get("weight_st_lb");
                        int weight_st = (int)data.get("weight_st");
                        int kgDivision = (int)data.get("kg_division");
                        int lb_division = (int)data.get("lb_division");
                        Long userId = (Long)data.get("userId");
                        int sex = (int)data.get("sex");
                        int age = (int)data.get("age");
                        int height = (int)data.get("height");
                        int athleteMode = (int)data.get("ahleteMode");
                        int onlyWeight = (int)data.get("onlyWeight");
                        double imp = (double)data.get("imp");
                        // The record's own timestamp is kept, not the receive time, which live
                        // measurements use instead.
                        int time_stamp = (int)data.get("time");
                        double bfp = (double)data.get("bfp");

                        ICWeightHistoryData hisData = new ICWeightHistoryData();
                        hisData.userId = userId;
                        hisData.hr = 0;
                        hisData.kg_scale_division = kgDivision;
                        hisData.lb_scale_division = lb_division;
                        hisData.electrode = 4;
                        hisData.precision_kg = precision_kg;
                        hisData.precision_st_lb = precision_lb;
                        hisData.precision_lb = precision_lb;
                        hisData.weight_g = weight_g;
                        hisData.weight_kg = weight_kg;
                        hisData.weight_lb = weight_lb;
                        hisData.weight_st = weight_st;
                        hisData.weight_st_lb = weight_st_lb;
                        hisData.time = time_stamp;
                        hisData.imp = imp;
                        hisData.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;
                        List<Double> impArr = new ArrayList<>();
                        impArr.add(hisData.imp);
                        hisData.impendences = impArr;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData,hisData);
                    }
                    replyDevice(0xA809,0);
                }

            }
            if(modelDic.size() == 0){
                ICLoggerHandler.logWarn(device.getMacAddr(),"decode failed:%s",ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"verify data error");
        }
    }


    /**
     * Bluetooth turning off stops the worker before the stack goes down, so notifications are
     * disabled while that is still possible.
     */
    @Override
    public void onBleStateTurningOff(ICConstant.ICBleState state) {
        ICLoggerHandler.logInfo(device.macAddr, "onBleStateTurningOff");
        stop();
    }

    /**
     * Any other adapter state change ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState bleState) {
        postWorkerOver();
    }

    /**
     * A connection starts the setup chain with service discovery. Every other state clears the
     * stabilized flag and reports both worker over and disconnection.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception exception) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Runs after all device-information reads. The negotiated MTU is handed to the protocol
     * handler before the command service is discovered, so every command encoded later uses it.
     */
    @Override
    public void onMtuChanged(Integer mtu, Exception err) {
        super.onMtuChanged(mtu, err);
        _protocolHandler.mtu = mtu;
        discoverCharacteristics(SERVICE_UUID);
    }

    /**
     * A discovery error cancels the connection; otherwise the device-information service is
     * explored first.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception err) {
        if (err != null) {
            cancelConnect();
        } else {
            _noDeviceInfo = false;
            discoverCharacteristics(DEVINFO_SERVICE_UUID);
        }
    }

    /**
     * Continues the setup chain. For the info service, it collects the characteristic UUIDs and
     * starts reading at index 0. For the command service, it picks the write mode and enables
     * indications.
     */
    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception err) {
        if (err != null) {
            cancelConnect();
        } else {
            if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
                _deviceInfoUUIDsReadIndex = 0;
                _deviceInfoUUIDs.clear();
                for (ICBleCharacteristicModel obj : characteristics) {
                    _deviceInfoUUIDs.add(obj.characteristic);
                }
                // Only the first read is started here; each onUploadData for this service starts
                // the next one.
                readData(DEVINFO_SERVICE_UUID,_deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex++;
            } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
                for (ICBleCharacteristicModel cha : characteristics) {
                    if (cha.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                        // _isWriteWithResp is cleared when the write characteristic's property
                        // masked with the write-without-response flag equals 1.
                        if (((cha.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1)) {
                            _isWriteWithResp = false;
                        }
                    }
                }
                // Enabling indications is the last setup step; its result in
                // onUpdateNotificationState triggers the key exchange.
                setNotify(true, SERVICE_UUID, CHARACTERISTICS_INDICATE_UUID);
            }
        }
    }

    /**
     * Receives both read results and indications. An error at any stage cancels the connection.
     */
    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristic, Exception err) {
        if (err != null) {
            ICLoggerHandler.logInfo(device.macAddr,"upload data error," + err.getMessage());
            cancelConnect();
        } else {
            if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
                // The MAC characteristic's bytes are not used; the address already known from the
                // scan is stored instead.
                if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                    _deviceInfo.mac = device.macAddr;
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                    _deviceInfo.model = ICCommon.byteToString(data);
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                    _deviceInfo.sn = ICCommon.byteToString(data);
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                    _deviceInfo.firmwareVer = ICCommon.byteToString(data);
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                    _deviceInfo.hardwareVer = ICCommon.byteToString(data);
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                    _deviceInfo.softwareVer = ICCommon.byteToString(data);
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                    _deviceInfo.manufactureName = ICCommon.byteToString(data);
                }
                // With the index equal to the list size, the last characteristic has just arrived,
                // so the chain moves on to the MTU request; otherwise the next characteristic is
                // read.
                if (_deviceInfoUUIDsReadIndex == _deviceInfoUUIDs.size()) {
                    // 读取完毕
                    requestMtu(512);
                } else {
                    readData(DEVINFO_SERVICE_UUID,_deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                    _deviceInfoUUIDsReadIndex++;
                }
            } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
                Map inDic = new HashMap();
                inDic.put("encrypt_key",_encrypt_key == null ? "":_encrypt_key);
                // Bytes from the command characteristic are fed to the protocol handler with the
                // current key; it returns a packet whose status tells whether a full message is
                // ready.
                ICBleProtocolPacketData packet = _protocolHandler.addData(data,inDic);
                handlePacketData(packet,characteristic.characteristic);
            }
        }
    }

    /**
     * Only the command characteristic matters here: failure cancels the connection, and success
     * starts the key exchange, which needs indications on to receive its reply.
     */
    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel cha, Exception err) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID) && cha.characteristic.equalsIgnoreCase(CHARACTERISTICS_INDICATE_UUID)) {
            if (err != null) {
                cancelConnect();
            }
            else {
                _isAllNotify = true;
                sendExKey();
            }
        }
    }

    /**
     * Every write result drives the write queue; an error repeats the current packet instead of
     * advancing.
     */
    @Override
    public void onWriteResult(String serviceUuid, ICBleCharacteristicModel characteristic, Exception err) {
        if (err != null) {
            // 重新写一遍
            writeNext(false);
        } else {
            writeNext(true);
        }
    }

    /**
     * Keys of _settings, one per setting kind, so each device reply can find the eventId of the
     * request that caused it.
     */
    private static final String EVENT_CFG_WIFI = "EVENT_ID:CFG_WIFI";
    private static final String EVENT_HELLO = "EVENT_ID:CFG_HELLO";
    private static final String EVENT_POWER = "EVENT_ID:CFG_POWER";
    private static final String EVENT_PAGE = "EVENT_ID:CFG_PAGE";
    private static final String EVENT_CURRENT_USER = "EVENT_ID:CUR_USER";
    private static final String EVENT_UPDATE_USER = "EVENT_ID:UPDATE_USER";
    private static final String EVENT_DEL_USER = "EVENT_ID:DEL_USER";
    private static final String EVENT_DEL_ALLUSER = "EVENT_ID:DEL_ALLUSER";
    private static final String EVENT_UNIT = "EVENT_ID:UNIT";
    private static final String EVENT_START_WIFI = "EVENT_ID:START_WIFI";
    private static final String EVENT_STOP_WIFI = "EVENT_ID:STOP_WIFI";
    private static final String EVENT_SCREEN_TIME = "EVENT_ID:SCREEN_TIME";
    private static final String EVENT_WAKEUP = "EVENT_ID:WAKEUP";

    /**
     * Stored on bind, but no reply handler reads it, because bind answers the caller at once.
     */
    private static final String EVENT_BIND = "EVENT_ID:BIND";

    private static final String EVENT_START_UPGRADE = "EVENT_ID:START_UPGRADE";
    private static final String EVENT_SET_URL = "EVENT_ID:EVENT_SET_URL";

    /**
     * Sends SSID, password and method with command 0xA815; the result comes back as 0xA815
     * progress handled through EVENT_CFG_WIFI.
     */
    void configWifi(String ssid,String password,int method) {
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("encrypt_key", _encrypt_key != null ? _encrypt_key : "");
        extDict.put("ssid",ssid);
        extDict.put("password",password);
        extDict.put("method",method);
        // Wrap example: with _package_index at 15, this command carries 15, and the counter then
        // becomes 16 > 0x0F, so the next command carries 1.
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA815);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends the full profile of the user to make current (command 0xA819) along with the current
     * time and UTC offset.
     */
    void changeCurUserInfo(ICUserInfo info) {
        int time_stamp = (int)ICCommon.getTimestamp();
        // getRawOffset is in milliseconds and excludes daylight saving; for example, UTC+8 gives
        // 28800000 / 1000 = 28800 seconds.
        int utc_offset = TimeZone.getDefault().getRawOffset() / 1000;
        Map extDict = new HashMap();
        extDict.put("encrypt_key",_encrypt_key != null ?_encrypt_key:"");
        extDict.put("package_index",_package_index);
        extDict.put("time",time_stamp);
        extDict.put("utc_offset",utc_offset);
        extDict.put("user_index",info.userIndex);
        //userId
        extDict.put("userId",info.userId);
        //height
        extDict.put("height",info.height);
        //target_type
        extDict.put("target_type",info.targetType);
        extDict.put("targetStartValue",info.startWeight);
        //weight
        extDict.put("weight",info.weight);
        //nickName
        extDict.put("nickname",info.nickName);
        //headIndex
        extDict.put("headIndex",info.headType);
        //headSeq
        extDict.put("headSeq",info.headTypeSequence);

        // The key here is spelled "ahleetMode", while incoming maps use "ahleteMode"; the spelling
        // is kept as the encoder reads it.
        extDict.put("ahleetMode",info.peopleType.ordinal());
        extDict.put("targetEndValue",info.targetWeight);
        // Only the enum's second constant (ordinal 1) is sent as 1, and every other value as 0,
        // the same encoding the decoder maps back to male.
        extDict.put("sex",info.sex.ordinal() == 1 ? 1 : 0);
        extDict.put("age",info.age);
        extDict.put("lastImp",info.lastImpedance);
        // Inverse of the decoder: impedance enabled is sent as onlyWeight 0, and disabled as 1.
        extDict.put("onlyWeight",info.enableMeasureImpendence == false ? 1 : 0);

        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA819);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Builds the same profile fields as changeCurUserInfo but sends command 0xA81A, which updates
     * a stored user instead of switching the current one.
     */
    void updateInfo(ICUserInfo info) {
        int time_stamp = (int)ICCommon.getTimestamp();
        int utc_offset = TimeZone.getDefault().getRawOffset() / 1000;
        Map<String,Object> extDict = new HashMap();
        extDict.put("encrypt_key",_encrypt_key != null ? _encrypt_key: "");
        extDict.put("package_index",_package_index);
        extDict.put("time",time_stamp);
        extDict.put("utc_offset",utc_offset);
        extDict.put("user_index",info.userIndex);
        //userId
        extDict.put("userId",info.userId);
        //height
        extDict.put("height",info.height);
        //target_type
        extDict.put("target_type",info.targetType);
        extDict.put("targetStartValue",info.startWeight);
        //weight
        extDict.put("weight",info.weight);
        //nickName
        extDict.put("nickname",info.nickName);
        //headIndex
        extDict.put("headIndex",info.headType);
        //headSeq
        extDict.put("headSeq",info.headTypeSequence);

        extDict.put("ahleetMode",info.peopleType.ordinal());
        extDict.put("targetEndValue",info.targetWeight);
        extDict.put("sex",info.sex.ordinal() == 1 ? 1 : 0);
        extDict.put("age",info.age);
        extDict.put("lastImp",info.lastImpedance);
        extDict.put("onlyWeight",info.enableMeasureImpendence == false ? 1 : 0);

        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA81A);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Asks the scale to delete one user by id (0xA80B); the reply is matched through
     * EVENT_DEL_USER.
     */
    void deleteUser(Long userId) {
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("userId", userId);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA80B);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends the show flag as 1 or 0 with command 0xA805.
     */
    void setHello(boolean bEnable)
    {
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("show",bEnable ? 1: 0);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA805);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    void setPowerMode(boolean isLowPowerMode){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        // Inverted flag: low-power mode is sent as state 0, and normal mode as 1.
        extDict.put("state",!isLowPowerMode ? 1: 0);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA807);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    /**
     * Sends the list of screen pages to show, as given, with command 0xA817.
     */
    void setPages(List<Integer> showPages){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("screen",showPages);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA817);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    void setScaleUnit(ICConstant.ICWeightUnit unit){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        // Lb is sent as 1 and every other unit as 0; incoming 0xA808 packets instead use 2 for lb.
        extDict.put("unit",unit == ICConstant.ICWeightUnit.ICWeightUnitLb ? 1 : 0);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA804);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * First command after indications are on; it carries no encrypt_key because the key is what
     * its 0xF0 reply delivers.
     */
    void sendExKey(){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xF0);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    /**
     * Sent right after the key exchange to set the scale's clock; os is always 0 here.
     */
    void updateTime() {
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("encrypt_key",_encrypt_key != null ? _encrypt_key:"");
        extDict.put("time",(int)ICCommon.getTimestamp());
        extDict.put("os",0);
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA801);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queries bind status (0xA80C); the reply is uploaded as data rather than answered as a
     * setting.
     */
    void getBindStatus() {
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA80C);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends the bind command 0x88; no reply handler waits for it, because onSettingCmdEvent
     * reports success itself.
     */
    void bind() {
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0x88);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Asks the scale to delete all users (0xA80F).
     */
    void delAllUser() {
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA80F);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    /**
     * Requests the user list (0xA818); the reply is uploaded with type 0xfa.
     */
    void getUserList() {
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA818);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends command 0xA806; its callers report success right away without waiting for a reply.
     */
    void reset(){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA806);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Starts a Wi-Fi scan: command 0xA813 with cmd 0. Results come back as 0xA814 entries, and the
     * status comes back as 0xA813.
     */
    void startScanWifi(){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("cmd",0);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA813);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    /**
     * Sends command 0xA81E; its reply is matched through EVENT_WAKEUP.
     */
    void wakeupDevice(){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict,0xA81E);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    /**
     * Sends the given time value as is with command 0xA81C.
     */
    void setScreenTime(Integer time){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("time",time);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA81C);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    /**
     * Stops the Wi-Fi scan: the same command 0xA813 as startScanWifi, with cmd 1.
     */
    void stopScanWifi(){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("cmd",1);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA813);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Acknowledges a device message by sending the same command code back with a status; it takes
     * a package index like any other command.
     */
    void replyDevice(int cmd,int status){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("status",status);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, cmd);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Both arrays must hold at least three elements, as produced by the version parsing in
     * onSettingCmdEvent.
     */
    void startUpgrade(int[]currentVerArr,int[] newVerArr){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("current_ver_1",currentVerArr[0]);
        extDict.put("current_ver_2",currentVerArr[1]);
        extDict.put("current_ver_3",currentVerArr[2]);
        extDict.put("new_ver_1",newVerArr[0]);
        extDict.put("new_ver_2",newVerArr[1]);
        extDict.put("new_ver_3",newVerArr[2]);
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xA820);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends the server URL with command 0xFFF0, with no certificate update (isUpdateCer 0, empty
     * path); the reply is matched through EVENT_SET_URL.
     */
    public void setServerUrl(String url){
        Map extDict = new HashMap();
        extDict.put("package_index", _package_index);
        extDict.put("url",url);
        extDict.put("isUpdateCer",0);
        extDict.put("cerPath","");
        extDict.put("encrypt_key", _encrypt_key != null ?_encrypt_key:"");
        _package_index++;
        if (_package_index > 0x0F) {
            _package_index = 1;
        }
        List<byte[]> datas = _protocolHandler.encodeData(extDict, 0xFFF0);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo newUserInfo) {
        super.onUpdateUserInfo(oldUserInfo, newUserInfo);
    }

    /**
     * User-list updates from the app are not sent to the scale; users are managed through the Wyze
     * setting codes instead.
     */
    @Override
    public void onUpdateUserInfoList(List<ICUserInfo> users) {

    }

    /**
     * Turns app setting requests into device commands. Most commands record the caller's eventId
     * under their EVENT_* key first, so handlePacketData can answer once the scale replies.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object data) {
        // Before the key exchange, no command can be encrypted, so the request fails at once.
        if(!_isReady)
        {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            // 非连接的
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit)data;
            // The unit is stored locally before sending, so the scale echoing the new unit in
            // 0xA808 does not upload a change.
            _lastUploadUnit = unit;
            self.userInfo.weightUnit = unit;
            _settings.put(EVENT_UNIT,eventId);
            setScaleUnit(unit);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeScreenTime){
            Integer time = (Integer)data;
            _settings.put(EVENT_SCREEN_TIME,eventId);
            setScreenTime(time);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeQueryBind){
            getBindStatus();
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeDelAllUser){
            _settings.put(EVENT_DEL_ALLUSER,eventId);
            delAllUser();
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeBind) {
            _settings.put(EVENT_BIND,eventId);
            bind();
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeWakeUp){
            _settings.put(EVENT_WAKEUP,eventId);
            wakeupDevice();
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeStopScanWiFi){
            _settings.put(EVENT_STOP_WIFI,eventId);
            stopScanWifi();
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeStartScanWiFi){
            _settings.put(EVENT_START_WIFI,eventId);
            startScanWifi();
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeConfigWiFi){
            HashMap param = (HashMap)data;
            String ssid = (String)param.get("ssid");
            String password = (String)param.get("password");
            int method = (int)param.get("method");
            _settings.put(EVENT_CFG_WIFI,eventId);
            configWifi(ssid,password,method);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeUpdateUser){
            ICUserInfo info = (ICUserInfo)data;
            _settings.put(EVENT_UPDATE_USER,eventId);
            updateInfo(info);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeChangeUser){
            ICUserInfo info = (ICUserInfo)data;
            _settings.put(EVENT_CURRENT_USER,eventId);
            changeCurUserInfo(info);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeDeleteUser){
            Long userId = (Long)data;
            _settings.put(EVENT_DEL_USER,eventId);
            deleteUser(userId);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeHello) {
            Boolean bShow = (Boolean)data;
            _settings.put(EVENT_HELLO,eventId);
            setHello(bShow);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzePower) {
            Boolean bLow = (Boolean)data;
            _settings.put(EVENT_POWER,eventId);
            setPowerMode(bLow);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeShowPages) {
            List pages = (List)data;
            _settings.put(EVENT_PAGE,eventId);
            setPages(pages);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeReset){
            reset();
            postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeWyzeStartUpgrade){
            HashMap param = (HashMap)data;
            String currentVersion = (String) param.get("currentVersion");
            String newVersion = (String)param.get("newVersion");
            int[] currentVerArr = new int[3];
            int[] newVerArr = new int[3];
            String[] currentStrings = currentVersion.split("\\.");
            String[] newStrings = newVersion.split("\\.");
            if(currentStrings.length == 3 && newStrings.length == 3)
            {
                for(int i = 0;i<3;++i)
                {
                    currentVerArr[i] = ICCommon.convertInt(currentStrings[i]);
                    newVerArr[i] = ICCommon.convertInt(newStrings[i]);
                    // A negative converted part rejects the whole request before anything is sent.
                    if(currentVerArr[i] < 0 || newVerArr[i] < 0)
                    {
                        postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
                        return;
                    }
                }
                // Re-arms the upgrade-status gate so the first 0xA821 report for this upgrade is
                // uploaded.
                _isReceiveUpgradeResult = true;
                _settings.put(EVENT_START_UPGRADE,eventId);
                startUpgrade(currentVerArr,newVerArr);
            }
            else {
                postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
            }
        }else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCommand){
            Map dic = (Map)data;
            Integer cmd = (Integer)dic.get("cmd");
            String param = (String)dic.get("param");
            if(cmd == 9){
                getUserList();
                postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
            else if(cmd == 3){
                reset();
                postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
            else if(cmd == 7){
                _settings.put(EVENT_SET_URL,eventId);
                setServerUrl(param);
            }
        }
        else{
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }
}
