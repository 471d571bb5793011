/*
 * Reports whether a landscape name is already used in the directory whose path
 * PhotoLandscapeHelper.getDirPath(1) returns, working on plain java.io files.
 */
package app.landscape.naming;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;


import yo.skyeraser.core.PhotoLandscapeHelper;
import rs.lib.mp.ContextHolder;

final class FileNameChecker implements NameChecker {
   private File dir;

   public FileNameChecker() throws Exception {
      super();
      PhotoLandscapeHelper helper = new PhotoLandscapeHelper(ContextHolder.getContext());
      File dir = new File(helper.getDirPath(1));
      // A missing directory is created here; the constructor throws only when it is absent and
      // mkdirs also fails.
      if (!dir.exists() && !dir.mkdirs()) {
         throw new Exception("Problem accessing my dir");
      } else {
         this.dir = dir;
      }
   }

   public boolean isAvailable(String landscapeName) {
      Intrinsics.checkNotNullParameter(landscapeName, "landscapeName");
      String sanitizedName = PhotoLandscapeHelper.toFileName(landscapeName);
      // True means taken, because a file with the toFileName form of the name already exists.
      return (new File(this.dir, sanitizedName)).exists();
   }
}
