package com.normevik.bluetoothlib.listener;

/**
 * Every callback has an empty default body, so an implementer overrides only the events it needs
 * and the rest are silently dropped. Adding a method here therefore leaves existing listeners
 * compiling, but they will ignore it.
 */
public interface OnWifiInfoListener {

    /**WIFI列表获取结果，wifiInfo:WIFI名字和信号强度 状态：0为成功，1为失败*/
    default public void onWifiScanFinish(int status){};

    /**获取SN*/
    @Deprecated
    default public void getSN(long sn){};
    /**获取设备ID*/
    default public void getDeviceId(long sn){};
    /**设置WIFI名字或密码或连接状态 命令 0：设置账号，1设置密码 2，连接 status:0为成功，1为失败*/
    default public void onSetWifiNameOrPawOrConnectCallback(int cmd,int status){};
    /**已连接的WIFI信息 wifi名字*/
    default public void onConnectedWifiName(String wifiInfo){};
    /**已连接的WIFI信息 wifi密码*/
    default public void onConnectedWifiPwd(String wifiInfo){};
    /**已连接的WIFI信息 wifi 模块id 秤的蓝牙mac*/
    default public void onConnectedWifiMac(String scaleMac){};
    /**扫描wifi 状态 0无，1手机正在搜索 2发送指令去查询 3蓝牙查询获取中 4查询结束*/
    default public void onScanWiFiStatus(int status){};
    /**WiFi所有的列表名 扫描列表中的 第一个数据 wifiName:WIFI名字  listLen 列表长度*/
    default public void onWifiListName(int listLen,String wifiName){};
    /**WiFi所有的列表扫描的信息，listLen 列表总长度 wifiInfo:WIFI名字  rssi 和信号强度 model wifi模块id mac wifi模块mac*/
    default public void onWifiListInfo (int listLen, String wifiInfo, int rssi, int model, int mac){};

}
