/*
 * Walks a data object and its nested types breadth-first, starting with the given object itself. A
 * pending list holds the objects still to be returned, and each call to next removes its head and
 * appends that object's nested list.
 */
package emitters.bindings.cpp;

import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator that generates all nested types of a data object in a left-to-right,
 * breadth-first manner.
 */
class NestedTypeIter implements Iterator<VmodlObject> {

   public NestedTypeIter(final VmodlObject obj) {
      _pendingTypes.add(obj);
   }

   @Override
   public boolean hasNext() {
      return !_pendingTypes.isEmpty();
   }

   @Override
   public VmodlObject next() {
      if (_pendingTypes.isEmpty()) {
         throw new NoSuchElementException();
      }
      final VmodlObject result = _pendingTypes.remove(0);
      // Appending at the tail keeps the order breadth-first. For example, root A nesting B and C,
      // with B nesting D, yields A, B, C, D.
      _pendingTypes.addAll(result.getNestedList());
      return result;
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }

   private List<VmodlObject> _pendingTypes = new ArrayList<VmodlObject>();
}
