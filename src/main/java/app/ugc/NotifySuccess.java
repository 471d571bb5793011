/*
 * UgcWebClient posts this to the main thread when a reply arrives; it passes
 * response.isSuccessful() to the client's onResult as read at run time. That is true only for HTTP
 * codes 200 to 299, so a 500 reply reports false.
 */
package app.ugc;

import okhttp3.ResponseBody;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import retrofit2.Response;

final class NotifySuccess extends Lambda implements Function0 {
   final UgcWebClient client;
   final Response<ResponseBody> response;

   NotifySuccess(UgcWebClient client, Response<ResponseBody> response) {
      super(0);
      this.client = client;
      this.response = response;
   }

   public Object invoke() {
      this.notifySuccess();
      return Unit.INSTANCE;
   }

   public final void notifySuccess() {
      Function1<Boolean, Unit> onResult = this.client.getOnResult();
      if (onResult != null) {
         onResult.invoke(this.response.isSuccessful());
      }

   }
}
