/*
 * Runs XPath queries against XML text, parsing the body again on every call with one shared parser
 * and evaluating from the document element. The result is read as a string, a node list, a list of
 * first-child values, or a check that something matched.
 */
package com.dalvilio.feeds.test.framework.xml

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

import org.apache.xpath.XPathAPI
import org.xml.sax.InputSource

public class XPather {
    /**
     * One parser per instance, reused by every call; JAXP does not promise DocumentBuilder is
     * thread-safe.
     */
    DocumentBuilder db = secureFactory().newDocumentBuilder()

    // Keeps the parser from resolving external entities and DTDs
    private static DocumentBuilderFactory secureFactory() {
        def factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.setXIncludeAware(false)
        return factory
    }

    def runXPath(String body, String xPath) {
        def root = db.parse(new InputSource (new StringReader (body))).documentElement
        return XPathAPI.eval(root, xPath)
    }

    String getStringValue(String body, String xPath) {
        return runXPath(body, xPath).str()
    }

    protected def getNodeList(String body, String xPath) {
        return runXPath(body, xPath).nodelist()
    }

    List getNodeValues(String body, String xPath) {
        def listNodeValue = []
        def nodes = getNodeList(body, xPath)
        if (nodes.length > 0) {
            for (int i=0; i<nodes.length;i++) {
                // Reads only each node's first child, so <a>x</a> gives "x"; a childless node gives null.
                listNodeValue.add(nodes.item(i).getFirstChild()?.getNodeValue())
            }
        }
        return listNodeValue
    }

    protected def nodeExists(String body, String xPath) {
        // True when the expression selects at least one node.
        return runXPath(body, xPath).nodelist().length > 0
    }
}
