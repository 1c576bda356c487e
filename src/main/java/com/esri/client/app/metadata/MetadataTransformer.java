package com.esri.client.app.metadata;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/** Transforms metadata documents with the stylesheets of its configuration (the JDK's XSLT). */
public class MetadataTransformer {
  private final MetadataTransformerConfig config;

  public MetadataTransformer(MetadataTransformerConfig config) {
    this.config = config;
  }

  /**
   * The document transformed to the format (and rendered as the output when one is given);
   * null when no stylesheet is configured for them.
   */
  public String transformDocToXML(InputStream doc, String format, String output) throws Exception {
    File stylesheet = config.getStylesheet(format, output);
    if (stylesheet == null || !stylesheet.isFile()) {
      return null;
    }
    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer transformer = factory.newTransformer(new StreamSource(stylesheet));
    StringWriter out = new StringWriter();
    transformer.transform(new StreamSource(doc), new StreamResult(out));
    return out.toString();
  }
}
