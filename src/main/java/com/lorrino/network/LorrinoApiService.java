/*
 * Declares the HTTP calls made to the client API. Retrofit builds the implementation in
 * RestClient, which supplies the base URL, the Gson converter and the shared OkHttpClient. Each
 * method returns an unstarted Call that the caller runs with execute or enqueue. The JSON methods
 * serialize their body object with Gson, while takeSnapShot sends a multipart form instead.
 */
package com.lorrino.network;

import com.lorrino.network.model.request.ActionsBody;
import com.lorrino.network.model.request.CaseBody;
import com.lorrino.network.model.request.DynamicObjectBody;
import com.lorrino.network.model.request.EventBody;
import com.lorrino.network.model.request.GetExperienceBody;
import com.lorrino.network.model.request.MomentsBody;
import com.lorrino.network.model.request.ShareUserInfoBody;
import com.lorrino.network.model.request.SubsyncBody;
import com.lorrino.network.model.request.UserInfoBody;
import com.lorrino.network.model.request.VisitBody;
import com.lorrino.network.model.request.VisitExpBody;
import com.lorrino.network.model.response.DefineMomentsResponse;
import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.SyncRequestResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface LorrinoApiService {

    /**
     * Paths begin with a slash, so each one resolves against the root of the base URL's host and
     * drops any path the base URL carries.
     */
    @POST("/prod/api/client/sync.php")
    Call<SyncRequestResponse> sync(@Body UserInfoBody body);

    @POST("/prod/api/client/visit.php")
    Call<SyncRequestResponse> visitCase(@Body VisitBody body);

    @POST("/prod/api/client/goalReached.php")
    Call<SyncRequestResponse> goalReached(@Body VisitBody body);

    @POST("/prod/api/client/subSync.php")
    Call<SyncRequestResponse> subSync(@Body SubsyncBody body);

    @POST("/prod/api/client/userInfo.php")
    Call<SyncRequestResponse> shareUserInfo(@Body ShareUserInfoBody body);

    @POST("/prod/api/client/defineMoments.php")
    Call<DefineMomentsResponse> defineMoments(@Body MomentsBody body);

    @POST("/prod/api/client/defineActions.php")
    Call<DefineMomentsResponse> defineActions(@Body ActionsBody body);

    /**
     * The part name carries extra quotes so the Content-Disposition header reads
     * name="stateImage"; filename="image.jpg". This makes the server treat the first part as a
     * file upload, while the other parts stay plain form fields.
     */
    @Multipart
    @POST("/prod/api/client/takeSnapShot.php")
    Call<SyncRequestResponse> takeSnapShot(@Part("stateImage\"; filename=\"image.jpg\" ") RequestBody stateImage,
                                                 @Part("sessionID") RequestBody sessionID,
                                                 @Part("caseName") RequestBody caseName,
                                                 @Part("stateNumber") RequestBody stateNumber,
                                                 @Part("isNewState")  RequestBody isNewState);


    @POST("/prod/api/client/event.php")
    Call<SyncRequestResponse> event(@Body EventBody body);

    @POST("/prod/api/client/defineCase.php")
    Call<SyncRequestResponse> defineCase(@Body CaseBody body);

    @POST("/prod/api/client/defineDObj.php")
    Call<SyncRequestResponse> defineDynamicObject(@Body DynamicObjectBody body);


    @POST("/prod/api/client/getExperience.php")
    Call<GetExperienceResponse> getExperience(@Body GetExperienceBody body);

    /**
     * With Object as the response type, Gson returns the JSON as generic maps, lists, strings and
     * numbers rather than a model class.
     */
    @POST("/prod/api/client/visitExp.php")
    Call<Object> visitExp(@Body VisitExpBody body);



}
