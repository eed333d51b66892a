package stubs.bamboo;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Part of the Bamboo stand-in: reads the plugin's descriptor, atlassian-plugin.xml, from the classpath.
 */
public final class PluginDescriptor
{
    private PluginDescriptor()
    {
    }

    /**
     * @return the first element of that name whose attribute has that value
     * @throws IllegalArgumentException when the descriptor holds none
     */
    public static Element find(String tagName, String attribute, String value)
    {
        try {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(PluginDescriptor.class.getResourceAsStream("/atlassian-plugin.xml"))
                    .getElementsByTagName(tagName);
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (value.equals(element.getAttribute(attribute))) {
                    return element;
                }
            }
        } catch (Exception unreadable) {
            throw new IllegalStateException("Unable to read atlassian-plugin.xml", unreadable);
        }
        throw new IllegalArgumentException("atlassian-plugin.xml has no " + tagName + " with " + attribute + "=" + value);
    }
}
