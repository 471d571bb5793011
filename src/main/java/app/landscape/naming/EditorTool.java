/*
 * Lists the editor tools, each with a short string key that EditorToolLookupKt.find maps back to
 * its constant.
 */
package app.landscape.naming;

public enum EditorTool {
   ERASER_CHOICE("choice"),
   SKY_EDITOR("editor"),
   HORIZON_LEVEL("level"),
   OUTLINE("outline"),
   ROTATE("rotate"),
   CROP("crop"),
   PROPERTIES("props");

   private final String key;

   private EditorTool(String key) {
      this.key = key;
   }

   public final String getKey() {
      return this.key;
   }
}
