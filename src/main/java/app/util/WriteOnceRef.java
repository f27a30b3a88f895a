/*
 * Holds a value that can be set once, atomically, after being created empty, and compares by that
 * value.
 */
package app.util;

import java.util.concurrent.atomic.AtomicReference;

public final class WriteOnceRef<T>
{

   private final AtomicReference<T> value;

   public WriteOnceRef(T newVal)
   {
      value = new AtomicReference<T>(newVal);
   }

   public boolean trySet(T newVal)
   {
      // Succeeds only while the value is null, so a non-null constructor argument makes every
      // trySet fail; among racing callers, one wins.
      return value.compareAndSet(null, newVal);
   }

   @Override
   public boolean equals(Object other)
   {
      T val = get();
      Object otherVal = other instanceof WriteOnceRef ? ((WriteOnceRef<?>)other).get() : null;

      // Compares the held value with another WriteOnceRef's value; anything else is unequal.
      return other instanceof WriteOnceRef && (val == null && otherVal == null
            || (otherVal != null && val != null && val.equals(otherVal)));
   }

   @Override
   public int hashCode()
   {
      T val = get();
      // Matches equals; the hash changes once trySet stores a value.
      return val == null ? 0 : val.hashCode();
   }

   public T get()
   {
      return value.get();
   }
}
