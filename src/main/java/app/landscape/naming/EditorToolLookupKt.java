/*
 * Maps a tool key string back to its EditorTool by a linear scan of all constants.
 */
package app.landscape.naming;

import kotlin.jvm.internal.Intrinsics;

public final class EditorToolLookupKt {
   /**
    * Matches the key, not the enum name: find("crop") returns CROP, while find("CROP") or any
    * unknown id throws IllegalStateException.
    */
   public static final EditorTool find(String id) {
      Intrinsics.checkNotNullParameter(id, "id");
      EditorTool[] tools = EditorTool.values();
      int length = tools.length;

      EditorTool tool = null;
      for(int i = 0; i < length; ++i) {
         if (Intrinsics.areEqual(tools[i].getKey(), id)) {
            tool = tools[i];
            break;
         }
      }

      if (tool == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         return tool;
      }
   }
}
