package com.elvalio.itelmobiledialer.util;

import java.util.Random;

public final class RandomUtil
{
    private static final Random random = new Random();

    private RandomUtil()
    {
    }

    /** A random int from 0 to Integer.MAX_VALUE, never negative. */
    public static int nextRandom()
    {
        return random.nextInt() & 0x7fffffff;
    }
}
