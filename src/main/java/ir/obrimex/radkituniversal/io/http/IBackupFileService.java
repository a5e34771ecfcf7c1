/*
 * Declares Retrofit calls to a backup server that upload a named backup file as multipart data, or
 * list, download, delete and share backups by numeric id, with every call posting the account key.
 * Sharing also names a partner, and each call returns the raw response body for the caller to
 * parse.
 */
package ir.obrimex.radkituniversal.io.http;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface IBackupFileService {

    /**
     * The file goes in as a prebuilt part that carries its own form name and filename, so it has
     * no name in the annotation.
     */
    @POST("upload.php")
    @Multipart
    Call<ResponseBody> upload(
            @Part("key") RequestBody key,
            @Part("backup_name") RequestBody backup_name,
            @Part MultipartBody.Part file);

    @POST("get_backups_list.php")
    @FormUrlEncoded
    Call<ResponseBody> getList(
            @Field("key") String key);

    @POST("get_backup.php")
    @FormUrlEncoded
    Call<ResponseBody> downloadBackup(
            @Field("key") String key,
            @Field("id") int id);

    @POST("delete.php")
    @FormUrlEncoded
    Call<ResponseBody> deleteBackup(
            @Field("key") String key,
            @Field("id") int id);

    @POST("share.php")
    @FormUrlEncoded
    Call<ResponseBody> shareBackup(
            @Field("key") String key,
            @Field("id") int id,
            @Field("partner") String partner);
}
