/*
 * Runs as a RunnableTask that finds a free default landscape name of the form "p" + number,
 * starting just past the number saved under savedAuthorLandscapeCounter; getResult gives the name
 * and getCounter its number.
 */
package app.landscape.naming;

import rs.lib.mp.RsError;
import rs.lib.mp.Log2;
import rs.lib.mp.task.RunnableTask;

import yo.host.model.options.PreferenceStore;


public final class LandscapeNameFinder extends RunnableTask<String> {
   private String name;
   private long counter;

   /**
    * Log2.useDocumentStorage picks the DocumentFile checker over the plain file one; either
    * constructor may throw.
    */
   private final NameChecker createChecker() throws Exception {
      NameChecker checker;
      if (Log2.useDocumentStorage) {
         checker = (NameChecker)(new DocumentNameChecker());
      } else {
         checker = (NameChecker)(new FileNameChecker());
      }

      return checker;
   }

   public final long getCounter() {
      return this.counter;
   }

   public String getResult() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void doRun() {
      long counter = PreferenceStore.getLong("savedAuthorLandscapeCounter", 0L);

      try {
         NameChecker checker = this.createChecker();

         // Try "p" + counter until a name is found that is not stored yet
         while(true) {
            // Example: with a saved counter of 4, p5 taken and p6 free, the loop ends with the
            // name "p6" and counter 6.
            ++counter;
            if (counter >= Long.MAX_VALUE) {
               break;
            }
            String name = "p" + counter;
            if (!checker.isAvailable(name)) {
               this.setName(name);
               this.counter = counter;
               break;
            }
         }
      } catch (Exception e) {
         Log2.error((Throwable)e);
      }

      // Still null when a checker step threw or the counter reached Long.MAX_VALUE; the task then
      // ends with an error.
      if (this.getResult() == null) {
         this.errorFinish(new RsError("FindAvailableLandscapeName", "Problem finding available name"));
      }
   }
}
