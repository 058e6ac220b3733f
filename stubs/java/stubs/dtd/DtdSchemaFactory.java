// Stand-in for a javax.xml.validation SchemaFactory of the DTD language, which neither the JDK
// nor any package on Maven Central supplies: it validates a document against a DTD file with the
// JDK's validating parser.
package stubs.dtd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SchemaFactory for "http://www.w3.org/TR/REC-xml". Its schema holds the text of one DTD; its
 * validator writes the document out with a DOCTYPE naming that DTD and parses it again with a
 * validating parser, which throws at the first error.
 */
public class DtdSchemaFactory extends SchemaFactory {

    private ErrorHandler errorHandler;
    private LSResourceResolver resourceResolver;

    @Override
    public boolean isSchemaLanguageSupported(String schemaLanguage) {
        return XMLConstants.XML_DTD_NS_URI.equals(schemaLanguage);
    }

    /**
     * Reads the DTD that the one source names. A DTD that cannot be read is a SAXException.
     */
    @Override
    public Schema newSchema(Source[] schemas) throws SAXException {
        if (schemas.length != 1 || schemas[0].getSystemId() == null) {
            throw new SAXException("One DTD file is needed");
        }
        final String systemId = schemas[0].getSystemId();
        final String dtd;
        try (InputStream in = new URL(systemId).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            dtd = bytes.toString("UTF-8");
        } catch (IOException e) {
            throw new SAXException("Unable to read DTD " + systemId + ": " + e.getMessage(), e);
        }
        return new Schema() {

            @Override
            public Validator newValidator() {
                return new DtdValidator(systemId, dtd);
            }

            @Override
            public ValidatorHandler newValidatorHandler() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Schema newSchema() throws SAXException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setResourceResolver(LSResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
    }

    @Override
    public LSResourceResolver getResourceResolver() {
        return resourceResolver;
    }

    /**
     * Checks one document against the DTD text.
     */
    private static class DtdValidator extends Validator {

        private String systemId;
        private String dtd;
        private ErrorHandler errorHandler;
        private LSResourceResolver resourceResolver;

        DtdValidator(String systemId, String dtd) {
            this.systemId = systemId;
            this.dtd = dtd;
        }

        @Override
        public void validate(Source source, Result result) throws SAXException, IOException {
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            try {
                Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
                transformer.transform(source, new StreamResult(xml));
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(true);
                org.xml.sax.XMLReader reader = factory.newSAXParser().getXMLReader();
                reader.setEntityResolver(new EntityResolver() {

                    public InputSource resolveEntity(String publicId, String entity) {
                        if (!systemId.equals(entity)) {
                            return null;
                        }
                        InputSource in = new InputSource(new StringReader(dtd));
                        in.setSystemId(systemId);
                        return in;
                    }
                });
                reader.setErrorHandler(new DefaultHandler() {

                    @Override
                    public void error(SAXParseException e) throws SAXException {
                        throw e;
                    }
                });
                reader.parse(new InputSource(new java.io.ByteArrayInputStream(xml.toByteArray())));
            } catch (TransformerException | ParserConfigurationException e) {
                throw new SAXException(e.getMessage(), e);
            }
        }

        @Override
        public void reset() {
        }

        @Override
        public void setErrorHandler(ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
        }

        @Override
        public ErrorHandler getErrorHandler() {
            return errorHandler;
        }

        @Override
        public void setResourceResolver(LSResourceResolver resourceResolver) {
            this.resourceResolver = resourceResolver;
        }

        @Override
        public LSResourceResolver getResourceResolver() {
            return resourceResolver;
        }
    }
}
