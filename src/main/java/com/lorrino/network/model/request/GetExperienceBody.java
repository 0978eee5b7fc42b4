/*
 * Holds the request body for getExperience. Gson turns each field into a JSON key with the field's
 * exact name, so renaming a field changes what the server receives. The constructor only copies
 * its arguments, and Gson's default settings leave null fields out of the JSON.
 */
package com.lorrino.network.model.request;

import com.lorrino.model.LorrinoAction;

import java.util.List;

public class GetExperienceBody {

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

    private String expID;

    private int expType;

    private List<String> ec3PAnalytics;
    private List<LorrinoAction> ecActions;




    private String userLastAppVersion;





    private String ecUserEmail;

    /**
     * Parameters map by position: vLApp fills userLastAppVersion, eID fills expID and eT fills
     * expType. Both lists are kept by reference, so later changes to them appear in the serialized
     * body.
     */
    public GetExperienceBody (String APIOS, String APIVer,
                              String apiKey, String appVersion, String bD, String dM,
                              String sR, String sN, String sV, String UUID, String vLApp, String eID, int eT, List<String> analytics, List<LorrinoAction> actions,

                              String ecUserEmail){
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
        this.expID=eID;
        this.expType=eT;
        this.ec3PAnalytics = analytics;
        this.ecActions = actions;

        this.ecUserEmail=ecUserEmail;
    }


}
