package com.dortario.jalakkebo;

/**
 * Start-up work that AndromoApplication runs once, after its static resources and context are
 * set. The app has none beyond that yet.
 */
public final class Bootstrap
{
    public static void init()
    {
    }
}
