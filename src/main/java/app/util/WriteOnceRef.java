package app.util;

import java.util.concurrent.atomic.AtomicReference;

public final class WriteOnceRef<T>
{

   private final AtomicReference<T> value;

   public WriteOnceRef(T newVal)
   {
      value = new AtomicReference<T>(newVal);
   }

   /**
    * Succeeds only while the held value is null. A non-null constructor argument makes every call
    * fail.
    */
   public boolean trySet(T newVal)
   {
      return value.compareAndSet(null, newVal);
   }

   @Override
   public boolean equals(Object other)
   {
      T val = get();

      // Compares the held value with other itself, not with another WriteOnceRef's value.
      return val == null && other == null
            || (other != null && val != null && val.equals(other));
   }

   @Override
   public int hashCode()
   {
      return value.hashCode();
   }

   public T get()
   {
      return value.get();
   }
}
