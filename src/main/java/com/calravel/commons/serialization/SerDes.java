/*
 * Defines text serialization as a serialize and deserialize pair and supplies one XML
 * implementation, created lazily and then shared. serialize reports failures as an unchecked
 * error. deserialize reports every failure as IOException, so callers catch only that one checked
 * type.
 */
package com.calravel.commons.serialization;

import com.annimon.stream.function.Supplier;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.stream.annimon.Suppliers;

import java.io.IOException;
import java.io.StringWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

/**
 * Serializes objects to text and back.
 */
public abstract class SerDes {

    /**
     * XML through Simple XML, honouring converter annotations.
     */
    public static final Supplier<SerDes> XML = Suppliers.memoize(() -> new SimpleXml(new Persister(new AnnotationStrategy())));

    public abstract String serialize(Object object);

    public abstract <T> T deserialize(String text, Class<T> cls) throws IOException;

    /**
     * Wraps a single Serializer, which the memoized XML instance reuses for every call.
     */
    private static final class SimpleXml extends SerDes {
        private final Serializer mSerializer;

        SimpleXml(Serializer serializer) {
            mSerializer = serializer;
        }

        @Override
        public String serialize(Object object) {
            final StringWriter writer = new StringWriter();
            try {
                // Output goes to an in-memory StringWriter, so any exception here comes from the
                // serializer rather than from writing out the text.
                mSerializer.write(object, writer);
            } catch (Exception e) {
                throw LangUtils.error("Can't serialize " + object.getClass().getName(), e);
            }
            return writer.toString();
        }

        @Override
        public <T> T deserialize(String text, Class<T> cls) throws IOException {
            try {
                return mSerializer.read(cls, text);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Can't deserialize " + cls.getName(), e);
            }
        }
    }
}
