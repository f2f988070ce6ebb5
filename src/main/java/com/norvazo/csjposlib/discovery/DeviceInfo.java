/*
 * Plain holder of one found device's fields, with no logic. Fields left unset stay null for
 * strings and 0 for ints.
 */
package com.norvazo.csjposlib.discovery;

/**
 * UDP検索で検出したデバイスの情報 (ReceiveTask が設定する)
 */
public final class DeviceInfo {
    public String ipAddress;
    public String deviceName;
    public String macAddress;
    public String modelName;
    public String description;
    public String version;
    public String code;
    public String date;
    public String localIpAddress;
    public int modelId;
    public int comp1;
    public int comp2;
    public int comp3;
    public int comp4;
}
