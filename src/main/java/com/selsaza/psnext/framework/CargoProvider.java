package com.selsaza.psnext.framework;

import com.selsaza.psnext.docking.Cargo;

/**
 * Provides the identity of a form as cargo.
 */
public interface CargoProvider {
   // Note: the id and code mirror those of the Cargo class in the docking
   // subsystem.

   Object getId();

   String getCode();

   Cargo getCargo();

   boolean matchesCargo(Cargo cargo);

   /**
    * Convenience for writing matchesCargo: Utilities.matches(myCargoProvider, cargo)
    */
   class Utilities {
      /**
       * False when either argument is null; otherwise id and code must both match, and the
       * provider's id and code must not be null.
       */
      public static boolean matches(CargoProvider cargoProvider, Cargo cargo) {
         return cargoProvider != null && cargo != null &&
               cargoProvider.getId().equals(cargo.getId()) && cargoProvider.getCode().equals(cargo.getName());
      }
   }


}
