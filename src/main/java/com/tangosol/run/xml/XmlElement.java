package com.tangosol.run.xml;

/**
 * An XML element: a name, attributes, child elements and a value.
 */
public interface XmlElement
        extends XmlValue, Cloneable
    {
    public String getName();

    /**
     * @return the attribute, or null if there is none
     */
    public XmlValue getAttribute(String sName);

    /**
     * @return the attribute, added if there was none
     */
    public XmlValue addAttribute(String sName);

    /**
     * @return the attribute, or an empty value not held by this element
     */
    public XmlValue getSafeAttribute(String sName);

    /**
     * @return the first child element of that name, or null
     */
    public XmlElement getElement(String sName);

    /**
     * @return a new child element of that name
     */
    public XmlElement addElement(String sName);

    /**
     * @return the first child element of that name, or an empty element not held by this one
     */
    public XmlElement getSafeElement(String sName);

    /**
     * @return a deep copy
     */
    public Object clone();
    }
