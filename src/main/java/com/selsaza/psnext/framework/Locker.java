package com.selsaza.psnext.framework;

public interface Locker
{
  long lock() throws LockException;

  void onNewVersion(boolean userMode);

  
  
  public static class Helper
  {
    public static boolean tryLock (Locker locker, boolean userMode)
    {
      long lockCode = 0;
      
      try {
        // A LockException means the lock failed; the result is false with no callback.
        lockCode = locker.lock();
        // lock code reporting a newer version
        if ( lockCode == 4096L ) {
          // The new-version callback runs, yet the result is still false since the code is
          // non-zero.
          locker.onNewVersion(userMode);
        }
      }
      catch (LockException ex) {
        return false;
      }
      
      // Only a zero lock code counts as success.
      return lockCode == 0;
    }
    
    public static boolean tryLock (Locker locker)
    {
      return tryLock(locker, false);
    }

    /**
     * Whether an item may be edited from a view: the view's locker (when it has one) and then the
     * item take their locks in user mode.
     */
    public static boolean canEdit (Locker item, Locker viewLocker)
    {
      if (viewLocker != null && viewLocker != item && !tryLock(viewLocker, true)) {
        return false;
      }
      return tryLock(item, true);
    }
  }
}
