/*
 * Picks four landmark versions from the list returned by Versions.enumerateVersions() and records
 * each with its position in that list. The first entry becomes NEWEST, the first LTS entry becomes
 * LTS, the first entry from LTS onward whose wire id looks dotted becomes DOTTED, and the last
 * entry becomes OLDEST. Iteration yields these four entries in that fixed order.
 */
package emitters;

import emitters.model.Version;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class NsVersionAliases implements Iterable<NsVersionAliases.Entry> {
   public static class  Entry {
      public final String label;
      public final Version version;
      public final int index;
      public Entry(String label, Version version, int index) {
         this.label = label;
         this.version = version;
         this.index = index;
      }
   }

   public final Version newestVersion;
   public final Version ltsVersion;
   public final Version dottedVersion;
   public final Version oldestVersion;

   public final int newestVersionIndex;
   public final int ltsVersionIndex;
   public final int dottedVersionIndex;
   public final int oldestVersionIndex;

   /**
    * The list must be non-empty and must hold an LTS version after any skipped entries, or
    * it.next() throws NoSuchElementException. The index counter follows the iterator, so each
    * alias records where its version sits in the list.
    */
   NsVersionAliases() {
      List<Version> versionsList = Versions.enumerateVersions();
      ListIterator<Version> it = versionsList.listIterator();
      Version version = it.next();
      int index = 0;
      newestVersion = version;
      newestVersionIndex = index;
      // Skip "dev.version" and "reserved" versions of the vsan namespace when it has no meta version.
      if (version.getWireNs().equals("vsan") && Versions.getMetaVersion("vsan") == null) {
         String id;
         // Skipped entries still count toward the index, so later indices stay positions in the
         // full list.
         while ((id = version.getWireId()).equals("dev.version") || id.equals("reserved")) {
            version = it.next();
            ++index;
         }
      }
      while (version.getKind() != Version.Kind.LTS) {
         version = it.next();
         ++index;
      }
      ltsVersion = version;
      ltsVersionIndex = index;

      // The search starts at the LTS version itself, so LTS is chosen when its own wire id
      // qualifies. For example, "7.0" has length 3, a digit first and a dot second, so it matches;
      // "7" is too short, and "v7.0" starts with a letter.
      boolean found = false;
      while (true) {
         String wireId = version.getWireId();
         if (wireId != null && wireId.length() > 2) {
            char first = wireId.charAt(0);
            char second = wireId .charAt(1);
            if (Character.isDigit(first) && second == '.') {
               found = true;
               break;
            }
         }
         // The last version is examined too: the loop ends after it.
         if (!it.hasNext()) {
            break;
         }
         version = it.next();
         ++index;
      }

      // With no match the loop has run to the end of the list, so the LTS version and index are
      // used instead of the last version examined.
      dottedVersion = found ? version : ltsVersion;
      dottedVersionIndex = found ? index : ltsVersionIndex;

      // A fresh iterator placed past the end makes previous() return the last element, whatever
      // position the earlier iterator stopped at.
      it = versionsList.listIterator(versionsList.size());
      oldestVersion = it.previous();
      oldestVersionIndex = versionsList.size() - 1;

      _list.add(new Entry("NEWEST", newestVersion, newestVersionIndex));
      _list.add(new Entry("LTS", ltsVersion, ltsVersionIndex));
      _list.add(new Entry("DOTTED", dottedVersion, dottedVersionIndex));
      _list.add(new Entry("OLDEST", oldestVersion, oldestVersionIndex));
   }

   @Override
   public Iterator<Entry> iterator() {
      return _list.iterator();
   }

   /**
    * Holds the four entries in the order NEWEST, LTS, DOTTED, OLDEST that iterator() returns.
    */
   private final List<Entry> _list = new ArrayList<>(5);
}
