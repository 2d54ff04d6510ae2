package com.selsaza.psnext.util;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Stable merge sort for object arrays and lists, using either the natural
 * ordering of the elements or a given Comparator.
 */
public class MergeSort {

   /**
    * Src is the source array that starts at index 0 Dest is the (possibly
    * larger) array destination with a possible offset low is the index in Dest
    * to start sorting high is the end index in Dest to end sorting off is the
    * offset to generate corresponding low, high in Src To be Stable should not
    * swap equal elements
    */
   private static void sortRange(Object[] src, Object[] dest, int low, int high, int off) {
      // Insertion sort below 7 elements works in place in dest, using strict > so equal elements
      // are never swapped, which keeps the sort stable.
      int length = high - low;

      // Insertion sort on smallest arrays
      if (length < 7) {
         for (int i = low; i < high; i++)
            for (int j = i; j > low && ((Comparable) dest[j - 1]).compareTo(dest[j]) > 0; j--)
               swap(dest, j, j - 1);
         return;
      }

      // Recursively sort halves of dest into src
      int destLow = low;
      int destHigh = high;
      // off shifts indices from dest into src; it is 0 at the top level because aux and array have
      // the same layout. Roles swap on each recursion, so the sign of off flips.
      low += off;
      high += off;
      // Unsigned shift avoids int overflow in low + high.
      int mid = (low + high) >>> 1;
      sortRange(dest, src, low, mid, -off);
      sortRange(dest, src, mid, high, -off);

      // If list is already sorted, just copy from src to dest. This is an
      // optimization that results in faster sorts for nearly ordered lists.
      if (((Comparable) src[mid - 1]).compareTo(src[mid]) <= 0) {
         System.arraycopy(src, low, dest, destLow, length);
         return;
      }

      // Merge sorted halves (now in src) into dest
      for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
         // On ties p is taken from the left half first, which preserves stability.
         if (q >= high || p < mid && ((Comparable) src[p]).compareTo(src[q]) <= 0)
            dest[i] = src[p++];
         else
            dest[i] = src[q++];
      }
   }

   /**
    * Src is the source array that starts at index 0 Dest is the (possibly
    * larger) array destination with a possible offset low is the index in Dest
    * to start sorting high is the end index in Dest to end sorting off is the
    * offset to generate corresponding low, high in Src To be Stable should not
    * swap equal elements
    */
   private static void sortRangeWith(Object[] src, Object[] dest, int low, int high, int off, Comparator c) {
      int length = high - low;

      // Insertion sort on smallest arrays
      if (length < 7) {
         for (int i = low; i < high; i++)
            for (int j = i; j > low && c.compare(dest[j - 1], dest[j]) > 0; j--)
               swap(dest, j, j - 1);
         return;
      }

      // Recursively sort halves of dest into src
      int destLow = low;
      int destHigh = high;
      low += off;
      high += off;
      int mid = (low + high) >>> 1;
      sortRangeWith(dest, src, low, mid, -off, c);
      sortRangeWith(dest, src, mid, high, -off, c);

      // If list is already sorted, just copy from src to dest. This is an
      // optimization that results in faster sorts for nearly ordered lists.
      if (c.compare(src[mid - 1], src[mid]) <= 0) {
         System.arraycopy(src, low, dest, destLow, length);
         return;
      }

      // Merge sorted halves (now in src) into dest
      for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
         if (q >= high || p < mid && c.compare(src[p], src[q]) <= 0)
            dest[i] = src[p++];
         else
            dest[i] = src[q++];
      }
   }

   private static void swap(Object x[], int a, int b) {
      Object t = x[a];
      x[a] = x[b];
      x[b] = t;
   }

   /**
    * Sorts given object array using the specified Comparator, or the natural
    * ordering if the Comparator is null
    */
   public static <T> void sort(T[] array, Comparator<? super T> comparator) {
      // aux must start as a copy of array, because the recursion reads from and writes to both
      // arrays alternately.
      Object[] aux = array.clone();
      // A null comparator means natural ordering, so the elements must implement Comparable or the
      // cast throws ClassCastException.
      if (comparator == null)
         sortRange(aux, array, 0, array.length, 0);
      else
         sortRangeWith(aux, array, 0, array.length, 0, comparator);
   }

   /**
    * Sorts given list in place using the specified Comparator, or the natural
    * ordering if the Comparator is null
    */
   @SuppressWarnings("unchecked")
   public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
      // Sorts a copy, then writes it back through set(), so the list needs to support
      // ListIterator.set.
      Object[] a = (Object[]) list.toArray();
      sort(a, (Comparator) comparator);
      ListIterator<T> i = list.listIterator();
      for (int j = 0; j < a.length; j++) {
         i.next();
         i.set((T) a[j]);
      }
   }
}
