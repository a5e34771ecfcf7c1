package ir.obrimex.radkituniversal.io.http;

import android.os.Handler;
import android.os.Looper;

import ir.obrimex.radkituniversal.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services for the backup server (IBackupFileService), whose scripts
 * (upload.php, get_backups_list.php, ...) sit beside the other user scripts under
 * Constants.URL_BASE ("https://backend.example/users/").
 * Callbacks run on the main thread, as Retrofit does by default on Android.
 */
public class ServiceGenerator {
    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Constants.URL_BASE)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
