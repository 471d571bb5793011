/*
 * UgcWebClient posts this to the main thread when a request fails; it passes false to the client's
 * onResult as read at run time, and does nothing if none is set.
 */
package app.ugc;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NotifyFailure extends Lambda implements Function0 {
   final UgcWebClient client;

   NotifyFailure(UgcWebClient client) {
      super(0);
      this.client = client;
   }

   public Object invoke() {
      this.notifyFailure();
      return Unit.INSTANCE;
   }

   public final void notifyFailure() {
      Function1<Boolean, Unit> onResult = this.client.getOnResult();
      if (onResult != null) {
         onResult.invoke(false);
      }

   }
}
