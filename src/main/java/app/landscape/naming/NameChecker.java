package app.landscape.naming;

/**
 * Lets the name search work the same for plain files and document storage.
 */
interface NameChecker {
   // Returns true when a landscape with this name is already stored.
   boolean isAvailable(String landscapeName);
}
