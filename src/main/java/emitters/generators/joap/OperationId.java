/*
 * Pairs one method or managed property with its owner's hash, so setOnDemandOpIdHashes can sort
 * both kinds by plain name and rename only those whose names clash.
 */
package emitters.generators.joap;

import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.Property;

import java.util.Comparator;

class OperationId
{
   OperationId(String hash, Method method)
   {
      _hash = hash;
      _method = method;
      _managedProperty = null;
   }

   OperationId(String hash, Property property)
   {
      _hash = hash;
      _method = null;
      // The cast requires a ManagedProperty, the only property type that takes a custom name.
      _managedProperty= (ManagedProperty) property;
   }

   String getName()
   {
      return _method != null ? _method.getName() : _managedProperty.getName();
   }

   void setName()
   {
      // Exactly one of _method and _managedProperty is non-null; the set one receives name_hash as
      // its custom name.
      if (_method != null) {
         _method.setCustomName(OpenAPI3.getNameHashCombo(_method.getName(), _hash));
      } else {
         _managedProperty.setCustomName(OpenAPI3.getNameHashCombo(_managedProperty.getName(), _hash));
      }
   }

   static Comparator<OperationId> getComparator()
   {
      return new Comparator<OperationId>()
      {
         @Override
         public int compare(OperationId o1, OperationId o2)
         {
            // Plain String order, so equal names end up next to each other for grouping.
            return o1.getName().compareTo(o2.getName());
         }
      };
   }

   private final String _hash;
   private final Method _method;
   private final ManagedProperty _managedProperty;
}
