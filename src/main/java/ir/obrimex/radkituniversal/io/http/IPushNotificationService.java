/*
 * Declares Retrofit calls to a push-notification server that fetch or register an app record by
 * its fcm_id and post or fetch notifications, each returning the raw response body.
 */
package ir.obrimex.radkituniversal.io.http;

import ir.obrimex.radkituniversal.model.App;
import ir.obrimex.radkituniversal.model.Notification;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IPushNotificationService {

    @GET("apps/{fcm_id}")
    Call<ResponseBody> getApp(@Path("fcm_id") String fcm_id);

    @POST("apps/")
    Call<ResponseBody> createApp(@Body App app);

    /**
     * The serial number and user key go out as query parameters, so both appear in the request
     * URL.
     */
    @GET("notify/user")
    Call<ResponseBody> getNotification(
            @Query("sn") String serialNumber,
            @Query("user_key") String userPass);

    @POST("notify/")
    Call<ResponseBody> createNotification(@Body Notification notification);
}
