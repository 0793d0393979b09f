/*
 * Imports query definitions from a YAML file, or from a zip of YAML files, and upserts them by
 * queryId. Both entry points parse and validate every definition first and only then pass the
 * whole list to updateOrCreate. An invalid definition anywhere therefore throws before any save.
 * Validation also fills in defaults on the parsed objects, and updateOrCreate copies them onto the
 * stored entity.
 */
package cn.calrania.rsq.service;

import cn.calrania.rsq.dao.pg.QueryDefinitionDao;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.model.QueryAuthInfo;
import cn.calrania.rsq.util.ZipUtils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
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
    YAMLFactory yamlFactory = new YAMLFactory();
    @Autowired
    QueryDefinitionDao queryDefinitionDao;
    @Autowired
    List<QueryAuthInfo> defaultAuthInfos;

    public YamlImportService() {
        yamlObjectMapper = new ObjectMapper(yamlFactory);
        yamlObjectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public List<QueryDefinition> parseYamlAndUpdateOrCreate(File yamlFile) throws IOException {
        List<QueryDefinition> queryDefinitions = parseYaml(yamlFile);
        return updateOrCreate(queryDefinitions);
    }

    public List<QueryDefinition> parseYaml(File yamlFile) throws IOException {
        try (YAMLParser yamlParser = yamlFactory.createParser(yamlFile)) {
            // readValues binds each "---"-separated document in the file to its own
            // QueryDefinition, and readAll collects them in file order. An empty file gives an
            // empty list.
            List<QueryDefinition> defs = yamlObjectMapper.readValues(yamlParser, new TypeReference<QueryDefinition>() {
            }).readAll();
            defs.stream().forEach(this::validateInput);
            return defs;
        }
    }

    /**
     * Each check throws IllegalArgumentException at the first rule that fails. queryId and sql
     * must be non-blank and dialect and type must be set. Every param needs a name and SQL type,
     * and every sort order needs a property and direction. Null param and sort lists become empty
     * lists, and a missing null handling becomes NATIVE.
     */
    public void validateInput(QueryDefinition e) {
        Preconditions.checkArgument(StringUtils.isNotBlank(e.getQueryId()));
        Preconditions.checkArgument(StringUtils.isNotBlank(e.getSql()));
        Preconditions.checkArgument(e.getSqlDialect() != null);
        Preconditions.checkArgument(e.getQueryType() != null);

        if (e.getQueryParams() == null) {
            e.setQueryParams(Collections.emptyList());
        }
        e.getQueryParams().stream().forEach(param -> {
            Preconditions.checkArgument(StringUtils.isNotBlank(param.getName()));
            Preconditions.checkArgument(param.getColumnSqlType() != null);
        });
        if (e.getSortOrders() == null) {
            e.setSortOrders(Collections.emptyList());
        }
        e.getSortOrders().stream().forEach(sortOrder -> {
            Preconditions.checkArgument(StringUtils.isNotBlank(sortOrder.getProperty()));
            Preconditions.checkArgument(sortOrder.getDirection() != null);
            if(sortOrder.getNullHandling()==null){
                sortOrder.setNullHandling(Sort.NullHandling.NATIVE);
            }
        });
    }

    /**
     * Saves one entity per input, in input order. An existing row found by queryId is updated in
     * place, so fields not copied below keep their stored values. Otherwise a new entity holding
     * only the queryId is built. Each copied field is overwritten, so a null demoUrl or note
     * clears the stored one.
     */
    public List<QueryDefinition> updateOrCreate(List<QueryDefinition> queryDefinitions) {
        return queryDefinitions.stream().map(e -> {
            QueryDefinition definition = queryDefinitionDao.findByQueryId(e.getQueryId());
            if (definition == null) {
                definition = QueryDefinition.builder().queryId(e.getQueryId()).build();
            }
            definition.setSql(e.getSql());
            definition.setQueryParams(e.getQueryParams());
            definition.setSortOrders(e.getSortOrders());
            definition.setPaged(e.isPaged());
            definition.setSqlDialect(e.getSqlDialect());
            definition.setQueryType(e.getQueryType());
            // Null or empty authInfos take the injected default list rather than being stored
            // empty.
            if (CollectionUtils.isEmpty(e.getAuthInfos())) {
                definition.setAuthInfos(defaultAuthInfos);
            } else {
                definition.setAuthInfos(e.getAuthInfos());
            }
            definition.setDemoUrl(e.getDemoUrl());
            definition.setNote(e.getNote());
            return queryDefinitionDao.save(definition);
        }).collect(Collectors.toList());
    }

    public List<QueryDefinition> parseZipAndUpdateOrCreate(File zipFile) throws IOException {
        List<QueryDefinition> queryDefinitions = parseYamlZip(zipFile);
        return updateOrCreate(queryDefinitions);
    }

    /**
     * Unpacks into a fresh temp directory and collects every file beneath it.
     * The directory is deleted afterwards.
     */
    public List<QueryDefinition> parseYamlZip(File zipFile) throws IOException {
        // All files are parsed into one list before returning, so parseZipAndUpdateOrCreate saves
        // nothing if any file fails to parse or validate.
        File dest = Files.createTempDir();
        List<QueryDefinition> collector = new ArrayList<>();
        try {
            ZipUtils.unzipFile(zipFile, dest);
            traverseFile(dest, collector);
        } finally {
            // Runs whether unzipping and parsing succeed or throw, so the extracted files are
            // never left behind.
            FileSystemUtils.deleteRecursively(dest);
        }
        return collector;
    }

    /**
     * Walks the tree depth-first and parses each regular file at any depth as YAML, whatever its
     * name, so any non-YAML file in the archive fails the import. Sibling order follows File.list,
     * which is unspecified.
     */
    public void traverseFile(File node, List<QueryDefinition> collector) throws IOException {
        if (node.isDirectory()) {
            for (String filename : node.list()) {
                traverseFile(new File(node, filename), collector);
            }
        } else {
            collector.addAll(parseYaml(node));
        }
    }

}
