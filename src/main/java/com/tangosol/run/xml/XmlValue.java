package com.tangosol.run.xml;

import java.io.Serializable;

/**
 * A value held as a string in an XML element or attribute.
 */
public interface XmlValue
        extends Serializable
    {
    /**
     * @return the value as a boolean, or the default if empty or not a boolean
     */
    public boolean getBoolean(boolean fDefault);

    /**
     * @return the value as an int, or 0 if empty or not a number
     */
    public int getInt();

    /**
     * @return the value as an int, or the default if empty or not a number
     */
    public int getInt(int nDefault);

    /**
     * @return the value as a long, or 0 if empty or not a number
     */
    public long getLong();

    /**
     * @return the value, or null if it was never set
     */
    public String getString();

    /**
     * @return the value, or the default if null or empty
     */
    public String getString(String sDefault);

    public void setInt(int n);

    public void setLong(long l);

    public void setString(String s);
    }
