/*
 * Loads melritia.xml once, at construction, into a DOM document and answers each getter by
 * evaluating an XPath under /melritia. A parse failure is reported on standard error and leaves
 * the document null; after that, getters give empty strings and getReferences gives an empty list.
 * Values are trimmed, and the file counts as usable only when both the activation email and the
 * licence key are non-empty.
 */
package com.melritia.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Reads melritia.xml from the working directory:
 *
 * <pre>
 * &lt;melritia&gt;
 *   &lt;activation&gt;
 *     &lt;email/&gt; &lt;licencekey/&gt; &lt;proxyHost/&gt; &lt;proxyUsername/&gt; &lt;proxyPassword/&gt; &lt;proxyDomain/&gt;
 *   &lt;/activation&gt;
 *   &lt;references&gt; &lt;reference&gt;System.Drawing&lt;/reference&gt; &lt;/references&gt;
 *   &lt;settings&gt; &lt;framework&gt;v40&lt;/framework&gt; &lt;apartmentState&gt;STA&lt;/apartmentState&gt; &lt;/settings&gt;
 * &lt;/melritia&gt;
 * </pre>
 *
 * It is found and valid when it parses and names an email and a licence key. A missing value
 * reads as an empty string.
 */
public class MelritiaConfiguration {

    /**
     * Null when the file is absent or could not be parsed.
     */
    private Document document;
    private XPath xpath = XPathFactory.newInstance().newXPath();

    public MelritiaConfiguration() {
        // The path is relative, so it resolves against the process's working directory.
        File file = new File("melritia.xml");
        if (file.isFile()) {
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            } catch (Exception e) {
                System.err.println("Configuration file 'melritia.xml' cannot be read: " + e.getMessage());
            }
        }
    }

    public boolean getConfigurationFoundAndValid() {
        // Returns false on a null document before any lookup runs.
        return document != null && !getEmail().isEmpty() && !getLicencekey().isEmpty();
    }

    public String getFramework() {
        return read("settings/framework");
    }

    public String getApartmentState() {
        return read("settings/apartmentState");
    }

    public String getEmail() {
        return read("activation/email");
    }

    public String getLicencekey() {
        return read("activation/licencekey");
    }

    public String getProxyHost() {
        return read("activation/proxyHost");
    }

    public String getProxyUsername() {
        return read("activation/proxyUsername");
    }

    public String getProxyPassword() {
        return read("activation/proxyPassword");
    }

    public String getProxyDomain() {
        return read("activation/proxyDomain");
    }

    public List<String> getReferences() {
        List<String> references = new ArrayList<>();
        try {
            // Reads every reference element in document order and trims its text: " System " gives
            // "System".
            NodeList nodes = (NodeList) xpath.evaluate("/melritia/references/reference", document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                references.add(nodes.item(i).getTextContent().trim());
            }
        } catch (Exception e) {
            // No file: no references.
        }
        return references;
    }

    private String read(String path) {
        try {
            // An absent element evaluates to an empty string value, and any evaluation failure
            // lands in the catch and gives the same.
            return xpath.evaluate("/melritia/" + path, document).trim();
        } catch (Exception e) {
            return "";
        }
    }
}
