/*
 * Holds one String that stays null until set. The typed setters store decimal text. The typed
 * getters parse the trimmed text and fall back to a default when the text is null, empty or cannot
 * be parsed.
 */
package com.tangosol.run.xml;

import java.util.Objects;

/**
 * An XmlValue held as a String, null until set.
 */
public class SimpleValue
        implements XmlValue
    {
    private String __m_String;

    public boolean getBoolean(boolean fDefault)
        {
        String s = getTrimmed();
        // "true" in any letter case wins. Otherwise the result is the default unless the text is
        // "false"; for example, "yes" gives true with default true and false with default false.
        return s.equalsIgnoreCase("true") || (fDefault && !s.equalsIgnoreCase("false"));
        }

    public int getInt()
        {
        return getInt(0);
        }

    public int getInt(int nDefault)
        {
        try
            {
            // Null becomes "", which parseInt rejects. That empty text, non-numeric text, or a
            // value beyond the int range such as "3000000000" all return the default.
            return Integer.parseInt(getTrimmed());
            }
        catch (NumberFormatException e)
            {
            return nDefault;
            }
        }

    public long getLong()
        {
        try
            {
            return Long.parseLong(getTrimmed());
            }
        catch (NumberFormatException e)
            {
            return 0L;
            }
        }

    public String getString()
        {
        return __m_String;
        }

    public String getString(String sDefault)
        {
        String s = __m_String;
        // Unlike getString(), an empty string is replaced by the default here.
        return s == null || s.isEmpty() ? sDefault : s;
        }

    public void setInt(int n)
        {
        __m_String = String.valueOf(n);
        }

    public void setLong(long l)
        {
        __m_String = String.valueOf(l);
        }

    public void setString(String s)
        {
        __m_String = s;
        }

    /**
     * @return the value without surrounding white space; "" if null
     */
    private String getTrimmed()
        {
        return __m_String == null ? "" : __m_String.trim();
        }

    public boolean equals(Object o)
        {
        // The classes must match exactly, so a SimpleValue never equals a SimpleElement holding
        // the same text.
        return o != null && o.getClass() == getClass()
                && Objects.equals(__m_String, ((SimpleValue) o).__m_String);
        }

    public int hashCode()
        {
        return Objects.hashCode(__m_String);
        }
    }
