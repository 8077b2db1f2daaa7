/*
 * Constant-pool entry holding a string value, which SignatureParser reads through getString; the
 * pool array is handed to the Constant base.
 */
package com.gd.magic.groovy;

public class UTF8Constant
    extends Constant
{
    private final String value;

    public UTF8Constant( Constant[] constantPool, String value )
    {
        super( constantPool );
        this.value = value;
    }

    public String getString()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "CONSTANT_Utf8: " + value;
    }
}
