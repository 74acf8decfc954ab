package com.dortario.jalakkebo;

/**
 * The app's settings, created once when AndromoApplication first reads Holder.INSTANCE.
 */
public class AppSettings
{
    public static class Holder
    {
        public static final AppSettings INSTANCE = new AppSettings();
    }
}
