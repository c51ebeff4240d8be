/*
 * Wraps a byte buffer with a count of its valid bytes, plus a hold flag that retain sets and
 * release clears.
 */
package com.selvirel;

public class PayLoad
{
    public int length = 0;
    public byte[] payload = null;

    private boolean hold = false;

    public PayLoad(byte[] data, int len)
    {
        payload = data;
        length = len;
    }

    synchronized public void retain()
    {
        hold = true;
    }

    synchronized public void release()
    {
        hold = false;
    }

    public boolean isHold()
    {
        return hold;
    }
}
