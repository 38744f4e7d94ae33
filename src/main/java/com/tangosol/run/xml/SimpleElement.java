/*
 * Builds and renders an XML element: a name, attributes, child elements, and a value inherited
 * from SimpleValue. The add methods create entries on demand. The getSafe methods return detached
 * empty objects when nothing matches, so callers can read defaults without null checks and without
 * changing this element. clone makes a deep copy, toString writes the element as escaped XML, and
 * equals and hashCode compare the name, value, attributes and children.
 */
package com.tangosol.run.xml;

import com.tangosol.util.ListMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An XmlElement: a name, attributes in insertion order, child elements and a value.
 */
public class SimpleElement
        extends    SimpleValue
        implements XmlElement
    {
    private String __m_Name;
    /**
     * ListMap keeps insertion order, so toString and clone emit attributes in the order they were
     * first added.
     */
    private Map    __m_Attributes = new ListMap();
    /**
     * Child names may repeat; the lookups return the earliest child with a matching name.
     */
    private List   __m_Elements   = new ArrayList();

    public SimpleElement(String sName)
        {
        __m_Name = sName;
        }

    public String getName()
        {
        return __m_Name;
        }

    public XmlValue getAttribute(String sName)
        {
        return (XmlValue) __m_Attributes.get(sName);
        }

    public XmlValue addAttribute(String sName)
        {
        XmlValue value = getAttribute(sName);
        // An existing attribute is returned as it is, so repeated calls share one value object and
        // never reset it.
        if (value == null)
            {
            __m_Attributes.put(sName, value = new SimpleValue());
            }
        return value;
        }

    public XmlValue getSafeAttribute(String sName)
        {
        XmlValue value = getAttribute(sName);
        // The fresh value is not stored, so setting it leaves this element unchanged.
        return value == null ? new SimpleValue() : value;
        }

    public XmlElement getElement(String sName)
        {
        for (Iterator iter = __m_Elements.iterator(); iter.hasNext(); )
            {
            XmlElement xml = (XmlElement) iter.next();
            if (xml.getName().equals(sName))
                {
                return xml;
                }
            }
        return null;
        }

    public XmlElement addElement(String sName)
        {
        // Appends even when a child of that name already exists; getElement still finds the
        // earlier one.
        XmlElement xml = new SimpleElement(sName);
        __m_Elements.add(xml);
        return xml;
        }

    public XmlElement getSafeElement(String sName)
        {
        XmlElement xml = getElement(sName);
        return xml == null ? new SimpleElement(sName) : xml;
        }

    public Object clone()
        {
        SimpleElement xml = new SimpleElement(__m_Name);
        xml.setString(getString());
        for (Iterator iter = __m_Attributes.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            // Attribute values are copied as strings into new SimpleValue objects, so the copy
            // shares no value objects with the original.
            xml.addAttribute((String) entry.getKey()).setString(((XmlValue) entry.getValue()).getString());
            }
        for (Iterator iter = __m_Elements.iterator(); iter.hasNext(); )
            {
            // Each child clones itself, which makes the copy recursive down the whole tree.
            xml.__m_Elements.add(((XmlElement) iter.next()).clone());
            }
        return xml;
        }

    /**
     * @return the element as XML, e.g. {@code <cache name="orders"/>}
     */
    public String toString()
        {
        StringBuilder sb = new StringBuilder("<").append(__m_Name);
        for (Iterator iter = __m_Attributes.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            sb.append(' ').append(entry.getKey()).append("=\"")
              .append(escape(((XmlValue) entry.getValue()).getString(""))).append('"');
            }
        // getString("") maps both an unset value and an empty string to "", so both render the
        // same way.
        String sValue = getString("");
        // For example, a "cache" element with attribute name=orders and no value or children
        // renders as <cache name="orders"/>.
        if (sValue.isEmpty() && __m_Elements.isEmpty())
            {
            return sb.append("/>").toString();
            }
        // The element's own text comes before its children.
        sb.append('>').append(escape(sValue));
        for (Iterator iter = __m_Elements.iterator(); iter.hasNext(); )
            {
            // append(Object) calls the child's toString, so nested elements render recursively.
            sb.append(iter.next());
            }
        return sb.append("</").append(__m_Name).append('>').toString();
        }

    private static String escape(String s)
        {
        // The ampersand is replaced first, so the ampersands added by the later replacements are
        // not escaped again; for example, a<b becomes a&lt;b.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

    public boolean equals(Object o)
        {
        // The superclass checks for an identical class and an equal value, so the cast below
        // cannot fail.
        if (!super.equals(o))
            {
            return false;
            }
        SimpleElement that = (SimpleElement) o;
        // Attributes are compared as maps, so their order does not matter. Children are compared
        // as lists, so their order does matter.
        return Objects.equals(__m_Name, that.__m_Name) && __m_Attributes.equals(that.__m_Attributes)
                && __m_Elements.equals(that.__m_Elements);
        }

    public int hashCode()
        {
        // The value is included because equals compares it through the superclass.
        return Objects.hash(__m_Name, getString(), __m_Attributes, __m_Elements);
        }
    }
