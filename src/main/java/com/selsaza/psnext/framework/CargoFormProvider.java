package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldListProvider;

/**
 * Cargo provider for form-like content, with a docking affinity and priority.
 */
public interface CargoFormProvider extends CargoProvider {

   public static class DockingAffinity {
      public String label;
      public int priority;

      public DockingAffinity(int labelIndex, int priority) {
         // The label is looked up by index in FieldListProvider.c, so the index must lie within
         // that array.
         label = FieldListProvider.c[labelIndex];
         this.priority = priority;
      }

      public DockingAffinity(String label, int priority) {
         this.label = label;
         this.priority = priority;
      }

      public String getLabel() {
         return label;
      }

      public int getPriority() {
         return priority;
      }

      @Override
      public int hashCode() {
         return 31 * (label == null ? 0 : label.hashCode()) + priority;
      }

      /**
       * Two affinities are equal when label and priority match. hashCode is consistent with
       * this, so hash-based collections treat equal affinities as the same.
       */
      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if(o instanceof DockingAffinity) {
            DockingAffinity that = (DockingAffinity) o;
            // A null label throws here when equals is called on it.
            return this.label.equals(that.label) && this.priority == that.priority;
         }
         return false;    
      }    
   }

   DockingAffinity getDockingAffinity();

   /**
    * @return priority for selection
    */
   int getAffinityIndex();


}
