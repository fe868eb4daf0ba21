/*
 * Drives one Bluetooth kitchen scale session: it connects, reads the device-information
 * characteristics, may raise the MTU, subscribes to the notify characteristic, and then exchanges
 * protocol packets through _protocolHandler. Outgoing commands are encoded into packet groups and
 * pass through a FIFO write queue (_writeDatas and _writeIndex) that advances on each write
 * confirmation. File uploads, which are name images and food icons, use a separate frame path on
 * the file characteristic. Incoming notifications are reassembled and dispatched in
 * handlePacketData by package_type, which updates _deviceInfo and _weightData, posts worker events
 * and answers the scale with app replies. Requests whose outcome the scale reports later keep
 * their event id in _settings until the reply packet arrives.
 */
package cn.galvilio.icdevicemanager.manager.worker.kitchen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICCrc;
import cn.galvilio.icdevicemanager.common.ICImageTool;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTextTool;
import cn.galvilio.icdevicemanager.common.ICTimer;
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
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ICKitchenScaleGeneralWorker extends ICBaseWorker {

    /**
     * Holds the state of the single file upload in progress. The file is announced with its size
     * and checksum, then split into frames once the scale replies with its frame limits, and sent
     * in batches of packageFrameCount frames. curSendIndex and curSendFrameCount let a rejected
     * batch be rewound and sent again.
     */
    class ICKitchenScaleGeneralWorkerFileInfo {
        public byte[] fileData;
        /**
         * Settings event id whose feedback is posted when the scale reports the upload result; it
         * also forms the "EVE_ID:" key into _settings.
         */
        public int eventId;
        /**
         * File type code passed to sendFileInfo: onSettingCmdEvent uses 1 for name images and 4
         * for food icons.
         */
        public int type;
        public int foodId;
        public int foodIndex;
        /**
         * 16-bit byte sum from calcCheckSum, sent with the file info.
         */
        public int cs;

        /**
         * File bytes cut into frames of at most maxFrameLength - 1 bytes; null until the scale
         * answers the file info with status 0.
         */
        public List<byte[]> frameDatas;

        /**
         * Frames per batch, taken from the scale's totalFrame value; handleSendFile sends at most
         * this many frames before waiting for the scale's status 1 reply.
         */
        public int packageFrameCount;
        public int maxFrameLength;
        /**
         * Index of the first frame not yet sent. handleSendFile advances it by a whole batch, and
         * a failed batch report moves it back by curSendFrameCount.
         */
        public int curSendIndex;
        /**
         * Set once the file info has been queued, so checkFile, which runs whenever the write
         * queue drains, does not announce the same file twice.
         */
        public boolean isStart;
        public boolean isReady;
        /**
         * Size of the last batch, kept so a failed batch can be rewound exactly.
         */
        public int curSendFrameCount;
    }

    /**
     * Main service: commands are written to FFB1, file frames to FFB4 without response, and
     * notifications arrive on FFB2.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_FILE_UUID = "0000FFB4-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    /**
     * Standard Bluetooth Device Information service and its characteristics; onUploadData reads
     * them one at a time into _deviceInfo before the main service is used.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SN_UUID = "00002a25-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";

    /**
     * Keys into _settings for requests whose outcome arrives later in a 0xAB packet; the stored
     * value is the event id to answer.
     */
    private static final String EVENT_START_WIFI = "EVENT_ID:START_WIFI";
    private static final String EVENT_STOP_WIFI = "EVENT_ID:STOP_WIFI";
    private static final String EVENT_CFGSERVERURL = "EVENT_ID:CFGSERVERURL";

    /**
     * Encodes commands into packet lists and reassembles notifications. Its version is chosen from
     * the scan subtype in initWorker, and its mtu is raised after a successful MTU request.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Device type sent with every queued command. It starts as 0x40 combined with the scan subtype
     * and is replaced by the value the scale reports in its 0xA0 packet; several branches compare
     * it with 0x41 and 0x42.
     */
    private Integer _deviceType;
    private ICKitchenDeviceInfo _deviceInfo;

    /**
     * Set by the one-second timer for device types below 0x41. Until it is set, packets arriving
     * before 0xA0 do not cause a user-info resend for those types.
     */
    private boolean _isAlreadySendUser;
    /**
     * Makes a type 0x41 scale receive user info once more after its first 0xA0 packet.
     */
    private boolean _is41AlreadySendUserAgain;
    /**
     * Counts user-info resends caused by packets that arrive before any 0xA0 packet; capped at 3
     * for the life of the worker.
     */
    private int _sendUserCount;

    private boolean _bWriteUser;
    private boolean _bStabilized;
    /**
     * True while a queued command packet is being written. addWriteDatas starts writing only when
     * this is false and the queue is empty, and addFile defers the upload while it is true.
     */
    private boolean _isWriting;
    /**
     * FIFO of command groups: the head group is the one being written, and _writeIndex is the
     * position of its packet in flight.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;

    /**
     * Characteristic UUIDs found in the Device Information service, read in order with
     * _deviceInfoUUIDsReadIndex as the next position.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;

    /**
     * Last live reading, kept to detect changes so an upload is posted only when a compared field
     * differs.
     */
    private ICKitchenScaleData _weightData;

    /**
     * Set just before requesting an MTU, so onMtuChanged applies the result only for this worker's
     * own request.
     */
    private boolean _isRequestMtu;

    /**
     * Decoded 0xA0 packet, passed back to the decoder and read for funInfo. While it is null,
     * packets other than 0xA0 and 0xA1 are not processed.
     */
    private Map<String, Object> deviceInfoDict;

    /**
     * Write mode for the command queue; it stays true unless the write characteristic is found to
     * advertise write-without-response.
     */
    boolean _isWriteWithResp;
    /**
     * Image parameters reported by the scale, where -1 means not reported. In that case name
     * images fall back to a height of 54 and food icons to the source bitmap's size.
     */
    int _foodNameHeight;
    int _imageDepth;
    int _imageEndian;
    int _imageDirection;
    int _soundSwitch;
    int _foodImageWidth;
    int _foodImageHeight;

    /**
     * The single pending file upload. A new upload is refused while it is non-null, and it is
     * cleared on the final result, on cancel, or on invalid frame info.
     */
    ICKitchenScaleGeneralWorkerFileInfo _sendingFile;
    /**
     * Maps pending request keys to settings event ids, so feedback can be posted when the scale's
     * reply packet arrives.
     */
    HashMap<String, Integer> _settings;

    int lastWeightValue = 0;
    private boolean isPostDeviceInfo = false;

    /**
     * One-shot timer that sends user info one second after the main service is set up, for device
     * types below 0x41; it is stopped in its callback and in dealloc.
     */
    ICTimer _timer;

    /**
     * Frames of the current batch still to be written; writeNextFrameData removes the head frame
     * as it writes it.
     */
    List<byte[]> _curSendingFrameDatas;
    /**
     * frame_index put into the next frame packet; it restarts at 0 for each batch.
     */
    int _curSendingFrameIndex;
    /**
     * Event id of a cancel request awaiting the scale's fileType 255 reply.
     */
    int _cancelSendingEventId;

    /**
     * Last upgrade progress the scale reported; forced to 100 on success.
     */
    int _percent;

    @Override
    public void initWorker() {
        _isAlreadySendUser = false;
        _is41AlreadySendUserAgain = false;
        _sendUserCount = 0;
        _bWriteUser = false;
        _bStabilized = false;
        _isRequestMtu = false;

        // -1 marks image parameters the scale has not reported yet.
        _imageDepth = -1;
        _imageEndian = -1;
        _imageDirection = -1;
        _soundSwitch = -1;
        _foodImageWidth = -1;
        _foodImageHeight = -1;
        _foodNameHeight = -1;

        _curSendingFrameDatas = new ArrayList<>();

        // Example: subtype 2 gives 0x40 | 2 = 0x42, and subtype 0 leaves 0x40; the scale's own
        // 0xA0 packet may later replace the value.
        _deviceType = 0x40;
        if (self.scanInfo.deviceSubType > 0) {
            _deviceType = _deviceType | self.scanInfo.deviceSubType;
        }

        _deviceInfoUUIDsReadIndex = 0;

        _settings = new HashMap<>();

        _deviceInfo = new ICKitchenDeviceInfo();
        _deviceInfo.mac = device.macAddr;

        _deviceInfoUUIDs = new ArrayList<>();
        _deviceInfoUUIDsReadIndex = 0;
        _isWriteWithResp = true;
        _isWriting = false;
        _writeDatas = new ArrayList<ICBleWriteDataObject>();
        _writeIndex = 0;
        // Subtypes 2 and above use the V2 protocol, the same subtypes that request a larger MTU
        // during discovery.
        if (self.scanInfo.deviceSubType >= 2) {
            _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerKitchenScaleGeneralV2);
        } else {
            _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerKitchenScaleGeneral);
        }
        // Packets are sized for a 20-byte payload until onMtuChanged reports a larger MTU.
        _protocolHandler.mtu = 20;
        this.connect();
    }

    @Override
    public void dealloc() {
        if (_timer != null) {
            _timer.stop();
            _timer = null;
        }

        super.dealloc();
    }

    //MARK: - private method

    private void addWriteDatasNoEventId(List<byte[]> datas) {
        // Wraps a packet list with event id 0 and queues it; every command builder in this class
        // sends through here.
        ICBleWriteDataObject writeObj = new ICBleWriteDataObject();
        writeObj.eventId = 0;
        writeObj.datas = datas;
        this.addWriteDatas(writeObj);
    }

    /**
     * Commands are queued as groups of packets. In either write mode only the first add into an
     * idle, empty queue starts writing. Every later packet is sent from writeNext when the
     * previous write is confirmed, so packets keep their order and never overlap.
     */
    private void addWriteDatas(ICBleWriteDataObject writeObj) {
        // A null object or an empty group is dropped with a warning, leaving the queue and writing
        // state unchanged.
        if (writeObj == null || writeObj.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        int count = _writeDatas.size();
        _writeDatas.add(writeObj);
        // count is the queue length before this add. A non-zero count means writeNext will reach
        // the new group after the earlier ones.
        if (_isWriteWithResp && !_isWriting && count == 0) {
            _writeIndex = 0;
            List<byte[]> list = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(list.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (!_isWriteWithResp && !_isWriting && count == 0) {
            _writeIndex = 0;
            _isWriting = true;
            this.writeData(_writeDatas.get(0).datas.get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Writes one file frame to the file characteristic without response and without logging. Its
     * confirmation comes back through onWriteResult, which calls writeNextFrameData.
     */
    public void writeFrameData(byte[] data) {
        this.writeDataNoLog(data, SERVICE_UUID, CHARACTERISTICS_WRITE_FILE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    /**
     * Writes a list of frames back to back on the file characteristic, without waiting for a
     * confirmation between them.
     */
    public void writeFrameDatas(List<byte[]> datas) {
        for (byte[] data : datas) {
            this.writeDataNoLog(data, SERVICE_UUID, CHARACTERISTICS_WRITE_FILE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Advances the command queue after a write confirmation. It moves to the next packet of the
     * head group, drops the group when it is used up, and writes the new head packet. When nothing
     * remains it clears the writing state and calls checkFile, which is how a deferred upload
     * starts. Example: with groups [[a,b],[c]] and b just written, the index reaches 2, the group
     * is removed, and c is written at index 0.
     */
    private void writeNext() {
        if (_writeDatas.isEmpty()) {
            _writeIndex = 0;
            _isWriting = false;
            this.checkFile();
        } else {
            // _isWriting is cleared before the next packet is chosen and set again only if one is
            // written, so a drained queue ends idle.
            _writeIndex++;
            _isWriting = false;

            List<byte[]> list = _writeDatas.get(0).datas;
            if (_writeIndex >= list.size()) {
                _writeIndex = 0;
                _writeDatas.remove(0);
                if (_writeDatas.size() != 0) {
                    list = _writeDatas.get(0).datas;
                } else {
                    list = null;
                    this.checkFile();
                }
            }
            if (list != null) {
                _isWriting = true;
                this.writeData(list.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, _isWriteWithResp ? ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse : ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
        }
    }

    /**
     * Dispatches one reassembled notification. Error and verify-error results are only logged, and
     * other non-perfect statuses do nothing here. A perfect result is decoded, and the first
     * decoded map selects the branch by package_type.
     */
    private void handlePacketData(ICBleProtocolPacketData model, String characteristicUUID) {
        if (model.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
            return;
        } else if (model.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Only the first decoded map is used; a decode that yields no maps is logged as hex
            // and dropped.
            List<Map<String, Object>> datas = _protocolHandler.decodeData(model.data, 0, deviceInfoDict);
            if (datas.size() <= 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(model.data));
                return;
            }
            Map<String, Object> dict = datas.get(0);
            int requestType = (int) dict.get("package_type");
            ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
            // The 0xA0 packet refreshes the device description. Its device_type replaces
            // _deviceType, and any image parameters present in the packet overwrite the -1
            // defaults in both the fields and _deviceInfo.
            if (requestType == 0xA0) {
                deviceInfoDict = dict;
                _deviceType = (int) dict.get("device_type");
                HashMap<String, Object> funs = (HashMap<String, Object>) dict.get("funInfo");
                int battery_type = 0;
                // batteryType stays 0 when funInfo is absent, so no battery event is posted.
                if (funs != null) {
                    battery_type = (int) funs.get("batteryType");
                }

                // Types 0x41 and above also carry a history count, supported data types and a
                // second function list. That list becomes _deviceInfo.supportFuns, which the
                // capability checks in onSettingCmdEvent and the food builders rely on.
                if (_deviceType >= 0x41) {
                    Integer historyCount = (Integer) dict.get("historyCount");
                    List<Integer> supportDataTypes = (List<Integer>) dict.get("supportDataTypes");
                    List<Integer> supportFuns = (List<Integer>) dict.get("funInfo2");
                    _deviceInfo.historyCount = historyCount;
                    _deviceInfo.supportFuns = supportFuns;
                    _deviceInfo.supportDataTypes = supportDataTypes;


                    // Type 0x41 scales get user info again after their first 0xA0 packet; the flag
                    // keeps later 0xA0 packets from repeating it.
                    if (_deviceType == 0x41 && !_is41AlreadySendUserAgain) {
                        _is41AlreadySendUserAgain = true;
                        this.setUserInfo();
                    }
                }
                if (dict.containsKey("imageEndian")) {
                    _imageEndian = (int) dict.get("imageEndian");
                    _deviceInfo.imageEndian = _imageEndian;
                }
                if (dict.containsKey("imageDirection")) {
                    _imageDirection = (int) dict.get("imageDirection");
                    _deviceInfo.imageDirection = _imageDirection;
                }
                if (dict.containsKey("imageDepth")) {
                    _imageDepth = (int) dict.get("imageDepth");
                    _deviceInfo.imageColorDepth = _imageDepth;
                }
                if (dict.containsKey("soundSwitch")) {
                    int soundSwitch = (int) dict.get("soundSwitch");
                    _deviceInfo.isSoundSwitch = soundSwitch == 1;
                }
                if (dict.containsKey("foodImageWidth")) {
                    _foodImageWidth = (int) dict.get("foodImageWidth");
                    _deviceInfo.foodImageWidth = _foodImageWidth;
                }
                if (dict.containsKey("foodImageHeight")) {
                    _foodImageHeight = (int) dict.get("foodImageHeight");
                    _deviceInfo.foodImageHeight = _foodImageHeight;
                }
                if (dict.containsKey("foodNameHeight")) {
                    _foodNameHeight = (int) dict.get("foodNameHeight");
                    _deviceInfo.foodNameHeight = _foodNameHeight;
                }

                // Device info is uploaded once per worker. Later 0xA0 packets still update the
                // _deviceInfo fields but are not posted again.
                if (isPostDeviceInfo == false) {
                    isPostDeviceInfo = true;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, _deviceInfo.clone());
                }

                // For battery types 1 and 2, the battery level is posted in a map tagged with type
                // 11.
                if (battery_type == 1 || battery_type == 2) {
                    int battery = (int) dict.get("battery");

                    HashMap<String, Object> batteryDict = new HashMap<String, Object>();
                    batteryDict.put("battery", battery);
                    batteryDict.put("type", 11);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, batteryDict);
                }
                // The 0xA0 packet is acknowledged with status 0, queued behind any user info
                // queued above.
                setAppReply(0xA0, 0);
            }
            // Packets other than 0xA1 that arrive before the first 0xA0 are not processed; user
            // info is resent instead, at most three times in total. For types 0x41 and above the
            // resend happens at once; for lower types it happens only after the timer has sent
            // user info the first time.
            if (deviceInfoDict == null && requestType != 0xA1) {
                if (_deviceType >= 0x41) {
                    if (_sendUserCount < 3) {
                        _sendUserCount++;
                        this.setUserInfo();
                    }
                } else {
                    if (_isAlreadySendUser == true) {
                        if (_sendUserCount < 3) {
                            _sendUserCount++;
                            this.setUserInfo();
                        }
                    }
                }
                return;
            }

            // The 0xA1 packet is decoded, but its state and cmd fields lead to no action.
            if (requestType == 0xA1) {
                Integer state = (Integer) dict.get("state");
                Integer cmd = (Integer) dict.get("cmd");
                if (cmd == 0xd0) {
                } else if (cmd == 0xd2) {
                }
            } else if (requestType == 0xA6) {
                // 0xA6 is a live reading. The decoder supplies the weight in each unit plus a
                // precision per unit, and these are copied into the shared _weightData.
                int weight_mg = (int) dict.get("weight_mg");
                double weight_g = (double) dict.get("weight_g");
                double weight_ml = (double) dict.get("weight_ml");
                double weight_oz = (double) dict.get("weight_oz");
                int weight_lboz_lb = (int) dict.get("weight_lboz_lb");
                double weight_lboz_oz = (double) dict.get("weight_lboz_oz");
                double weight_ml_milk = (double) dict.get("weight_ml_milk");
                double weight_floz_us = (double) dict.get("weight_floz_us");
                double weight_floz_uk = (double) dict.get("weight_floz_uk");
                double weight_floz_milk_us = (double) dict.get("weight_floz_milk_us");
                double weight_floz_milk_uk = (double) dict.get("weight_floz_milk_uk");
                int precision_g = (int) dict.get("precision_g");
                int precision_ml = (int) dict.get("precision_ml");
                int precision_lboz = (int) dict.get("precision_lboz");
                int precision_oz = (int) dict.get("precision_oz");
                int precision_ml_milk = (int) dict.get("precision_ml_milk");
                int precision_floz_us = (int) dict.get("precision_floz_us");
                int precision_floz_uk = (int) dict.get("precision_floz_uk");
                int precision_floz_milk_us = (int) dict.get("precision_floz_milk_us");
                int precision_floz_milk_uk = (int) dict.get("precision_floz_milk_uk");
                int unit = (int) dict.get("unit");


                int state = (int) dict.get("state");

                int isNegative = (int) dict.get("flag");
                int isTare = (int) dict.get("isTare");
                boolean isConfirm = false;
                if (dict.containsKey("isOk")) {
                    if ((int) dict.get("isOk") == 1) {
                        isConfirm = true;
                    }
                }

                // curUnit is read before kitchenUnit is replaced, so a unit change is seen and
                // posted. This packet's precision and stored unit follow its own unit.
                int curUnit = userInfo.kitchenUnit.getValue();

                // The scale's unit becomes the user's kitchen unit, and the raw unit value is
                // posted as its own upload.
                if (unit != curUnit) {
                    userInfo.kitchenUnit = ICConstant.ICKitchenScaleUnit.value(unit);

                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, unit);
                }
                // A zero reading reported as stable is treated as unstable, so an empty platform
                // is never reported as a stable measurement.
                if (weight_mg == 0 && state == 1) {
                    state = 0;
                }
                if (_weightData == null) {
                    _weightData = new ICKitchenScaleData();
                }
                // isChange is set when stability, the confirm flag, whole milligrams, unit or, for
                // types 0x41 and above, food id differ from the previous reading. These
                // comparisons read _weightData before its fields are overwritten below. Example:
                // 1500 mg stable followed by 1500 mg stable, with the same unit and flags, posts
                // nothing.
                boolean isChange = false;
                {
                    boolean isStabilized = false;
                    if (state == 1) {
                        isStabilized = true;
                    }
                    if (_weightData.isStabilized() != isStabilized) {
                        isChange = true;
                    }
                    if (_weightData.getConfirm() != isConfirm) {
                        isChange = true;
                    }
                    // weight_mg is an integer count, so any difference of one milligram or more
                    // counts as a change.
                    if (Math.abs(weight_mg - _weightData.value_mg) >= 1) {
                        isChange = true;
                    }
                    // userInfo.kitchenUnit was already set from this packet's unit, so a unit
                    // change on the scale is caught here as well.
                    if (_weightData.getUnit() != userInfo.kitchenUnit) {
                        isChange = true;
                    }
                    // funInfo comes from the stored 0xA0 packet; unitType defaults to 0 when that
                    // packet has no funInfo.
                    HashMap<String, Object> funInfo = (HashMap<String, Object>) deviceInfoDict.get("funInfo");
                    int unitType = funInfo != null ? (int) funInfo.get("unitType") : 0;

                    // Food and user ids are read only for types 0x41 and above; a different food
                    // id also counts as a change.
                    if (_deviceType >= 0x41) {
                        Integer foodId = (Integer) dict.get("foodId");
                        Integer userId = (Integer) dict.get("userId");
                        if (_weightData.getFoodId() != foodId) {
                            isChange = true;
                        }

                        _weightData.userId = userId;
                        _weightData.foodId = foodId;
                    }
                    _weightData.isStabilized = state == 1;
                    _weightData.unit = ICConstant.ICKitchenScaleUnit.value(unit);
                    _weightData.unitType = unitType;
                    _weightData.isConfirm = isConfirm;
                    _weightData.isTare = isTare == 1;
                    _weightData.isNegative = isNegative == 1;
                    // precision is first set to the lb:oz value, and the switch below replaces it
                    // for units 0 to 7. A unit outside that range keeps the lb:oz precision, and
                    // unit 4 gets 0.
                    _weightData.precision = precision_lboz;
                    _weightData.precision_g = precision_g;
                    _weightData.precision_ml = precision_ml;
                    _weightData.precision_lboz = precision_lboz;
                    _weightData.precision_oz = precision_oz;
                    _weightData.precision_ml_milk = precision_ml_milk;
                    _weightData.precision_floz_us = precision_floz_us;
                    _weightData.precision_floz_uk = precision_floz_uk;
                    _weightData.precision_floz_milk_us = precision_floz_milk_us;
                    _weightData.precision_floz_milk_uk = precision_floz_milk_uk;

                    switch (unit) {
                        case 0:
                            _weightData.precision = precision_g;
                            break;
                        case 1:
                            _weightData.precision = precision_ml;
                            break;
                        case 2:
                            _weightData.precision = precision_lboz;
                            break;
                        case 3:
                            _weightData.precision = precision_oz;
                            break;
                        case 4:
                            _weightData.precision = 0;
                            break;
                        case 5:
                            _weightData.precision = precision_ml_milk;
                            break;
                        case 6:
                            _weightData.precision = precision_floz_us;
                            break;
                        case 7:
                            _weightData.precision = precision_floz_milk_uk;
                            break;
                    }

                    _weightData.value_mg = weight_mg;
                    _weightData.value_g = weight_g;
                    _weightData.value_oz = weight_oz;
                    _weightData.value_lb = weight_lboz_lb;
                    _weightData.value_lb_oz = weight_lboz_oz;
                    _weightData.value_ml = weight_ml;
                    _weightData.value_ml_milk = weight_ml_milk;
                    _weightData.value_fl_oz = weight_floz_us;
                    _weightData.value_fl_oz_uk = weight_floz_uk;
                    _weightData.value_fl_oz_milk = weight_floz_milk_us;
                    _weightData.value_fl_oz_milk_uk = weight_floz_milk_uk;

                    // Live readings are stamped with the phone's clock in whole seconds, whereas
                    // history records keep the scale's own time.
                    _weightData.time = System.currentTimeMillis() / 1000;
                }

                // A clone is posted, so listeners do not see later in-place updates of
                // _weightData.
                if (isChange) {
                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                }
                // lastWeightValue is reset while the reading is not stable, and the method
                // returns.
                if (state != 1) {
                    lastWeightValue = 0;
                    return;
                }
            } else if (requestType == 0xa9 || requestType == 0xac) {
                // 0xA9 and 0xAC carry batches of stored readings. Each entry becomes a new
                // ICKitchenScaleData; the list is posted as one history upload and then
                // acknowledged with the same package type.
                int count = (int) dict.get("count");
                List<Map<String, Object>> weights = (List<Map<String, Object>>) dict.get("weights");
                List<ICKitchenScaleData> list = new ArrayList<>();
                for (Map<String, Object> weightDict : weights) {
                    int weight_mg = (int) weightDict.get("weight_mg");
                    double weight_g = (double) weightDict.get("weight_g");
                    double weight_ml = (double) weightDict.get("weight_ml");
                    double weight_oz = (double) weightDict.get("weight_oz");
                    int weight_lboz_lb = (int) weightDict.get("weight_lboz_lb");
                    double weight_lboz_oz = (double) weightDict.get("weight_lboz_oz");
                    double weight_ml_milk = (double) weightDict.get("weight_ml_milk");
                    double weight_floz_us = (double) weightDict.get("weight_floz_us");
                    double weight_floz_uk = (double) weightDict.get("weight_floz_uk");
                    double weight_floz_milk_us = (double) weightDict.get("weight_floz_milk_us");
                    double weight_floz_milk_uk = (double) weightDict.get("weight_floz_milk_uk");
                    int precision_g = (int) weightDict.get("precision_g");
                    int precision_ml = (int) weightDict.get("precision_ml");
                    int precision_lboz = (int) weightDict.get("precision_lboz");
                    int precision_oz = (int) weightDict.get("precision_oz");
                    int precision_ml_milk = (int) weightDict.get("precision_ml_milk");
                    int precision_floz_us = (int) weightDict.get("precision_floz_us");
                    int precision_floz_uk = (int) weightDict.get("precision_floz_uk");
                    int precision_floz_milk_us = (int) weightDict.get("precision_floz_milk_us");
                    int precision_floz_milk_uk = (int) weightDict.get("precision_floz_milk_uk");
                    int unit = (int) weightDict.get("unit");
                    int time = (int) weightDict.get("time");

                    ICKitchenScaleData data = new ICKitchenScaleData();


                    // unitType again comes from the stored 0xA0 packet and is looked up once per
                    // entry.
                    HashMap<String, Object> funInfo = (HashMap<String, Object>) deviceInfoDict.get("funInfo");
                    int unitType = funInfo != null ? (int) funInfo.get("unitType") : 0;

                    if (_deviceType >= 0x41) {
                        Integer foodId = (Integer) weightDict.get("foodId");
                        Integer userId = (Integer) weightDict.get("userId");
                        data.userId = userId;
                        data.foodId = foodId;
                    }
                    // History records are always marked stable. Tare, sign, time and unit are the
                    // device's own.
                    data.isStabilized = true;
                    data.unit = ICConstant.ICKitchenScaleUnit.value(unit);
                    data.unitType = unitType;
                    data.isTare = (int) weightDict.get("isTare") == 1;
                    data.isNegative = (int) weightDict.get("flag") == 1;
                    data.precision = precision_lboz;
                    data.precision_g = precision_g;
                    data.precision_ml = precision_ml;
                    data.precision_lboz = precision_lboz;
                    data.precision_oz = precision_oz;
                    data.precision_ml_milk = precision_ml_milk;
                    data.precision_floz_us = precision_floz_us;
                    data.precision_floz_uk = precision_floz_uk;
                    data.precision_floz_milk_us = precision_floz_milk_us;
                    data.precision_floz_milk_uk = precision_floz_milk_uk;

                    switch (unit) {
                        case 0:
                            data.precision = precision_g;
                            break;
                        case 1:
                            data.precision = precision_ml;
                            break;
                        case 2:
                            data.precision = precision_lboz;
                            break;
                        case 3:
                            data.precision = precision_oz;
                            break;
                        case 4:
                            data.precision = 0;
                            break;
                        case 5:
                            data.precision = precision_ml_milk;
                            break;
                        case 6:
                            data.precision = precision_floz_us;
                            break;
                        case 7:
                            data.precision = precision_floz_milk_uk;
                            break;
                    }
                    data.value_mg = weight_mg;
                    data.value_g = weight_g;
                    data.value_oz = weight_oz;
                    data.value_lb = weight_lboz_lb;
                    data.value_lb_oz = weight_lboz_oz;
                    data.value_ml = weight_ml;
                    data.value_ml_milk = weight_ml_milk;
                    data.value_fl_oz = weight_floz_us;
                    data.value_fl_oz_uk = weight_floz_uk;
                    data.value_fl_oz_milk = weight_floz_milk_us;
                    data.value_fl_oz_milk_uk = weight_floz_milk_uk;
                    data.time = time;

                    list.add(data);
                }

                // An empty weights list still produces a history upload, with an empty list.
                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, list);

                this.setAppReply(requestType, 0);
            } else if (requestType == 0xA8) {
                // 0xA8 is acknowledged with no further handling.
                this.setAppReply(0xA8, 0);
            } else if (requestType == 0xAB) {
                // 0xAB reports results by data_type. Types 1, 5 and 6 are posted as maps tagged
                // with type 10; types 2 to 4 resolve pending server-URL and Wi-Fi scan requests,
                // where state 0 means success; type 7 reports upgrade progress.
                int dataType = (int) dict.get("data_type");
                if (dataType == 1) {
                    int state = (int) dict.get("state");
                    HashMap<String, Object> resultDict = new HashMap<String, Object>();
                    resultDict.put("data_type", dataType);
                    resultDict.put("state", state);
                    resultDict.put("type", 10);
                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, resultDict);
                } else if (dataType == 2) {
                    int statusType = (int) dict.get("state");
                    final ICConstant.ICSettingCallBackCode code = statusType == 0 ? ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess : ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                    // Feedback is posted only if a matching request was recorded in _settings, and
                    // the entry stays in the map afterwards.
                    if (_settings.containsKey(EVENT_CFGSERVERURL)) {
                        postFeedBackSettingEvent(_settings.get(EVENT_CFGSERVERURL), code);
                    }
                } else if (dataType == 3) {
                    int statusType = (int) dict.get("state");
                    final ICConstant.ICSettingCallBackCode code = statusType == 0 ? ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess : ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;

                    if (_settings.containsKey(EVENT_START_WIFI)) {
                        postFeedBackSettingEvent(_settings.get(EVENT_START_WIFI), code);
                    }
                } else if (dataType == 4) {
                    int statusType = (int) dict.get("state");
                    final ICConstant.ICSettingCallBackCode code = statusType == 0 ? ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess : ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                    if (_settings.containsKey(EVENT_STOP_WIFI)) {
                        postFeedBackSettingEvent(_settings.get(EVENT_STOP_WIFI), code);
                    }
                } else if (dataType == 5) {
                    String ssid = (String) dict.get("ssid");
                    int rssi = (int) dict.get("rssi");
                    int method = (int) dict.get("method");

                    ICWifiInfoData wifiObj = new ICWifiInfoData();
                    wifiObj.setSsid(ssid);
                    wifiObj.setRssi(rssi);
                    wifiObj.setMethod(method);

                    HashMap<String, Object> resultDict = new HashMap<String, Object>();
                    resultDict.put("data_type", dataType);
                    resultDict.put("wifi_info", wifiObj);
                    resultDict.put("type", 10);

                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, resultDict);
                } else if (dataType == 6) {
                    int state = (int) dict.get("state");
                    String ssid = (String) dict.get("ssid");
                    int rssi = (int) dict.get("rssi");
                    String ip = (String) dict.get("ip");

                    ICWifiInfoData wifiObj = new ICWifiInfoData();
                    wifiObj.setStatus(state);
                    wifiObj.setSsid(ssid);
                    wifiObj.setRssi(rssi);
                    wifiObj.setIp(ip);

                    HashMap<String, Object> resultDict = new HashMap<String, Object>();
                    resultDict.put("data_type", dataType);
                    resultDict.put("wifi_info", wifiObj);
                    resultDict.put("type", 10);

                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, resultDict);
                } else if (dataType == 7) {
                    // States 0 and 1 end the upgrade. States 2 and 3 carry a percent, which is
                    // stored in _percent before posting.
                    int status = (int) dict.get("state");
                    if (status == 0) {
                        this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);
                    } else if (status == 1) {
                        this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
                    } else if (status == 2) {
                        _percent = (int) dict.get("percent");
                        this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFileDownloading);
                    } else if (status == 3) {
                        _percent = (int) dict.get("percent");
                        this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
                    }
                }
            } else if (requestType == 0xaf) {
                // 0xAF lists the foods stored on the scale as id and index pairs; a count of 0
                // posts an empty list.
                int count = (int) dict.get("count");
                List<Map<String, Object>> items = (List<Map<String, Object>>) dict.get("foods");
                if (count == 0) {
                    HashMap<String, Object> foodDatas = new HashMap<String, Object>();
                    foodDatas.put("type", 0xaf);
                    foodDatas.put("foods", new ArrayList<ICFoodInfo>());
                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, foodDatas);
                } else {
                    List<ICFoodInfo> foods = new ArrayList<>();
                    for (Map<String, Object> item : items) {
                        ICFoodInfo food = new ICFoodInfo();
                        food.foodId = (int) item.get("foodId");
                        food.foodIndex = (int) item.get("foodIndex");
                        foods.add(food);
                    }
                    HashMap<String, Object> foodDatas = new HashMap<String, Object>();
                    foodDatas.put("type", 0xaf);
                    foodDatas.put("foods", foods);

                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, foodDatas);
                }
            } else if (requestType == 0xae) {
                // 0xAE drives the file upload. fileType 255 confirms a cancel, status 0 gives the
                // frame limits, status 1 asks for the next batch, and status 4 reports the final
                // result.
                int status = (int) dict.get("status");
                int fileType = (int) dict.get("fileType");
                Map<String, Object> data = (Map<String, Object>) dict.get("data");
                ICKitchenScaleGeneralWorkerFileInfo fileInfo = this.getCurrentFileInfo();
                // The cancel reply is checked before status and is ignored when no upload is
                // pending.
                if (fileType == 255) {
                    if (fileInfo != null) {
                        // The key is built from the cancel request's own event id, so the feedback
                        // goes to the cancel request, not to the upload it stopped.
                        String key = "EVE_ID:" + _cancelSendingEventId;
                        ICLoggerHandler.logError(self.device.macAddr, "cancel file send success");
                        _sendingFile = null;
                        _cancelSendingEventId = 0;
                        if (_settings.containsKey(key)) {
                            postFeedBackSettingEvent(_settings.get(key), ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                        }
                    }

                } else if (status == 0) {
                    if (fileInfo == null) {
                        ICLoggerHandler.logWarn(self.device.macAddr, "no file to send");
                        return;
                    }
                    // split the file into frames of at most maxFrameLength - 1 bytes
                    int totalFrame = (int) data.get("totalFrame");
                    // maxFrameLength must exceed 1, because each frame carries at most
                    // maxFrameLength - 1 bytes; a frame length of 0 would leave index stuck in the
                    // split loop below.
                    int maxFrameLength = (int) data.get("maxFrameLength");
                    // Invalid frame info ends the upload with failure feedback and clears the
                    // pending file, so a new upload can start.
                    if (totalFrame <= 0 || maxFrameLength <= 1) {
                        ICLoggerHandler.logWarn(self.device.macAddr, "invalid frame info totalFrame=" + totalFrame + " maxFrameLength=" + maxFrameLength);
                        String key = String.format("EVE_ID:%d", fileInfo.eventId);
                        _sendingFile = null;
                        _cancelSendingEventId = 0;
                        if (_settings.containsKey(key)) {
                            postFeedBackSettingEvent(_settings.get(key), ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                        return;
                    }
                    fileInfo.maxFrameLength = maxFrameLength;
                    fileInfo.packageFrameCount = totalFrame;
                    byte[] fileData = fileInfo.fileData;
                    int fileSize = fileData.length;
                    List<byte[]> fileDatas = new ArrayList<byte[]>();
                    int index = 0;
                    // Example: 10 bytes with maxFrameLength 4 gives frames of 3, 3, 3 and 1 bytes.
                    // The last frame takes the remainder once index + maxFrameLength exceeds the
                    // size.
                    while (index < fileSize) {
                        int len = fileInfo.maxFrameLength - 1;
                        if (index + fileInfo.maxFrameLength > fileSize) {
                            len = fileSize - index;
                        }
                        byte[] buf = new byte[len];
                        System.arraycopy(fileData, index, buf, 0, len);
                        index += len;
                        fileDatas.add(buf);
                    }
                    fileInfo.frameDatas = fileDatas;
                    // The first batch is sent immediately; later batches wait for a status 1
                    // reply.
                    this.handleSendFile();

                } else if (status == 1) {
                    if (fileInfo == null || fileInfo.frameDatas == null) {
                        ICLoggerHandler.logWarn(self.device.macAddr, "no file frames to send");
                        return;
                    }
                    // A non-zero sendStatus rewinds curSendIndex by the last batch size, so
                    // handleSendFile sends that batch again; zero moves on to the next batch.
                    int sendStatus = (int) data.get("sendStatus");
                    int percent = (int) data.get("percent");
                    if (sendStatus != 0) {
                        fileInfo.curSendIndex -= fileInfo.curSendFrameCount;
                    }

                    this.handleSendFile();
                } else if (status == 2) {

                } else if (status == 4) {
                    // The final result clears the pending upload, posts feedback under its
                    // "EVE_ID:" key, and then calls writeNext on the command queue.
                    int sendStatus = (int) data.get("sendStatus");
                    if (fileInfo == null) {
                        ICLoggerHandler.logWarn(self.device.macAddr, "Repeat upload Send Result " + sendStatus);
                        return;
                    }
                    int eventId = fileInfo.eventId;
                    String key = String.format("EVE_ID:%d", eventId);
                    ICLoggerHandler.logInfo(self.device.macAddr, "Send Result " + key + "    " + sendStatus);
                    final ICConstant.ICSettingCallBackCode code = sendStatus == 0 ? ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess : ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
                    _sendingFile = null;
                    _cancelSendingEventId = 0;
                    if (_settings.containsKey(key)) {
                        postFeedBackSettingEvent(_settings.get(key), code);
                    }
                    this.writeNext();
                }
            }
        } else if (model.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Sends the phone time, the raw UTC offset in seconds and the user's RNI values. Types below
     * 0x42 send only the first RNI entry, with zeros when the list is null or empty, using command
     * 0xd0. Type 0x42 and above send the whole list using command 0xdb. Example: a raw offset of
     * +8 h gives 28800000 ms / 1000 = 28800.
     */
    private void setUserInfo() {
        ICLoggerHandler.logInfo(device.getMacAddr(), "set user info");


        int utcTimestamp = (int) (System.currentTimeMillis() / 1000);
        TimeZone timeZone = TimeZone.getDefault();
        // getRawOffset excludes daylight saving, so the offset sent does not change with summer
        // time.
        int timezoneOffset = timeZone.getRawOffset() / 1000;

        List<byte[]> datas = null;

        if (_deviceType < 0x42) {

            float cur_rni = 0;
            float max_rni = 0;
            float progress = 0;
            if (userInfo.rniList != null && userInfo.rniList.size() > 0) {
                ICRNIData rni = userInfo.rniList.get(0);
                cur_rni = rni.current;
                max_rni = rni.max;
                progress = rni.progress;
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("device_type", _deviceType);
            map.put("time", utcTimestamp);
            map.put("utc_offset", timezoneOffset);
            map.put("userId", userInfo.userId);
            map.put("cur_rni", cur_rni);
            map.put("max_rni", max_rni);
            map.put("progress", progress);

            datas = _protocolHandler.encodeData(map, 0xd0);
        } else {

            List<Map<String, Object>> rnis = new ArrayList<>();
            for (ICRNIData rni : userInfo.rniList) {
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("type", rni.getType());
                m.put("cur_rni", rni.getCurrent());
                m.put("max_rni", rni.getMax());
                m.put("progress", rni.getProgress());
                rnis.add(m);
            }

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("device_type", _deviceType);
            map.put("time", utcTimestamp);
            map.put("utc_offset", timezoneOffset);
            map.put("userId", userInfo.userId);
            map.put("rnis", rnis);

            datas = _protocolHandler.encodeData(map, 0xdb);
        }
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }

    }

    /**
     * Queues a 0xd2 command that carries a numeric setting type and its parameter.
     * onSettingCmdEvent passes 0 for tare, 1 for power off, 2 for unit, 3 for weight and 0xff for
     * factory requests.
     */
    private void setSetting(Integer type, Object param) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        map.put("type", type);
        map.put("param", param);
        List<byte[]> datas = _protocolHandler.encodeData(map, 0xd2);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a 0xd4 request that carries only the device type.
     */
    void readHistory() {
        ICLoggerHandler.logInfo(device.macAddr, "read history");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        List<byte[]> datas = _protocolHandler.encodeData(map, 0xd4);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues the nutrition values for one food as type and value pairs under command 0xd5.
     */
    void setNutritionFacts(int foodId, List<ICNutritionFact> facts) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ICNutritionFact fact : facts) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("type", fact.type);
            item.put("foodValue", fact.value);
            items.add(item);
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        map.put("foodId", foodId);
        map.put("foods", items);
        List<byte[]> datas = _protocolHandler.encodeData(map, 0xd5);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }

    }

    /**
     * Like setNutritionFacts, but also sends name, icon, weight and a magnification flag, under
     * command 0xd6. supportFuns shapes the payload: 8 sets magnification to 1, and without 9 or 13
     * the name or icon is sent as an empty string. supportFuns must already be set by a 0xA0
     * packet.
     */
    void setNutritionFactsInUnit(int foodId, String name, String icon, int weight, List<ICNutritionFact> facts) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ICNutritionFact fact : facts) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("type", fact.type);
            item.put("foodValue", fact.value);
            items.add(item);
        }
        int magnification = 0;
        if (_deviceInfo.supportFuns.contains(8)) {
            magnification = 1;
        }
        if (_deviceInfo.supportFuns.contains(9) == false) {
            name = "";
        }
        if (_deviceInfo.supportFuns.contains(13) == false) {
            icon = "";
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        map.put("foodId", foodId);
        map.put("name", name);
        map.put("icon", icon);
        map.put("magnification", magnification);
        map.put("weight", weight);
        map.put("foods", items);
        List<byte[]> datas = _protocolHandler.encodeData(map, 0xd6);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Stores a food at a list index under command 0xd7. Name and icon are blanked by the same
     * supportFuns checks as in setNutritionFactsInUnit, and magnification is fixed at 0.
     */
    void setCommonNutritionFact(int foodIndex, int foodId, String name, String icon, int weight, List<ICNutritionFact> facts) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ICNutritionFact fact : facts) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("type", fact.type);
            item.put("foodValue", fact.value);
            items.add(item);
        }
        if (_deviceInfo.supportFuns.contains(9) == false) {
            name = "";
        }
        if (_deviceInfo.supportFuns.contains(13) == false) {
            icon = "";
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        map.put("foodIndex", foodIndex);
        map.put("foodId", foodId);
        map.put("name", name);
        map.put("icon", icon);
        map.put("magnification", 0);
        map.put("weight", weight);
        map.put("foods", items);
        List<byte[]> datas = _protocolHandler.encodeData(map, 0xd7);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues the removal of stored foods, given as id and index pairs, under command 0xd8.
     */
    void deleteCommonNutritionFacts(List<ICFoodInfo> foods) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ICFoodInfo food : foods) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("foodId", food.foodId);
            item.put("foodIndex", food.foodIndex);
            items.add(item);
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        map.put("foods", items);
        List<byte[]> datas = _protocolHandler.encodeData(map, 0xd8);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends foods as id and index pairs under command 0xdc, in the same order as the given list.
     */
    void setCommonNutritionFactsOrder(List<ICFoodInfo> foods) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ICFoodInfo food : foods) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("foodId", food.foodId);
            item.put("foodIndex", food.foodIndex);
            items.add(item);
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        map.put("foods", items);
        List<byte[]> datas = _protocolHandler.encodeData(map, 0xdc);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Sends per-day RNI history for one user under command 0xda. Each day becomes month, day and a
     * list of RNI entries, in the same shape that setUserInfo uses.
     */
    public void setRNIHistory(long userId, List<ICRNIHistoryData> histories) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (ICRNIHistoryData history : histories) {
            List<Map<String, Object>> rnis = new ArrayList<>();
            for (ICRNIData rni : history.getRnis()) {
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("type", rni.getType());
                m.put("cur_rni", rni.getCurrent());
                m.put("max_rni", rni.getMax());
                m.put("progress", rni.getProgress());
                rnis.add(m);
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("month", history.getMonth());
            map.put("day", history.getDay());
            map.put("facts", rnis);
            items.add(map);
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        map.put("userId", userId);
        map.put("days", items);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xda);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Acknowledges a scale packet by its package type with command 0xd1; every caller in this
     * class passes status 0.
     */
    private void setAppReply(Integer type, int status) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "set app reply=%d, status=%d", type, status);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        map.put("type", type);
        map.put("status", status);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xd1);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a 0xb9 Wi-Fi command. mode is sent as its enum ordinal, so reordering
     * ICConfigWifiMode changes what the scale receives.
     */
    private void configWifi(String ssid, String password, int method, ICConstant.ICConfigWifiMode mode) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("device_type", _deviceType);
        map.put("ssid", ssid);
        map.put("password", password);
        map.put("method", method);
        map.put("mode", mode.ordinal());

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xb9);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }


    /**
     * Announces a file with command 0xd9 through the normal command queue; a fileType of 255 with
     * zero fields is the cancel request.
     */
    private void sendFileInfo(int fileType, int foodIndex, int foodId, int fileSize, int cs) {
        Map<String, Object> map = new HashMap<>();
        map.put("device_type", _deviceType);
        map.put("fileType", fileType);
        map.put("foodIndex", foodIndex);

        map.put("fileSize", fileSize);
        map.put("foodId", foodId);

        map.put("cs", cs);

        List<byte[]> datas = _protocolHandler.encodeData(map, 0xd9);
        if (datas != null && datas.size() > 0) {
            this.addWriteDatasNoEventId(datas);
        }
    }

    /**
     * CRC-16 Modbus of the name's bytes in the platform default charset; a null or empty name
     * gives 0.
     */
    private int calcNickNameCheckSum(String name) {
        if (name == null || name.length() == 0) {
            return 0;
        }
        byte[] arr = name.getBytes();
        return ICCrc.crc_modbus(arr);
    }

    /**
     * Sums the bytes as unsigned values and keeps the low 16 bits. Example: bytes FF and 01 sum to
     * 256, which gives 0x0100; a total of 70000 wraps to 70000 & 0xFFFF = 4464.
     */
    private int calcCheckSum(byte[] data) {
        int cs = 0;
        for (int i = 0; i < data.length; i++) {
            cs += data[i] & 0xff;
        }
        return cs & 0xffff;
    }

    /**
     * Records a new upload as the single pending file, replacing any earlier one, which is why
     * onSettingCmdEvent refuses a new upload while one is pending.
     */
    public void addFile(byte[] fileData, int type, int eventID, int foodId, int foodIndex) {
        ICKitchenScaleGeneralWorkerFileInfo fileInfo = new ICKitchenScaleGeneralWorkerFileInfo();
        fileInfo.fileData = fileData;
        fileInfo.curSendIndex = 0;
        fileInfo.eventId = eventID;
        fileInfo.type = type;
        fileInfo.foodId = foodId;
        fileInfo.foodIndex = foodIndex;
        fileInfo.cs = this.calcCheckSum(fileData);
        _sendingFile = fileInfo;
        // While a command is being written, the upload waits; writeNext calls checkFile once the
        // queue is empty.
        if (_isWriting) {
            return;
        }
        this.checkFile();
    }

    /**
     * Queues the file announcement for the pending upload once, and returns at once when there is
     * no upload or it has already started.
     */
    private void checkFile() {
        ICKitchenScaleGeneralWorkerFileInfo fileInfo = this.getCurrentFileInfo();
        if (fileInfo == null) {
            return;
        }
        if (fileInfo.isStart) {
            return;
        }
        // The announcement uses the full data length and the checksum computed in addFile.
        this.sendFileInfo(fileInfo.type, fileInfo.foodIndex, fileInfo.foodId, fileInfo.fileData.length, fileInfo.cs);
        fileInfo.isStart = true;
    }

    /**
     * Moves the next batch of frames into _curSendingFrameDatas and starts writing it. Example: 10
     * frames, packageFrameCount 4 and curSendIndex 8 give a limit of 12, capped to 10. Frames 8
     * and 9 are sent, curSendFrameCount becomes 2 and curSendIndex becomes 10.
     */
    private void handleSendFile() {
        ICKitchenScaleGeneralWorkerFileInfo fileInfo = this.getCurrentFileInfo();
        int maxSendCount = fileInfo.curSendIndex + fileInfo.packageFrameCount;
        if (maxSendCount > fileInfo.frameDatas.size()) {
            maxSendCount = fileInfo.frameDatas.size();
        }
        // Clearing drops any frames left from an earlier batch, so only this batch is written.
        _curSendingFrameDatas.clear();
        for (int i = fileInfo.curSendIndex; i < maxSendCount; i++) {
            byte[] buf = fileInfo.frameDatas.get(i);
            _curSendingFrameDatas.add(buf);
        }
        fileInfo.curSendFrameCount = maxSendCount - fileInfo.curSendIndex;
        fileInfo.curSendIndex += fileInfo.curSendFrameCount;
        _curSendingFrameIndex = 0;
        this.writeNextFrameData();
    }

    /**
     * Sends the head frame of the current batch and removes it. onWriteResult on the file
     * characteristic calls this again, so frames go out one at a time until the batch is empty.
     * The frame is passed to the encoder as a hex string without spaces, with its frame_index, and
     * only the first encoded packet is written.
     */
    private void writeNextFrameData() {
        if (_curSendingFrameDatas == null || _curSendingFrameDatas.size() == 0) {
            return;
        }

        byte[] data = _curSendingFrameDatas.get(0);
        _curSendingFrameDatas.remove(0);

        Map<String, Object> map = new HashMap<>();
        map.put("data", ICCommon.byte2hex(data).replace(" ", ""));
        map.put("frame_index", _curSendingFrameIndex);
        _curSendingFrameIndex++;
        List<byte[]> datas = _protocolHandler.encodeData(map, 0xffa0);
        byte[] frameData = datas.get(0);
        this.writeFrameData(frameData);

    }

    private ICKitchenScaleGeneralWorkerFileInfo getCurrentFileInfo() {
        return _sendingFile;
    }

    /**
     * Posts the upgrade status and the last stored percent in a map tagged with type 5; success
     * reports 100 whatever the last value was.
     */
    void postUpgradePercent(ICConstant.ICUpgradeStatus status) {
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            _percent = 100;
        }
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("type", 5);
        m.put("status", status);
        m.put("percent", _percent);

        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, m);
    }


    //MARK: - overwrite
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // The adapter state is not inspected: any change ends this worker.
        this.postWorkerOver();
    }

    /**
     * A connection leads straight to service discovery. Any other state clears the stability flag,
     * ends the worker and posts a disconnect event.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        } else {
            _bStabilized = false;
            this.postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Reads the Device Information service first when it is present. Otherwise it goes straight to
     * the MTU request for subtype 2 and above, or to the main service. Both letter cases of the
     * UUID are checked because contains compares strings exactly.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        if (error != null || services == null) {
            this.cancelConnect();
            return;
        }
        if (services.contains(DEVINFO_SERVICE_UUID) || services.contains(DEVINFO_SERVICE_UUID.toLowerCase())) {
            this.discoverCharacteristics(DEVINFO_SERVICE_UUID);
        } else if (scanInfo.deviceSubType >= 2) {
            _isRequestMtu = true;
            this.requestMtu(512);
        } else {
            this.discoverCharacteristics(SERVICE_UUID);
        }
    }

    /**
     * For the Device Information service, collects its characteristics and reads the first;
     * onUploadData chains the rest. For the main service, picks the write mode, enables
     * notifications and posts the connected event. Scales below type 0x41 get user info from a
     * one-second timer; higher types get it once notifications are enabled.
     */
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (error != null) {
            this.cancelConnect();
            return;
        }
        if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristics) {
                _deviceInfoUUIDs.add(model.characteristic);
            }
            this.readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            _deviceInfoUUIDsReadIndex++;
        } else if (service.equalsIgnoreCase(SERVICE_UUID)) {

            for (ICBleCharacteristicModel model : characteristics) {
                if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)
                        && (model.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) > 1) {
                    _isWriteWithResp = false;
                    break;
                }
            }

            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            if (_deviceType < 0x41) {
                // The timer stops and clears itself in its own callback, which makes it one-shot.
                // It also sets _isAlreadySendUser, so packets that arrive early can trigger
                // resends.
                _timer = ICTimer.create(1000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        if (_timer != null) {
                            _timer.stop();
                            _timer = null;
                        }
                        _isAlreadySendUser = true;
                        ICKitchenScaleGeneralWorker.this.setUserInfo();
                    }
                });
                _timer.start();
            }
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    /**
     * Only the main service's notify characteristic is handled. A failure there drops the
     * connection; on success, types 0x41 and above send user info for the first time.
     */
    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (!service.equalsIgnoreCase(SERVICE_UUID)) {
            return;
        }
        if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
            if (error != null) {
                cancelConnect();
                return;
            }
            if (_deviceType >= 0x41) {
                this.setUserInfo();
            }
        }
    }

    /**
     * Device Information reads fill _deviceInfo one characteristic per callback. Each callback
     * then reads the next one or, after the last, moves on to the MTU request or main-service
     * discovery. Main-service data goes to the protocol reassembler, and its result to
     * handlePacketData.
     */
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            // The MAC characteristic is read but not stored; _deviceInfo.mac was set from the
            // device in initWorker.
            if (!characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                    // An empty value, or one starting with a zero byte, is stored as an empty
                    // string. Otherwise the decoded text has the listed label removed.
                    if (data == null || data.length == 0 || data[0] == 0) {
                        _deviceInfo.model = "";
                    } else {
                        _deviceInfo.model = ICCommon.byteToString(data);
                        if (_deviceInfo.model != null) {
                            _deviceInfo.model = _deviceInfo.model.replace("Model Number", "");
                        }
                    }
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        _deviceInfo.sn = "";
                    } else {
                        _deviceInfo.sn = ICCommon.byteToString(data);
                    }
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        _deviceInfo.firmwareVer = "";
                    } else {
                        _deviceInfo.firmwareVer = ICCommon.byteToString(data);
                        if (_deviceInfo.firmwareVer != null) {
                            _deviceInfo.firmwareVer = _deviceInfo.firmwareVer.replace("Firmware Revision", "");
                        }
                    }
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        _deviceInfo.softwareVer = "";
                    } else {
                        _deviceInfo.softwareVer = ICCommon.byteToString(data);
                        if (_deviceInfo.softwareVer != null) {
                            _deviceInfo.softwareVer = _deviceInfo.softwareVer.replace("Software Revision", "");
                        }
                    }
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        _deviceInfo.hardwareVer = "";
                    } else {
                        _deviceInfo.hardwareVer = ICCommon.byteToString(data);
                        if (_deviceInfo.hardwareVer != null) {
                            _deviceInfo.hardwareVer = _deviceInfo.hardwareVer.replace("Hardware Revision", "");
                        }
                    }
                } else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                    if (data == null || data.length == 0 || data[0] == 0) {
                        _deviceInfo.manufactureName = "";
                    } else {
                        _deviceInfo.manufactureName = ICCommon.byteToString(data);
                        if (_deviceInfo.manufactureName != null) {
                            _deviceInfo.manufactureName = _deviceInfo.manufactureName.replace("Manufacturer Name", "");
                        }
                    }
                }
            }

            // _deviceInfoUUIDsReadIndex counts the reads already issued, so equality with the list
            // size means this callback was for the last one.
            if (_deviceInfoUUIDsReadIndex == _deviceInfoUUIDs.size()) {
                if (scanInfo.deviceSubType >= 2) {
                    _isRequestMtu = true;
                    this.requestMtu(512);
                } else {
                    this.discoverCharacteristics(SERVICE_UUID);
                }
            } else {
                this.readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex++;
            }
        } else if (service.equalsIgnoreCase(SERVICE_UUID)) {
            ICBleProtocolPacketData result = _protocolHandler.addData(data);
            this.handlePacketData(result, characteristic.characteristic);

        }
    }

    /**
     * Routes write confirmations. File-characteristic writes advance the frame batch, and all
     * others advance the command queue, so the two paths keep separate state. A confirmation
     * advances its path whether or not error is set.
     */
    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (characteristic != null && CHARACTERISTICS_WRITE_FILE_UUID.equalsIgnoreCase(characteristic.characteristic)) {
            this.writeNextFrameData();
        } else {
            this.writeNext();
        }
    }

    /**
     * An MTU error drops the connection. Otherwise the protocol handler gets the new MTU, so later
     * packets can be larger, and discovery of the main service follows.
     */
    @Override
    public void onMtuChanged(Integer mtu, Exception error) {
        if (error != null) {
            cancelConnect();
            return;
        }
        if (_isRequestMtu) {
            _protocolHandler.mtu = mtu;
            this.discoverCharacteristics(SERVICE_UUID);
        }
    }

    /**
     * Turns settings requests into queued commands. callbackCode starts as not supported and
     * becomes success once a command is queued, so success means queued, not confirmed by the
     * scale. Wi-Fi scan start and stop, command 7, file send and cancel record their event id in
     * _settings and return without feedback here; the 0xAB or 0xAE handler posts it later.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object obj) {

        ICConstant.ICSettingCallBackCode callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;

        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit) {
            ICConstant.ICKitchenScaleUnit unit = (ICConstant.ICKitchenScaleUnit) obj;
            this.setSetting(2, unit.getValue());

            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight) {
            this.setSetting(0, 0);
            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff) {
            this.setSetting(1, 0);
            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight) {
            Integer value = (Integer) obj;
            this.setSetting(3, value);
            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleFactory) {
            this.setSetting(0xff, 0);
            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeReadHistoryData) {
            this.readHistory();
            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleConfigWifi) {
            // supportFuns comes from a 0xA0 packet, and capability numbers are checked before the
            // matching command is queued.
            if (_deviceInfo.supportFuns.contains(0) == false) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
            HashMap<String, Object> params = (HashMap<String, Object>) obj;
            String ssid = params.get("ssid").toString();
            String password = params.get("password").toString();
            int method = (int) params.get("method");
            ICConstant.ICConfigWifiMode mode = (ICConstant.ICConfigWifiMode) params.get("mode");

            this.configWifi(ssid, password, method, mode);
            // Scan start and stop wait for a 0xAB reply; other modes report success as soon as the
            // command is queued.
            if (mode == ICConstant.ICConfigWifiMode.ICConfigWifiModeStartScan) {
                _settings.put(EVENT_START_WIFI, eventId);
                return;
            } else if (mode == ICConstant.ICConfigWifiMode.ICConfigWifiModeStopScan) {
                _settings.put(EVENT_STOP_WIFI, eventId);
                return;
            } else {
                callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetKitchenScaleCMD) {
            Map<String, Object> params = (Map<String, Object>) obj;
            Integer type = (Integer) params.get("type");
            // The type field chooses among the food and RNI commands. Types 3 and 6 map to setting
            // types 10 and 11 with no capability check, and an unknown type leaves the
            // not-supported result.
            if (type == 0) {
                if (_deviceInfo.supportFuns.contains(1) == false) {
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
                } else {
                    Integer foodId = (Integer) params.get("foodId");
                    List<ICNutritionFact> facts = (List<ICNutritionFact>) params.get("facts");
                    this.setNutritionFacts(foodId, facts);
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            } else if (type == 1) {
                if (_deviceInfo.supportFuns.contains(7) == false) {
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;

                } else {
                    Integer foodId = (Integer) params.get("foodId");
                    Integer weight = (Integer) params.get("weight");
                    String name = (String) params.get("name");
                    String icon = (String) params.get("icon");
                    List<ICNutritionFact> facts = (List<ICNutritionFact>) params.get("facts");
                    this.setNutritionFactsInUnit(foodId, name, icon, weight, facts);
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            } else if (type == 2) {
                if (_deviceInfo.supportFuns.contains(14) == false) {
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;

                } else {
                    Long userId = (Long) params.get("userId");
                    List<ICRNIHistoryData> rnis = (List<ICRNIHistoryData>) params.get("rnis");

                    this.setRNIHistory(userId, rnis);
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            } else if (type == 3) {
                this.setSetting(10, 0);
                callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
            } else if (type == 4) {
                if (_deviceInfo.supportFuns.contains(2) == false) {
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
                } else {
                    Integer foodIndex = (Integer) params.get("foodIndex");
                    Integer foodId = (Integer) params.get("foodId");
                    Integer weight = (Integer) params.get("weight");
                    String name = (String) params.get("name");
                    String icon = (String) params.get("icon");
                    List<ICNutritionFact> facts = (List<ICNutritionFact>) params.get("facts");
                    this.setCommonNutritionFact(foodIndex, foodId, name, icon, weight, facts);
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            } else if (type == 5) {
                if (_deviceInfo.supportFuns.contains(2) == false) {
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
                } else {
                    List<ICFoodInfo> foods = (List<ICFoodInfo>) params.get("foods");
                    this.deleteCommonNutritionFacts(foods);
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            } else if (type == 6) {
                this.setSetting(11, 0);
                callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
            } else if (type == 7) {
                if (_deviceInfo.supportFuns.contains(2) == false) {
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
                } else {
                    List<ICFoodInfo> foods = (List<ICFoodInfo>) params.get("foods");
                    this.setCommonNutritionFactsOrder(foods);
                    callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
                }
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSendData) {
            Map<String, Object> params = (Map<String, Object>) obj;

            ICConstant.ICSendDataType type = (ICConstant.ICSendDataType) params.get("type");
            int userId = (Integer) params.get("userId");
            int foodId = (Integer) params.get("foodId");
            int foodIndex = (Integer) params.get("foodIndex");
            // One upload at a time: while a file is pending, the request is answered with
            // WaitLastTaskOver.
            if (this.getCurrentFileInfo() != null) {
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeWaitLastTaskOver);
                return;
            }
            // The key has the same form as the one the 0xAE result handler builds from the file's
            // event id.
            String key = "EVE_ID:" + eventId;
            ICLoggerHandler.logInfo(self.device.macAddr, "Send Key=" + key);
            if (type == ICConstant.ICSendDataType.ICSendDataTypeNickName) {

                Object object = params.get("obj");
                if (object instanceof String) {
                    String name = (String) object;

                    // Name images are rendered 41 pixels wide at the reported name height, or at
                    // 54 when the scale did not report one; the fallback is stored for later
                    // requests.
                    if (_foodNameHeight == -1) {
                        _foodNameHeight = 54;
                    }

                    byte[] data;
                    // With capability 8, the rendered text is converted by convertToOMBin;
                    // otherwise by image2BitmapFont.
                    if (_deviceInfo.supportFuns.contains(8)) {
                        int width = 41;
                        int height = _foodNameHeight;

                        Bitmap bitmap = ICTextTool.text2Image(name, width, height, 400);
                        if (bitmap == null) {
                            ICLoggerHandler.logError(device.macAddr, "convert text to bmp null");
                            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }

                        data = ICImageTool.convertToOMBin(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
                    } else {
                        Bitmap bitmap = ICTextTool.text2Image(name, 41, _foodNameHeight, 400);
                        data = ICTextTool.image2BitmapFont(bitmap);
                    }
                    if (data == null) {
                        ICLoggerHandler.logError(device.macAddr, "convert bmp to data null ");
                        self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        return;
                    }
                    // Name files use file type 1, and the key is recorded so the 0xAE result can
                    // post feedback.
                    _settings.put(key, eventId);
                    this.addFile(data, 1, eventId, foodId, foodIndex);
                } else if (object instanceof Bitmap) {
                    try {
                        Bitmap bitmap = (Bitmap) object;
                        byte[] data = ICImageTool.convertToOMBin(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
                        if (data == null) {
                            ICLoggerHandler.logError(device.macAddr, "convert bmp to data null ");
                            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                        _settings.put(key, eventId);
                        this.addFile(data, 1, eventId, foodId, foodIndex);
                    } catch (Exception e) {
                        ICLoggerHandler.logError(device.macAddr, "convert bmp error " + e.getMessage());
                        self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    }

                } else if (object instanceof byte[]) {
                    // Raw bytes are sent unchanged as a type 1 file.
                    byte[] data = (byte[]) object;
                    _settings.put(key, eventId);
                    this.addFile(data, 1, eventId, foodId, foodIndex);
                } else {
                    self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                }
                return;
            } else if (type == ICConstant.ICSendDataType.ICSendDataTypeFoodIcon) {
                Object object = params.get("obj");
                if (object instanceof String) {
                    String path = (String) object;

                    try {
                        // A path is decoded with BitmapFactory. Decoding or conversion errors that
                        // throw are caught and reported as a failure.
                        Bitmap bmp = BitmapFactory.decodeFile(path);
                        // Icons use the size the scale reported, or the source bitmap's size if it
                        // reported none; that fallback is stored and reused for later icons.
                        if (_foodImageWidth == -1) {
                            _foodImageWidth = bmp.getWidth();
                        }
                        if (_foodImageHeight == -1) {
                            _foodImageHeight = bmp.getHeight();
                        }
                        byte[] data = ICImageTool.convertToOMBin(bmp, _foodImageWidth, _foodImageHeight, false);
                        if (data == null) {
                            ICLoggerHandler.logError(device.macAddr, "convert bmp to data null ");
                            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                        _settings.put(key, eventId);
                        // Food icons use file type 4.
                        this.addFile(data, 4, eventId, foodId, foodIndex);
                    } catch (Exception e) {
                        ICLoggerHandler.logError(device.macAddr, "convert bmp error " + e.getMessage());
                        self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    }

                } else if (object instanceof Bitmap) {
                    try {
                        Bitmap bitmap = (Bitmap) object;
                        if (_foodImageWidth == -1) {
                            _foodImageWidth = bitmap.getWidth();
                        }
                        if (_foodImageHeight == -1) {
                            _foodImageHeight = bitmap.getHeight();
                        }
                        byte[] data = ICImageTool.convertToOMBin(bitmap, _foodImageWidth, _foodImageHeight, false);
                        if (data == null) {
                            ICLoggerHandler.logError(device.macAddr, "convert bmp to data null ");
                            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                            return;
                        }
                        _settings.put(key, eventId);
                        this.addFile(data, 4, eventId, foodId, foodIndex);
                    } catch (Exception e) {
                        ICLoggerHandler.logError(device.macAddr, "convert bmp error " + e.getMessage());
                        self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    }

                } else if (object instanceof byte[]) {
                    byte[] data = (byte[]) object;
                    _settings.put(key, eventId);
                    this.addFile(data, 4, eventId, foodId, foodIndex);
                } else {
                    self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                }
                return;
            } else {
                // Other send-data types are answered as not supported.
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                return;
            }
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCancelSendData) {
            // Cancel needs a pending upload. The cancel announcement goes through the command
            // queue, and its feedback waits for the fileType 255 reply.
            if (this.getCurrentFileInfo() == null) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                return;
            }
            _cancelSendingEventId = eventId;
            this.sendFileInfo(255, 0, 0, 0, 0);

            String key = "EVE_ID:" + _cancelSendingEventId;
            _settings.put(key, eventId);
            return;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCommand) {
            Map<String, Object> params = (Map<String, Object>) obj;
            // Raw commands pass cmd and param straight to setSetting. Command 7 waits for the 0xAB
            // data_type 2 reply; other commands report success once queued.
            int cmd = (int) params.get("cmd");
            Object param = params.get("param");

            this.setSetting(cmd, param);

            if (cmd == 7) {
                _settings.put(EVENT_CFGSERVERURL, eventId);
                return;
            }
            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeUpgradeWiFi) {
            // Without capability 15, the request is answered as an upgrade status, not as settings
            // feedback, and no command is sent.
            if (_deviceInfo.supportFuns.contains(15) == false) {
                this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
                return;
            }

            // The upgrade uses setting type 9 and its cancel uses 12, both with the caller's
            // object as the parameter.
            this.setSetting(9, obj);
            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeCancelUpgradeWiFi) {
            if (_deviceInfo.supportFuns.contains(15) == false) {
                this.postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
                return;
            }

            this.setSetting(12, obj);
            callbackCode = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        // Immediate feedback for each branch that did not return early.
        postFeedBackSettingEvent(eventId, callbackCode);
    }

    /**
     * After the base class handling, any user info update is pushed to the scale at once through
     * the command queue.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo oldUserInfo, ICUserInfo newUserInfo) {
        super.onUpdateUserInfo(oldUserInfo, newUserInfo);
        this.setUserInfo();
    }
}
