/*
 * Loads query definitions from YAML, either one file or a zip of files, validates them, and
 * upserts each by its query id through the DAO. Every definition is parsed and validated before
 * any save starts, so one bad document in any file ends the import with nothing written. The zip
 * path unpacks into a temporary directory, walks it recursively and parses every non-directory
 * file in it. Definitions that carry no auth info are saved with the injected default list.
 */
package cn.calrania.rsq.service;

import cn.calrania.rsq.dao.pg.QueryDefinitionDao;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.model.QueryAuthInfo;
import cn.calrania.rsq.util.ZipUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLParser;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileSystemUtils;

@Component
public class YamlImportService {

    ObjectMapper yamlObjectMapper;
    /**
     * The mapper built in the constructor reuses this factory, so parsers made by parseYaml match
     * the mapper's format.
     */
    YAMLFactory yamlFactory = new YAMLFactory();

    @Autowired
    QueryDefinitionDao queryDefinitionDao;
    @Autowired
    List<QueryAuthInfo> defaultAuthInfos;

    public YamlImportService() {
        this.yamlObjectMapper = new ObjectMapper(yamlFactory);
        this.yamlObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public List<QueryDefinition> parseYamlAndUpdateOrCreate(File configFile) throws IOException {
        List<QueryDefinition> definitions = parseYaml(configFile);
        return updateOrCreate(definitions);
    }

    public List<QueryDefinition> parseYaml(File configFile) throws IOException {
        try (YAMLParser yamlParser = yamlFactory.createParser(configFile)) {
            // readValues yields one QueryDefinition per YAML document, so a file holding three
            // documents separated by --- gives a list of three.
            MappingIterator<QueryDefinition> ftqIterator = yamlObjectMapper.readValues(yamlParser, new TypeReference<QueryDefinition>() {
            });
            List<QueryDefinition> definitions = ftqIterator.readAll();
            definitions.stream().forEach(t -> validateInput(t));
            return definitions;
        }
    }


    /**
     * Fails with IllegalArgumentException from checkArgument when the query id or SQL is blank, a
     * required enum is null, or a param or sort entry lacks its name, type, property or direction.
     * It also mutates the input: null param and sort lists become empty lists, and a missing
     * null-handling becomes NATIVE.
     */
    public void validateInput(QueryDefinition definition) {
        Preconditions.checkArgument(StringUtils.isNotBlank(definition.getQueryId()));
        Preconditions.checkArgument(StringUtils.isNotBlank(definition.getSql()));
        Preconditions.checkArgument(definition.getSqlDialect() != null);
        Preconditions.checkArgument(definition.getQueryType() != null);
        if (definition.getQueryParams() == null) {
            definition.setQueryParams(Collections.emptyList());
        }
        definition.getQueryParams().stream().forEach(p -> {
            Preconditions.checkArgument(StringUtils.isNotBlank(p.getName()));
            Preconditions.checkArgument(p.getColumnSqlType() != null);
        });
        if (definition.getSortOrders() == null) {
            definition.setSortOrders(Collections.emptyList());
        }
        definition.getSortOrders().stream().forEach(s -> {
            Preconditions.checkArgument(StringUtils.isNotBlank(s.getProperty()));
            Preconditions.checkArgument(s.getDirection() != null);
            if (s.getNullHandling() == null) {
                s.setNullHandling(Sort.NullHandling.NATIVE);
            }
        });
    }

    /**
     * A definition whose query id is not found starts as a new row holding only that id. Otherwise
     * the stored row is kept and its fields are replaced with the parsed values, so fields not
     * copied here keep their stored values.
     */
    public List<QueryDefinition> updateOrCreate(List<QueryDefinition> definitions) {

        return definitions.stream().map(t -> {
            QueryDefinition toUpdate = queryDefinitionDao.findByQueryId(t.getQueryId());
            if (toUpdate == null) {
                toUpdate = QueryDefinition.builder().queryId(t.getQueryId()).build();
            }
            toUpdate.setSql(t.getSql());
            toUpdate.setQueryParams(t.getQueryParams());
            toUpdate.setSortOrders(t.getSortOrders());
            toUpdate.setPaged(t.isPaged());
            toUpdate.setSqlDialect(t.getSqlDialect());
            toUpdate.setQueryType(t.getQueryType());
            // Both a null and an empty auth list fall back to the injected defaults.
            if (CollectionUtils.isEmpty(t.getAuthInfos())) {
                toUpdate.setAuthInfos(defaultAuthInfos);
            } else {
                toUpdate.setAuthInfos(t.getAuthInfos());
            }
            toUpdate.setDemoUrl(t.getDemoUrl());
            toUpdate.setNote(t.getNote());


            QueryDefinition saved = queryDefinitionDao.save(toUpdate);
            return saved;
        }).collect(Collectors.toList());
    }

    public List<QueryDefinition> parseZipAndUpdateOrCreate(File zip) throws IOException {
        List<QueryDefinition> definitions = parseYamlZip(zip);
        return updateOrCreate(definitions);
    }

    public List<QueryDefinition> parseYamlZip(File zip) throws IOException {
        File unzip = Files.createTempDir();
        ArrayList<QueryDefinition> allDefinitions = new ArrayList<>();
        try {
            ZipUtils.unzipFile(zip, unzip);
            traverseFile(unzip, allDefinitions);
        } finally {
            FileSystemUtils.deleteRecursively(unzip);
        }
        return allDefinitions;
    }


    public void traverseFile(File fileNode, List<QueryDefinition> definitions) throws IOException {
        if (fileNode.isDirectory()) {
            // Every non-directory file is parsed as YAML, whatever its extension, so a zip holding
            // a/x.yml with two documents and b.yml with one yields three definitions.
            for (String child : fileNode.list()) {
                traverseFile(new File(fileNode, child), definitions);
            }
        } else {
            definitions.addAll(parseYaml(fileNode));
        }
    }

}
