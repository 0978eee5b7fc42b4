/*
 * Holds the request body for the sync call, describing the app, the device state and the session.
 * Gson serializes each field under its own name, so APIOS and UUID keep their capitals on the
 * wire, and fields left null are omitted. The constructor only assigns its arguments to fields.
 */
package com.lorrino.network.model.request;

import java.util.List;
import java.util.Map;

public class UserInfoBody {

    private String APIOS;
    private String APIVer;
    private String appBuildNumber;
    private String appBundleIdentifier;
    private String appFromStore;
    private String appLanguage;
    private String appName;
    private String appoveAPIKey;
    private String appVersion;
    private String batteryLevel;
    private String debugMode;
    private String deviceBrand;
    private String deviceModel;
    private String deviceOpen;
    private String deviceName;
    private String freeStoragePercentage;
    private String headphonesPluggedIn;
    private List<String> installedApps;
    private String networkMethod;
    private String onBoardingVersion;
    private String powerCableConnected;
    private String pushEnabled;
    private String screenBrightness;
    private String screenResolution;
    /**
     * Gson writes this raw Map as a JSON object of its entries, with whatever keys and values the
     * caller put in.
     */
    private Map sessionAttributes;
    private String systemName;
    private String systemVer;
    private String timeZone;
    private String totalStorageSpace;
    private String UUID;
    private String ecUserEmail;
    private String userLastAppVersion;

    /**
     * All but two parameters are Strings, so a swapped argument still compiles and silently goes
     * to the wrong key. Note that dM fills debugMode while dM2 fills deviceModel, and dB, listed
     * after dM, fills deviceBrand.
     */
    public UserInfoBody (String APIOS, String APIVer, String aBN, String aBI,
                         String aFS, String aL, String aN, String aAK, String aV,
                         String bL, String dM, String dB, String dM2, String dO, String dN,
                         String fSP, String hPI, List<String> iA, String nM, String oBV, String pCC,
                         String pE, String sB, String sR, Map sSA, String sN, String sV,
                         String tZ, String tSS, String UUID,
                         String eu, String las){
        this.APIOS = APIOS;
        this.APIVer = APIVer;
        this.appBuildNumber=aBN;
        this.appBundleIdentifier=aBI;
        this.appFromStore=aFS;
        this.appLanguage=aL;
        this.appName=aN;
        this.appoveAPIKey=aAK;
        this.appVersion=aV;
        this.batteryLevel=bL;
        this.debugMode=dM;
        this.deviceBrand=dB;
        this.deviceModel=dM2;
        this.deviceOpen=dO;
        this.deviceName=dN;
        this.freeStoragePercentage=fSP;
        this.headphonesPluggedIn=hPI;
        // The list is stored by reference, not copied, so changes made to it before serialization
        // are sent.
        this.installedApps=iA;
        this.networkMethod=nM;
        this.onBoardingVersion=oBV;
        this.powerCableConnected=pCC;
        this.pushEnabled=pE;
        this.screenBrightness=sB;
        this.screenResolution=sR;
        this.sessionAttributes=sSA;
        this.systemName=sN;
        this.systemVer=sV;
        this.timeZone=tZ;
        this.totalStorageSpace=tSS;
        this.UUID=UUID;
        this.ecUserEmail=eu;
        this.userLastAppVersion=las;
    }

}
