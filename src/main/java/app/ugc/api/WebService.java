package app.ugc.api;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** The user-content web service: reports users send. */
public interface WebService {
    /** A user's weather report, as form fields. */
    @FormUrlEncoded
    @POST("api/weather/report")
    Call<ResponseBody> postWeather(@FieldMap Map<String, String> fields);
}
