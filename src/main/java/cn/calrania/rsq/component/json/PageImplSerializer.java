/*
 * Serializes a Spring Data PageImpl as one flat JSON object of paging numbers plus a content
 * array. serialize only delegates to writePage. Example: the third page (zero-based number 2) of
 * size 10 over 25 rows writes page 2, numberOfElements 5, totalElements 25, totalPages 3, size 10.
 */
package cn.calrania.rsq.component.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.springframework.data.domain.PageImpl;

public class PageImplSerializer extends StdSerializer<PageImpl> {

    public PageImplSerializer() {
        super(PageImpl.class);
    }

    public void writePage(PageImpl page, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeNumberField("page", page.getNumber());
        jsonGenerator.writeNumberField("numberOfElements", page.getNumberOfElements());
        jsonGenerator.writeNumberField("totalElements", page.getTotalElements());
        jsonGenerator.writeNumberField("totalPages", page.getTotalPages());
        jsonGenerator.writeNumberField("size", page.getSize());
        jsonGenerator.writeFieldName("content");
        // The content list goes through the provider's default serialization, so each element uses
        // whatever serializer is registered for its own type.
        provider.defaultSerializeValue(page.getContent(),jsonGenerator);
        jsonGenerator.writeEndObject();
    }

    @Override
    public void serialize(PageImpl value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        writePage(value, gen, serializers);
    }
}
