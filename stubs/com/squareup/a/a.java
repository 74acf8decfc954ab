// Stand-in for a shrunk outside library that AndromoApplication holds a shared instance of.
// No registry serves it under this name; it does nothing.
package com.squareup.a;

public class a
{
    public static final a a = new a();
}
