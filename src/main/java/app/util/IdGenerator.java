/*
 * Hands out ints from one shared counter: any id, or the next even or odd one. All three methods
 * draw from the same AtomicInteger, so values skipped by one parity method are lost to the others.
 */
package app.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator
{
    private static final AtomicInteger counter_ = new AtomicInteger(0);

    public static final int nextEvenId() throws RuntimeException
    {
        int id;
        // A value of the wrong parity is consumed and discarded, e.g. with the counter at 5, 5 is
        // skipped, 6 is returned and the counter is left at 7.
        while(((id = counter_.getAndIncrement()) % 2) != 0)
        {
            if(Thread.currentThread().isInterrupted())
            {
                throw new RuntimeException(new InterruptedException());
            }
        }

        return id;
    }

    public static final int nextOddId() throws RuntimeException
    {
        int id;
        while(((id = counter_.getAndIncrement()) % 2) != 1)
        {
            if(Thread.currentThread().isInterrupted())
            {
                throw new RuntimeException(new InterruptedException());
            }
        }

        return id;
    }


    public static final int nextId()
    {
        return counter_.getAndIncrement();
    }
}
