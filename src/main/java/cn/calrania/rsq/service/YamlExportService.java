/*
 * Serializes every stored query definition to YAML text for export. A fixed property filter drops
 * audit and bookkeeping fields, and a mix-in attaches that filter to every type the mapper writes.
 * exportYamlAsString then appends one document per definition, in the order the DAO returns them.
 */
package cn.calrania.rsq.service;

import cn.calrania.rsq.dao.pg.QueryDefinitionDao;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.model.QueryAuthInfo;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class YamlExportService {
    /**
     * The mix-in puts this filter on every serialized type, so these names are dropped wherever
     * they appear, including on nested objects that happen to have a property with one of them.
     */
    private static final FilterProvider FILTER_PROVIDER = new SimpleFilterProvider().addFilter("queryDefinitionAttributeFilter",
            SimpleBeanPropertyFilter.serializeAllExcept(
                    new String[]{"createdBy", "createdDate", "lastModifiedBy",
                            "lastModifiedDate", "version", "deleted", "new"}
            )
    );
    ObjectMapper yamlObjectMapper;
    YAMLFactory yamlFactory = new YAMLFactory();
    @Autowired
    QueryDefinitionDao queryDefinitionDao;
    @Autowired
    List<QueryAuthInfo> defaultAuthInfos;

    public YamlExportService() {
        yamlObjectMapper = new ObjectMapper(yamlFactory);
        // Null fields are left out. With FAIL_ON_EMPTY_BEANS off, an object with no properties is
        // written as an empty mapping instead of throwing. Dates are written as text rather than
        // epoch numbers.
        yamlObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        yamlObjectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        yamlObjectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        yamlObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        yamlObjectMapper.addMixIn(Object.class, PropertyFilterMixIn.class);
    }

    public String exportYamlAsString() throws JsonProcessingException {
        List<QueryDefinition> defs = queryDefinitionDao.findAll();
        // The writer must carry FILTER_PROVIDER, because without it Jackson cannot resolve the
        // filter id on the mixed-in types and serialization fails. With no definitions the result
        // is an empty string.
        ObjectWriter writer = yamlObjectMapper.writer(FILTER_PROVIDER).withDefaultPrettyPrinter();
        // One YAML document per definition, each opened by "---", as YamlImportService reads them.
        StringBuilder yaml = new StringBuilder();
        for (QueryDefinition def : defs) {
            yaml.append(writer.writeValueAsString(def));
        }
        return yaml.toString();
    }

    @JsonFilter("queryDefinitionAttributeFilter")
    class PropertyFilterMixIn {
    }

}
