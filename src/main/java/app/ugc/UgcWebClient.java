/*
 * Posts weather form fields to the user-content server through a Retrofit WebService and reports
 * each outcome as a Boolean on the main thread. The constructor builds the service once against
 * getBaseUrl, using the JsonSettings converter and the shared HttpClients client; postWeather then
 * enqueues a call and returns a Cancellable for it. Callbacks do not call onResult directly: they
 * post NotifySuccess or NotifyFailure, which read onResult only when they run. A single onResult
 * set through setOnResult therefore serves every call made by this client.
 */
package app.ugc;

import retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import rs.lib.mp.Config;
import rs.lib.mp.Log2;
import rs.lib.mp.net.HttpClients;

import app.ugc.api.WebService;
import rs.lib.mp.thread.ThreadController;


public final class UgcWebClient {
   /**
    * Where the user-content server is: the system property `ugc.server.url`; "local" (the default)
    * starts the local report server stand-in, anything else is used as the address itself.
    */
   public static String getBaseUrl() {
      String setting = System.getProperty("ugc.server.url", "local");
      return "local".equals(setting) ? LocalUgcServer.start().url() : setting;
   }
   private final WebService service;
   private Function1<? super Boolean, Unit> onResult;

   public UgcWebClient() {
      super();
      boolean debug = Config.debug;
      // Json.Default settings with JsonSettings applied, so unknown keys and loose JSON are
      // accepted.
      Json json = JsonKt.Json(Json.Default, (Function1)JsonSettings.instance);
      MediaType mediaType = MediaType.get("application/json");
      // getBaseUrl runs here, once per client; with the "local" setting it starts LocalUgcServer
      // and uses its url.
      Retrofit.Builder builder = (new Retrofit.Builder()).baseUrl(getBaseUrl());
      Intrinsics.checkNotNullExpressionValue(mediaType, "mediaType");
      Retrofit.Builder configured = builder.addConverterFactory(KotlinSerializationConverterFactory.create(json, mediaType));
      Object created = configured.client(HttpClients.getClient()).build().create(WebService.class);
      Intrinsics.checkNotNullExpressionValue(created, "retrofit.create(WebService::class.java)");
      this.service = (WebService)created;
   }

   public final Function1<Boolean, Unit> getOnResult() {
      return (Function1<Boolean, Unit>)this.onResult;
   }

   public final UgcWebClient.Cancellable postWeather(Map<String, String> fields) {
      Intrinsics.checkNotNullParameter(fields, "fields");
      Log2.log("UgcWebClient", "postWeather: fields=" + fields.size());
      // Must be called on the main thread; the call is enqueued asynchronously and this returns at
      // once.
      ThreadController.assertMainThread();
      Call<ResponseBody> call = this.service.postWeather(fields);
      CallCanceller canceller = new CallCanceller(call);
      call.enqueue((Callback<ResponseBody>)(new Callback<ResponseBody>() {
         @Override
         public void onFailure(Call<ResponseBody> call, Throwable t) {
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(t, "t");
            t.printStackTrace();
            Log2.error(t);
            // Posting through ThreadController.main() makes onResult run on the main thread,
            // whichever thread Retrofit calls back on; in Retrofit a cancelled call normally ends
            // up here too and reports false.
            ThreadController.main().post(new NotifyFailure(UgcWebClient.this));
         }

         @Override
         public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(response, "response");
            Log2.log("UgcWebClient", "postWeather: response code=" + response.code());
            // Any HTTP reply lands here, error codes included; NotifySuccess turns it into true or
            // false.
            ThreadController.main().post(new NotifySuccess(UgcWebClient.this, response));
         }
      }));
      return (UgcWebClient.Cancellable)canceller;
   }

   public final void setOnResult(Function1<? super Boolean, Unit> onResult) {
      this.onResult = onResult;
   }

   public interface Cancellable {
      void cancel();
   }
}
