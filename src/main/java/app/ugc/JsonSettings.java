/*
 * Configures the kotlinx.serialization Json that UgcWebClient builds: unknown keys in server
 * replies are skipped instead of failing decoding, and lenient mode accepts loosely formed JSON
 * such as unquoted strings. One shared instance is reused.
 */
package app.ugc;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.json.JsonBuilder;

final class JsonSettings extends Lambda implements Function1 {
   public static final JsonSettings instance = new JsonSettings();

   JsonSettings() {
      super(1);
   }

   public Object invoke(Object builder) {
      this.invoke((JsonBuilder)builder);
      return Unit.INSTANCE;
   }

   public final void invoke(JsonBuilder builder) {
      Intrinsics.checkNotNullParameter(builder, "$this$Json");
      builder.setIgnoreUnknownKeys(true);
      builder.setLenient(true);
   }
}
