/*
 * Hands postWeather callers a Cancellable that cancels the underlying Retrofit call without
 * exposing Retrofit types.
 */
package app.ugc;

import okhttp3.ResponseBody;

import retrofit2.Call;

public final class CallCanceller implements UgcWebClient.Cancellable {
   final Call<ResponseBody> call;

   CallCanceller(Call<ResponseBody> call) {
      super();
      this.call = call;
   }

   public void cancel() {
      this.call.cancel();
   }
}
