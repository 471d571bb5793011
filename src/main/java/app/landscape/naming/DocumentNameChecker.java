/*
 * Reports whether a landscape name is already used in the MY landscape source directory, reached
 * as a DocumentFile through the host app's landscape manager; construction throws when that
 * directory is null.
 */
package app.landscape.naming;

import androidx.documentfile.provider.DocumentFile;

import kotlin.jvm.internal.Intrinsics;

import yo.host.HostApp;
import yo.host.ui.landscape.LandscapeItemManager;
import yo.skyeraser.core.PhotoLandscapeHelper;

final class DocumentNameChecker implements NameChecker {
   private final DocumentFile dir;

   public DocumentNameChecker() throws Exception {
      super();
      DocumentFile dir = HostApp.getInstance().getModel().getLandscapeManager().getDir(LandscapeItemManager.LandscapeSourceKind.MY);
      if (dir == null) {
         throw new Exception("Problem accessing my dir");
      } else {
         this.dir = dir;
      }
   }

   public boolean isAvailable(String landscapeName) {
      Intrinsics.checkNotNullParameter(landscapeName, "landscapeName");
      // True means taken: the name is first mapped through toFileName and then looked up as a
      // child of dir.
      String sanitizedName = PhotoLandscapeHelper.toFileName(landscapeName);
      return this.dir.findFile(sanitizedName) != null;
   }
}
