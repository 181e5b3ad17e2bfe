/*
 * Hands one result or exception from a producer thread to waiting threads: setResult or
 * throwException stores it and wakes all waiters, which rethrow a stored exception wrapped in a
 * new Exception.
 */
package com.tallelor.utils;

public class ResultWrapper<V>
{
   private V result;
   private boolean isSet = false;
   private Exception e;

   public synchronized void waitUntilResultSet() throws InterruptedException, Exception
   {
      // Looping rechecks the flag after each wakeup.
      while (!isSet) {
         wait();
      }
      if (e != null) {
         throw new Exception(e);
      }
   }

   public synchronized void setResult(V result)
   {
      this.result = result;
      isSet = true;
      notifyAll();
   }

   public synchronized V getResult() throws Exception
   {
      if (e != null) {
         throw new Exception(e);
      }
      return result;
   }

   public synchronized void throwException(Exception e)
   {
      this.e = e;
      isSet = true;
      notifyAll();
   }
}
