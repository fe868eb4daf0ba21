/*
 * Carries one device's name, MAC address, type enums, service list, signal value, numeric
 * identifiers, flags and function list as public fields with getters and setters. An explicit
 * no-argument constructor sets nothing, and toString renders all twelve fields.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * This class extends nothing and is not Cloneable, unlike ICKitchenDeviceInfo and
 * ICScaleDeviceInfo.
 */
public class ICScanDeviceInfo  {
    public String name;
    public ICConstant.ICDeviceType type;
    public ICConstant.ICDeviceSubType subType;
    public ICConstant.ICDeviceCommunicationType communicationType;
    public String macAddr;
    public List<String> services;
    /**
     * An Integer rather than an int, like deviceFlag and bindStatus, so it can be null; assigning
     * getRssi() to an int unboxes it and throws NullPointerException when null.
     */
    public Integer rssi;
    /**
     * Primitive, so st_no and nodeId read 0 when never set, and that cannot be told apart from a
     * real 0.
     */
    public int st_no;
    public int nodeId;
    public Integer deviceFlag;
    public List<ICConstant.ICDeviceFunction> deviceFunctions;
    public Integer bindStatus;

    /**
     * Leaves every field at its default: null for references and wrappers, and 0 for st_no and
     * nodeId.
     */
    public ICScanDeviceInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ICConstant.ICDeviceType getType() {
        return type;
    }

    public void setType(ICConstant.ICDeviceType type) {
        this.type = type;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public List<String> getServices() {
        return services;
    }

    /**
     * Keeps the caller's list reference rather than copying it, as the deviceFunctions setter also
     * does.
     */
    public void setServices(List<String> services) {
        this.services = services;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public ICConstant.ICDeviceCommunicationType getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(ICConstant.ICDeviceCommunicationType communicationType) {
        this.communicationType = communicationType;
    }

    public ICConstant.ICDeviceSubType getSubType() {
        return subType;
    }

    public void setSubType(ICConstant.ICDeviceSubType subType) {
        this.subType = subType;
    }

    public Integer getDeviceFlag() {
        return deviceFlag;
    }

    public void setDeviceFlag(Integer deviceFlag) {
        this.deviceFlag = deviceFlag;
    }

    public int getSt_no() {
        return st_no;
    }

    public void setSt_no(int st_no) {
        this.st_no = st_no;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public List<ICConstant.ICDeviceFunction> getDeviceFunctions() {
        return deviceFunctions;
    }

    public void setDeviceFunctions(List<ICConstant.ICDeviceFunction> deviceFunctions) {
        this.deviceFunctions = deviceFunctions;
    }

    public Integer getBindStatus() {
        return bindStatus;
    }

    public void setBindStatus(Integer bindStatus) {
        this.bindStatus = bindStatus;
    }

    @Override
    public String toString() {
        // Puts single quotes around name and macAddr and prints the other fields bare. Null fields
        // show as null, and lists use their own toString. For example, name S1 with rssi -60 and
        // nothing else set gives ICScanDeviceInfo{name='S1', type=null, ..., rssi=-60, st_no=0,
        // nodeId=0, ...}.
        return "ICScanDeviceInfo{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", subType=" + subType +
                ", communicationType=" + communicationType +
                ", macAddr='" + macAddr + '\'' +
                ", services=" + services +
                ", rssi=" + rssi +
                ", st_no=" + st_no +
                ", nodeId=" + nodeId +
                ", deviceFlag=" + deviceFlag +
                ", deviceFunctions=" + deviceFunctions +
                ", bindStatus=" + bindStatus +
                '}';
    }
}
