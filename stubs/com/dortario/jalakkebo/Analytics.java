// Stand-in for the analytics service: one shared instance that records and sends nothing.
package com.dortario.jalakkebo;

public class Analytics
{
    public static class Holder
    {
        public static final Analytics INSTANCE = new Analytics();
    }
}
