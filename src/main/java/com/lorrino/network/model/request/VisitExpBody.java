/*
 * Holds the request body for visitExp. It carries the same device and app fields as
 * GetExperienceBody plus typeCode, code and type, and Gson writes each field under its own name.
 */
package com.lorrino.network.model.request;

public class VisitExpBody {

    private String APIOS;
    private String APIVer;

    private String apiKey;
    private String appVersion;

    private String deviceBrand;
    private String deviceModel;

    private String screenResolution;

    private String systemName;

    private String systemVer;

    private String UUID;

    private String typeCode;

    private String code;

    /**
     * As a primitive, type is always sent, even when it is 0, while null String fields are dropped
     * from the JSON.
     */
    private int type;




    private String userLastAppVersion;




    private String ecUserEmail;

    public VisitExpBody(String APIOS, String APIVer,
                        String apiKey, String appVersion, String bD, String dM,
                        String sR, String sN, String sV, String UUID, String vLApp, String typeCode, String code,
                       int type, String ecUserEmail){
        this.APIOS = APIOS;
        this.APIVer = APIVer;
        this.apiKey=apiKey;
        this.appVersion = appVersion;
        this.deviceBrand=bD;
        this.deviceModel=dM;
        this.screenResolution=sR;
        this.systemName=sN;
        this.systemVer=sV;
        this.UUID=UUID;
        this.userLastAppVersion=vLApp;
        this.typeCode=typeCode;
        this.code = code;
        this.type = type;
        this.ecUserEmail=ecUserEmail;
    }


}
