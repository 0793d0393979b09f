package cn.calrania.rsq.service;

import cn.calrania.rsq.dao.pg.QueryDefinitionDao;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.model.QueryAuthInfo;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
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

    private static final FilterProvider FILTER_PROVIDER = new SimpleFilterProvider()
            .addFilter("queryDefinitionAttributeFilter",
                    SimpleBeanPropertyFilter.serializeAllExcept("createdBy",
                            "createdDate",
                            "lastModifiedBy",
                            "lastModifiedDate",
                            "version",
                            "deleted",
                            "new"));

    ObjectMapper yamlObjectMapper;
    YAMLFactory yamlFactory = new YAMLFactory();

    @JsonFilter("queryDefinitionAttributeFilter")
    class FilterMixIn {
    }

    @Autowired
    QueryDefinitionDao queryDefinitionDao;
    @Autowired
    List<QueryAuthInfo> defaultAuthInfos;


    public YamlExportService() {
        yamlObjectMapper = new ObjectMapper(yamlFactory);
        yamlObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        yamlObjectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        yamlObjectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        yamlObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        yamlObjectMapper.addMixIn(Object.class, FilterMixIn.class);
    }


    public String exportYamlAsString() throws JsonProcessingException {
        List<QueryDefinition> ftqList = queryDefinitionDao.findAll();
        return yamlObjectMapper.writer(FILTER_PROVIDER).withDefaultPrettyPrinter().writeValueAsString(ftqList);
    }
}
