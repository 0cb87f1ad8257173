/*
 * Holds the reading settings as fluent pairs: the getter returns the field, and the setter stores
 * the value and returns the same instance so calls can be chained, as the example does.
 * ReaderManagerService reads serviceUrl, accessAccount and deviceSn when it fetches the server
 * list. StateNotifier passes the whole object to AuthoriseCommand when it connects. No setter
 * checks its value, so unset strings stay null and unset flags stay false, except authorise, which
 * starts as true.
 */
package com.renletro.reader;

/**
 * The app's settings for reading: the account at the SAM server, the key, this device and the
 * management server's address. name() reads a setting, name(value) sets it and returns this.
 */
public class ManagerInfo {
    /**
     * Starts as true, so reads authorise unless the app switches this off.
     */
    private boolean authorise = true;
    private String accessAccount;
    private String accessPassword;
    private String key;
    private String deviceSn;
    /**
     * Stays 0 until it is set.
     */
    private int connectMethod;
    private String datas;
    private String driverVersion;
    private String identity;
    /**
     * Starts as false.
     */
    private boolean decryptPhoto;
    private String serviceUrl;

    /**
     * false: reads go on without authorising at the SAM server.
     */
    public boolean authorise() {
        return authorise;
    }

    public ManagerInfo authorise(boolean authorise) {
        this.authorise = authorise;
        return this;
    }

    public String accessAccount() {
        return accessAccount;
    }

    public ManagerInfo accessAccount(String accessAccount) {
        this.accessAccount = accessAccount;
        return this;
    }

    public String accessPassword() {
        return accessPassword;
    }

    public ManagerInfo accessPassword(String accessPassword) {
        this.accessPassword = accessPassword;
        return this;
    }

    /**
     * The AES key as hex digits; spaces are allowed.
     */
    public String key() {
        return key;
    }

    public ManagerInfo key(String key) {
        this.key = key;
        return this;
    }

    public String deviceSn() {
        return deviceSn;
    }

    /**
     * It is sent as DEVICE_SN when the server list is fetched; if it is left null, that parameter
     * goes out with no values.
     */
    public ManagerInfo deviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
        return this;
    }

    public int connectMethod() {
        return connectMethod;
    }

    public ManagerInfo connectMethod(int connectMethod) {
        this.connectMethod = connectMethod;
        return this;
    }

    /**
     * Business data sent with the authorise request.
     */
    public String datas() {
        return datas;
    }

    public ManagerInfo datas(String datas) {
        this.datas = datas;
        return this;
    }

    public String driverVersion() {
        return driverVersion;
    }

    public ManagerInfo driverVersion(String driverVersion) {
        this.driverVersion = driverVersion;
        return this;
    }

    public String identity() {
        return identity;
    }

    public ManagerInfo identity(String identity) {
        this.identity = identity;
        return this;
    }

    public boolean isDecryptPhoto() {
        return decryptPhoto;
    }

    public ManagerInfo isDecryptPhoto(boolean decryptPhoto) {
        this.decryptPhoto = decryptPhoto;
        return this;
    }

    /**
     * The management server's address, which lists the SAM servers.
     */
    public String serviceUrl() {
        return serviceUrl;
    }

    public ManagerInfo serviceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
        return this;
    }
}
