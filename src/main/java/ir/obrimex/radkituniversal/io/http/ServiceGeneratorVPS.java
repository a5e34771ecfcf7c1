package ir.obrimex.radkituniversal.io.http;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services for the push-notification server (IPushNotificationService: apps/,
 * notify/). The code names no address for it; it is served at "https://push.example/".
 * Callbacks run on the main thread, as Retrofit does by default on Android.
 */
public class ServiceGeneratorVPS {
    private static final String BASE_URL = "https://push.example/";

    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
